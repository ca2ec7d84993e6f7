/*
 * Edit screen for one assignment. onRootViewCreated binds the title, description, course,
 * notification, priority, weight and due-date views to observable properties keyed by the
 * assignment's field ids, then the fragment keeps row visibility in step with the completion state
 * and the chosen course. A course change arrives in onObservablePropertyChanged, which clears the
 * weight, points the weights data source at the new course and reruns adjustFields. Database
 * change callbacks either drop an object that is no longer valid or resync the completion
 * checkbox. mIgnoreCheckChange keeps checkbox updates made in code out of the grading flow, and
 * mDisableAdjustFields holds back UI refreshes while editDBObject swaps objects. The database,
 * property and data-source listeners registered in onRootViewCreated are removed again in
 * onDestroyView.
 */
package com.pelvelio.istudiezpro.fragments;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.res.ColorStateList;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import com.pelvelio.istudiezpro.App;
import com.pelvelio.istudiezpro.R;
import com.pelvelio.istudiezpro.activities.SingleFragmentActivity;
import com.pelvelio.istudiezpro.binding.BaseBinding;
import com.pelvelio.istudiezpro.binding.BaseSpinnerAdapter;
import com.pelvelio.istudiezpro.binding.DateFieldAssBinding;
import com.pelvelio.istudiezpro.binding.EnumObservableProperty;
import com.pelvelio.istudiezpro.binding.IntObservableProperty;
import com.pelvelio.istudiezpro.binding.ObservableProperty;
import com.pelvelio.istudiezpro.binding.PropertiesContainer;
import com.pelvelio.istudiezpro.binding.SpinnerBinding;
import com.pelvelio.istudiezpro.binding.StringObservableProperty;
import com.pelvelio.istudiezpro.binding.StringsEnumObservableProperty;
import com.pelvelio.istudiezpro.binding.StringsSpinnerBinding;
import com.pelvelio.istudiezpro.binding.TextViewBinding;
import com.pelvelio.istudiezpro.binding.TimeFieldBinding;
import com.pelvelio.istudiezpro.bridge.Global;
import com.pelvelio.istudiezpro.bridge.ObjectFinalizedCallback;
import com.pelvelio.istudiezpro.dialogs.QuickGradeDialog;
import com.pelvelio.istudiezpro.model.AssignmentObject;
import com.pelvelio.istudiezpro.model.CourseObject;
import com.pelvelio.istudiezpro.model.DBObjectProxy;
import com.pelvelio.istudiezpro.model.Database;
import com.pelvelio.istudiezpro.model.GradingObject;
import com.pelvelio.istudiezpro.model.GradingWeightObject;
import com.pelvelio.istudiezpro.model.WeightObjectsDataSource;
import com.pelvelio.istudiezpro.settings.SettingsStorage;
import com.pelvelio.istudiezpro.utils.AndroidUtils;
import com.pelvelio.istudiezpro.utils.DataChangedObserver;
import com.pelvelio.istudiezpro.widgets.CoursePickerHelper;

/**
 * Listens to its own course, notification-days and due-date properties, to the weights data source
 * and to database entity changes, and supplies the layouts for its spinner items.
 */
