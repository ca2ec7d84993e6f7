/*
 * Edits one OccurrenceObject in a details form. onRootViewCreated registers observable properties,
 * each tied to a view id and a binding class, with mPropertiesContainer. The container loads their
 * values from the object, letting getBindDelegate skip instructors restored from saved state, and
 * on each bind it re-applies the type-dependent field visibility. Change listeners on the type,
 * start day, end day and start time properties refresh the dependent fields, and the repeat rule
 * and icon are edited through dialogs that call back into this fragment. trySaveChanges requires a
 * course when the occurrence has none and flushes instructors before the base save, and
 * onDestroyView detaches the listeners that onRootViewCreated attached.
 */
package com.pelvelio.istudiezpro.fragments;

import android.app.Activity;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.pelvelio.istudiezpro.App;
import com.pelvelio.istudiezpro.R;
import com.pelvelio.istudiezpro.activities.SingleFragmentActivity;
import com.pelvelio.istudiezpro.binding.AutocompleteStringProperty;
import com.pelvelio.istudiezpro.binding.AutocompleteTextViewBinding;
import com.pelvelio.istudiezpro.binding.BaseBinding;
import com.pelvelio.istudiezpro.binding.BaseSpinnerAdapter;
import com.pelvelio.istudiezpro.binding.DateFieldBinding;
import com.pelvelio.istudiezpro.binding.IntObservableProperty;
import com.pelvelio.istudiezpro.binding.MultiEnumObservableProperty;
import com.pelvelio.istudiezpro.binding.MultiSpinnerBinding;
import com.pelvelio.istudiezpro.binding.ObservableProperty;
import com.pelvelio.istudiezpro.binding.PropertiesContainer;
import com.pelvelio.istudiezpro.binding.StringObservableProperty;
import com.pelvelio.istudiezpro.binding.StringsEnumObservableProperty;
import com.pelvelio.istudiezpro.binding.StringsSpinnerBinding;
import com.pelvelio.istudiezpro.binding.TextViewBinding;
import com.pelvelio.istudiezpro.binding.TimeFieldBinding;
import com.pelvelio.istudiezpro.bridge.Bridge;
import com.pelvelio.istudiezpro.bridge.Global;
import com.pelvelio.istudiezpro.bridge.ObjectFinalizedCallback;
import com.pelvelio.istudiezpro.bridge.ObjectProxy;
import com.pelvelio.istudiezpro.dialogs.IconPickerDialog;
import com.pelvelio.istudiezpro.dialogs.RepeatRuleEditor;
import com.pelvelio.istudiezpro.model.ClassTypesStringsContainer;
import com.pelvelio.istudiezpro.model.CourseObject;
import com.pelvelio.istudiezpro.model.Database;
import com.pelvelio.istudiezpro.model.OccurrenceObject;
import com.pelvelio.istudiezpro.utils.AndroidUtils;
import com.pelvelio.istudiezpro.widgets.CoursePickerHelper;
import com.pelvelio.istudiezpro.widgets.IconPickerButton;
import com.pelvelio.istudiezpro.widgets.RectView;

import java.text.DateFormat;
import java.util.HashSet;

/**
 * Each implemented interface maps to one callback below: date formatting, clicks, the repeat
 * editor, spinner rendering, property changes and icon selection.
 */
