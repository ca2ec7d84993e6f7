/*
 * Builds and shows alert dialogs, sending each through the hosting BaseAppCompatActivity when one
 * can be found from the dialog's context, and falling back to a plain show() otherwise.
 * showNoCoursesAlert builds its dialog with localized texts and a neutral button that switches the
 * activity to the planner area, then hands it to showAlertSafe.
 */
package com.pelvelio.istudiezpro.utils;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;

import com.pelvelio.istudiezpro.MainActivity;
import com.pelvelio.istudiezpro.activities.BaseAppCompatActivity;
import com.pelvelio.istudiezpro.areas.PlannerArea;
import com.pelvelio.istudiezpro.bridge.Global;

public class AlertUtils
{

    public static void showAlertSimple(Context context, String title, String message, String okButtonTitle)
    {
        AlertDialog.Builder alert = new AlertDialog.Builder(context);
        alert.setTitle(title);
        alert.setMessage(message);
        // Only the button title goes through localization; the title and message are shown exactly
        // as passed, so callers must localize them first.
        alert.setPositiveButton(Global.getLocalizedString(okButtonTitle), null);
        alert.show();
    }

    public static void showNoCoursesAlert(final MainActivity activity)
    {
        AlertDialog.Builder alert = new AlertDialog.Builder(activity);
        alert.setTitle(Global.getLocalizedString("No courses"));
        alert.setMessage(Global.getLocalizedString("STNoCoursesHelpText"));
        alert.setNegativeButton(Global.getLocalizedString("OK"), null);
        alert.setNeutralButton(Global.getLocalizedString("STGoToPlannerCommand"), new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int which)
            {
                activity.selectArea(PlannerArea.class, true);
            }
        });

        showAlertSafe(alert);
    }


    public static AlertDialog showAlertSafe(AlertDialog.Builder alert)
    {
        // activityFromContext resolves the builder's context to the base activity; when it yields
        // null the dialog is shown directly and that result returned.
        BaseAppCompatActivity baseMainActivity = BaseAppCompatActivity.activityFromContext(alert.getContext());
        if (baseMainActivity != null)
            return baseMainActivity.showAlert(alert);
        return alert.show();
    }


    public static void showDialogSafe(Dialog dialog)
    {
        BaseAppCompatActivity baseMainActivity = BaseAppCompatActivity.activityFromContext(dialog.getContext());
        if (baseMainActivity != null)
            baseMainActivity.showDialogSafe(dialog);
        else
            dialog.show();
    }

}
