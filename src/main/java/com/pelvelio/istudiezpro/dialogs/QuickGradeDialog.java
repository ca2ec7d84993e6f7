/*
 * Marks a graded item complete or incomplete and, when the item calls for a grade, asks for one in
 * a small dialog before completing it. The static entry point takes the new state from a checkbox,
 * or toggles the item if there is none. Unchecking, or checking an item that needs no grade, is
 * applied at once and reported to the listener; otherwise a dialog instance is shown. In the
 * dialog, OK and Cancel only record a flag and hide the keyboard, and the dismiss listener does
 * the work: it stores the grade and refreshes an optional grade text field, or else reports
 * failure or unchecks the checkbox. The grading scale is read when the dialog is shown, and scale
 * 2 switches to an earned-points-only layout.
 */
package com.pelvelio.istudiezpro.dialogs;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.IBinder;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import com.pelvelio.istudiezpro.App;
import com.pelvelio.istudiezpro.R;
import com.pelvelio.istudiezpro.binding.ObservableProperty;
import com.pelvelio.istudiezpro.bridge.Global;
import com.pelvelio.istudiezpro.model.CourseObject;
import com.pelvelio.istudiezpro.model.GradingObject;
import com.pelvelio.istudiezpro.utils.AlertUtils;
import com.pelvelio.istudiezpro.utils.AndroidUtils;
import com.pelvelio.istudiezpro.utils.FormatUtils;

public class QuickGradeDialog {

    public interface OnGradeWasSetListener {
        void onGradeWasChanged(boolean wasCompleted, final GradingObject object);
        void onGradeChangeFailed(final GradingObject object);
    }

    /**
     * A given checkbox is read rather than toggled, so it must already show the state the user
     * asked for; the course held in uiListener, when present, is passed to shouldAutoGrade.
     */
    public static void setGradingObjectCompleted(GradingObject object, ObservableProperty uiListener, CompoundButton checkboxListener, boolean deferredCompletion, boolean isAccumulating, final OnGradeWasSetListener listener, Context context) {
        boolean wasChecked = false;
        boolean shouldAutoGrade = true;
        if (checkboxListener != null)
            wasChecked = checkboxListener.isChecked();
        else
            wasChecked = !object.isCompleted();     // without a checkbox the current state is toggled

        if (!wasChecked) {
            object.setCompleted(false, deferredCompletion, isAccumulating);
            if (listener != null)
                listener.onGradeWasChanged(false, object);
        }
        else {
            if (uiListener != null)
                shouldAutoGrade = object.shouldAutoGrade((CourseObject) uiListener.getValue());
            else
                shouldAutoGrade = object.shouldAutoGrade();
            // Nothing is reported yet when the dialog is shown; the listener hears from the
            // dialog's dismiss handler once the user answers.
            if (shouldAutoGrade) {
                QuickGradeDialog dialog = new QuickGradeDialog(object, checkboxListener, deferredCompletion, isAccumulating, listener);
                dialog.show(context);
            }
            else {
                object.setCompleted(true, deferredCompletion, isAccumulating);
                if (listener != null)
                    listener.onGradeWasChanged(true, object);
            }
        }
    }


    GradingObject               mObject;
    Dialog                      mDialog;
    IBinder                     mWndToken;
    TextView                    mGradeField;
    OnGradeWasSetListener       mListener;
    CompoundButton              mCheckbox;
    ObservableProperty          mCourseProp;
    boolean                     mDefferredCompletion;
    boolean                     mAccumulating;
    boolean                     mApplyChanges;
    int                         mMode;


    /**
     * Used by the completion flow: a cancel is reported to the listener or undone on the checkbox,
     * and the deferred and accumulating flags are passed on to setCompleteWithGrade.
     */
    public QuickGradeDialog(GradingObject object, CompoundButton checkbox, boolean deferredCompletion, boolean isAccumulating, final OnGradeWasSetListener listener) {
        super();
        mObject = object;
        mCheckbox = checkbox;
        mDefferredCompletion = deferredCompletion;
        mAccumulating = isAccumulating;
        mListener = listener;
    }

    /**
     * Used to edit a grade shown in a text field: no listener or checkbox is set, deferred
     * completion stays false, and the field is refreshed with the new grade string after OK.
     */
    public QuickGradeDialog(GradingObject object, TextView gradeField, ObservableProperty courseProp, boolean isAccumulating) {
        super();
        mObject = object;
        mGradeField = gradeField;
        mAccumulating = isAccumulating;
        mCourseProp = courseProp;
    }