public class OccurrenceDetailsFragment extends ObjectDetailsDialogFragment
implements DateFieldBinding.PropertyDateFormatter,
           View.OnClickListener,
           RepeatRuleEditor.OnEditorClosedListener,
           BaseSpinnerAdapter.Delegate,
           ObservableProperty.OnObservablePropertyChanged,
           IconPickerDialog.OnIconSelectedListener
{
    /**
     * Bundle key for the instructors selection, written in onSaveInstanceState and read in
     * onRootViewCreated so unsaved picks survive a recreation.
     */
    final static String STATE_INSTRUCTORS	    = "instructors_rep";

    StringsEnumObservableProperty mTypeProperty;
    IntObservableProperty mStartDayProperty;
    IntObservableProperty mEndDayProperty;
    IntObservableProperty mStartTimeProperty;
    IntObservableProperty mEndTimeProperty;
    MultiEnumObservableProperty mInstrProperty;
    /**
     * True when the saved state supplied a non-null instructors value; getBindDelegate then stops
     * the container from overwriting it with the object's stored instructors.
     */
    boolean mInstrPropertyWasLoaded;
    TextView mRepeatRuleTV;
    /**
     * Only created when the occurrence has no course; while it is non-null, trySaveChanges refuses
     * to save until a course is selected.
     */
    CoursePickerHelper mCoursePicker;

    /**
     * Hosts this fragment class inside SingleFragmentActivity through the base EditObject helper.
     */
    public static void EditOccurrence(Activity parent, OccurrenceObject obj) {
        EditObject(parent, obj, OccurrenceDetailsFragment.class, SingleFragmentActivity.class);
    }

    @Override
    public int getActivityMenuId() {
        // New objects get the generic new-object menu; a null object falls through to the
        // occurrence menu.
        if (getDBObject() != null && getDBObject().isNew())
            return R.menu.actionbar_generic_newobj;
        else
            return R.menu.actionbar_occurrence;
    }

    @Override
    public CharSequence getTitle() {
        // Null when there is no occurrence or it has no course yet; otherwise the course's display
        // title.
        OccurrenceObject item = getOccurrence();
        CourseObject course = item == null ? null : item.getCourse();
        return course == null ? null : course.getDisplayTitle();
    }

    public OccurrenceObject getOccurrence() {
        ObjectProxy obj = getObject();
        // instanceof also covers a null object, so callers get null rather than a cast failure.
        return obj instanceof OccurrenceObject ? (OccurrenceObject)obj : null;
    }

    @Override
    public void onRootViewCreated(View fragRoot, Bundle savedInstanceState) {
        // Without an object the method returns before any property is registered or any listener
        // attached.
        OccurrenceObject dobj = (OccurrenceObject)getDBObject();
        if(dobj == null)
            return;

        AndroidUtils.localizeWidget(fragRoot, R.id.label_classtype);
        AndroidUtils.localizeWidget(fragRoot, R.id.label_datestart);
        AndroidUtils.localizeWidget(fragRoot, R.id.label_dateend);
        AndroidUtils.localizeWidget(fragRoot, R.id.label_timestart);
        AndroidUtils.localizeWidget(fragRoot, R.id.label_timeend);
        AndroidUtils.localizeWidget(fragRoot, R.id.label_repeat);
        AndroidUtils.localizeWidget(fragRoot, R.id.label_url);
        AndroidUtils.localizeWidget(fragRoot, R.id.label_building);
        AndroidUtils.localizeWidget(fragRoot, R.id.label_room);
        AndroidUtils.localizeWidget(fragRoot, R.id.label_instructors);

        RectView imgBgr = (RectView)fragRoot.findViewById(R.id.occurrence_icon_bgr);
        Resources res = fragRoot.getResources();
        // getDimension yields pixels as a float, truncated here to an int radius.
        int radius = (int)res.getDimension(R.dimen.occurrence_item_corner_r);
        imgBgr.setCornerRadius(radius);

        // Icon bgr color and image.

        IntObservableProperty iop = new IntObservableProperty(null, 10224);
        // Both start with a null default; the icon name property shares the R.id.occurrence_image
        // view that onClick opens the picker for, and OnIconSelected writes back into id 10213.
        addPropertyDefinition(iop, R.id.occurrence_icon_bgr, RectView.ColorBinding.class);
        StringObservableProperty sop = new StringObservableProperty(null, 10213);
        addPropertyDefinition(sop, R.id.occurrence_image, IconPickerButton.ButtonBinding.class);

        // Day and time properties start at 0 and are kept in fields so onObservablePropertyChanged
        // can recognise them by identity.
        IntObservableProperty bop = mStartDayProperty =
                new IntObservableProperty(0, 10202);
        addPropertyDefinition(bop, R.id.date_start, DateFieldBinding.class);

        bop = mEndDayProperty =
                new IntObservableProperty(0, 10203);
        addPropertyDefinition(bop, R.id.date_end, DateFieldBinding.class);

        bop = mStartTimeProperty =
                new IntObservableProperty(0, 10204);
        addPropertyDefinition(bop, R.id.time_start, TimeFieldBinding.class);

        bop = mEndTimeProperty =
                new IntObservableProperty(0, 10205);
        addPropertyDefinition(bop, R.id.time_end, TimeFieldBinding.class);

        // The class name field takes its autocomplete suggestions from ClassTypesStringsContainer.
        AutocompleteStringProperty asp = new AutocompleteStringProperty(
                new ClassTypesStringsContainer(), 10200);
        addPropertyDefinition(asp, R.id.class_name, AutocompleteTextViewBinding.class);

        sop = new StringObservableProperty(null, 10209);
        addPropertyDefinition(sop, R.id.room, TextViewBinding.class);

        sop = new StringObservableProperty(null, 10210);
        addPropertyDefinition(sop, R.id.building, TextViewBinding.class);

        sop = new StringObservableProperty(null, 10215);
        addPropertyDefinition(sop, R.id.text_url, TextViewBinding.class);

        String[] typeStrings = OccurrenceObject.getClassTypesString();
        // Choices come from OccurrenceObject.getClassTypesString(); the Integer value of this
        // property drives adjustFieldsVisibility.
        mTypeProperty = new StringsEnumObservableProperty(typeStrings,
                10201);
        addPropertyDefinition(mTypeProperty, R.id.class_type, StringsSpinnerBinding.class);

        mInstrProperty = new MultiEnumObservableProperty(
                Database.getCurrent().getInstructors(),
                10211);
        // Loaded before registration so the restored value is present when the container binds;
        // only a non-null result marks it as loaded.
        mInstrProperty.loadState(savedInstanceState, STATE_INSTRUCTORS);
        if(mInstrProperty.getValue() != null)
            mInstrPropertyWasLoaded = true;
        addPropertyDefinition(mInstrProperty, R.id.spinner_instructors, MultiSpinnerBinding.class);

        // Without a course a spinner is offered and its earlier selection restored; with a course
        // the whole picker view is hidden and mCoursePicker stays null.
        if(dobj.getCourse() == null) {
            Spinner coursesSpinner = (Spinner) fragRoot.findViewById(R.id.course_spinner);
            mCoursePicker = new CoursePickerHelper(coursesSpinner, false, null, null);
            mCoursePicker.onLoadSavedState(savedInstanceState);
        } else {
            fragRoot.findViewById(R.id.course_picker).setVisibility(View.GONE);
        }

        // Runs each time the container binds to a view, so visibility matches the current type
        // even after a rebind; in accumulating mode the instructors binding gets option 1, and
        // trySaveChanges forces that property into the object before saving.
        mPropertiesContainer.setOnBondListener(new PropertiesContainer.OnContainerBondToViewListener() {
            @Override
            public void onContainerBondToView(PropertiesContainer container, View rootView) {
                adjustFieldsVisibility(rootView);
                if (mPropertiesContainer.isAccumulating())
                    container.setObjectBindingOptions(R.id.spinner_instructors, 1);
            }
        });

        mRepeatRuleTV = (TextView) fragRoot.findViewById(R.id.text_repeats);
        mRepeatRuleTV.setOnClickListener(this);

        // The rule is shown as text; clicking it opens the editor in onClick.
        String rrule = dobj.getRepeatRule().toString();
        mRepeatRuleTV.setText(rrule);


        View iconStatic = fragRoot.findViewById(R.id.occurrence_image);
        iconStatic.setOnClickListener(this);

        ViewGroup animcont = (ViewGroup)fragRoot.findViewById(R.id.animated_container);
        AndroidUtils.setViewContainerAnimated(animcont);

        // Only these four properties are listened to; the end time has no listener since nothing
        // else refreshes from it. onDestroyView removes the same four.
        if(mTypeProperty != null) mTypeProperty.addOnChangedListener(this);
        if(mStartDayProperty != null) {
            mStartDayProperty.addOnChangedListener(this);
        }
        if(mEndDayProperty != null) {
            mEndDayProperty.addOnChangedListener(this);
        }
        if(mStartTimeProperty != null) {
            mStartTimeProperty.addOnChangedListener(this);
        }

    }

    @Override
    protected PropertiesContainer.BindingDelegate getBindDelegate() {
        // Consulted per property id before the container copies the object's value into the
        // property.
        return new PropertiesContainer.BindingDelegate() {
            @Override
            public boolean doLoadPropertyFromObject(int propId) {
                // Instructors restored from the saved state are not
                // overwritten by the ones stored in the object.
                if (propId == 10211 &&
                    mInstrPropertyWasLoaded)
                    return false;
                else
                    return true;
            }
        };
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Null checks cover an early return from onRootViewCreated and the picker being cleared in
        // onDestroyView.
        super.onSaveInstanceState(outState);
        if(mCoursePicker != null)
            mCoursePicker.onSaveInstanceState(outState);
        if(mInstrProperty != null) {
            mInstrProperty.saveState(outState, STATE_INSTRUCTORS);
        }
    }

    @Override
    protected void onLoadSavedState(Bundle savedInstanceState) {
        // Only delegates; the instructors state is restored in onRootViewCreated instead.
        super.onLoadSavedState(savedInstanceState);
    }

    @Override
    public void onDestroyView() {
        // Listeners are removed before the fields are nulled, so the properties no longer hold
        // this fragment after its view is gone.
        if(mTypeProperty != null)
            mTypeProperty.removeOnChangedListener(this);

        if(mStartDayProperty != null)
            mStartDayProperty.removeOnChangedListener(this);

        if(mEndDayProperty != null)
            mEndDayProperty.removeOnChangedListener(this);

        if(mStartTimeProperty != null)
            mStartTimeProperty.removeOnChangedListener(this);

        mTypeProperty = null;
        mStartDayProperty = null;
        mEndDayProperty = null;
        mStartTimeProperty = null;
        mEndTimeProperty = null;

        // The picker is invalidated before its reference is dropped; a later onSaveInstanceState
        // then skips it.
        if(mCoursePicker != null) {
            mCoursePicker.invalidate();
            mCoursePicker = null;
        }

        super.onDestroyView();
    }

    protected void adjustFieldsVisibility(View root) {
        // ctype stays 0 when the value is not an Integer, for example null; with 0 the dates,
        // repeat, times and location are shown and the URL is hidden.
        int ctype = 0;
        if(mTypeProperty.getValue() instanceof Integer)
            ctype = (Integer)mTypeProperty.getValue();

        // Example: ctype 3 sets both flags, hiding repeat, end date, times, building and room,
        // showing the URL and relabelling the start date as Date; ctype 1 hides only repeat and
        // end date.
        boolean isOnline = ctype == 2 ||
                ctype == 3;
        boolean isSingleDay = ctype == 1 ||
                ctype == 3;

        int vis = isSingleDay ? View.GONE : View.VISIBLE;
        // Each lookup is null-checked so a view absent from the root is skipped.
        View v = root.findViewById(R.id.repeat_container);
        if(v != null) v.setVisibility(vis);
        v = root.findViewById(R.id.label_dateend);
        if(v != null) v.setVisibility(vis);
        v = root.findViewById(R.id.date_end);
        if(v != null) v.setVisibility(vis);

        v = root.findViewById(R.id.label_datestart);
        if(v instanceof TextView) {
            TextView tv = (TextView)v;
            tv.setText(isSingleDay ? Global.getLocalizedString("Date") :
                               Global.getLocalizedString("Start date"));
        }

        vis = isOnline ? View.GONE : View.VISIBLE;
        v = root.findViewById(R.id.label_timestart);
        if(v != null) v.setVisibility(vis);
        v = root.findViewById(R.id.label_timeend);
        if(v != null) v.setVisibility(vis);
        v = root.findViewById(R.id.time_start);
        if(v != null) v.setVisibility(vis);
        v = root.findViewById(R.id.time_end);
        if(v != null) v.setVisibility(vis);

        v = root.findViewById(R.id.label_building);
        if(v != null) v.setVisibility(vis);
        v = root.findViewById(R.id.label_room);
        if(v != null) v.setVisibility(vis);
        v = root.findViewById(R.id.room);
        if(v != null) v.setVisibility(vis);
        v = root.findViewById(R.id.building);
        if(v != null) v.setVisibility(vis);

        vis = isOnline ? View.VISIBLE : View.GONE;
        v = root.findViewById(R.id.url_container);
        if(v != null) v.setVisibility(vis);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_occurrence_details;
    }

    @Override
    public DateFormat getDateFormatForPropertyNamed(int propId) {
        // Every date property gets the same medium date format; propId is ignored.
        return android.text.format.DateFormat.getMediumDateFormat(App.getAppContext());
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if(id == R.id.text_repeats) {
            // The editor receives the object's current rule and reports back through
            // onRuleEditorWillClose.
            RepeatRuleEditor.showEditor(((OccurrenceObject)getDBObject()).getRepeatRule(),
                                        getActivity(), this);
        } else if(id == R.id.occurrence_image) {
            IconPickerDialog.showDialog(getActivity(), this);
        }
    }

    @Override
    public void onRuleEditorWillClose(RepeatRuleEditor editor, boolean accepted) {
        // Ignored when the editor was cancelled or the repeat text view was never set up.
        if(mRepeatRuleTV == null || !accepted)
            return;

        OccurrenceObject obj = (OccurrenceObject)getDBObject();
        // The editor's rule is written into the object first, then the label is refreshed from the
        // same rule.
        obj.setRepeatRule(editor.getRepeatRule(), true);
        mRepeatRuleTV.setText(editor.getRepeatRule().toString());
    }

    @Override
    public boolean adjustSpinnerView(int propNameIndex, View view, Object item, int position, boolean isDropDown, boolean isGroupHeader) {
        TextView tv = null;
        if(view instanceof TextView) {
            tv = (TextView)view;
        }

        // Only the instructors spinner gets custom text: the HashSet item becomes a sorted names
        // string, and only this case returns true.
        if(propNameIndex == 10211 && tv != null) {
            if(item instanceof HashSet) {
                HashSet instr = (HashSet)item;
                String nameStr = Bridge.getSortedInstructorNamesString(instr);
                tv.setText(nameStr);
                return true;
            }
        }
        return false;
    }

    @Override
    public int propertyChangedListenerPriority() {
        return 100;
    }

    @Override
    public void onObservablePropertyChanged(ObservableProperty property, Object oldValue) {
        // Changes arriving while no root view exists are ignored, since every branch needs views.
        if(getRootView() == null)
            return;

        // A start day change refreshes the end date field from its property; an end day change
        // refreshes the same field.
        if(property == mStartDayProperty) {
            View placement = getRootView().findViewById(R.id.date_end);
            BaseBinding binding = BaseBinding.findBinding(placement, mEndDayProperty);
            if(binding != null)
                binding.updateUITarget();
        }
        else if(property == mEndDayProperty) {
            View placement = getRootView().findViewById(R.id.date_end);
            BaseBinding binding = BaseBinding.findBinding(placement, mEndDayProperty);
            if(binding != null)
                binding.updateUITarget();
        }
        else if(property == mStartTimeProperty) {
            // A start time change refreshes the end time field through its binding.
            View placement = getRootView().findViewById(R.id.time_end);
            BaseBinding binding = BaseBinding.findBinding(placement, mEndTimeProperty);
            if(binding != null)
                binding.updateUITarget();
        }
        else if(property == mTypeProperty) {

            // A type change re-applies visibility and reloads the repeat text from the object.
            adjustFieldsVisibility(getRootView());
            OccurrenceObject obj = getOccurrence();

            if(obj != null && mRepeatRuleTV != null)
                mRepeatRuleTV.setText(obj.getRepeatRule().toString());
        }
    }

    @Override
    public void OnIconSelected(String iconName) {
        if(mPropertiesContainer != null) {
            // Writes the chosen icon name into property 10213, the one bound to the icon button.
            mPropertiesContainer.setObjectValue(10213, iconName);
        }
    }

    @Override
    public boolean trySaveChanges(ObjectFinalizedCallback callback) {
        OccurrenceObject occ = getOccurrence();

        // When the picker exists, saving is refused with a top-positioned toast until a course is
        // chosen; the chosen course is set on the occurrence before the base save.
        if(mCoursePicker != null) {
            CourseObject sel = mCoursePicker.getSelectedCourse();
            if(sel == null) {
                Toast toast = Toast.makeText(getActivity(), Global.getLocalizedString("STSelectCourseLabel"),
                                             Toast.LENGTH_LONG);
                toast.setGravity(Gravity.TOP, 0, (int)getResources().getDimension(R.dimen.toast_top_margin));
                toast.show();
                // Returning false here skips super.trySaveChanges, so nothing is saved.
                return false;
            }
            if(occ != null) {
                occ.setCourse(sel, true);
            }
        }

        // In accumulating mode the instructors value is pushed into the object so the base save
        // includes it.
        if(mPropertiesContainer.isAccumulating())
            mPropertiesContainer.forceObjectUpdateForProperty(R.id.spinner_instructors,
                    true);

        return super.trySaveChanges(callback);
    }

    @Override
    public int getLayoutForSpinnerItem(int propId, boolean dropDown) {
        // Instructors drop-downs use checkbox rows and every other spinner uses radio rows; the
        // closed view is always spinner_details.
        int layoutId = R.layout.spinner_details; // as dummy option
        if(propId == 10211) {
            if (dropDown)
                layoutId = R.layout.spinner_list_checkbox;
            else
                layoutId = R.layout.spinner_details;
        } else {
            if (dropDown)
                layoutId = R.layout.spinner_list_radio;
            else
                layoutId = R.layout.spinner_details;
        }
        return layoutId;
    }
}
