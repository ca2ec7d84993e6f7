/*
 * Shows a sync prompt with a device choice and a server choice and reports the answer through
 * Global.onAlertButtonClicked, passing back unchanged the two long values given to show. Sync Now
 * reports 1 if the device option is checked and 0 otherwise. Cancel or Back reports 2 from the
 * dismiss listener. mSyncPressed stops the dismissal that follows Sync Now from also reporting 2.
 */
package com.pelvelio.istudiezpro.dialogs;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.Checkable;
import android.widget.TextView;

import com.pelvelio.istudiezpro.R;
import com.pelvelio.istudiezpro.bridge.Global;
import com.pelvelio.istudiezpro.utils.AndroidUtils;

public class SyncSourceDialog {

    AlertDialog mDialog;
    boolean     mSyncPressed;
    long        mCB;
    long        mCtx;


    public static void show(Context context, long iCB, long ctx) {
        SyncSourceDialog sourceDialog = new SyncSourceDialog(iCB, ctx);
        sourceDialog.showInternal(context);
    }

    SyncSourceDialog(long iCB, long ctx) {
        mCB = iCB;
        mCtx = ctx;
    }

    void showInternal(Context context) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);

        builder.setTitle(Global.getLocalizedString("STServerHasDataTitle"));
        builder.setPositiveButton(Global.getLocalizedString("STSyncNow"), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Set before reporting, so the dismiss listener, which runs after this click
                // closes the dialog, sends nothing more.
                mSyncPressed = true;
                // The checked state is read through the dialog window, since this handler holds no
                // reference to the inflated layout.
                Checkable checkableButton = (Checkable) mDialog.getWindow().getDecorView().findViewById(R.id.sync_source_device);
                Global.onAlertButtonClicked(checkableButton.isChecked() ? 1 : 0, mCB, mCtx);
            }
        });
        builder.setNegativeButton(Global.getLocalizedString("Cancel"), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Cancel is reported from the dismiss listener, as is a dismissal by Back, so it
                // arrives after the dialog closes.
            }
        });

        @SuppressLint("InflateParams") View v = AndroidUtils.getActivityFromContext(context).getLayoutInflater().inflate(R.layout.dialog_sync_source, null);
        builder.setView(v);
        AndroidUtils.localizeWidget(v, R.id.sync_source_server);
        TextView deviceRadioBtn = (TextView) v.findViewById(R.id.sync_source_device);
        // The label text from the layout is used as the lookup key, with "device" as a second
        // argument.
        deviceRadioBtn.setText(Global.getLocalizedString(deviceRadioBtn.getText().toString(), "device"));

        mDialog = builder.create();
        // Touches outside do not close the dialog, which leaves Sync Now, Cancel and Back as the
        // ways out.
        mDialog.setCanceledOnTouchOutside(false);
        mDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                if (!mSyncPressed)
                    Global.onAlertButtonClicked(2, mCB, mCtx);
            }
        });

        mDialog.show();
    }


}
