/*
 * Edits a repeat rule in a dialog, writing each change straight into the rule object as the user
 * makes it. Seven weekday toggle buttons set bits in the rule's weekday mask, one picker sets the
 * repeat count from 1 to 20, and another sets the repeat unit from a string-array resource. The
 * weekday row fades in when the unit picker reads 0 and fades out otherwise, and a flag keeps a
 * new fade from starting while one is running. Save and Cancel only tell the listener which button
 * closed the editor, and Cancel does not revert the edits already made to the rule.
 */
package com.pelvelio.istudiezpro.dialogs;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.NumberPicker;

import com.pelvelio.istudiezpro.R;
import com.pelvelio.istudiezpro.bridge.Global;
import com.pelvelio.istudiezpro.model.RepeatRuleObject;
import com.pelvelio.istudiezpro.utils.AlertUtils;

import java.text.DateFormatSymbols;

public class RepeatRuleEditor implements View.OnClickListener, NumberPicker.OnValueChangeListener {


    public interface OnEditorClosedListener {
        void onRuleEditorWillClose(RepeatRuleEditor editor, boolean accept);
    }

    /**
     * Returns the editor so the caller can read the edited rule later through getRepeatRule.
     */
    public static RepeatRuleEditor showEditor(RepeatRuleObject rule, Activity activity, final OnEditorClosedListener listener) {
        RepeatRuleEditor editor = new RepeatRuleEditor(rule, listener);
        editor.showDialog(activity);
        return editor;
    }


    RepeatRuleObject        mRule;
    NumberPicker            mPicker1;
    NumberPicker            mPicker2;
    View                    mWeekdaysContainer;
    OnEditorClosedListener  mListener;
    /**
     * Whether the weekday row counted as visible when the last unit change was handled; it is
     * refreshed from the view except while a fade runs.
     */
    boolean                 mWasWeekdayVisible;
    /**
     * True from a fade's start until its end or cancel; while it is set, unit changes start no new
     * fade.
     */
    boolean                 mIsWeekdayAnimating;

    
    RepeatRuleEditor(RepeatRuleObject rule, OnEditorClosedListener listener) {
        super();
        mRule = rule;
        mListener = listener;
    }

    public RepeatRuleObject getRepeatRule() {
        return mRule;
    }