public class AssignmentDetailsFragment extends ObjectDetailsDialogFragment implements
        BaseSpinnerAdapter.Delegate, ObservableProperty.OnObservablePropertyChanged,
        DataChangedObserver, Database.EntitiesChangedListener {

    /**
     * Theme text color, read when the view is created; adjustFields falls back to it when no
     * course color is available or the color is 0.
     */
    int mTextColorPrimary;

    /**
     * Opens the editor for node through the shared EditObject helper, hosting this fragment class
     * in SingleFragmentActivity.
     */
    public static void EditAssignment(Activity fragmentActivity, AssignmentObject node)
    {
        EditObject(fragmentActivity, node, AssignmentDetailsFragment.class, SingleFragmentActivity.class);
    }

    /**
     * Course picker and its property, created in onRootViewCreated and set to null in
     * onDestroyView, so code running after teardown sees null here.
     */
    CoursePickerHelper mCoursePicker;
    EnumObservableProperty mCourseProperty;
    StringsEnumObservableProperty mNtfDaysProperty;
    IntObservableProperty mDueDateProperty;

    /**
     * The dialog title is fixed at construction; getTitle gives a separate title that changes for
     * new objects.
     */
    public AssignmentDetailsFragment()
    {
        super();
        mDialogTitle = Global.getLocalizedString("Assignment");
    }

    /**
     * Passed unchanged to QuickGradeDialog.setGradingObjectCompleted when the checkbox toggles;
     * set from outside through setDefferredCompletion.
     */
    boolean mDefferredCompletion;

    /**
     * A new object gets the "New Assignment" title. An existing object, or no object at all, gets
     * "Assignment".
     */
    @Override
    public CharSequence getTitle() {
        return Global.getLocalizedString(
            getDBObject() != null && getDBObject().isNew() ? "New Assignment" : "Assignment");
    }

    /**
     * A new object uses the generic new-object menu, and every other case uses the assignment
     * menu.
     */
    @Override
    public int getActivityMenuId() {
        return getDBObject() != null && getDBObject().isNew() ?
                R.menu.actionbar_generic_newobj : R.menu.actionbar_assignment;
    }

    /**
     * True only when an object is present and isNew; otherwise false.
     */
    @Override
    protected boolean isAccumulatingChangesInFragmentMode() {
        return getDBObject() != null && getDBObject().isNew();
    }

    /**
     * Weight choices for the current course. The list is created once and kept across view
     * recreation until onDestroyView invalidates it, and its course follows the course picker.
     */
    WeightObjectsDataSource mWeights;
    EnumObservableProperty mWeightsProperty;

    @Override
    public void onRootViewCreated(View v, Bundle savedInstanceState) {
        // The color must be read before adjustFields runs at the end of this method.
        mTextColorPrimary = AndroidUtils.getThemeColor(android.R.attr.textColorPrimary, v.getContext());
        final AssignmentObject assignmentObject = (AssignmentObject) getDBObject();
        // The null guard keeps a second view creation from building and registering another data
        // source.
        if (mWeights == null) {
            mWeights = new WeightObjectsDataSource();
            if (assignmentObject != null)
                mWeights.setCourse(assignmentObject.getCourse());
            // Registering means changes to the weight list reach onDataChanged, which re-evaluates
            // the weight row.
            mWeights.registerDataSetObserver(this);
        }

        final CompoundButton checkBox = v.findViewById(R.id.checkbox_completion);
        if (assignmentObject != null)
            checkBox.setChecked(assignmentObject.isCompleted());
        checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Set while code changes the checkbox, so only user taps start the grading flow.
                if(mIgnoreCheckChange) return;
                if(getObject() instanceof AssignmentObject) {
                    // Hands the new completion state to QuickGradeDialog, together with the
                    // course, the checkbox, the deferred flag and the accumulating mode. On
                    // success the grade and date rows are refreshed; on failure the box is
                    // unchecked again.
                    QuickGradeDialog.setGradingObjectCompleted((AssignmentObject) getObject(), mCoursePicker.getProperty(),
                            checkBox, mDefferredCompletion, isAccumulatingChanges(), new QuickGradeDialog.OnGradeWasSetListener() {
                        @Override
                        public void onGradeWasChanged(boolean wasSet, GradingObject gr) {
                            adjustCompletionDependedUI(getRootView());
                        }

                        @Override
                        public void onGradeChangeFailed(GradingObject gr) {
                            //return checked state as it was
                            mIgnoreCheckChange = true;
                            // Runs with mIgnoreCheckChange set, so this listener returns at once
                            // instead of starting another grading call.
                            checkBox.setChecked(false);
                            mIgnoreCheckChange = false;
                        }
                    }, getContext());
                }
            }
        });

        final TextView gradeField = v.findViewById(R.id.grade_text);
        // Tapping the grade text opens a QuickGradeDialog for the current assignment, with
        // gradeField as the view it updates.
        gradeField.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new QuickGradeDialog(
                    (AssignmentObject) getDBObject(),
                    gradeField,
                    mCourseProperty, isAccumulatingChanges()).show(getContext());
            }
        });

        EditText title = v.findViewById(R.id.title);
        title.setHint(Global.getLocalizedString("Untitled Assignment"));
        // Turning off horizontal scrolling lets the title wrap, and setMaxLines caps it at four
        // lines.
        title.setHorizontallyScrolling(false); //in order to support multiline
        title.setMaxLines(4);
        EditText descr = v.findViewById(R.id.description);
        descr.setHint(Global.getLocalizedString("Description"));

        // numeric ids are the assignment's database field ids
        addPropertyDefinition(new StringObservableProperty(null, 10300), R.id.title, TextViewBinding.class);
        addPropertyDefinition(new StringObservableProperty(null, 10301), R.id.description, TextViewBinding.class);

        // The picker starts on the assignment's course (null when there is no assignment). Its
        // property becomes mCourseProperty, which this fragment listens to so that a course switch
        // resets the weight and refreshes the rows.
        Spinner lv = v.findViewById(R.id.course_spinner);
        mCoursePicker = new CoursePickerHelper(lv, true,
                assignmentObject != null ? assignmentObject.getCourse() : null, null);
        mCourseProperty = mCoursePicker.getProperty();
        mCourseProperty.addOnChangedListener(this);

        // Notification choices come from a global value. Field 10305 holds the days choice and
        // 10306 the time, which is bound to a time field with a default of 0.
        String[] ntfDays = (String[]) Global.getGlobalValue(Global.VALUE_NOTIFICATION_TIMES_DIS);
        mNtfDaysProperty = new StringsEnumObservableProperty(ntfDays, 10305);
        addPropertyDefinition(mNtfDaysProperty, R.id.ntf_spinner_days, StringsSpinnerBinding.class);
        addPropertyDefinition(new IntObservableProperty(0, 10306), R.id.ntf_field_time, TimeFieldBinding.class);

        String[] priorMenuItems = (String[])Global.getGlobalValue(Global.VALUE_PRIORITY_NAMES);
        StringsEnumObservableProperty priorityProp = new StringsEnumObservableProperty(priorMenuItems, 10304, true);
        addPropertyDefinition(priorityProp, R.id.priority_spinner, StringsSpinnerBinding.class);

        // The weight spinner's choices come from mWeights, so they change whenever the data
        // source's course changes.
        mWeightsProperty = new EnumObservableProperty(mWeights, 10902);
        addPropertyDefinition(mWeightsProperty, R.id.weight_spinner, SpinnerBinding.class);

        // A null due date shows the localized "Someday" instead of a date.
        mDueDateProperty = new IntObservableProperty(0, 10303) {
            @Override
            public String getStringForNullValue() {
                return Global.getLocalizedString("Someday");
            }
        };

        addPropertyDefinition(mDueDateProperty, R.id.date_text, DateFieldAssBinding.class);
        // Runs once the container is bound to the view. In accumulating mode the weight spinner
        // gets binding option 1, and the due-date binding is given the course property.
        mPropertiesContainer.setOnBondListener(new PropertiesContainer.OnContainerBondToViewListener() {
            @Override
            public void onContainerBondToView(PropertiesContainer sender, View fragmentRoot) {

                if (mPropertiesContainer.isAccumulating())
                    sender.setObjectBindingOptions(R.id.weight_spinner, 1);

                DateFieldAssBinding fb = (DateFieldAssBinding) sender.findBinding(mDueDateProperty);
                if (fb != null)
                    fb.setCourseProperty(mCourseProperty);
            }
        });

        // Changes to notification days or due date rerun adjustNtfDependedUI, so the notification
        // row follows the edited values.
        if (mNtfDaysProperty != null)
            mNtfDaysProperty.addOnChangedListener(this);

        if (mDueDateProperty != null)
            mDueDateProperty.addOnChangedListener(this);

        View btnSomeday = v.findViewById(R.id.button_someday);
        if (btnSomeday != null) {
            // Clearing the due date to null shows "Someday", and through the due-date listener it
            // hides the notification row and this button.
            btnSomeday.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) { mDueDateProperty.setValue(null); }
            });
        }

        AndroidUtils.setViewContainerAnimated((ViewGroup) v.findViewById(R.id.animated_container));
        // Without an object the rows are left as inflated; editDBObject runs adjustFields later.
        if (getDBObject() != null)
            adjustFields(v);

        // Database entity changes reach onDBEntitiesChanged until onDestroyView removes this
        // listener.
        Database.getCurrent().addEntitiesChangedListener(this, Database.getMaskForEntityTypes(6));
    }

    /**
     * Each listener is removed before its reference is set to null, so no callback reaches a
     * half-torn-down fragment. The base teardown runs last.
     */
    @Override
    public void onDestroyView() {
        Database.getCurrent().removeEntitiesChangedListener(this);

        if (mCoursePicker != null) {
            mCoursePicker.invalidate();
        }
        mCoursePicker = null;
        if (mCourseProperty != null)
            mCourseProperty.removeOnChangedListener(this);
        mCourseProperty = null;

        if (mNtfDaysProperty != null)
            mNtfDaysProperty.removeOnChangedListener(this);
        mNtfDaysProperty = null;

        if (mDueDateProperty != null)
            mDueDateProperty.removeOnChangedListener(this);
        mDueDateProperty = null;

        mWeightsProperty = null;

        if (mWeights != null) {
            mWeights.unregisterDataSetObserver(this);
            mWeights.invalidate();
            mWeights = null;
        }

        super.onDestroyView();
    }

    public void setDefferredCompletion(boolean val) {
        mDefferredCompletion = val;
    }

    /**
     * mIgnoreCheckChange is true only around checkbox changes made in code. mDisableAdjustFields
     * is true only inside editDBObject while the base class swaps the object.
     */
    boolean mIgnoreCheckChange;
    private boolean mDisableAdjustFields;

    /**
     * Swaps in another assignment, or null to show nothing. The weights are pointed at the new
     * course first, then the base swap and the course update run with refreshes suppressed, and a
     * single adjustFields pass follows.
     */
    @Override
    public void editDBObject(DBObjectProxy newObject)
    {
        AssignmentObject a = (AssignmentObject) newObject;
        CourseObject dco = a != null ? a.getCourse() : null;
        if (mWeights != null)
            mWeights.setCourse(dco);

        View viewRoot;

        // With the flag set, adjustFields returns early, and onObservablePropertyChanged returns
        // before writing the course to the object or clearing its weight.
        mDisableAdjustFields = true;
        super.editDBObject(newObject);
        if (mCourseProperty != null)
            mCourseProperty.setValue(dco);
        mDisableAdjustFields = false;
        adjustFields(viewRoot = getRootView());

        // The root is hidden when a null object is passed, for example by onDBEntitiesChanged
        // after the assignment becomes invalid.
        if (viewRoot != null)
            viewRoot.setVisibility(a != null ? View.VISIBLE : View.GONE);
    }

    @TargetApi(21)
    protected void adjustFields(View rootView) {

        // Does nothing before a view exists or during editDBObject's swap.
        if (rootView == null || mDisableAdjustFields)
            return;

        AssignmentObject assignmentObject = (AssignmentObject) getDBObject();
        CheckBox chkCompleted = rootView.findViewById(R.id.checkbox_completion);
        if (chkCompleted != null && assignmentObject != null) {
            // The guard keeps this sync from triggering the grading flow in the checkbox listener.
            mIgnoreCheckChange = true;
            chkCompleted.setChecked(assignmentObject.isCompleted());
            mIgnoreCheckChange = false;
        }

        // setButtonTintList needs API 21, so older devices keep the default checkbox tint.
        if (AndroidUtils.getApiLevel() >= 21) {
            CourseObject co = mCourseProperty != null ? (CourseObject) mCourseProperty.getValue() : null;
            int c;
            // The color is the picked course's color if there is one, otherwise the assignment's
            // course color, otherwise the theme color. A result of 0 also falls back, so a course
            // with color 0 gives mTextColorPrimary.
            if (co == null) { //no course
                c = assignmentObject != null ?  assignmentObject.getCourseColor()  : mTextColorPrimary;
            }
            else {
                c = co.getIntColor();
            }
            if (c == 0)
                c = mTextColorPrimary;
            chkCompleted.setButtonTintList(ColorStateList.valueOf(c));
        }

        // The weight row is checked before the completion-dependent rows, which in turn call
        // adjustNtfDependedUI.
        adjustWeightsUI(rootView);
        adjustCompletionDependedUI(rootView);
    }

    /**
     * The grade row shows only when grades are enabled in settings, the assignment is completed, a
     * course is chosen and that course has grading enabled. A completed assignment also hides the
     * date and notification rows.
     */
    void adjustCompletionDependedUI(View rootView) {
        AssignmentObject assignmentObject = (AssignmentObject) getDBObject();
        if (assignmentObject == null)
            return;

        SettingsStorage settings = App.getSettings();
        CourseObject co = (CourseObject) mCourseProperty.getValue();
        if (settings.gradesEnabled() &&
                assignmentObject != null && assignmentObject.isCompleted() && co != null && co.isGradingEnabled()) {
            rootView.findViewById(R.id.grade_icon).setVisibility(View.VISIBLE);
            TextView tv = rootView.findViewById(R.id.grade_text);
            tv.setVisibility(View.VISIBLE);
            // The grade string is computed against the picked course, and getFullGradeString
            // produces the text shown.
            final String grtxt = assignmentObject.getGradeString(co);
            tv.setText(assignmentObject.getFullGradeString(grtxt));
        }
        else {
            rootView.findViewById(R.id.grade_icon).setVisibility(View.GONE);
            rootView.findViewById(R.id.grade_text).setVisibility(View.GONE);
        }
        // For an incomplete assignment the date and notification rows are shown, and the
        // notification details are then refined.
        if (assignmentObject.isCompleted()) {
            rootView.findViewById(R.id.date_icon).setVisibility(View.GONE);
            rootView.findViewById(R.id.date_area).setVisibility(View.GONE);
            rootView.findViewById(R.id.ntf_icon).setVisibility(View.GONE);
            rootView.findViewById(R.id.ntf_field).setVisibility(View.GONE);
        }
        else {
            rootView.findViewById(R.id.date_icon).setVisibility(View.VISIBLE);
            rootView.findViewById(R.id.date_area).setVisibility(View.VISIBLE);
            rootView.findViewById(R.id.ntf_icon).setVisibility(View.VISIBLE);
            rootView.findViewById(R.id.ntf_field).setVisibility(View.VISIBLE);
            adjustNtfDependedUI(rootView);
        }
    }

    /**
     * Reads the stored field values from the assignment rather than from the properties. A null
     * due date hides the notification row, its icon and the Someday button.
     */
    void adjustNtfDependedUI(View rootView) {
        if (rootView == null)
            return;

        AssignmentObject assignmentObject = (AssignmentObject) getDBObject();

        if (assignmentObject == null)
            return;

        ImageView tv = rootView.findViewById(R.id.ntf_icon);

        // due date field
        Object nvo = assignmentObject.getValueNamed(10303);

        View ntfField = rootView.findViewById(R.id.ntf_field);
        View btnSomeday = rootView.findViewById(R.id.button_someday);

        if (nvo != null) {
            ntfField.setVisibility(View.VISIBLE);
            tv.setVisibility(View.VISIBLE);
            btnSomeday.setVisibility(View.VISIBLE);
            TextView ntfField_time = rootView.findViewById(R.id.ntf_field_time);

            // notification days field
            int ntf_days = (Integer)assignmentObject.getValueNamed(10305);
            // A days value of 0 shows the notification-off icon and hides the time field; any
            // other value, such as 1, shows the on icon and the time.
            if (ntf_days == 0) {
                tv.setImageResource(R.drawable.icon_notification_off);
                ntfField_time.setVisibility(View.GONE);
            }
            else {
                tv.setImageResource(R.drawable.icon_notification_on);
                ntfField_time.setVisibility(View.VISIBLE);
            }
        }
        else {
            ntfField.setVisibility(View.GONE);
            tv.setVisibility(View.GONE);
            btnSomeday.setVisibility(View.GONE);
        }

    }

    /**
     * The weight row shows only when the data source has entries, grades are enabled, an
     * assignment exists and canHaveWeight accepts the picked course. Any failed condition hides
     * both the icon and the spinner.
     */
    void adjustWeightsUI(View rootView) {
        SettingsStorage settings = App.getSettings();
        AssignmentObject assignmentObject = (AssignmentObject) getDBObject();


        if (mWeights.isEmpty() || !settings.gradesEnabled() ||
                assignmentObject == null || !assignmentObject.canHaveWeight((CourseObject) mCourseProperty.getValue())) {
            rootView.findViewById(R.id.weight_icon).setVisibility(View.GONE);
            rootView.findViewById(R.id.weight_spinner).setVisibility(View.GONE);
        }
        else {
            rootView.findViewById(R.id.weight_icon).setVisibility(View.VISIBLE);
            rootView.findViewById(R.id.weight_spinner).setVisibility(View.VISIBLE);
        }

    }

    /**
     * Returning false leaves spinner item views unchanged.
     */
    @Override
    public boolean adjustSpinnerView(int propNameIndex, View view, Object item, int position, boolean isDropDown, boolean isGroupHeader) {
        return false;
    }

    /**
     * Dropdown rows use the radio-list layout and the closed spinner uses the details layout,
     * whatever the id.
     */
    @Override
    public int getLayoutForSpinnerItem(int id, boolean isDropDownView) {
        return isDropDownView ?
                R.layout.spinner_list_radio:
                R.layout.spinner_details;
    }

    /**
     * Listener priority this fragment reports for its property change callbacks.
     */
    @Override
    public int propertyChangedListenerPriority() {
        return 100;
    }

    @Override
    public void onObservablePropertyChanged(ObservableProperty property, Object newValue) {
        // Suppressed during editDBObject, which sets the course itself and refreshes afterwards.
        if (property == mCourseProperty) {
            if(mDisableAdjustFields)
                return;
            CourseObject co = (CourseObject)mCourseProperty.getValue();
            // In accumulating mode only the weight property is cleared, and trySaveChanges later
            // applies course and weight. Otherwise the course is written to the assignment at
            // once, its weight is cleared and the weight spinner is redrawn from the object.
            if (mPropertiesContainer.isAccumulating())
                mWeightsProperty.setValue(null);
            else {
                AssignmentObject assignmentObject = (AssignmentObject) getDBObject();
                if (assignmentObject != null) {
                    assignmentObject.setCourse(co, isAccumulatingChanges());
                    assignmentObject.setGradingWeight(null);
                    BaseBinding b = mPropertiesContainer.findBinding(mWeightsProperty);
                    if (b != null)
                        b.updateUITarget();
                }
            }

            // The weights are repointed before adjustFields, so that pass evaluates the weight row
            // against the new course's list.
            mWeights.setCourse(co);
            adjustFields(getRootView());
        }
        else if (property == mNtfDaysProperty || property == mDueDateProperty)
            adjustNtfDependedUI(getRootView());
    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_assignment_details;
    }

    /**
     * Only notifications from the weights data source matter here; the weight row may appear or
     * disappear as its list fills or empties.
     */
    @Override
    public void onDataChanged(Object source) {
        if (source == mWeights)
            adjustWeightsUI(getRootView());
    }

    /**
     * Before the base save, the picked course is copied into the assignment, and in accumulating
     * mode the chosen weight is copied too. Without this, those choices would stay only in the
     * properties.
     */
    @Override
    public boolean trySaveChanges(ObjectFinalizedCallback removeFromListFinalizeCallback) {

        AssignmentObject dbo = (AssignmentObject)getDBObject();
        if (dbo != null) {
            CourseObject dco = (CourseObject) mCourseProperty.getValue();
            dbo.setCourse(dco, true);

            if (mPropertiesContainer.isAccumulating())
                dbo.setGradingWeight((GradingWeightObject) mWeightsProperty.getValue());
        }

        return super.trySaveChanges(removeFromListFinalizeCallback);
    }

    @Override
    public void onDBEntitiesChanged(Database db) {
        DBObjectProxy object = getDBObject();
        if (object != null && !object.isValid()) {
            editDBObject(null);
            return;
        }
        AssignmentObject assignment = (AssignmentObject) getDBObject();
        if (assignment != null) {
            View rootView = getRootView();
            CheckBox chkCompleted = rootView != null ? rootView.findViewById(R.id.checkbox_completion) : null;
            // The checkbox and grade rows are resynced only when the stored completion state
            // differs from the checkbox. The change is made under the guard so it does not start
            // the grading flow.
            if (chkCompleted != null && chkCompleted.isChecked() != assignment.isCompleted()) {
                mIgnoreCheckChange = true;
                chkCompleted.setChecked(assignment.isCompleted());
                mIgnoreCheckChange = false;
                adjustCompletionDependedUI(getRootView());
            }
        }
    }
}