    public void show(Context context) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);

        // Must be read before setupRootView below, which chooses the layout from mMode.
        mMode = App.getSettings().currentGradingScale();
        if (mMode == 2)
            builder.setTitle(Global.getLocalizedString("Earned Points"));

        builder.setPositiveButton(Global.getLocalizedString("OK"), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // Only records the choice; the grade is applied in the dismiss listener, which
                // runs however the dialog closes.
                mApplyChanges = true;
                AndroidUtils.hideKeyboard(mDialog.getWindow().getDecorView());
            }
        });
        builder.setNegativeButton(Global.getLocalizedString("Cancel"), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                mApplyChanges = false;
                AndroidUtils.hideKeyboard((mDialog.getWindow().getDecorView()));
            }
        });

        @SuppressLint("InflateParams") final View v = AndroidUtils.getActivityFromContext(context).getLayoutInflater().inflate(R.layout.dialog_assignment_grade, null);
        builder.setView(v);
        setupRootView(v);

        mDialog = builder.create();
        // Touches outside do not close the dialog, so only OK, Cancel or Back end it.
        mDialog.setCanceledOnTouchOutside(false);
        mDialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                // The fields are filled only once the dialog is shown, from the item's current
                // earned and total values; in scale 2 the total field is hidden and left empty.
                float valEarned = mObject.getEarnedValue();
                float valTotal = mObject.getTotalValue();
                EditText earnedText = (EditText) v.findViewById(R.id.grade_val);
                EditText totalText = (EditText) v.findViewById(R.id.grade_total);

                earnedText.requestFocus();  // put the focus on the first text field
                earnedText.selectAll();     // and make it easier to enter a replacement value
                mWndToken = earnedText.getWindowToken();
                earnedText.setText(FormatUtils.formatFloat(valEarned, true));
                if (mMode != 2)
                    totalText.setText(FormatUtils.formatFloat(valTotal, true));
            }
        });
        mDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                // Back also reaches this point with mApplyChanges still false, so it is handled
                // like Cancel.
                if (mApplyChanges) {
                    float earned = FormatUtils.floatFromString(((EditText)v.findViewById(R.id.grade_val)).getText().toString());
                    // In scale 2 only earned points are entered, and the total becomes 1 for any
                    // non-zero value and 0 when earned is 0; for example, 7 earned stores 7 of 1,
                    // and 0 stores 0 of 0.
                    boolean incomplete = (earned == 0);
                    float total = (mMode == 2) ? (incomplete ? 0 : 1) : FormatUtils.floatFromString(((EditText)v.findViewById(R.id.grade_total)).getText().toString());
                    mObject.setCompleteWithGrade(earned, total, mDefferredCompletion, mAccumulating);
                    // Only the grade-field constructor sets mGradeField; the grade string uses the
                    // course from mCourseProp when one was given.
                    if (mGradeField != null)
                        mGradeField.setText(mObject.getFullGradeString( mCourseProp != null ? mObject.getGradeString((CourseObject) mCourseProp.getValue()) : mObject.getGradeString()));
                    if (mListener != null)
                        mListener.onGradeWasChanged(true, mObject);
                }
                else {
                    // A listener takes precedence; only when there is none is the checkbox reset
                    // to unchecked.
                    if (mListener != null)
                        mListener.onGradeChangeFailed(mObject);
                    else if (mCheckbox != null)
                        mCheckbox.setChecked(false);
                }
            }
        });
        AlertUtils.showDialogSafe(mDialog);
    }

    private void setupRootView(View rootView) {
        // Scale 2 hides the total field and its labels, leaving only the earned-value field.
        if (mMode == 2) {
            rootView.findViewById(R.id.label_earned).setVisibility(View.GONE);
            rootView.findViewById(R.id.label_of).setVisibility(View.GONE);
            rootView.findViewById(R.id.label_total).setVisibility(View.GONE);
            rootView.findViewById(R.id.grade_total).setVisibility(View.GONE);
            ((TextView)rootView.findViewById(R.id.label_earned)).setText(Global.getLocalizedString("Earned Points"));
        }
        else {
            // Other scales keep the earned-of-total layout and localize its three labels.
            AndroidUtils.localizeWidget(rootView, R.id.label_earned);
            AndroidUtils.localizeWidget(rootView, R.id.label_total);
            AndroidUtils.localizeWidget(rootView, R.id.label_of);
        }
    }

}