    protected void showDialog(Activity activity) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity).setTitle("Edit Repeating").
                setPositiveButton(Global.getLocalizedString("Save"), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        onPositiveButton();
                    }
                }).
                setNegativeButton(Global.getLocalizedString("STCancel"), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        onNegativeButton();
                    }
                });

        View layout = activity.getLayoutInflater().inflate(R.layout.dialog_repeat_rule, null);

        // set initial values for the widgets on the dialog
        String[] weekdays = new DateFormatSymbols().getShortWeekdays();
        int mask = mRule.getWeekdays();
        Integer[] ids = { R.id.button1, R.id.button2, R.id.button3, R.id.button4, R.id.button5, R.id.button6, R.id.button7 };
        int i = 0;
        for (int id : ids) {
            Button button = (Button) layout.findViewById(id);
            button.setOnClickListener(this);
            button.setText(weekdays[++i]);
            // Button k shows weekdays[k + 1] and reflects bit k of the mask; with mask 5 (binary
            // 101), the first and third buttons start selected. The tag carries k for onClick.
            button.setSelected((mask & (1 << (i - 1))) != 0);
            button.setTag(Integer.valueOf(i - 1));
        }

        mPicker1 = (NumberPicker) layout.findViewById(R.id.picker1);
        mPicker1.setMinValue(1);
        mPicker1.setMaxValue(20);
        // The picker only allows 1 to 20, so the rule's count is shown within that range.
        mPicker1.setValue(mRule.getRepeatCount());
        mPicker1.setWrapSelectorWheel(false);
        mPicker1.setOnValueChangedListener(this);

        mPicker2 = (NumberPicker) layout.findViewById(R.id.picker2);
        String []units = activity.getResources().getStringArray(R.array.array_repeat_units);
        mPicker2.setDisplayedValues(units);
        mPicker2.setMinValue(0);
        mPicker2.setMaxValue(units.length - 1);
        // The picker index is the unit's getInt value, and unitFromInt maps it back in
        // onValueChange, so the displayed strings are indexed by the same integers.
        mPicker2.setValue(mRule.getRepeatUnit().getInt());
        mPicker2.setWrapSelectorWheel(false);
        mPicker2.setOnValueChangedListener(this);

        mWeekdaysContainer = layout.findViewById(R.id.weekdays);
        // The starting state is set without animation, fully shown or fully hidden, depending on
        // whether the unit is WEEK.
        mWasWeekdayVisible = (mRule.getRepeatUnit() == RepeatRuleObject.Unit.WEEK);
        mWeekdaysContainer.setVisibility(mWasWeekdayVisible ? View.VISIBLE : View.INVISIBLE);
        mWeekdaysContainer.setAlpha(mWasWeekdayVisible ? 1.0f : 0.0f);

        builder.setView(layout);
        final AlertDialog dialog = builder.create();
        dialog.setCanceledOnTouchOutside(false);
        // Keeps the soft keyboard hidden when the dialog window gains focus.
        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        AlertUtils.showDialogSafe(dialog);
    }

    @Override
    public void onClick(View v) {
        if (v instanceof Button) {
            Button button = (Button) v;
            boolean newState = !button.isSelected();
            button.setSelected(newState);
            // Toggles the button and the matching weekday bit together, using the index stored in
            // the button's tag.
            mRule.setWeekday((Integer)button.getTag(), newState);
        }
    }

    void onPositiveButton() {
        if (mListener != null)
            mListener.onRuleEditorWillClose(this, true);
    }

    void onNegativeButton() {
        if (mListener != null)
            mListener.onRuleEditorWillClose(this, false);
    }

    @Override
    public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
        if (picker == mPicker1)
            mRule.setRepeatCount(newVal);
        else if (picker == mPicker2) {
            mRule.setRepeatUnit(RepeatRuleObject.Unit.unitFromInt(newVal));
            if (!mIsWeekdayAnimating)
                mWasWeekdayVisible = mWeekdaysContainer.getVisibility() == View.VISIBLE;
            // A fade starts only when the row's state differs from what the new value calls for
            // and no fade is running; for example, with the row shown, moving from 0 to 1 fades it
            // out over 300 ms.
            if (mWasWeekdayVisible ^ (newVal == 0) && !mIsWeekdayAnimating) {
                boolean visible = newVal == 0;
                ObjectAnimator animator = ObjectAnimator.ofFloat(mWeekdaysContainer, "alpha", visible ? 1.0f : 0.0f);
                animator.setDuration(300);
                animator.addListener(new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator animator) {
                        mIsWeekdayAnimating = true;
                        // The row is made visible before fading in so the rising alpha can be
                        // seen; a fade-out leaves visibility to onAnimationEnd.
                        if (visible)
                            mWeekdaysContainer.setVisibility(View.VISIBLE);
                    }

                    @Override
                    public void onAnimationEnd(Animator animator) {
                        mIsWeekdayAnimating = false;
                        // The end state follows the picker's current value rather than this fade's
                        // target, so a unit changed back during the fade still ends in the right
                        // state, with alpha snapped to 1 or 0.
                        boolean isVisible = mPicker2.getValue() == 0;
                        mWeekdaysContainer.setVisibility(isVisible ? View.VISIBLE : View.INVISIBLE);
                        mWeekdaysContainer.setAlpha(isVisible ? 1.0f : 0.0f);
                        mWasWeekdayVisible = isVisible;
                    }

                    @Override
                    public void onAnimationCancel(Animator animator) { mIsWeekdayAnimating = false; }

                    @Override
                    public void onAnimationRepeat(Animator animator) { }
                });
                animator.start();
            }
        }
    }
}
