/*
 * Adapts the date field to assignments: the date picker gets a button that jumps to the next class
 * day of a course, and its negative button is set with no text or listener. The course comes from
 * the separately set course property when present, otherwise from the assignment being edited.
 */
package com.pelvelio.istudiezpro.binding;

import android.app.DatePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.pelvelio.istudiezpro.bridge.Global;
import com.pelvelio.istudiezpro.model.AssignmentObject;
import com.pelvelio.istudiezpro.model.CourseObject;
import com.pelvelio.istudiezpro.model.ModelUtils;

import java.util.Calendar;
import java.util.GregorianCalendar;

public class DateFieldAssBinding extends DateFieldBinding{
	ObservableProperty mCourseProperty;

	protected DateFieldAssBinding(TextView textView, IntObservableProperty property,
			Object bContext){
		super(textView, property, bContext);
	}
	
	public void setCourseProperty(ObservableProperty courseProp){
		mCourseProperty = courseProp;
	}

	@Override
	protected void destroyBinding(){
		// Drops the course property reference when the binding is torn down.
		mCourseProperty = null;
		super.destroyBinding();
	}
	
	@Override
	protected DatePickerDialog createDatePicker(Context context, DatePickerDialog.OnDateSetListener onDateSetListener, Calendar cal){
		DatePickerDialog datePicker = super.createDatePicker(context, onDateSetListener, cal);
		datePicker.setButton(DatePickerDialog.BUTTON_NEGATIVE, null, (DialogInterface.OnClickListener) null);

		// The container's object is cast to AssignmentObject and may be null.
		AssignmentObject currentAss = (AssignmentObject) mPropsContainer.getObservableObject();
		CourseObject courseToUse = null;
		if (mCourseProperty != null) {
			courseToUse = (CourseObject) mCourseProperty.getValue();
		} else if (currentAss != null) {
			courseToUse = currentAss.getCourse();
		}
		
		if (courseToUse != null){
			final int n_day = courseToUse.getNextClassDay();
			// Only a non-negative day from getNextClassDay adds the button.
			if (n_day >= 0){
				datePicker.setButton(DatePickerDialog.BUTTON_NEUTRAL, Global.getLocalizedString("NextOccurrence"), (DialogInterface.OnClickListener) null);
				
				// The dialog's buttons exist only once it is shown, so the handler is attached in
				// onShow; setting it on the Button itself replaces the dialog's own handler, so a
				// tap moves the picker without closing the dialog.
				datePicker.setOnShowListener(new DialogInterface.OnShowListener(){	  //when datepicker is shown  
					@Override  
					public void onShow(final DialogInterface dialog){  
						final DatePickerDialog pickerDialog = (DatePickerDialog)dialog;  
						final Button neutralButton = pickerDialog.getButton(DatePickerDialog.BUTTON_NEUTRAL);  
						neutralButton.setOnClickListener(new View.OnClickListener() {  

							@Override  
							public void onClick(View view) {     
								GregorianCalendar cal = ModelUtils.getCalendarForTDay(n_day);
								pickerDialog.updateDate(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH),
										cal.get(Calendar.DAY_OF_MONTH));
							}  
						});  
					}  
				});
			}
		}
		return datePicker;
		
	}
	    

}
