/*
 * Shows and edits the grading settings of one course: a switch that turns grading on or off, plus
 * rows for weights, credits, letter scales and the final grade. onCreateView binds the views and
 * registers with the current Database for changes of two entity types. It then fills the rows
 * through updateUI if a course was set earlier or can be restored from the saved state. setCourse,
 * database change events and the credits editor callback all lead into updateUI, which rebuilds
 * every row from the course. The switch writes the enabled flag back to the course and fades the
 * controls, while the weights and scales rows open activities that receive the course through
 * DBObjectUIPresenter.
 */
package com.pelvelio.istudiezpro.fragments;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.Switch;
import android.widget.TextView;

import com.pelvelio.istudiezpro.App;
import com.pelvelio.istudiezpro.R;
import com.pelvelio.istudiezpro.activities.GradingScalesActivity;
import com.pelvelio.istudiezpro.activities.GradingWeightsActivity;
import com.pelvelio.istudiezpro.bridge.Global;
import com.pelvelio.istudiezpro.bridge.ObjectProxy;
import com.pelvelio.istudiezpro.model.CourseObject;
import com.pelvelio.istudiezpro.model.Database;
import com.pelvelio.istudiezpro.model.GradingWeightObject;
import com.pelvelio.istudiezpro.settings.FinalGradeEditor;
import com.pelvelio.istudiezpro.settings.PropertyEditText;
import com.pelvelio.istudiezpro.settings.SettingsStorage;
import com.pelvelio.istudiezpro.utils.AndroidUtils;
import com.pelvelio.istudiezpro.utils.FormatUtils;

import java.util.Arrays;
import java.util.Comparator;

