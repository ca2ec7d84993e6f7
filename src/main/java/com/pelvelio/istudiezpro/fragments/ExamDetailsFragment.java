/*
 * Edits a single exam in a details dialog. onRootViewCreated binds the exam's fields to views
 * through observable properties registered with the inherited properties container. The adjustUI
 * helpers then show or hide the grade, weight, time, place and URL rows according to the course,
 * the grading settings, completion state and exam type. A course picker appears only when the exam
 * has no course, and choosing a course resets the grading weight and points the weight list at
 * that course. In accumulating mode, weight and instructor edits stay in their properties until
 * trySaveChanges writes them to the exam before the base save runs.
 */
package com.pelvelio.istudiezpro.fragments;

import android.animation.LayoutTransition;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.res.ColorStateList;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.pelvelio.istudiezpro.App;
import com.pelvelio.istudiezpro.R;
import com.pelvelio.istudiezpro.activities.SingleFragmentActivity;
import com.pelvelio.istudiezpro.binding.BaseBinding;
import com.pelvelio.istudiezpro.binding.BaseSpinnerAdapter;
import com.pelvelio.istudiezpro.binding.DateFieldBinding;
import com.pelvelio.istudiezpro.binding.EnumObservableProperty;
import com.pelvelio.istudiezpro.binding.IntObservableProperty;
import com.pelvelio.istudiezpro.binding.MultiEnumObservableProperty;
import com.pelvelio.istudiezpro.binding.MultiSpinnerBinding;
import com.pelvelio.istudiezpro.binding.ObservableProperty;
import com.pelvelio.istudiezpro.binding.PropertiesContainer;
import com.pelvelio.istudiezpro.binding.SpinnerBinding;
import com.pelvelio.istudiezpro.binding.StringObservableProperty;
import com.pelvelio.istudiezpro.binding.StringsEnumObservableProperty;
import com.pelvelio.istudiezpro.binding.StringsSpinnerBinding;
import com.pelvelio.istudiezpro.binding.TextViewBinding;
import com.pelvelio.istudiezpro.binding.TimeFieldBinding;
import com.pelvelio.istudiezpro.bridge.Bridge;
import com.pelvelio.istudiezpro.bridge.Global;
import com.pelvelio.istudiezpro.bridge.ObjectFinalizedCallback;
import com.pelvelio.istudiezpro.bridge.ObjectProxy;
import com.pelvelio.istudiezpro.dialogs.QuickGradeDialog;
import com.pelvelio.istudiezpro.model.CourseObject;
import com.pelvelio.istudiezpro.model.Database;
import com.pelvelio.istudiezpro.model.ExamObject;
import com.pelvelio.istudiezpro.model.GradingObject;
import com.pelvelio.istudiezpro.model.GradingWeightObject;
import com.pelvelio.istudiezpro.model.ModelUtils;
import com.pelvelio.istudiezpro.model.WeightObjectsDataSource;
import com.pelvelio.istudiezpro.settings.SettingsStorage;
import com.pelvelio.istudiezpro.utils.AndroidUtils;
import com.pelvelio.istudiezpro.utils.DataChangedObserver;
import com.pelvelio.istudiezpro.widgets.CoursePickerHelper;

import java.util.HashSet;

/**
 * Listens to its own start-time and type properties, observes the weight data source, and acts as
 * the spinner delegate that formats the instructor spinner's text and chooses item layouts.
 */
