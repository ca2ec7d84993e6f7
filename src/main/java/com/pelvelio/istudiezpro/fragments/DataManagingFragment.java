/*
 * Shows how many semesters, courses, exams, assignments and instructors are stored, and offers two
 * actions: sending a backup file and a single data row whose meaning flips with the database
 * state. refreshUI reads Global.dbHasData into mHasData and fills the labels. The click listener
 * on the data row consults that flag to either delete all data or load the sample set. Deleting
 * always ends in getActivity().finish(). Loading sample data instead refreshes this view in place,
 * so the row switches to delete mode. Sending creates a backup through Global and shares it with a
 * FileProvider content Uri.
 */
package com.pelvelio.istudiezpro.fragments;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.content.FileProvider;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.pelvelio.istudiezpro.App;
import com.pelvelio.istudiezpro.R;
import com.pelvelio.istudiezpro.bridge.Global;
import com.pelvelio.istudiezpro.utils.AlertUtils;
import com.pelvelio.istudiezpro.utils.AndroidUtils;

import java.io.File;

// Fragment for managing (deleting) app's data
public class DataManagingFragment extends Fragment {

    /**
     * Set only by refreshUI and read by the data-row click listener. It reflects the database as
     * of the last refresh, not the moment of the click.
     */
    boolean mHasData;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        // Inflate the layout for this fragment
        View fragView = inflater.inflate(R.layout.fragment_data_managing, container, false);

        // Runs on the freshly inflated view because getView() is not yet available here. It also
        // sets mHasData before any click listener can fire.
        refreshUI(fragView);

        AndroidUtils.localizeWidget(fragView, R.id.data_top_label);

        AndroidUtils.localizeWidget(fragView, R.id.data_label_semesters);
        AndroidUtils.localizeWidget(fragView, R.id.data_label_courses);
        AndroidUtils.localizeWidget(fragView, R.id.data_label_assignments);
        AndroidUtils.localizeWidget(fragView, R.id.data_label_exams);
        AndroidUtils.localizeWidget(fragView, R.id.data_label_instructors);

        // send section
        AndroidUtils.localizeWidget(fragView, R.id.data_send_title);

        // The layout's own text for this label is passed to getLocalizedString together with the
        // app name twice. The null check lets layouts without this view still inflate.
        TextView v = (TextView)fragView.findViewById(R.id.data_send_desc);
        if (v != null)
            v.setText(Global.getLocalizedString(v.getText().toString(), App.getAppName(), App.getAppName()));

