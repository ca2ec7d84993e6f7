/*
 * A dialog that edits the name and percentage of one grading weight. setUIParams copies the
 * weight's name and fractional value, and setupRootView puts them into the two text fields, first
 * restoring them from the Bundle when the dialog is recreated. Save only sets a flag; the work
 * happens in onDismiss, which walks the context chain for a WeightItemEditorCallback, parses the
 * percentage back into a fraction and reports the weight only if it really changed. Instance state
 * keeps the name, the value, the parameter, and either the serialized weight object or just its
 * UID.
 */
package com.pelvelio.istudiezpro.fragments;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import com.pelvelio.istudiezpro.App;
import com.pelvelio.istudiezpro.R;
import com.pelvelio.istudiezpro.bridge.Global;
import com.pelvelio.istudiezpro.bridge.ObjectProxy;
import com.pelvelio.istudiezpro.model.GradingWeightObject;
import com.pelvelio.istudiezpro.settings.PropertyEditBaseDialog;
import com.pelvelio.istudiezpro.settings.SettingsStorage;
import com.pelvelio.istudiezpro.utils.FormatUtils;

public class GradingWeightItemEditor extends PropertyEditBaseDialog {


    /**
     * This weight is modified in place on save and then passed to the callback.
     */
    GradingWeightsFragment.GradingWeightRep mWeight;
    EditText mNameField;
    EditText mValField;
    String mName;
    float mVal; // fraction, shown as percent
    /**
     * This value is passed through to the callback unchanged.
     */
    int mParam;
    /**
     * Only the positive button sets this; onDismiss also runs after Cancel, where nothing is
     * applied.
     */
    boolean mApplyChanges;

    public GradingWeightItemEditor() {
        mDialogPositiveButtonText = Global.getLocalizedString("Save");
        mDialogNegativeButtonText = Global.getLocalizedString("Cancel");
        setTitle(Global.getLocalizedString("Weight")); // good default
    }

    static final String STATE_WEIGHT_NAME = "weight_name";
    static final String STATE_WEIGHT_VAL = "weight_value";
    static final String STATE_WEIGHT_PARAM = "weight_param";
    static final String STATE_WEIGHT_REP = "weight_rep";
    static final String STATE_WEIGHT_UID = "weight_uid";

    /**
     * The weight must be non-null, because its fields are read at once; the callback receives the
     * property ID of 0.
     */
    public void setUIParams(GradingWeightsFragment.GradingWeightRep weight, int param) {
        mPropertyId = 0;
        mWeight = weight;
        mParam = param;
        mName = mWeight.mName;
        mVal = mWeight.mWeight;
    }

    @Override
    protected void setupRootView(View v, Bundle savedInstanceState) {
        super.setupRootView(v, savedInstanceState);

        // On restore the weight is rebuilt from its serialized object when one was saved;
        // otherwise it becomes a placeholder with an empty name, a weight of 0 and the saved UID.
        if (savedInstanceState != null) {
            mName = savedInstanceState.getString(STATE_WEIGHT_NAME);
            mVal = savedInstanceState.getFloat(STATE_WEIGHT_VAL);
            mParam = savedInstanceState.getInt(STATE_WEIGHT_PARAM);
            String rep = savedInstanceState.getString(STATE_WEIGHT_REP);
            if (rep != null) {
                GradingWeightObject weightObj = (GradingWeightObject) ObjectProxy.fromSerialRepresentation(rep, null);
                mWeight = new GradingWeightsFragment.GradingWeightRep(weightObj);
            }
            else {
                String uid = savedInstanceState.getString(STATE_WEIGHT_UID);
                if (uid != null) {
                    mWeight = new GradingWeightsFragment.GradingWeightRep("", 0.0f);
                    mWeight.mUID = uid;
                }
            }
        }

        mNameField = (EditText)v.findViewById(R.id.weight_name);
        mNameField.setText(mName);
        SettingsStorage st = App.getSettings();


        mValField = (EditText)v.findViewById(R.id.weight_val);
        // The stored fraction is shown as a percent, so 0.25 appears as 25.
        mValField.setText(st.formatGradeFloatPercents(mVal, false, true));
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString(STATE_WEIGHT_NAME, mName);
        outState.putFloat(STATE_WEIGHT_VAL, mVal);
        outState.putInt(STATE_WEIGHT_PARAM, mParam);
        // The whole object is serialized when the weight has one; otherwise only its UID is kept.
        if (mWeight != null) {
            if ( mWeight.mObject != null )
                outState.putString(STATE_WEIGHT_REP, mWeight.mObject.serialRepresentation());
            else
                outState.putString(STATE_WEIGHT_UID, mWeight.mUID);
        }
    }

    /**
     * The host is found through the Context chain, so the activity or a wrapped context must
     * implement this.
     */
    public interface WeightItemEditorCallback {
        void onWeightItemChanged(int id, GradingWeightsFragment.GradingWeightRep weightObj, int param);
    }


    @Override
    protected void onPositiveButton() {
        mApplyChanges = true;
        super.onPositiveButton();
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        // With no weight set, nothing is reported.
        if (mWeight != null) {
            WeightItemEditorCallback cb = null;
            // go up the hierarchy
            Context ct = getContext();
            // Unwraps ContextWrapper layers until one implements the callback or a non-wrapper is
            // reached; for example, a themed wrapper around the activity is peeled off to reach
            // the activity.
            do {
                if (ct instanceof WeightItemEditorCallback) {
                    cb = (WeightItemEditorCallback) ct;
                    break;
                }
                if (ct instanceof ContextWrapper)
                    ct = ((ContextWrapper) ct).getBaseContext();
                else
                    ct = null;
            } while(ct != null);

            if (cb != null && mApplyChanges) {
                try {
                    // The percent text is turned back into a fraction, so "25" gives 0.25.
                    float val = FormatUtils.floatFromString(mValField.getText().toString()) * 0.01f;
                    String title = mNameField.getText().toString();
                    float delta = val - mVal;

                    // Reports only when the value moved by more than 0.00005 or the name differs.
                    // For example, going from 25 to 25.001 percent gives a delta of 0.00001, which
                    // is treated as no change.
                    if (delta > 0.00005f || delta < -0.00005f || (mName == null || !mName.equals(title))) {
                        mWeight.mName = title;
                        mWeight.mWeight = val;
                        cb.onWeightItemChanged(mPropertyId, mWeight, mParam);
                    }
                }
                catch (NumberFormatException ex) {
                    // no changes are made in this case, even if we have a positive button
                }
            }
        }

        // The base dismissal runs after the callback, whether or not changes were applied.
        super.onDismiss(dialog);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.settings_properties_weight_item;
    }
}
