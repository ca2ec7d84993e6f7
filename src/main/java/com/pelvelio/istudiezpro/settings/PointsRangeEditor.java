/*
 * Dialog with two text fields for the start and end of a numeric range. setUIParams stores the
 * initial values before the dialog is shown; they survive recreation through onSaveInstanceState
 * and are written into the fields in setupRootView. When the dialog is dismissed after Save, both
 * fields are parsed and the activity's onRangePropertyChanged is called only if either value
 * differs from its initial one.
 */
package com.pelvelio.istudiezpro.settings;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.EditText;

import com.pelvelio.istudiezpro.R;
import com.pelvelio.istudiezpro.bridge.Global;
import com.pelvelio.istudiezpro.utils.FormatUtils;

public class PointsRangeEditor extends PropertyEditBaseDialog {
    static final String STATE_START_INITIAL = "start_initial";
    static final String STATE_END_INITIAL = "end_initial";

    float mStartInitial, mEndInitial;
    /**
     * Set only by the positive button, so closing the dialog any other way reports nothing.
     */
    boolean mApplyChanges;

    EditText mStart, mEnd;

    @Override
    protected int getLayoutId() {
        return R.layout.settings_properties_range;
    }

    public PointsRangeEditor() {
        mDialogPositiveButtonText = Global.getLocalizedString("Save");
    }

    public void setUIParams(int propId, float start, float end) {
        mPropertyId = propId;
        mStartInitial = start;
        mEndInitial = end;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putFloat(STATE_START_INITIAL, mStartInitial);
        outState.putFloat(STATE_END_INITIAL, mEndInitial);
    }

    protected void setupRootView(View rootView, Bundle savedInstanceState) {
        super.setupRootView(rootView, savedInstanceState);
        // Restored before the text fields are filled, so a recreated dialog shows the original
        // initial values rather than zeros.
        if (savedInstanceState != null) {
            mStartInitial = savedInstanceState.getFloat(STATE_START_INITIAL, mStartInitial);
            mEndInitial = savedInstanceState.getFloat(STATE_END_INITIAL, mEndInitial);
        }
        mStart = (EditText) rootView.findViewById(R.id.range_start);
        mStart.setText(FormatUtils.formatFloat(mStartInitial));
        mEnd = (EditText) rootView.findViewById(R.id.range_end);
        mEnd.setText(FormatUtils.formatFloat(mEndInitial));
    }

    @Override
    protected void onPositiveButton() {
        mApplyChanges = true;
        super.onPositiveButton();
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        // The callback is looked up on the host activity only, not on the fragment that opened the
        // dialog.
        PointsRangeEditorCallback target = null;
        FragmentActivity parentActivity = getActivity();
        if (parentActivity instanceof PointsRangeEditorCallback)
            target = (PointsRangeEditorCallback)parentActivity;
        if (mApplyChanges && target != null) {
            try {
                float start = FormatUtils.floatFromString(mStart.getText().toString());
                float end = FormatUtils.floatFromString(mEnd.getText().toString());
                // Exact float comparison: with initial 0 and 100, entering 0 and 100 again sends
                // no callback. Text that fails to parse drops the whole edit.
                if (start != mStartInitial || end != mEndInitial)
                    target.onRangePropertyChanged(mPropertyId, start, end);
            } catch (NumberFormatException ex) {
                //ignore
            }
        }
        super.onDismiss(dialog);
    }

    public interface PointsRangeEditorCallback {
        void onRangePropertyChanged(int propertyId, float newValueStart, float newValueEnd);
    }
}
