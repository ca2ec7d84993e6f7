/*
 * Edits a holiday through observable properties: a name, start and end dates, and a schedule-shift
 * switch. Each property is tied to a view by a binding class and carries a numeric key. The
 * fragment listens to both date properties and, on a change to either, redraws the field of the
 * opposite date from its property. EditHoliday opens this fragment in a SingleFragmentActivity for
 * the given holiday.
 */
package com.pelvelio.istudiezpro.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import com.pelvelio.istudiezpro.R;
import com.pelvelio.istudiezpro.activities.SingleFragmentActivity;
import com.pelvelio.istudiezpro.binding.BaseBinding;
import com.pelvelio.istudiezpro.binding.BooleanObservableProperty;
import com.pelvelio.istudiezpro.binding.DateFieldBinding;
import com.pelvelio.istudiezpro.binding.IntObservableProperty;
import com.pelvelio.istudiezpro.binding.ObservableProperty;
import com.pelvelio.istudiezpro.binding.StringObservableProperty;
import com.pelvelio.istudiezpro.binding.SwitchBinding;
import com.pelvelio.istudiezpro.binding.TextViewBinding;
import com.pelvelio.istudiezpro.bridge.Global;
import com.pelvelio.istudiezpro.model.HolidayObject;
import com.pelvelio.istudiezpro.utils.AndroidUtils;

public class HolidayDetailsFragment extends ObjectDetailsDialogFragment implements ObservableProperty.OnObservablePropertyChanged{

    ObservableProperty mStartDateProperty;
    ObservableProperty mEndDateProperty;

    public static void EditHoliday(final Activity activity, HolidayObject holiday){
        // Launches the generic object editor with this fragment class for the given holiday.
        EditObject(activity, holiday, HolidayDetailsFragment.class, SingleFragmentActivity.class);
    }

    @Override
    public void onRootViewCreated(View rootView, Bundle savedInstanceState) {
        AndroidUtils.localizeWidget(rootView, R.id.label_datestart);
        AndroidUtils.localizeWidget(rootView, R.id.label_dateend);
        AndroidUtils.localizeWidget(rootView, R.id.shift_switch);
        AndroidUtils.localizeWidget(rootView, R.id.label_shift_schedule);

        EditText editTitle = (EditText)rootView.findViewById(R.id.holiday_name);
        editTitle.setHint(Global.getLocalizedString("Holiday"));
        // Each property starts from a default (null, 0 or false) and a numeric key; the binding
        // class links it to the view with the given id.
        addPropertyDefinition(new StringObservableProperty(null, 10500), R.id.holiday_name, TextViewBinding.class);

        mStartDateProperty = new IntObservableProperty(0, 10501);
        addPropertyDefinition(mStartDateProperty, R.id.date_start, DateFieldBinding.class);

        mEndDateProperty = new IntObservableProperty(0, 10502);
        addPropertyDefinition(mEndDateProperty, R.id.date_end, DateFieldBinding.class);

        addPropertyDefinition(new BooleanObservableProperty(false, 10503), R.id.shift_switch, SwitchBinding.class);

        if (mStartDateProperty != null)
            mStartDateProperty.addOnChangedListener(this);
        if (mEndDateProperty != null)
            mEndDateProperty.addOnChangedListener(this);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_holiday_details;
    }

    @Override
    public void onObservablePropertyChanged(ObservableProperty property, Object changeParams) {
        // Notifications can arrive when the view is gone, and then there is no field to redraw.
        if (getView() == null)
            return;

        // A change of one date may adjust the other one, so refresh its field
        if (property == mStartDateProperty){
            // Looks up the binding of the end-date view for its property and redraws that view
            // from the property's value.
            BaseBinding endBinding = BaseBinding.findBinding(getView().findViewById(R.id.date_end), mEndDateProperty);
            if (endBinding != null)
                endBinding.updateUITarget();
        }else if (property == mEndDateProperty){
            BaseBinding startBinding = BaseBinding.findBinding(getView().findViewById(R.id.date_start), mStartDateProperty);
            if (startBinding != null)
                startBinding.updateUITarget();
        }
    }

    @Override
    public int propertyChangedListenerPriority() {
        // Priority value of 100 that this listener reports to the properties it is registered
        // with.
        return 100;
    }
}
