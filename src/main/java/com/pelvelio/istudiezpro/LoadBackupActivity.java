/*
 * Shows a summary of a backup file the activity was opened with, and loads the backup when the
 * user asks. A "file" URI is read in place; from Lollipop on, that first needs
 * READ_EXTERNAL_STORAGE, and the path waits in mTempPath until the permission result arrives. Any
 * other URI is copied on a background thread into files/backup_copy.istd under the app's data
 * directory, and that copy's path is then passed to adjustUI on the UI thread. adjustUI asks
 * Global.getBackupInfo for the device, time and record counts. If it gets nothing back, it shows
 * an alert and finishes; otherwise the load button calls Global.loadBackupFile, opens MainActivity
 * on success and finishes either way.
 */
package com.pelvelio.istudiezpro;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.pelvelio.istudiezpro.bridge.Global;
import com.pelvelio.istudiezpro.utils.AlertUtils;
import com.pelvelio.istudiezpro.utils.AndroidUtils;

import java.io.Closeable;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Date;

public class LoadBackupActivity extends AppCompatActivity {

    /**
     * Holds the file path only while a permission request is pending; the result handler clears
     * it.
     */
    String mTempPath;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        App.applyThemeToActivity(this);

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_load_backup);

        Toolbar toolbar = (Toolbar) findViewById(R.id.child_toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(false);

        final View decorView = getWindow().getDecorView();
        AndroidUtils.localizeWidget(decorView, R.id.bckp_label_semesters);
        AndroidUtils.localizeWidget(decorView, R.id.bckp_label_courses);
        AndroidUtils.localizeWidget(decorView, R.id.bckp_label_assignments);
        AndroidUtils.localizeWidget(decorView, R.id.bckp_label_exams);
        AndroidUtils.localizeWidget(decorView, R.id.bckp_label_instructors);
        AndroidUtils.localizeWidget(decorView, R.id.bckp_load_button);

        Intent intent = getIntent();
        final Uri dataUri = intent.getData();

        final String path = dataUri != null ? dataUri.getPath() : null;

        if (dataUri != null && dataUri.getScheme().equals("file")) {// file uri
            // Below Lollipop, no runtime check is made and the file is read at once.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP ||
                    ContextCompat.checkSelfPermission(this,
                            Manifest.permission.READ_EXTERNAL_STORAGE) ==
                            PackageManager.PERMISSION_GRANTED) { // we already have the permission
                adjustUI(path);
            }
            else {
                mTempPath = path;
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.READ_EXTERNAL_STORAGE},
                        101);
            }
        }
        else { // content uri
            // The summary stays hidden while the copy runs, and the posted runnable shows it
            // again.
            decorView.findViewById(R.id.load_container).setVisibility(View.INVISIBLE);

            // Created here on the UI thread, so the posted runnable runs there and can touch
            // views.
            final Handler endHandler = new Handler();

            AsyncTask.execute(new Runnable() {
                @Override
                public void run() {

                    File innerStorage = new File(getApplicationInfo().dataDir);
                    File filesFolder = new File(innerStorage, "files");
                    filesFolder.mkdirs();
                    File dstFile = new File(filesFolder, "backup_copy.istd");

                    // An earlier copy is deleted so that it cannot be read as this backup if the
                    // new copy fails.
                    if (dstFile.exists())
                        dstFile.delete();

                    InputStream input = null;
                    OutputStream output = null;
                    try {
                        // With a null URI nothing is copied, yet the path of the now deleted copy
                        // is still passed on.
                        input = dataUri != null ? getContentResolver().openInputStream(dataUri) : null;

                        if (input != null) {
                            output = new FileOutputStream(dstFile);

                            byte[] buffer = new byte[2048];
                            int bytesRead;

                            // Copies in 2048-byte chunks until read returns -1 at end of stream.
                            // For example, a 5000-byte file is written as 2048, 2048 and 904
                            // bytes.
                            while ((bytesRead = input.read(buffer)) > 0)
                                output.write(buffer, 0, bytesRead);
                        }
                    } catch (FileNotFoundException e) {
                        // A failed copy is only logged. The path is posted anyway, so adjustUI
                        // gets a missing or partial file and relies on getBackupInfo to reject it.
                        e.printStackTrace();
                    } catch (IOException e) {
                        e.printStackTrace();
                    } finally {
                        // The output is closed before the input, and close errors are only logged.
                        closeQuietly(output);
                        closeQuietly(input);
                    }

                    final String destPath = dstFile.getPath();

                    endHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            decorView.findViewById(R.id.load_container).setVisibility(View.VISIBLE);
                            adjustUI(destPath);
                        }
                    });
                }
            });
        }
    }

    void adjustUI(final String path) {
        // A null path skips the lookup and goes straight to the alert branch.
        Object[] pInfo = path != null ? Global.getBackupInfo(path) : null;

        if (pInfo != null) {
            // Expected array layout: [0] the device String, [1] a Long of seconds since the epoch,
            // and [2] to [6] Integer counts of semesters, courses, exams, assignments and
            // instructors. Other types would make these casts throw.
            String deviceStr = (String) pInfo[0];
            Long timeEpoch = (Long) pInfo[1];

            // Converts seconds to the milliseconds Date expects; for example, 90 seconds becomes
            // 90000 ms.
            Date date = new Date(timeEpoch * 1000);
            java.text.DateFormat timeFormat =
                    android.text.format.DateFormat.getTimeFormat(
                            LoadBackupActivity.this);

            java.text.DateFormat longDateFormat =
                    android.text.format.DateFormat.getLongDateFormat(
                            LoadBackupActivity.this);

            // Joins the localized time and the long date as "time, date".
            String timeStr = timeFormat.format(date) + ", " +longDateFormat.format(date);

            TextView pv_title_device = (TextView) findViewById(R.id.bckp_device);
            // Each view is null-checked, so a layout without one of these ids just skips that
            // field.
            if (pv_title_device != null)
                pv_title_device.setText(deviceStr);

            TextView pv_title_time = (TextView) findViewById(R.id.bckp_time);
            if (pv_title_time != null)
                pv_title_time.setText(timeStr);

            TextView pv_title_semesters = (TextView) findViewById(R.id.bckp_cnt_semesters);
            if (pv_title_semesters != null)
                pv_title_semesters.setText(pInfo != null? ((Integer) pInfo[2]).toString() : "");

            TextView pv_title_courses = (TextView) findViewById(R.id.bckp_cnt_courses);
            if (pv_title_courses != null)
                pv_title_courses.setText(pInfo != null? ((Integer) pInfo[3]).toString() : "");

            TextView pv_title_exams = (TextView) findViewById(R.id.bckp_cnt_exams);
            if (pv_title_exams != null)
                pv_title_exams.setText(pInfo != null? ((Integer) pInfo[4]).toString() : "");

            TextView pv_title_assignments = (TextView) findViewById(R.id.bckp_cnt_assignments);
            if (pv_title_assignments != null)
                pv_title_assignments.setText(pInfo != null? ((Integer) pInfo[5]).toString() : "");

            TextView pv_title_instructors = (TextView) findViewById(R.id.bckp_cnt_instructors);
            if (pv_title_instructors != null)
                pv_title_instructors.setText(pInfo != null? ((Integer) pInfo[6]).toString() : "");

            Button pv_title_load = (Button) findViewById(R.id.bckp_load_button);
            if (pv_title_load != null) {
                AndroidUtils.localizeWidget(pv_title_load);
                pv_title_load.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // For a content URI, this path is the private copy, not the original
                        // source.
                        if (Global.loadBackupFile(path)) {
                            Intent intent = new Intent(LoadBackupActivity.this, MainActivity.class);
                            intent.putExtra("backup_loaded", true);
                            LoadBackupActivity.this.startActivity(intent);
                        }
                        else
                            Toast.makeText(LoadBackupActivity.this,
                                    Global.getLocalizedString("Error when loading database"),
                                    Toast.LENGTH_LONG)
                                    .show();

                        // The activity finishes whether the load succeeded or failed.
                        LoadBackupActivity.this.finish();
                    }
                });
            }
        }
        else {
            AlertUtils.showAlertSafe(
                    new AlertDialog.Builder(LoadBackupActivity.this)
                            .setTitle(Global.getLocalizedString("STDataBackupLoadingAlertTitle"))
                            .setMessage(Global.getLocalizedString("STDataBackupLoadingAlertText"))
                            .setPositiveButton(Global.getLocalizedString("OK"), null)
            )
                    .setOnDismissListener(new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialog) {
                            LoadBackupActivity.this.finish();
                        }
                    });
        }
    }

    /**
     * Null is ignored, and close errors are only logged, so closing one stream never stops the
     * other from closing.
     */
    private static void closeQuietly(Closeable c) {
        if (c == null)
            return;
        try {
            c.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           @NonNull String permissions[], @NonNull int[] grantResults) {
        switch (requestCode) {
            // Same request code as the permission request in onCreate.
            case 101: {
                // An empty result, as when the request is interrupted, counts as a denial and
                // finishes the activity.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    adjustUI(mTempPath);
                else
                    finish();

                // Cleared after either outcome, so a stale path cannot be reused.
                mTempPath = null;
                break;
            }

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }
}
