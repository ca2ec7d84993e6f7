/*
 * Lets the user choose a global grading mode (percents, letters or points), set the points range
 * and edit letter scales through the base fragment's list, then saves them after a confirmation
 * dialog. Mode and range are read from settings in onCreateView, replaced by saved instance state
 * when present, and written back in onSaveInstanceState. onPopupPropertyChanged takes a new mode
 * and onRangePropertyChanged a new range, and each then calls adjustToCurrentMode to refresh
 * labels and which cells are shown. saveChanges returns false while the dialog is open, and the
 * dialog's buttons call doSave and finish the activity.
 */
package com.pelvelio.istudiezpro.settings;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.pelvelio.istudiezpro.App;
import com.pelvelio.istudiezpro.R;
import com.pelvelio.istudiezpro.activities.GradingScalesActivity;
import com.pelvelio.istudiezpro.bridge.Global;
import com.pelvelio.istudiezpro.fragments.GradingScalesBaseFragment;
import com.pelvelio.istudiezpro.model.GradingScaleSet;
import com.pelvelio.istudiezpro.utils.AlertUtils;
import com.pelvelio.istudiezpro.utils.AndroidUtils;
import com.pelvelio.istudiezpro.utils.FormatUtils;

public class GradingScalesGlobalFragment extends GradingScalesBaseFragment implements PointsRangeEditor.PointsRangeEditorCallback,
        PropertyEditPopup.PropertyEditPopupCallback {
    /**
     * Bundle keys for the mode and the range bounds, restored in onCreateView so a recreated
     * fragment keeps unsaved choices.
     */
    static final String STATE_MODE = "mode";
    static final String STATE_MIN_PT = "min_pt";
    static final String STATE_MAX_PT = "max_pt";

    // 0 = percents, 1 = letters, 2 = points
    int mMode;
    /**
     * Lower and upper bounds of the points range, shown as the two values joined by " - " and
     * passed to both the range editor and doSave.
     */
    float mPointsStart;
    float mPointsEnd;
    /**
     * Set only by onRangePropertyChanged; hasChanges counts it only when points mode is selected.
     */
    boolean mPointsRangeChanged;

    /**
     * Indexed by mMode, so the order must match the mode values and the index the scale popup
     * returns.
     */
    String[] mScaleNames = {
            Global.getLocalizedString("Percents"),
            Global.getLocalizedString("Letters"),
            Global.getLocalizedString("Points")
    };
    SettingsStorage mSettings = App.getSettings();

    TextView mScaleVal;
    TextView mScaleExample;
    View mRangeContainer;
    TextView mRangeVal;

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_grading_scales;
    }

    @Override
    protected int getRecyclerViewId() {
        return R.id.dlg_recyclerview;
    }

    /**
     * A mode change always counts. Letter edits count only in letters mode and range edits only in
     * points mode, so edits made under a mode that is not selected are ignored.
     */
    @Override
    public boolean hasChanges() {
        if (mMode != mSettings.currentGradingScale())
            return true;
        if (mMode == SettingsStorage.GRADING_SCALE_LETTERS) {
            boolean changedLetters = super.hasChanges();
            if (changedLetters)
                return true;
        }
        return mPointsRangeChanged && mMode == SettingsStorage.GRADING_SCALE_POINTS;
    }

    @Override
    public boolean saveChanges() {
        // Returning true with no changes lets the caller go on at once; otherwise the result
        // depends on the user's answer in the alert below.
        boolean hasChanges = hasChanges();
        if (!hasChanges)
            return true;

        String buttonDestructive = Global.getLocalizedString("STGradingScaleDestructiveButtonTitle");
        String buttonOtherwise = null;
        // The second choice is offered only when letters mode stays the stored mode and the base
        // fragment reports edits that could apply per course; a mode change always goes through
        // the single destructive button.
        if (mMode == SettingsStorage.GRADING_SCALE_LETTERS && mMode == mSettings.currentGradingScale()) {
            if (super.hasChangesForAllCourses())
                buttonOtherwise = Global.getLocalizedString("STGradingScaleOtherButtonTitle");
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(getContext())
                .setTitle(Global.getLocalizedString("STGradingScaleAlertText"))
                .setPositiveButton(buttonDestructive, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which)
                    {
                        // true applies the scales to all courses; the neutral button below passes
                        // false.
                        doSave(true);
                        getActivity().finish();
                    }
                });
        if (buttonOtherwise != null)
            builder.setNeutralButton(buttonOtherwise, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    doSave(false);
                    getActivity().finish();
                }
            });

        AlertUtils.showAlertSafe(builder);
        // false tells the caller not to close yet; the activity is finished from a dialog button
        // instead, and dismissing the alert leaves the screen open with edits kept.
        return false;
    }

    /**
     * Passes mode, range, template id and custom scales in one call even when only some apply to
     * the selected mode, then signals PARAM_GRADING_OPTIONS so listeners of that setting can
     * refresh.
     */
    void doSave(boolean applyForAll) {
        Global.saveGradingScales(mMode, mPointsStart, mPointsEnd, getCurrentTemplateId(), getCustomScales(), applyForAll);
        App.getSettings().signalSettingChanged(SettingsStorage.PARAM_GRADING_OPTIONS);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Stored settings come first and act as defaults for any key missing from the saved state.
        mMode = mSettings.currentGradingScale();
        mPointsStart = mSettings.gradingPointStart();
        mPointsEnd = mSettings.gradingPointEnd();
        if (savedInstanceState != null) {
            mMode = savedInstanceState.getInt(STATE_MODE, mMode);
            mPointsStart = savedInstanceState.getFloat(STATE_MIN_PT, mPointsStart);
            mPointsEnd = savedInstanceState.getFloat(STATE_MAX_PT, mPointsEnd);
        }

        View rootView = super.onCreateView(inflater, container, savedInstanceState);

        mScaleVal = (TextView) rootView.findViewById(R.id.scale_val);
        AndroidUtils.localizeWidget(rootView, R.id.scale_name);
        AndroidUtils.localizeWidget(rootView, R.id.scale_range_name);
        mScaleExample = (TextView) rootView.findViewById(R.id.scale_example);
        mRangeContainer = rootView.findViewById(R.id.scale_range_cell);
        if (mRangeContainer != null)
            mRangeContainer.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    PointsRangeEditor d = new PointsRangeEditor();
                    d.setTitle(Global.getLocalizedString("STMaxPoints"));
                    // The range editor is given property id 0 and the current bounds as its
                    // initial values.
                    d.setUIParams(0, mPointsStart, mPointsEnd);
                    d.show(getActivity().getSupportFragmentManager(), "range_editor");
                }
            });
        mRangeVal = (TextView) rootView.findViewById(R.id.scale_range_val);
        View scaleCell = rootView.findViewById(R.id.scale_choose_cell);
        if (scaleCell != null)
            scaleCell.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    PropertyEditPopup d = new PropertyEditPopup();
                    d.setTitle(Global.getLocalizedString("Scale"));
                    d.setUIParams(R.id.scale_val, mScaleNames, mMode);
                    d.show(getActivity().getSupportFragmentManager(), "popup_editor");
                }
            });

        // On first creation the scales start from the stored template id; the stored JSON scale
        // set is used only when there is no template id. Otherwise the scales already held by the
        // base fragment are reused.
        if (!scalesWereSet()) {
            String previousTemplateId = mSettings.gradingTemplateId();
            GradingScaleSet jsonScaleSetFallback = (previousTemplateId == null) ? mSettings.currentGradingScaleSet() : null;
            this.startWithScales(previousTemplateId, jsonScaleSetFallback);
        } else {
            this.startWithCurrentScales();
        }

        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Runs after the base view setup, so all views looked up in onCreateView exist when
        // visibility and text are set.
        adjustToCurrentMode();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt(STATE_MODE, mMode);
        outState.putFloat(STATE_MIN_PT, mPointsStart);
        outState.putFloat(STATE_MAX_PT, mPointsEnd);
    }

    /**
     * Uses raw values 1 for letters and 2 for points: the letter list and its editing are enabled
     * only in mode 1, the range cell only in mode 2. mScaleNames[mMode] requires mMode between 0
     * and 2. The activity, when it is a GradingScalesActivity, is told of the mode so it can
     * adjust its own controls.
     */
    protected void adjustToCurrentMode() {
        setScalesSetEnabled(mMode == 1);
        if (mRangeContainer != null)
            mRangeContainer.setVisibility(mMode == 2 ? View.VISIBLE : View.GONE);
        RecyclerView scaleList = getRecyclerView();
        if (scaleList != null)
            scaleList.setVisibility(mMode == 1 ? View.VISIBLE : View.GONE);

        if (mScaleVal != null)
            mScaleVal.setText(mScaleNames[mMode]);
        if (mRangeVal != null)
            mRangeVal.setText(FormatUtils.formatFloat(mPointsStart) + " - " + FormatUtils.formatFloat(mPointsEnd));
        if (mScaleExample != null) {
            String localizationId;
            // Any mode other than 0 or 1 gets the points example text.
            if (mMode == 0)
                localizationId = "STExamplePercents";
            else if (mMode == 1)
                localizationId = "STExampleLetters";
            else
                localizationId = "STExamplePoints";
            mScaleExample.setText(Global.getLocalizedString(localizationId));
        }

        FragmentActivity activity = getActivity();
        if (activity instanceof GradingScalesActivity)
            ((GradingScalesActivity) activity).adjustOnScaleChange(mMode);
    }

    public void onFABClick() {
        doAddSingleScale();
    }

    @Override
    public PropertyEditBaseDialog.PropertyEditBaseCallback queryCallbackForProperty(int propertyId) {
        // Claims the scale popup's property so its choice reaches onPopupPropertyChanged here;
        // every other id is left to the base fragment.
        if (propertyId == R.id.scale_val)
            return this;
        return super.queryCallbackForProperty(propertyId);
    }

    @Override
    public void onPopupPropertyChanged(int propertyId, int cascadeIndex) {
        if (propertyId == R.id.scale_val) {
            // The popup index is used directly as the mode, e.g. choosing the third name sets mode
            // 2 (points).
            mMode = cascadeIndex;
            adjustToCurrentMode();
        } else
            super.onPopupPropertyChanged(propertyId, cascadeIndex);
    }

    @Override
    public void onRangePropertyChanged(int propertyId, float start, float end) {
        mPointsStart = start;
        mPointsEnd = end;
        mPointsRangeChanged = true;
        adjustToCurrentMode();
    }
}
