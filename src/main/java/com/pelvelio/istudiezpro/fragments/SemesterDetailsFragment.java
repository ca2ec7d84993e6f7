/*
 * Semester edit form built on ObjectDetailsDialogFragment that binds a title text field and start
 * and end date fields to observable properties. It listens to both date properties and, when one
 * changes, refreshes the displayed value of the other date field's binding. Listeners are added in
 * onRootViewCreated and removed in onDestroyView, which also clears both property references.
 */
package com.pelvelio.istudiezpro.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import com.pelvelio.istudiezpro.R;
import com.pelvelio.istudiezpro.activities.SingleFragmentActivity;
import com.pelvelio.istudiezpro.binding.BaseBinding;
import com.pelvelio.istudiezpro.binding.DateFieldBinding;
import com.pelvelio.istudiezpro.binding.IntObservableProperty;
import com.pelvelio.istudiezpro.binding.ObservableProperty;
import com.pelvelio.istudiezpro.binding.StringObservableProperty;
import com.pelvelio.istudiezpro.binding.TextViewBinding;
import com.pelvelio.istudiezpro.bridge.Global;
import com.pelvelio.istudiezpro.model.SemesterObject;
import com.pelvelio.istudiezpro.utils.AndroidUtils;

public class SemesterDetailsFragment extends ObjectDetailsDialogFragment implements ObservableProperty.OnObservablePropertyChanged
{
    ObservableProperty mStartDateProperty;
    ObservableProperty mEndDateProperty;

    /**
     * Opens the editor for the given semester through EditObject, hosted in a
     * SingleFragmentActivity.
     */
    public static void EditSemester(Activity activity, SemesterObject semester)
    {
        EditObject(activity, semester, SemesterDetailsFragment.class, SingleFragmentActivity.class);
    }

    @Override
    public CharSequence getTitle()
    {
        // A new semester gets the "STMenuNewSemester" title key; an existing semester, or no
        // object at all, gets "Semester".
        return Global.getLocalizedString(((getDBObject() != null && getDBObject().isNew()) ? "STMenuNewSemester" : "Semester"));
    }


    @Override
    public void onRootViewCreated(View root, Bundle savedInstanceState)
    {
        EditText editText = (EditText)root.findViewById(R.id.title);
        editText.setHint(Global.getLocalizedString("Untitled Semester"));

        AndroidUtils.localizeWidget(root, R.id.label_datestart);
        AndroidUtils.localizeWidget(root, R.id.label_dateend);

        // Each property is tied to a view id and a binding class; both date properties are kept so
        // change events can be matched by identity.
        addPropertyDefinition(new StringObservableProperty(null, 10000), R.id.title, TextViewBinding.class);
        addPropertyDefinition(mStartDateProperty = new IntObservableProperty(0, 10001), R.id.date_start, DateFieldBinding.class);
        addPropertyDefinition(mEndDateProperty = new IntObservableProperty(0, 10002), R.id.date_end, DateFieldBinding.class);

        if(mStartDateProperty != null)
            mStartDateProperty.addOnChangedListener(this);
        if(mEndDateProperty != null)
            mEndDateProperty.addOnChangedListener(this);

    }

    @Override
    public void onDestroyView()
    {
        if(mStartDateProperty != null)
            mStartDateProperty.removeOnChangedListener(this);
        if(mEndDateProperty != null)
            mEndDateProperty.removeOnChangedListener(this);
        // Cleared so that events after the view is gone no longer match either date property.
        mStartDateProperty = mEndDateProperty = null;
        super.onDestroyView();
    }

    @Override
    public int propertyChangedListenerPriority()
    {
        return 100;
    }

    @Override
    public void onObservablePropertyChanged(ObservableProperty property, Object sender)
    {
        // Changes that arrive while there is no root view are ignored.
        View root = getRootView();
        if(root == null)
            return;
        // A start-date change re-reads the end-date binding and the reverse, so each date field
        // redisplays its property after its counterpart is edited; a view with no matching binding
        // is skipped.
        if(property == mStartDateProperty)
        {
            View endDateView = root.findViewById(R.id.date_end);
            BaseBinding binding = BaseBinding.findBinding(endDateView, mEndDateProperty);
            if(binding != null)
                binding.updateUITarget();
        }
        else if(property == mEndDateProperty)
        {
            View startDateView = root.findViewById(R.id.date_start);
            BaseBinding binding = BaseBinding.findBinding(startDateView, mStartDateProperty);
            if(binding != null)
                binding.updateUITarget();
        }
    }

    @Override
    protected int getLayoutId()
    {
        return R.layout.fragment_semester_details;
    }
}
