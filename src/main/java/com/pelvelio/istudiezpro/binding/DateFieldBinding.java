/*
 * Binds an integer day property to a TextView that shows the day as a formatted date and opens a
 * date picker when tapped. The picker's callback turns the chosen date into a day number with
 * ModelUtils, stores it in mDay and reports it through onObjectValueChanged before refreshing.
 * createDatePicker is the hook subclasses override to adjust the dialog.
 */
package com.pelvelio.istudiezpro.binding;

import android.app.DatePickerDialog;
import android.content.Context;
import android.view.View;
import android.widget.DatePicker;
import android.widget.TextView;

import com.pelvelio.istudiezpro.App;
import com.pelvelio.istudiezpro.model.ModelUtils;
import com.pelvelio.istudiezpro.utils.AlertUtils;

import java.text.DateFormat;
import java.util.Calendar;
import java.util.GregorianCalendar;

public class DateFieldBinding extends BaseBinding{
	protected TextView mTextView;
	/**
	 * Day number last shown or picked; getValueFromUI returns it.
	 */
	protected Integer mDay;
	DateFormat mDateFormat;
	   
	
	/**
	 * A binding context implementing this supplies the date format for each property, keyed by its
	 * name index.
	 */
	public interface PropertyDateFormatter{
		public DateFormat getDateFormatForPropertyNamed(int nameIndex);
	}

	
	
	protected DateFieldBinding(TextView textView, IntObservableProperty property,
			Object bContext)
	{
		super(textView, property, bContext);
		((mTextView = textView)).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Calendar cal;
				Object value = mProperty.getValue();
				boolean isCalDefined = value instanceof Integer; 
				if (isCalDefined) {
					// An Integer value seeds the picker with its day; anything else opens on the
					// current date.
					cal = ModelUtils.getCalendarForTDay((Integer) value);
				} else 
					cal = Calendar.getInstance();
				if (isCalDefined)
					mDay = (Integer)value;
				DatePickerDialog datePicker = createDatePicker(
						v.getContext(),
						new DatePickerDialog.OnDateSetListener() {
							
							@Override
							public void onDateSet(DatePicker view, int year, int monthOfYear,
									int dayOfMonth) {
								mDay = ModelUtils.getTDay(year, monthOfYear, dayOfMonth);
								onObjectValueChanged(mDay);
								refreshUI(); //refresh even if the value hasn't changed, so the field shows the stored value
							}
						}, 
						cal
				);
				AlertUtils.showDialogSafe(datePicker);
			}
		});
		// Shows the property's current value right away.
		refreshUI();

	}


	protected DatePickerDialog createDatePicker(Context context, DatePickerDialog.OnDateSetListener onDateSetListener, Calendar cal){
		int year = cal.get(Calendar.YEAR);
		int day = cal.get(Calendar.DAY_OF_MONTH);
		// Calendar.MONTH is zero-based, as DatePickerDialog expects.
		int month = cal.get(Calendar.MONTH);
		return new DatePickerDialog(context, onDateSetListener, year, month, day);
		
	}
	    
	@Override
	protected void destroyBinding(){
		if (mTextView != null){
			mTextView.setOnClickListener(null);
			mTextView = null;
		}
		mDateFormat = null;
		super.destroyBinding();
	}
	
	@Override
	protected void passValueToUI(Object value) {
		if (mTextView != null){
			if (value == null){
				// A null value shows the property's null text instead of a date.
				mTextView.setText(getProperty().getStringForNullValue());
			} else {
				// A non-Integer value is displayed as day 0.
				mDay = value instanceof Integer? (Integer)value : 0;
				GregorianCalendar cal = ModelUtils.getCalendarForTDay(mDay);
				int year = cal.get(Calendar.YEAR);
				int day = cal.get(Calendar.DAY_OF_MONTH);
				int month = cal.get(Calendar.MONTH);
				// The format is resolved once and cached until destroyBinding clears it; without a
				// PropertyDateFormatter context the system long date format is used.
				if (mDateFormat == null){
					Object bContext = getBindingContext();
					mDateFormat = bContext instanceof PropertyDateFormatter ?
							((PropertyDateFormatter)bContext).getDateFormatForPropertyNamed(getProperty().getNameIndex()) :
								android.text.format.DateFormat.getLongDateFormat(App.getAppContext());
				}

				mTextView.setText(mDateFormat.format(new GregorianCalendar(year, month, day).getTime()));
			}
			
		}
	}

	@Override
	protected Object getValueFromUI() {
		return mDay;
	}

	

}