public class ExamDetailsFragment extends ObjectDetailsDialogFragment
    implements ObservableProperty.OnObservablePropertyChanged, DataChangedObserver, BaseSpinnerAdapter.Delegate
{
    /**
     * Bundle keys under which the selected weight (in serial form) and the instructor selection
     * are kept across recreation.
     */
    static final String STATE_WEIGHT = "weight_rep";
    static final String STATE_INSTRUCTORS = "instructors_rep";

    /**
     * Holds the selected grading weight, drawn from mWeights; trySaveChanges copies it to the exam
     * when changes are accumulated.
     */
    EnumObservableProperty mWeightsProperty;
    MultiEnumObservableProperty mInstrProperty;
    /**
     * Created once per fragment instance and not cleared in onDestroyView, so a recreated view
     * reuses it; its course follows the exam, the picker or the course-change listener.
     */
    WeightObjectsDataSource mWeights;
    /**
     * Set when the instructor selection came from saved state; the bind delegate then skips
     * reloading id 10700 from the exam, so the restored choice is not overwritten.
     */
    boolean mInstrPropertyWasLoaded;
    /**
     * Recomputed in adjustUIOnCourseChange; it gates the weight row, the completion checkbox and
     * the grade row.
     */
    boolean mCanGrade;
    /**
     * True only while super.onActivityCreated restores saved state, so check changes made by that
     * restore don't trigger grading.
     */
    boolean mRestoringDlgState;
    int mTextColorPrimary;
    CoursePickerHelper mCoursePicker;

    IntObservableProperty mStartTimeProperty, mEndTimeProperty;
    StringsEnumObservableProperty mTypeProperty;
    /**
     * Raised around the programmatic uncheck in onGradeChangeFailed so the checkbox listener does
     * not run again for it.
     */
    boolean mIgnoreCheckChange;

    /**
     * Opens the exam through the base EditObject, hosted in a SingleFragmentActivity.
     */
    public static void EditExam(Activity owner, ExamObject ei) {
         EditObject(owner, ei, ExamDetailsFragment.class, SingleFragmentActivity.class);
    }

    /**
     * A new, unsaved exam gets the generic new-object menu; an existing exam gets the exam menu.
     */
    @Override
    public int getActivityMenuId() {
        return getDBObject() != null && getDBObject().isNew() ? R.menu.actionbar_generic_newobj : R.menu.actionbar_exam;
    }

    /**
     * The title is the course's display title; it is null when there is no exam or the exam has no
     * course yet.
     */
    @Override
    public CharSequence getTitle() {
        ExamObject eo = getExam();
        CourseObject co = eo != null ? eo.getCourse() : null;
        return co != null ? co.getDisplayTitle() : null;
    }

    public ExamObject getExam() {
        ObjectProxy object = getObject();
        return object instanceof ExamObject ? (ExamObject)object : null;
    }

    /**
     * Returning false keeps the container from loading id 10700, the instructor property's id,
     * from the exam once a saved selection was restored; every other id loads normally.
     */
    @Override
    protected PropertiesContainer.BindingDelegate getBindDelegate() {
        return new PropertiesContainer.BindingDelegate() {
            @Override
            public boolean doLoadPropertyFromObject(int propId) {
                if (propId == 10700 && mInstrPropertyWasLoaded)
                    return false;
                return true;
            }
        };
    }

    /**
     * Order matters here: mWeights must exist before the weight property is built on it, and saved
     * values are put into properties before addPropertyDefinition so their bindings start from the
     * restored values.
     */
    @Override
    public void onRootViewCreated(View rootView, Bundle savedInstanceState) {
	    final ExamObject eo = (ExamObject)getDBObject();
        if ( eo == null )
            return;

        // Cached as the fallback checkbox tint when there is no course or its colour is 0.
        mTextColorPrimary = AndroidUtils.getThemeColor(android.R.attr.textColorPrimary, rootView.getContext());

        AndroidUtils.localizeWidget(rootView, R.id.label_date);
        AndroidUtils.localizeWidget(rootView, R.id.label_notes);
        AndroidUtils.localizeWidget(rootView, R.id.label_timestart);
        AndroidUtils.localizeWidget(rootView, R.id.label_timeend);
        AndroidUtils.localizeWidget(rootView, R.id.grade_name);
        AndroidUtils.localizeWidget(rootView, R.id.weight_name);
        AndroidUtils.localizeWidget(rootView, R.id.label_building);
        AndroidUtils.localizeWidget(rootView, R.id.label_room);
        AndroidUtils.localizeWidget(rootView, R.id.label_instructors);
        AndroidUtils.localizeWidget(rootView, R.id.label_classtype);
        AndroidUtils.localizeWidget(rootView, R.id.label_url);

        if ( mWeights == null ) {
            mWeights = new WeightObjectsDataSource();
            mWeights.setCourse(eo != null ? eo.getCourse() : null);
            mWeights.registerDataSetObserver(this);
        }

        // The completion checkbox drives grading: unchecking hides the grade row at once, then
        // QuickGradeDialog handles the change. Its listeners either show the grade row according
        // to the result or revert the box on failure.
        final CompoundButton checkBox = (CompoundButton)rootView.findViewById(R.id.checkbox_completion);
        checkBox.setChecked(eo.isCompleted());
        checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if ( mIgnoreCheckChange || mRestoringDlgState )
                    return;

                if ( !isChecked )
                    adjustUIOnCompletion(getRootView(), false);

	            // The course picker's property is passed only when a picker exists, that is, when
	            // the exam had no course of its own.
	            QuickGradeDialog.setGradingObjectCompleted(
			            (ExamObject)getObject(),
			            mCoursePicker != null ? mCoursePicker.getProperty() : null,
			            checkBox,
			            false,
			            ExamDetailsFragment.this.isAccumulatingChanges(),
			            new QuickGradeDialog.OnGradeWasSetListener() {
				            @Override
				            public void onGradeWasChanged(boolean set, GradingObject go) {
					            adjustUIOnCompletion(getRootView(), set);
				            }
				            @Override
				            public void onGradeChangeFailed(GradingObject go) {
					            mIgnoreCheckChange = true;
					            checkBox.setChecked(false);
					            mIgnoreCheckChange = false;
				            }
			            },
			            getContext()
	            );
            }
        });

        // Initial visibility only; adjustUIOnCourseChange later sets it again from mCanGrade when
        // the container binds.
        checkBox.setVisibility(eo.canBeGraded() ? View.VISIBLE : View.GONE);

        // Each property id is bound to its view by the given binding class; the type spinner picks
        // by index from ExamObject.getExamTypesString().
        addPropertyDefinition(new StringObservableProperty(null, 10708), R.id.exam_name, TextViewBinding.class);
        addPropertyDefinition(new StringObservableProperty(null, 10709), R.id.exam_notes, TextViewBinding.class);
        addPropertyDefinition(new StringObservableProperty(null, 10705), R.id.room, TextViewBinding.class);
        addPropertyDefinition(new StringObservableProperty(null, 10706), R.id.building, TextViewBinding.class);
        addPropertyDefinition(new StringObservableProperty(null, 10711), R.id.text_url, TextViewBinding.class);
        addPropertyDefinition(new IntObservableProperty(0, 10702), R.id.date_start, DateFieldBinding.class);
        addPropertyDefinition(mStartTimeProperty = new IntObservableProperty(0, 10703), R.id.time_start, TimeFieldBinding.class);
        addPropertyDefinition(mEndTimeProperty = new IntObservableProperty(0, 10704), R.id.time_end, TimeFieldBinding.class);
        addPropertyDefinition(mTypeProperty = new StringsEnumObservableProperty(ExamObject.getExamTypesString(), 10710), R.id.class_type, StringsSpinnerBinding.class);

        // The weight is restored from its serial form before registration, so the spinner binding
        // starts from the saved choice rather than the exam's stored weight.
        mWeightsProperty = new EnumObservableProperty(mWeights, 10902);
        if ( savedInstanceState != null )
            mWeightsProperty.setValue(ObjectProxy.fromSerialRepresentation(savedInstanceState.getString(STATE_WEIGHT), null));

        addPropertyDefinition(mWeightsProperty, R.id.weight_spinner, SpinnerBinding.class);

        Database data = Database.getCurrent();
        // The instructor choices come from the current database; a non-null value after loadState
        // means a selection was restored.
        mInstrProperty = new MultiEnumObservableProperty(data.getInstructors(), 10700);
        mInstrProperty.loadState(savedInstanceState, STATE_INSTRUCTORS);
        if ( mInstrProperty.getValue() != null )    // if was loaded, we don't want to set it again
            mInstrPropertyWasLoaded = true;

        addPropertyDefinition(mInstrProperty, R.id.spinner_instructors, MultiSpinnerBinding.class);

        // Changing course invalidates the weight. When accumulating, only the property is cleared.
        // Otherwise the exam's weight is nulled directly and the spinner binding refreshed so it
        // shows the cleared value. Then the weight list moves to the new course and grading
        // visibility is recomputed.
        final CoursePickerHelper.OnCourseChangedListener courseChangedListener = new CoursePickerHelper.OnCourseChangedListener() {
            @Override
            public void onCourseChanged(CourseObject courseObject) {
                if (mPropertiesContainer.isAccumulating())
                    mWeightsProperty.setValue(null);
                else {
                    ExamObject eo = (ExamObject) getDBObject();
                    eo.setGradingWeight(null);
                    BaseBinding weightBinding = mPropertiesContainer.findBinding(mWeightsProperty);
                    if (weightBinding != null)
                        weightBinding.updateUITarget();
                }
                mWeights.setCourse(courseObject);
                adjustUIOnCourseChange(getRootView());
            }
        };

        // The picker exists only for an exam without a course. On restore, the weight list is
        // pointed at the restored selection so its items match it.
        if ( eo.getCourse() == null ) {
            Spinner spinnerCourse = (Spinner) rootView.findViewById(R.id.course_spinner);
            mCoursePicker = new CoursePickerHelper(spinnerCourse, false, null, courseChangedListener);
            if (savedInstanceState != null) {
                mCoursePicker.onLoadSavedState(savedInstanceState);
                mWeights.setCourse(mCoursePicker.getSelectedCourse());
            }
        } else {
            rootView.findViewById(R.id.course_picker).setVisibility(View.GONE);
        }

        // Each time the container binds to a view, visibility is recomputed. When accumulating,
        // both spinners get binding option 1; in that mode trySaveChanges pushes their values to
        // the exam itself.
        mPropertiesContainer.setOnBondListener(new PropertiesContainer.OnContainerBondToViewListener() {
            @Override
            public void onContainerBondToView(PropertiesContainer container, View view) {
                adjustUI(view);

                if (mPropertiesContainer.isAccumulating()) {
                    container.setObjectBindingOptions(R.id.weight_spinner, 1);
                    container.setObjectBindingOptions(R.id.spinner_instructors, 1);
                }
            }
        });

        // Tapping the grade opens QuickGradeDialog on the exam, with the picker's property when a
        // picker exists.
        final TextView gradeField = (TextView)rootView.findViewById(R.id.grade_val);
        gradeField.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new QuickGradeDialog(
                        (ExamObject)getDBObject(),
                        gradeField,
                        mCoursePicker != null ? mCoursePicker.getProperty() : null,
                        isAccumulatingChanges())
                        .show(getContext());
            }
        });

        // The layout transition is attached 100 ms later, after the visibility changes made during
        // setup and binding, rather than at once.
        Handler handler = new Handler();
        final ViewGroup root = (ViewGroup)rootView.findViewById(R.id.animated_container);
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                LayoutTransition lt = new LayoutTransition();
                lt.setAnimateParentHierarchy(false);
                root.setLayoutTransition(lt);
            }
        }, 100);

        // Start-time changes refresh the end-time field, and type changes re-run type visibility;
        // onDestroyView removes both listeners.
        if ( mStartTimeProperty != null )
            mStartTimeProperty.addOnChangedListener(this);
        if ( mTypeProperty != null )
            mTypeProperty.addOnChangedListener(this);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // The flag is true only for the duration of the super call, and only when there is saved
        // state to restore.
        mRestoringDlgState = savedInstanceState != null;
        super.onActivityCreated(savedInstanceState);
        mRestoringDlgState = false;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Each piece is saved only if it was created, since onRootViewCreated returns early when
        // there is no exam.
        if ( mCoursePicker != null )
            mCoursePicker.onSaveInstanceState(outState);
        if ( mWeightsProperty != null )
            mWeightsProperty.saveState(outState, STATE_WEIGHT);
        if ( mInstrProperty != null )
            mInstrProperty.saveState(outState, STATE_INSTRUCTORS);
    }

    /**
     * The picker is invalidated and listeners removed before super tears the view down; mWeights
     * is kept for the next view.
     */
    @Override
    public void onDestroyView() {
        if ( mCoursePicker != null ) {
            mCoursePicker.invalidate();
            mCoursePicker = null;
        }
        if ( mStartTimeProperty != null )
            mStartTimeProperty.removeOnChangedListener(this);
        mStartTimeProperty = null;

        if ( mTypeProperty != null )
            mTypeProperty.removeOnChangedListener(this);
        mTypeProperty = null;

        mWeightsProperty = null;

        super.onDestroyView();
    }

    /**
     * Without an exam nothing is adjusted; course visibility runs first because it sets mCanGrade,
     * which the completion step uses.
     */
    void adjustUI(View v) {
        ExamObject eo = (ExamObject)getDBObject();
        if ( eo == null )
            return;

        adjustUIOnCourseChange(v);
        adjustUIOnTypeChange(v);
    }

    /**
     * The course is the picker's selection when a picker exists, otherwise the exam's own course.
     * The checkbox tint is the course colour, falling back to the theme text colour when there is
     * no course or the colour is 0. Grading needs grades enabled, exam grading enabled and the
     * course's grading enabled; with no course it is off.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private void adjustUIOnCourseChange(View v) {
        SettingsStorage settings = App.getSettings();
        ExamObject eo = (ExamObject)getDBObject();
        CourseObject courseObj = mCoursePicker != null ? mCoursePicker.getSelectedCourse() : eo != null ? eo.getCourse() : null;

        final CompoundButton checkBox = (CompoundButton)v.findViewById(R.id.checkbox_completion);
        // setButtonTintList needs API 21, hence the runtime level check alongside the TargetApi
        // annotation.
        if ( AndroidUtils.getApiLevel() >= Build.VERSION_CODES.LOLLIPOP && checkBox != null ) {
            int checkBoxColor = (courseObj != null ? courseObj.getIntColor() :  mTextColorPrimary);
            checkBox.setButtonTintList(ColorStateList.valueOf(checkBoxColor != 0 ? checkBoxColor : mTextColorPrimary));
        }

        if ( courseObj != null ) {
            mCanGrade = settings.gradesEnabled() && settings.gradeExamsEnabled();
            if ( mCanGrade )
                mCanGrade = courseObj.isGradingEnabled();
        } else
            mCanGrade = false;

        if ( mCanGrade ) {
            v.findViewById(R.id.weight_name).setVisibility(View.VISIBLE);
            v.findViewById(R.id.weight_spinner).setVisibility(View.VISIBLE);
            v.findViewById(R.id.weight_name).setVisibility(View.VISIBLE);
            v.findViewById(R.id.weight_spinner).setVisibility(View.VISIBLE);
            checkBox.setVisibility(View.VISIBLE);
        } else {
            v.findViewById(R.id.weight_name).setVisibility(View.GONE);
            v.findViewById(R.id.weight_spinner).setVisibility(View.GONE);
            checkBox.setVisibility(View.GONE);
        }

        adjustUIOnCompletion(v, eo != null ? eo.isCompleted() : false);
    }

    /**
     * The grade row shows only when the exam is complete and mCanGrade is set; for example, a
     * completed exam in a course with grading disabled keeps it hidden.
     */
    private void adjustUIOnCompletion(View view, boolean isComplete) {
        if ( view == null )
            return;
        boolean showGrade = isComplete && mCanGrade;
        view.findViewById(R.id.grade_name).setVisibility(showGrade ? View.VISIBLE : View.GONE);
        TextView tv = (TextView)view.findViewById(R.id.grade_val);
        if ( tv != null ) {
            tv.setVisibility(showGrade ? View.VISIBLE : View.GONE);

            // With a picker, the exam has no course of its own, so the grade string is computed
            // against the picker's selected course.
            String gradeString = mCoursePicker != null
                    ? ((ExamObject)getDBObject()).getGradeString(mCoursePicker.getSelectedCourse())
                    : ((ExamObject)getDBObject()).getGradeString();

            tv.setText(((ExamObject)getDBObject()).getFullGradeString(gradeString));
        }
    }

    /**
     * Type index 0 shows the time and place rows and hides the URL row; any other index does the
     * reverse. For example, index 2 hides start, end, building and room and shows the URL. A
     * non-Integer value counts as 0.
     */
    private void adjustUIOnTypeChange(View view) {
        Object oT = mTypeProperty.getValue();
        int type = (oT instanceof Integer) ? (int)oT : 0;

        int timeVis = type == 0 ? View.VISIBLE : View.GONE;
        view.findViewById(R.id.label_timestart).setVisibility(timeVis);
        view.findViewById(R.id.label_timeend).setVisibility(timeVis);
        view.findViewById(R.id.time_start).setVisibility(timeVis);
        view.findViewById(R.id.time_end).setVisibility(timeVis);

        view.findViewById(R.id.label_building).setVisibility(timeVis);
        view.findViewById(R.id.label_room).setVisibility(timeVis);
        view.findViewById(R.id.building).setVisibility(timeVis);
        view.findViewById(R.id.room).setVisibility(timeVis);

        int urlVis = type == 0 ? View.GONE : View.VISIBLE;
        view.findViewById(R.id.label_url).setVisibility(urlVis);
        view.findViewById(R.id.text_url).setVisibility(urlVis);
    }

    @Override
    public void onObservablePropertyChanged(ObservableProperty property, Object sender) {
        // Changes arriving with no view are ignored; the UI is rebuilt from the properties on the
        // next bind.
        if ( getRootView() == null )
            return;

        if (property == mStartTimeProperty) {
            // The end-time field re-reads its value after the start time changes.
            BaseBinding b = BaseBinding.findBinding(getRootView().findViewById(R.id.time_end), mEndTimeProperty);
            if (b != null)
                b.updateUITarget();
        } else if (property == mTypeProperty)
            adjustUIOnTypeChange(getRootView());
    }

    @Override
    public void onDataChanged(Object dataSource) {
        if ( dataSource == mWeights ) {
            getRootView();
            if ( mWeights != null )
                mWeights.isEmpty();
        }
    }

    /**
     * For the instructor property (id 10700), a selected HashSet is shown as a sorted string of
     * names, and true marks the view as handled. For anything else, false leaves the default
     * rendering.
     */
    @Override
    public boolean adjustSpinnerView(int propNameIndex, View view, Object item, int position, boolean isDropDown, boolean isGroupHeader) {
        TextView textView = view instanceof TextView ? (TextView)view : null;

        if (propNameIndex == 10700 && textView != null && item instanceof HashSet) {
            textView.setText(Bridge.getSortedInstructorNamesString((HashSet)item));
            return true;
        }
        return false;
    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_exam_details;
    }

    /**
     * With a picker, saving is refused and a toast is shown at the top when no course is chosen;
     * otherwise the course is set on the exam before anything else.
     */
    @Override
    public boolean trySaveChanges(ObjectFinalizedCallback callback) {
        ExamObject eo = getExam();

        if ( mCoursePicker != null ) {
            CourseObject courseObj = mCoursePicker.getSelectedCourse();
            if ( courseObj == null ) {
                Toast toast = Toast.makeText(getActivity(), Global.getLocalizedString("STSelectCourseLabel"), Toast.LENGTH_LONG);
                toast.setGravity(Gravity.TOP, 0, (int)getResources().getDimension(R.dimen.toast_top_margin));
                toast.show();
                return false;
            } else if ( eo != null )
                eo.setCourse(courseObj, true);
        }

        // When accumulating, the instructor spinner is forced to write to the exam and the held
        // weight is copied over, so the base save sees both.
        if ( mPropertiesContainer.isAccumulating() ) {
            mPropertiesContainer.forceObjectUpdateForProperty(R.id.spinner_instructors, true);
            eo.setGradingWeight((GradingWeightObject)mWeightsProperty.getValue());
        }

        return super.trySaveChanges(callback);
    }

    /**
     * Multi-select spinners use checkbox rows for instructors and radio rows otherwise;
     * single-select spinners use the details layout.
     */
    @Override
    public int getLayoutForSpinnerItem(int propId, boolean isMulti) {
        if (isMulti) {
            if (propId == 10700)
                return R.layout.spinner_list_checkbox;
            return R.layout.spinner_list_radio;
        }
        return R.layout.spinner_details;
    }

    @Override
    public int propertyChangedListenerPriority() {
        return 0;
    }

    /**
     * A one-way binding that shows the icon for an identifier string. getValueFromUI returns null,
     * so the view never supplies a value, and the constructor refreshes at once so the icon
     * appears on creation.
     */
    public static class IconIdBinding extends BaseBinding {
        ImageView mImage;

        public IconIdBinding(ImageView imageView, ObservableProperty property, Object source) {
            super(imageView, property, source);
            mImage = imageView;
            refreshUI();
        }

        @Override
        protected Object getValueFromUI() {
            return null;
        }

        @Override
        protected void passValueToUI(Object v) {
            if (mImage != null) {
                // A null value passes a null identifier to the icon lookup; its resource id is
                // then set as given.
                String idName = v != null ? v.toString() : null;
                int resId = ModelUtils.getIconResourceForIdentifier(AndroidUtils.getActivityFromContext(mImage.getContext()), idName);
                mImage.setImageResource(resId);
            }
        }

        @Override
        protected void destroyBinding() {
            // The drawable is released before the base binding is torn down.
            if (mImage != null)
                mImage.setImageDrawable(null);
            super.destroyBinding();
        }
    }
}
