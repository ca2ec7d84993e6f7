/*
 * Dialog that edits a duration in minutes with an hour picker (0 to 23) and a minute picker (0 to
 * 59). setUIParams supplies the initial duration and a minimum; both are restored in onCreate
 * after recreation and split across the pickers in setupRootView. When the dialog is dismissed
 * after Save, the pickers are recombined, raised to the minimum if needed, and sent to the
 * activity's callback only if the result differs from the initial value.
 */
package com.pelvelio.istudiezpro.settings;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.NumberPicker;

import com.pelvelio.istudiezpro.R;
import com.pelvelio.istudiezpro.bridge.Global;

public class PropertyEditDuration extends PropertyEditBaseDialog {
    static final String STATE_DURATION_INITIAL = "duration_initial";
    static final String STATE_MIN_DURATION = "min_duration";

    int mDurationInitial;
    boolean mApplyChanges;
    /**
     * Lower bound in minutes applied to the saved result; 0 unless setUIParams sets it.
     */
    int mMinDuration = 0;

    NumberPicker mHours, mMinutes;

    @Override
    protected int getLayoutId() {
        return R.layout.settings_properties_duration;
    }

    public PropertyEditDuration() {
        mDialogPositiveButtonText = Global.getLocalizedString("Save");
    }

    public void setUIParams(int propId, int duration, int minDuration) {
        mPropertyId = propId;
        mDurationInitial = duration;
        mMinDuration = minDuration;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
            mDurationInitial = savedInstanceState.getInt(STATE_DURATION_INITIAL, mDurationInitial);
            mMinDuration = savedInstanceState.getInt(STATE_MIN_DURATION, mMinDuration);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt(STATE_DURATION_INITIAL, mDurationInitial);
        outState.putInt(STATE_MIN_DURATION, mMinDuration);
    }

    protected void setupRootView(View rootView, Bundle savedInstanceState) {
        super.setupRootView(rootView, savedInstanceState);
        mHours = (NumberPicker)rootView.findViewById(R.id.picker_hours);
        mHours.setMinValue(0);
        mHours.setMaxValue(23);
        // Splits minutes into hours and remainder, e.g. 135 gives 2 hours and 15 minutes.
        mHours.setValue(mDurationInitial / 60);
        mHours.setWrapSelectorWheel(false);

        mMinutes = (NumberPicker)rootView.findViewById(R.id.picker_minutes);
        mMinutes.setMinValue(0);
        mMinutes.setMaxValue(59);
        mMinutes.setFormatter(new NumberPicker.Formatter() {
            // Pads to two digits: 5 shows as "05", 0 as "00", 10 to 59 unchanged.
            @Override
            public String format(int val) {
                String result = Integer.valueOf(val).toString();
                if (val < 10) {
                    if (val > 0)
                        result = "0" + result;
                    else
                        result = "00";
                }
                return result;
            }
        });
        mMinutes.setValue(mDurationInitial % 60);
        // Minutes wrap from 59 to 0, while hours stop at their ends.
        mMinutes.setWrapSelectorWheel(true);
    }

    @Override
    protected void onPositiveButton() {
        mApplyChanges = true;
        super.onPositiveButton();
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        PropertyEditDurationCallback target = null;
        // Only the host activity is checked for the callback.
        if (getActivity() instanceof PropertyEditDurationCallback)
            target = (PropertyEditDurationCallback)getActivity();
        if (mApplyChanges && target != null) {
            // E.g. 1 hour 30 minutes gives 90; with a minimum of 15, a choice of 0:10 is saved as
            // 15.
            int newDuration = mMinutes.getValue() + mHours.getValue() * 60;
            if (newDuration < mMinDuration)
                newDuration = mMinDuration;
            if (newDuration != mDurationInitial)
                target.onDurationPropertyChanged(mPropertyId, newDuration);
        }
        super.onDismiss(dialog);
    }

    public interface PropertyEditDurationCallback {
        void onDurationPropertyChanged(int propertyId, int duration);
    }
}
