/*
 * Edits the name and percent range of one grading scale item, identified by a string id.
 * setUIParams supplies the starting values, which are saved in instance state and restored in
 * setupRootView when the dialog is recreated. After Save, onDismiss reads the fields as percents.
 * If the name or either bound changed, it passes the item to the hosting activity when that
 * activity implements ScaleItemEditorCallback, with min never above max.
 */
package com.pelvelio.istudiezpro.settings;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.EditText;

import com.pelvelio.istudiezpro.App;
import com.pelvelio.istudiezpro.R;
import com.pelvelio.istudiezpro.bridge.Global;
import com.pelvelio.istudiezpro.utils.FormatUtils;

public class GradingScaleItemEditor extends PropertyEditBaseDialog {

    public interface ScaleItemEditorCallback {
        /**
         * min and max arrive as fractions, so 80% is 0.8.
         */
        void onScaleItemChanged(String id, String name, float min, float max);
    }

    static final String STATE_ID = "id";
    static final String STATE_NAME = "name";
    static final String STATE_MIN = "min";
    static final String STATE_MAX = "max";

    String mItemId;
    EditText mNameField;
    EditText mMinField;
    EditText mMaxField;
    String mName;
    float mMinVal;
    float mMaxVal;

    public GradingScaleItemEditor( ) {
        mDialogPositiveButtonText = Global.getLocalizedString("Save");
    }

    public void setUIParams( String itemId, String name, float start, float end ) {
        mPropertyId = 0; /*just to have some non-negative id */
        mItemId = itemId;
        mName = name;
        mMinVal = start;
        mMaxVal = end;
    }

    @Override
    protected void setupRootView(View root, Bundle savedInstanceState) {
        // Restored before the fields are filled below, so a recreated dialog shows the same
        // starting values.
        if ( savedInstanceState != null ) {
            mItemId = savedInstanceState.getString(STATE_ID);
            mName = savedInstanceState.getString(STATE_NAME);
            mMinVal = savedInstanceState.getFloat(STATE_MIN);
            mMaxVal = savedInstanceState.getFloat(STATE_MAX);
        }
        super.setupRootView(root, savedInstanceState);
        mNameField = (EditText) root.findViewById(R.id.scale_name);
        mNameField.setText(mName);
        SettingsStorage ss = App.getSettings();
        mMinField = (EditText) root.findViewById(R.id.scale_min);
        // Bounds are stored as fractions and shown as percents; onDismiss applies 0.01 to get
        // fractions back.
        mMinField.setText(ss.formatGradeFloatPercents(mMinVal, false, true));
        mMaxField = (EditText) root.findViewById(R.id.scale_max);
        mMaxField.setText(ss.formatGradeFloatPercents(mMaxVal, false, true));
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putString(STATE_ID, mItemId);
        outState.putString(STATE_NAME, mName);
        outState.putFloat(STATE_MIN, mMinVal);
        outState.putFloat(STATE_MAX, mMaxVal);
        super.onSaveInstanceState(outState);
    }

    boolean mApplyChanges;

    @Override
    protected void onPositiveButton() {
        mApplyChanges = true;
        super.onPositiveButton();
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        FragmentActivity activity = getActivity();
        // Looked up at dismiss time; there is no callback if the activity lacks the interface.
        ScaleItemEditorCallback callback = activity instanceof ScaleItemEditorCallback ? (ScaleItemEditorCallback) activity : null;

        if (callback != null && mApplyChanges) {
            // A NumberFormatException from an unparsable bound means nothing is sent, and the
            // dialog still closes.
            try {
                float min = 0.01f * FormatUtils.floatFromString(mMinField.getText().toString());
                float max = 0.01f * FormatUtils.floatFromString(mMaxField.getText().toString());
                String name = mNameField.getText().toString();

                float diffMin = min - mMinVal;
                float diffMax = max - mMaxVal;
                // A bound counts as changed when it moved more than 5e-05; a null original name
                // always counts as changed.
                if ((diffMin > 5e-05f || diffMin < -5e-05f) ||
                        (diffMax > 5e-05f || diffMax < -5e-05f) ||
                        (mName == null || !mName.equals(name))) {
                    // A reversed range collapses to its upper bound: typing min 90 and max 80
                    // sends 0.8 for both.
                    if (min > max) {
                        min = max;
                    }
                    callback.onScaleItemChanged(mItemId, name, min, max);
                }
            } catch (NumberFormatException ex) {
            }
        }

        super.onDismiss(dialog);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.settings_properties_scale_item;
    }
}
