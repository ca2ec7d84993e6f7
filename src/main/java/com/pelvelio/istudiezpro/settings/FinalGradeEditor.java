/*
 * Edits a course's final grade and whether it is enabled, then reports a change through
 * FinalGradeEditorCallback after Save. The grade is kept as a fraction (1 meaning 100%), and the
 * grading-scale setting read in the constructor chooses how it is shown: mode 0 as a percent in a
 * text field, mode 2 as points on the gradingPointStart to gradingPointEnd range, and mode 1 as a
 * spinner of the course's grading scales. setUIParams must run before the view is built, since
 * setupRootView reads the course values it stores. onDismiss turns the entered value back into a
 * fraction and calls back only when something really changed.
 */
package com.pelvelio.istudiezpro.settings;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Spinner;

import com.pelvelio.istudiezpro.App;
import com.pelvelio.istudiezpro.R;
import com.pelvelio.istudiezpro.adapters.SpinnerDBContainerAdapter;
import com.pelvelio.istudiezpro.bridge.Global;
import com.pelvelio.istudiezpro.model.CourseGradingScalesContainer;
import com.pelvelio.istudiezpro.model.CourseObject;
import com.pelvelio.istudiezpro.model.GradingScaleObject;
import com.pelvelio.istudiezpro.utils.AndroidUtils;
import com.pelvelio.istudiezpro.utils.FormatUtils;

public class FinalGradeEditor extends PropertyEditBaseDialog implements SpinnerDBContainerAdapter.SpinnerDBContainerDataSource {

    //this interface is to send back final data.
    public interface FinalGradeEditorCallback {
        /**
         * val is the grade as a fraction in every mode, after onDismiss has converted the entered
         * text or letter choice.
         */
        void onFinalGradeChanged(boolean enabled, float val);
    }

    FinalGradeEditorCallback mCallback;
    CheckBox mEnabledCB;
    EditText mValField;
    Spinner mValSpinner;
    View mPercView;

    /**
     * The stored final grade as a fraction; onDismiss compares the new value against it.
     */
    float mVal;
    /**
     * Grade picked in letter mode; it starts equal to mVal, so an untouched spinner reports no
     * change.
     */
    float mLetterVal;
    /**
     * Name of the chosen scale; the spinner adapter reads it back through
     * getSpinnerDBContainerCurrentValue.
     */
    String mLetterStr;
    boolean mEnabled;
    CourseObject mCourse;
    /**
     * Grading-scale mode, read from settings once in the constructor: 0 shows a percent, 1 letter
     * scales, 2 points.
     */
    int mMode;

    /**
     * Set only by Save, so closing the dialog any other way discards the edits.
     */
    boolean mApplyChanges;
    SpinnerDBContainerAdapter mAdapter;


    public FinalGradeEditor() {
        mDialogPositiveButtonText = Global.getLocalizedString("Save");
        setTitle(Global.getLocalizedString("STFinalGrade"));
        mMode = App.getSettings().currentGradingScale();
    }

    public void setUIParams(CourseObject course, FinalGradeEditorCallback callback) {
        mPropertyId = 0; // just to have some non-negative id.
        mCourse = course;
        mEnabled = mCourse.getFinalGradeEnabled();
        mVal = mCourse.getFinalGrade();
        mLetterVal = mVal; //default to the same numeric value
        mLetterStr = mCourse.getFinalGradeString();
        mCallback = callback;
    }

    @Override
    protected int getLayoutId() {
        return R.layout.settings_properties_final_grade;
    }