        fragView.findViewById(R.id.container_send).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        onSendData();
                    }
                }
        );

        // delete data / load sample section
        fragView.findViewById(R.id.container_data).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        // Chooses the action from the cached flag. After onLoadSampleData
                        // refreshes the UI, the next tap takes the delete path.
                        if (mHasData)
                            onDeleteData();
                        else
                            onLoadSampleData();
                    }
                }
        );

        return fragView;
    }

    void refreshUI(View fragView) {

        // label containing the statistics part 1
        mHasData = Global.dbHasData();

        TextView txtView = (TextView)fragView.findViewById(R.id.data_title);
        // The title key follows the flag: "DeleteData" when records exist, "LoadSample" when the
        // database is empty.
        txtView.setText(Global.getLocalizedString(mHasData ? "DeleteData" : "LoadSample"));
        txtView = (TextView)fragView.findViewById(R.id.data_desc);
        // The description appears only in delete mode. GONE, unlike INVISIBLE, also removes its
        // space so the row collapses to the title. Below, the counts array is read by fixed index:
        // 0 semesters, 1 courses, 2 exams, 3 assignments, 4 instructors.
        if (mHasData) {
            txtView.setVisibility(View.VISIBLE);
            txtView.setText(Global.getLocalizedString("STDeleteAppDataDescriptionLabel"));
        }
        else
            txtView.setVisibility(View.GONE);


        // labels containing the statistics part 2
        int counts[] = Global.getDBObjectsCount();

        ((TextView)fragView.findViewById(R.id.data_cnt_semesters)).setText(((Integer)counts[0]).toString());
        ((TextView)fragView.findViewById(R.id.data_cnt_courses)).setText(((Integer)counts[1]).toString());
        ((TextView)fragView.findViewById(R.id.data_cnt_exams)).setText(((Integer)counts[2]).toString());
        ((TextView)fragView.findViewById(R.id.data_cnt_assignments)).setText(((Integer)counts[3]).toString());
        ((TextView)fragView.findViewById(R.id.data_cnt_instructors)).setText(((Integer)counts[4]).toString());
    }

    /**
     * Builds a plain-text ACTION_SEND intent with a localized subject, then asks Global for a
     * fresh backup file path on every tap. The file is attached and the share chooser is shown
     * only if that file exists and is readable; otherwise a short toast shows the localized
     * failure title.
     */
    private void onSendData() {

        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_EMAIL, new String[]{""});
        intent.putExtra(Intent.EXTRA_SUBJECT, Global.getLocalizedString("STDataBackupiSTDSubjectLabel"));

        File f = new File(Global.createBackupFile());
        if (f.exists() && f.canRead()) {

            Context ctx = getContext();
            // The authority comes from a string resource and must match the FileProvider declared
            // for the app. getUriForFile throws IllegalArgumentException for files outside its
            // configured paths.
            Uri uri = FileProvider.getUriForFile(ctx, ctx.getResources().getString(R.string.file_provider_authorities), f);
            // The read grant lets the receiving app open the content Uri. setFlags replaces any
            // flags set earlier on this intent.
            intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            intent.putExtra(Intent.EXTRA_STREAM, uri);
            startActivity(Intent.createChooser(intent, "Send iStudiez Pro backup\u2026"));
        }
        else
            Toast.makeText(getContext(), Global.getLocalizedString("STDataBackupFailureAlertTitle"), Toast.LENGTH_SHORT).show();
    }

    /**
     * Builds one of two dialogs depending on the sync setting and shows it through
     * AlertUtils.showAlertSafe. Every delete choice finishes the hosting activity instead of
     * refreshing this view.
     */
    private void onDeleteData() {

        boolean syncEnabled = App.getSettings().syncEnabled();

        AlertDialog.Builder alert = new AlertDialog.Builder(getContext());

        // With sync on there are three choices. Positive deletes with dbDeleteAllData(true), but
        // only after a second confirmation dialog. Neutral deletes local data at once with false.
        // Negative cancels.
        if (syncEnabled) {
            // present an alert asking the user whether to delete the synced data together with
            // the local data or delete only the local data.

            alert.setTitle(Global.getLocalizedString("STDeleteAllDataButtonTitle"))
                    .setMessage(Global.getLocalizedString("DeleteAllDataAlertTitleGeneralLabel"))
                    .setPositiveButton(Global.getLocalizedString("STDeleteAllDataButtonTitle"), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                            // Ask for confirmation
                            AlertUtils.showAlertSafe(new AlertDialog.Builder(getContext())
                                    .setMessage(Global.getLocalizedString("STDeleteAllDataInformativeText"))
                                    .setPositiveButton(Global.getLocalizedString("STDeleteAllDataButtonTitle"), new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {

                                            Global.dbDeleteAllData(true);
                                            // Finishing the activity leaves this fragment's counts
                                            // and mHasData unrefreshed.
                                            getActivity().finish();
                                        }
                                    })
                                    .setNegativeButton(Global.getLocalizedString("STCancel"), null)
                            );
                        }
                    })
                    .setNeutralButton(Global.getLocalizedString("STDeleteLocalDataButtonTitle"), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                            // delete local only data
                            Global.dbDeleteAllData(false);
                            getActivity().finish();
                        }
                    })
                    .setNegativeButton(Global.getLocalizedString("STCancel"), null);
        }
        else {

            // Ask for confirmation
            alert.setTitle(Global.getLocalizedString("DeleteData"))
                    .setMessage(Global.getLocalizedString("DeleteAllDataAlertTitleGeneralLabel"))
                    .setPositiveButton(Global.getLocalizedString("DeleteAllDataButtonTitle"), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                            // Without sync only local deletion is offered, so false is passed
                            // after a single confirmation.
                            Global.dbDeleteAllData(false);
                            getActivity().finish();
                        }
                    })
                    .setNegativeButton(Global.getLocalizedString("STCancel"), null);
        }

        AlertUtils.showAlertSafe(alert);
    }

    /**
     * Loads the sample set and re-runs refreshUI on the fragment's current view. This updates the
     * counts and sets mHasData to dbHasData's new result, which decides the next tap.
     */
    private void onLoadSampleData() {
        Global.dbLoadSampleData();
        refreshUI(getView());
    }
}
