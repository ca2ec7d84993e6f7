/*
 * Edits one GPA scale entry in one of two forms: a named entry with a GPA value, or a GPA value
 * that applies over a from–to percent range. Whichever setUIParams overload is called picks the
 * form, and the form picks the layout and fields. The inputs are kept in instance state, so a
 * recreated dialog rebuilds the same form. After Save, onDismiss parses the fields and passes them
 * to the hosting activity if it implements the matching callback interface. It does so for a
 * negative id, or when a value moved more than 5e-05 or the name changed.
 */
package com.pelvelio.istudiezpro.settings;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.EditText;

import com.pelvelio.istudiezpro.App;
import com.pelvelio.istudiezpro.R;
import com.pelvelio.istudiezpro.bridge.Global;
import com.pelvelio.istudiezpro.utils.FormatUtils;

public class GPAScaleEditor extends PropertyEditBaseDialog {

    static final String STATE_NAME = "name";
    static final String STATE_VAL = "val";
    static final String STATE_MIN = "min";
    static final String STATE_MAX = "max";
    static final String STATE_PERC = "is_perc";

    /**
     * The hosting activity implements this for the named form.
     */
    public interface GPAScaleEditorCallback {
        //negative id always triggers the callback
        void onGPAScaleChanged(int id, String name, float value);
    }

    /**
     * The hosting activity implements this for the percent form; from and to arrive as fractions.
     */
    public interface PercGPAScaleEditorCallback {
        // negative id always triggers the callback
        void onPercentGPAScaleChanged(int id, float value, float from, float to);
    }

    EditText mNameField;
    EditText mValField;
    EditText mMinValField;
    EditText mMaxValField;
    String mName;
    float mVal;
    float mStartPerc;
    float mEndPerc;
    boolean mApplyChanges;
    /**
     * Chooses between the two forms; set by whichever setUIParams overload was called.
     */
    boolean mIsPercUI;

    public GPAScaleEditor() {
        mDialogPositiveButtonText = Global.getLocalizedString("Save");
    }

    public void setUIParams(int id, String name, float val) {
        mPropertyId = id;
        mVal = val;
        mName = name;
        mIsPercUI = false;
    }

    public void setUIParams(int id, float val, float startPerc, float endPerc) {
        mPropertyId = id;
        mVal = val;
        mStartPerc = startPerc;
        mEndPerc = endPerc;
        mIsPercUI = true;
    }

    @Override
    protected int getLayoutId() {
        return mIsPercUI ?
                R.layout.settings_properties_perc_gpa_scale :
                R.layout.settings_properties_gpa_scale;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        // Restores the inputs before delegating, so mIsPercUI and the values are back in place
        // when the layout is chosen and the fields are filled.
        if ( savedInstanceState != null ) {
            mName = savedInstanceState.getString(STATE_NAME);
            mVal = savedInstanceState.getFloat(STATE_VAL);
            mStartPerc = savedInstanceState.getFloat(STATE_MIN);
            mEndPerc = savedInstanceState.getFloat(STATE_MAX);
            mIsPercUI = savedInstanceState.getBoolean(STATE_PERC);
        }
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void setupRootView(View root, Bundle savedInstanceState) {
        super.setupRootView(root, savedInstanceState);
        if (mIsPercUI) {
            SettingsStorage ss = App.getSettings();
            mValField = (EditText) root.findViewById(R.id.gpa_val);
            mMinValField = (EditText) root.findViewById(R.id.gpa_min);
            mMaxValField = (EditText) root.findViewById(R.id.gpa_max);
            mValField.setText(FormatUtils.formatFloat(mVal));
            // Range ends are fractions shown as percents; onDismiss scales the typed text by 0.01
            // to get fractions back.
            mMinValField.setText(ss.formatGradeFloatPercents(mStartPerc, false, true));
            mMaxValField.setText(ss.formatGradeFloatPercents(mEndPerc, false, true));
        } else {
            mNameField = (EditText) root.findViewById(R.id.gpa_name);
            mNameField.setText(mName);
            mValField = (EditText) root.findViewById(R.id.gpa_val);
            mValField.setText(FormatUtils.formatFloat(mVal));
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // A null name, as in the percent form, is left out, and restoring then reads null.
        if (mName != null)
            outState.putString(STATE_NAME, mName);
        outState.putFloat(STATE_VAL, mVal);
        outState.putFloat(STATE_MIN, mStartPerc);
        outState.putFloat(STATE_MAX, mEndPerc);
        outState.putBoolean(STATE_PERC, mIsPercUI);
    }

    @Override
    protected void onPositiveButton() {
        mApplyChanges = true;
        super.onPositiveButton();
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        // Only Save sets mApplyChanges; other dismissals skip the callback.
        if (mApplyChanges) {
            // An unparsable number throws NumberFormatException, so nothing is reported and the
            // dialog still closes.
            try {
                // The receiver is the activity, checked with instanceof; if it implements neither
                // interface, nothing is reported.
                FragmentActivity activity = getActivity();
                if (mIsPercUI) {
                    float val = FormatUtils.floatFromString(mValField.getText().toString());
                    // A typed 80 becomes 0.8; the GPA value itself is not scaled.
                    float startVal = 0.01f * FormatUtils.floatFromString(mMinValField.getText().toString());
                    float endVal = 0.01f * FormatUtils.floatFromString(mMaxValField.getText().toString());
                    float diffVal = val - mVal;
                    float diffStart = startVal - mStartPerc;
                    float diffEnd = endVal - mEndPerc;

                    // A negative id is reported even when nothing changed; otherwise any field
                    // moving more than 5e-05 is reported.
                    if (mPropertyId < 0 ||
                            (diffVal < -5e-05f || 5e-05f < diffVal) ||
                            (diffStart < -5e-05f || 5e-05f < diffStart) ||
                            (diffEnd < -5e-05f || 5e-05f < diffEnd)
                            ) {
                        if (activity instanceof PercGPAScaleEditorCallback)
                            ((PercGPAScaleEditorCallback) activity).onPercentGPAScaleChanged(mPropertyId, val, startVal, endVal);
                    }
                } else {
                    float val = FormatUtils.floatFromString(mValField.getText().toString());
                    String name = mNameField.getText().toString();

                    //epsilon comparison
                    float diff = val - mVal;
                    // Also reports when the original name was null, since no entered name can
                    // equal it.
                    if (mPropertyId < 0 ||
                            (diff > 5e-05f || diff < -5e-05f) ||
                            mName == null || !mName.equals(name)) {
                        if (activity instanceof GPAScaleEditorCallback)
                            ((GPAScaleEditorCallback) activity).onGPAScaleChanged(mPropertyId, name, val);
                    }
                }
            } catch (NumberFormatException ex) {
            }
        }
        super.onDismiss(dialog);
    }
}