    @Override
    protected void setupRootView(View root, Bundle savedInstanceState) {
        super.setupRootView(root, savedInstanceState);
        SettingsStorage ss = App.getSettings();
        mEnabledCB = (CheckBox) root.findViewById(R.id.final_grade_cb);
        AndroidUtils.localizeWidget(mEnabledCB);
        mEnabledCB.setChecked(mEnabled);
        // The listener toggles only the text field and the percent label; it runs on user clicks,
        // after mValField and mPercView are assigned below.
        mEnabledCB.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                mValField.setEnabled(isChecked);
                mPercView.setEnabled(isChecked);
            }
        });

        mValField = (EditText) root.findViewById(R.id.final_grade_val);
        mValSpinner = (Spinner) root.findViewById(R.id.final_grade_val_letter);

        if ( mMode == 1 ) {
            // this is letter grading scale so instead of EditText (for simple numeric grades)
            // we use Spinner to pick one of the course's grading scales.

            mValField.setVisibility(View.GONE);
            mValSpinner.setVisibility(View.VISIBLE);
            final CourseGradingScalesContainer container = new CourseGradingScalesContainer();
            container.setCourse(mCourse);
            mAdapter = new SpinnerDBContainerAdapter(AndroidUtils.getActivityFromContext(root.getContext()).getLayoutInflater(), container, this);
            mValSpinner.setAdapter( mAdapter );

            // select the scale item whose range contains the current value
            for (int i = 0; i < container.getItemsCount(null); i++) {
                GradingScaleObject s = (GradingScaleObject) container.getItemAtIndex(null, i);
                float start = s.getMinVal();
                float end = s.getMaxVal();
                if ( start <= mVal && mVal < end ) {
                   mValSpinner.setSelection(i);
                   break;
                }
            }
            // Remembered so that reselecting the initial item restores the exact stored grade
            // rather than the scale's lower bound.
            final int initialPos = mValSpinner.getSelectedItemPosition();
            mValSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    GradingScaleObject s = (GradingScaleObject) container.getItemAtIndex(null, position);
                    // A letter choice stores the lower bound of the scale as the grade. For
                    // example, an item from 0.8 to 0.9 gives 0.8. The initially shown item keeps
                    // the stored grade.
                    mLetterVal = position == initialPos ? mVal : s.getMinVal();
                    mLetterStr = s.getName();
                    // Notifies the adapter after mLetterStr changes, since the adapter takes its
                    // current value from this dialog.
                    mAdapter.onDataChanged(null);
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {}
            });

        } else {
            mValField.setVisibility(View.VISIBLE);
            mValSpinner.setVisibility(View.GONE);
            mValField.setEnabled(mEnabled);
            String str = null;
            switch (mMode) {
                case 0:
                case 1:
                    //in both this cases mVal is a regular percent kind of value from 0 to 1
                    str = ss.formatGradeFloatPercents(mVal, false, true);
                    break;
                case 2:
                    float gradeStart = ss.gradingPointStart();
                    float gradeEnd = ss.gradingPointEnd();
                    // Maps the fraction onto the point range; with start 0 and end 4, mVal 0.75
                    // gives 3.0.
                    float val = gradeStart + mVal * (gradeEnd - gradeStart);
                    // The 0.01 factor makes the percent formatter show the point value itself,
                    // because onDismiss reads mode 2 text without scaling it.
                    str = ss.formatGradeFloatPercents(val * 0.01f, false, true);
                    break;
            }
            mValField.setText(str);
        }
        mPercView = root.findViewById(R.id.final_grade_perc);
        mPercView.setEnabled(mEnabled);
        // The percent label appears only in mode 0, where the text is a percentage.
        mPercView.setVisibility( mMode == 0 ? View.VISIBLE : View.GONE);
    }

    @Override
    protected void onPositiveButton() {
        mApplyChanges = true;
        super.onPositiveButton();
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        if ( mCallback != null && mApplyChanges ) {
            // If parsing throws NumberFormatException, nothing is reported and the dialog still
            // closes.
            try {
                boolean enabled = mEnabledCB.isChecked();
                // Letter mode takes the value chosen in the spinner; the other modes parse the
                // text field.
                float val = mMode == 1 ? mLetterVal : FormatUtils.floatFromString(mValField.getText().toString());
                if ( mMode == 2) {
                    SettingsStorage ss = App.getSettings();
                    float gradeStart = ss.gradingPointStart();
                    float gradeEnd = ss.gradingPointEnd();
                    // Reverses the display mapping: with a range of 0 to 4, typing 3 gives 0.75.
                    val = (val - gradeStart) / (gradeEnd - gradeStart);
                } else if ( mMode == 0 ) {
                    // The text is a percentage, so 85 becomes 0.85.
                    val *= 0.01f;
                }
                float diff = val - mVal;
                // Reports when the enabled flag flipped, or when the grade is enabled and moved
                // more than 1e-05; edits to a disabled grade are not reported.
                if ( enabled != mEnabled || ( enabled && ( diff < -1e-05f || 1e-05f < diff ) ) ) {
                    mCallback.onFinalGradeChanged(enabled, val);
                }
            } catch (NumberFormatException ex) {
            }
        }
        if ( mAdapter != null ) {
            // Releases the adapter, which exists only in letter mode.
            mAdapter.preFinalize();
        }
        super.onDismiss(dialog);
    }

    @Override
    public Object getSpinnerDBContainerCurrentValue() {
        // Gives the spinner adapter the chosen scale's name as its current value.
        return mLetterStr;
    }

    @Override
    public String getStringForItemOrValue(Object data) {
        // Scale items display their name; other values, such as the mLetterStr string, fall back
        // to toString.
        if ( data instanceof GradingScaleObject) {
            return ((GradingScaleObject) data).getName();
        }
        return data.toString();
    }

}