public class CourseGradesFragment extends TaggableFragment
    implements CompoundButton.OnCheckedChangeListener,
    		   View.OnClickListener,
    		   Database.EntitiesChangedListener
{
    /**
     * Bundle key under which the course's serial representation is saved and later read back when
     * the view is recreated.
     */
    final static String STATE_COURSE = "course";

    Switch						mUseGradesSwitch;
    ViewGroup					mControlsContainer;
    TextView					mWeightsText;
    TextView					mCreditsText;
    TextView					mScalesText;
    TextView					mFinalGradeText;
    TextView					mSummaryMainText;
    TextView					mSummarySecText;
    View						mScalesContainer;
    private	CourseObject		mCourse;
    /**
     * Last object passed to updateCourseStatistics, kept so a newly created view can show it
     * again; cleared in onDestroyView.
     */
    private ObjectProxy         mCourseStatistics;
    /**
     * Raised by updateUI around its own setChecked call, so that onCheckedChanged does not treat
     * the programmatic change as a user toggle, write it back to the course or start an animation.
     */
    boolean						mIgnoreCheckChange;
    /**
     * Set true when the fade animation starts and false when it ends or is cancelled.
     */
    boolean						mAnimatingControls = false;

    public CourseGradesFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View rootView = inflater.inflate(R.layout.fragment_course_grades, container, false);
        
        // On tablets the statistics block is hidden and the summary fields stay null, so
        // updateCourseStatistics only stores its object and skips the text update.
        if (App.getIsPad()) {
        	rootView.findViewById(R.id.statistics_grade_container).setVisibility(View.GONE);
        }
        else {
        	mSummaryMainText = (TextView)rootView.findViewById(R.id.statistics_val_1);
        	mSummarySecText = (TextView)rootView.findViewById(R.id.statistics_descr_1);
        }

        mUseGradesSwitch = (Switch)rootView.findViewById(R.id.switch_use_grades);
        AndroidUtils.localizeWidget(mUseGradesSwitch);
        mUseGradesSwitch.setOnCheckedChangeListener(this);

        mControlsContainer = (ViewGroup)rootView.findViewById(R.id.container_grade_controls);

        AndroidUtils.localizeWidget(rootView, R.id.text_weights_title);
        mWeightsText = (TextView)rootView.findViewById(R.id.text_weights_val);
        mWeightsText.setText(Global.getLocalizedString("None"));

        AndroidUtils.localizeWidget(rootView, R.id.text_credits_title);
        mCreditsText = (TextView)rootView.findViewById(R.id.text_credits_val);
        mCreditsText.setText("None");

        AndroidUtils.localizeWidget(rootView, R.id.text_scale_title);
        mScalesText = (TextView)rootView.findViewById(R.id.text_scale_val);
        mScalesText.setText(Global.getLocalizedString("None"));

        AndroidUtils.localizeWidget(rootView, R.id.final_grade_text);
        mFinalGradeText = (TextView)rootView.findViewById(R.id.final_grade_val);
        mFinalGradeText.setText(Global.getLocalizedString("None"));

        rootView.findViewById(R.id.container_weights).setOnClickListener(this);
        rootView.findViewById(R.id.container_credits).setOnClickListener(this);
        mScalesContainer = rootView.findViewById(R.id.container_scales);
        mScalesContainer.setOnClickListener(this);
        rootView.findViewById(R.id.container_final_grade).setOnClickListener(this);

        final Database db = Database.getCurrent();
        // Registers for changes of entity types 9 and 10, each of which re-runs updateUI;
        // onDestroyView removes the listener so it does not outlive the view.
        db.addEntitiesChangedListener(this, Database.getMaskForEntityTypes(9, 10));

        // Restores only when no course was set before the view was created, so a course passed
        // through setCourse wins over the saved state.
        if (savedInstanceState != null && mCourse == null) {
        	ObjectProxy restoredObj = ObjectProxy.fromSerialRepresentation(savedInstanceState.getString(STATE_COURSE), null);
        	mCourse = (CourseObject)restoredObj;
        }

        // Called only after every widget is bound, because updateUI writes to all of them.
        if (mCourse != null)
        	updateUI();

        // Reapplies statistics that arrived before this view existed.
        if (mCourseStatistics != null)
            updateCourseStatistics(mCourseStatistics);

        return rootView;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (mCourse != null) {
            // The string is read back in onCreateView through
            // ObjectProxy.fromSerialRepresentation.
            outState.putString(STATE_COURSE, mCourse.serialRepresentation());
        }
    }

    @Override
    public void onDestroyView() {
        final Database db = Database.getCurrent();
        db.removeEntitiesChangedListener(this);
        // Dropped with the view; a later updateCourseStatistics call stores a new one.
        mCourseStatistics = null;
        super.onDestroyView();
    }

    /**
     * The course may arrive before the view exists; in that case onCreateView applies it,
     * otherwise the rows are refreshed at once.
     */
    public void setCourse(CourseObject course) {
        this.mCourse = course;
        if (getView() != null)
            updateUI();
    }

    /**
     * Stores the object even when the summary fields are absent; the returned array holds the main
     * string at index 0 and its description at index 1 for the grade statistic.
     */
    public void updateCourseStatistics(ObjectProxy course) {
        mCourseStatistics = course;
        if (mSummaryMainText != null && mSummarySecText != null) {
            Object[] objs = Global.courseStatisticsGetStrings(course.ptr(), Global.COURSE_STAT_GRADE);
            mSummaryMainText.setText((String)objs[0]);
            mSummarySecText.setText((String)objs[1]);
        }
    }

    /**
     * Rebuilds every row from mCourse and the current settings and returns early without a course;
     * needs the views bound in onCreateView.
     */
    void updateUI() {
        if (mCourse == null)
            return;

        final SettingsStorage settings = App.getSettings();

        boolean gradingIsEnabled = mCourse.isGradingEnabled();
        mIgnoreCheckChange = true;
        mUseGradesSwitch.setChecked(gradingIsEnabled);
        mIgnoreCheckChange = false;

        // INVISIBLE keeps the container's space in the layout, and the alpha is set as well so a
        // later fade starts from the matching value.
        mControlsContainer.setVisibility(gradingIsEnabled ? View.VISIBLE : View.INVISIBLE);
        mControlsContainer.setAlpha(gradingIsEnabled ? 1f : 0f);

        String weightsDesc = null;

        // ensure the weights are ordered by their percentage
        GradingWeightObject [] weights = mCourse.getGradingWeights();
        // Sorts in descending weight; equal weights fall back to ascending name, with a null name
        // compared as empty. For example 30 A, 50 B, 30 C becomes 50 B, 30 A, 30 C.
        if (weights != null)
            Arrays.sort(weights, new Comparator<GradingWeightObject>() {
                @Override
                public int compare(GradingWeightObject lhs, GradingWeightObject rhs) {
                    final float lWeight = lhs.getWeight();
                    final float rWeight = rhs.getWeight();
                    if (lWeight < rWeight)
                        return 1;
                    else if (lWeight > rWeight)
                        return -1;
                    else {
                        String lname = lhs.getName();
                        if (lname == null)
                            lname = "";

                        String rname = rhs.getName();
                        if (rname == null)
                            rname = "";

                        return lname.compareTo(rname);
                    }
                }
            });

        // prepare the weights description
        if (weights != null) {
            // Builds one line per weight, the formatted percentage, " - " and the name, joined by
            // newlines; with an empty array the loop never runs and weightsDesc stays null.
            weightsDesc = null;
            for (GradingWeightObject w : weights) {
                final String line = App.getSettings().formatGradeFloatPercents(w.getWeight()) + " - " + w.getName();

                weightsDesc = weightsDesc != null ? weightsDesc + "\n" + line : line;
            }
        }

        // Covers both a null array and an empty one.
        if (weightsDesc == null)
            weightsDesc = Global.getLocalizedString("No Weights");

        mWeightsText.setText(weightsDesc);

        // Uses the same FormatUtils.formatFloat text that the credits editor starts from.
        final float credits = mCourse.getCredits();
        mCreditsText.setText(FormatUtils.formatFloat(credits));

        // grading scale
        int currentGradingScale = settings.currentGradingScale();

        // The scale row is shown only when the global grading scale is letters. Its text is
        // still updated while hidden.
        mScalesContainer.setVisibility(currentGradingScale == SettingsStorage.GRADING_SCALE_LETTERS ? View.VISIBLE : View.GONE);
        mScalesText.setText(mCourse.getGradingScalesString());

        mFinalGradeText.setText(mCourse.getFinalGradeString());
    }

    /////////////////////////////////////////////////////////////////////////////////////// Events handling
    @Override
    public void onCheckedChanged(CompoundButton buttonView, final boolean isChecked) {
        // Skips changes made by updateUI and toggles made while no course is set.
        if (mIgnoreCheckChange || mCourse == null)
            return;

        mCourse.setGradingEnabled(isChecked);

        // Animates from the current alpha to 1 when enabling and to 0 when disabling, over the
        // default duration from resources.
        ObjectAnimator animator = ObjectAnimator.ofFloat(mControlsContainer, "alpha", isChecked ? 1f : 0f);
        animator.setDuration(CourseGradesFragment.this.getResources().getInteger(R.integer.default_animation_duration));
        animator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
                mAnimatingControls = true;
                // When enabling, the container is made visible at zero alpha so the fade-in can be
                // seen; when disabling it stays visible until the animation ends.
                if (isChecked) {
                    mControlsContainer.setVisibility(View.VISIBLE);
                    mControlsContainer.setAlpha(0f);
                }
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                mAnimatingControls = false;
                // Reads the switch again instead of using isChecked, since the user may have
                // toggled it during the animation; the final visibility follows the latest state.
                boolean stillChecked = mUseGradesSwitch.isChecked();
                mControlsContainer.setVisibility(stillChecked ? View.VISIBLE : View.INVISIBLE);
            }

            @Override
            public void onAnimationCancel(Animator animation) {
                mAnimatingControls = false;
            }

            @Override
            public void onAnimationRepeat(Animator animation) {
            }
        });
        animator.start();
    }

    @Override
    public void onClick(View v) {
        // Weights and scales open separate activities; credits and final grade open dialogs on
        // this activity's support fragment manager.
        switch (v.getId()) {
            case R.id.container_weights: {
                Intent intent = new Intent(getActivity(), GradingWeightsActivity.class);
                // Hands the course over as a representation string; putObjectToIntent adds nothing
                // when the course is null.
                DBObjectUIPresenter.putObjectToIntent(mCourse, intent);
                getActivity().startActivity(intent);
                break;
            }
            case R.id.container_credits: {
                if (mCourse == null)
                    return;

                PropertyEditText fragment = new PropertyEditText();
                fragment.setTitle("Credits");
                // Number keyboard that also allows a decimal point.
                fragment.setFieldType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
                // Prefills the editor with the current credits; on change the text is parsed with
                // FormatUtils.floatFromString, stored on the course, and updateUI refreshes every
                // row.
                fragment.setUIParams(0, FormatUtils.formatFloat(mCourse.getCredits()), null, new PropertyEditText.PropertyEditTextCallback() {
                    @Override
                    public void onTextPropertyChanged(int propId, String str) {
                        float newCredits = FormatUtils.floatFromString(str);
                        mCourse.setCredits(newCredits);
                        updateUI();
                    }
                });
                fragment.show(getActivity().getSupportFragmentManager(), "text_editor");

                break;
            }
            case R.id.container_scales: {
                Intent intent = new Intent(getActivity(), GradingScalesActivity.class);
                DBObjectUIPresenter.putObjectToIntent(mCourse, intent);
                getActivity().startActivity(intent);

                break;
            }
            case R.id.container_final_grade: {
                FinalGradeEditor popupEditor = new FinalGradeEditor();
                popupEditor.setUIParams(mCourse, new FinalGradeEditor.FinalGradeEditorCallback() {
                    @Override
                    public void onFinalGradeChanged(boolean enabled, float finalGrade) {
                        // The grade value is written only when the final grade is enabled, so
                        // turning it off leaves the stored value untouched here; only the final
                        // grade row is refreshed.
                        mCourse.setFinalGradeEnabled(enabled);
                        if (enabled)
                            mCourse.setFinalGrade(finalGrade);
                        mFinalGradeText.setText(mCourse.getFinalGradeString());
                    }
                });
                popupEditor.show(getActivity().getSupportFragmentManager(), "popup_editor");

                break;
            }
        }
    }

    @Override
    public void onDBEntitiesChanged(Database db) {
        // Called for changes of the registered entity types; rebuilds the whole UI from the
        // course.
        updateUI();
    }
}
