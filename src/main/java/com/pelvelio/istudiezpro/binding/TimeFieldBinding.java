/*
 * Shows a property holding seconds since midnight as a formatted time in a TextView, and on tap
 * opens a time picker whose result is written back as seconds. The binding context may supply a
 * per-property format through PropertyTimeFormatter, otherwise the app's default time format is
 * used. mSeconds keeps the last value shown or picked and is what getValueFromUI returns.
 */
package com.pelvelio.istudiezpro.binding;

import android.app.TimePickerDialog;
import android.view.View;
import android.widget.TextView;
import android.widget.TimePicker;

import com.pelvelio.istudiezpro.App;
import com.pelvelio.istudiezpro.utils.AlertUtils;
import com.pelvelio.istudiezpro.utils.FormatUtils;

import java.text.DateFormat;
import java.util.GregorianCalendar;

/**
 * Time (HH:MM) formatted property binder.
 */
public class TimeFieldBinding extends BaseBinding
		implements TimePickerDialog.OnTimeSetListener {

	public interface PropertyTimeFormatter {
		java.text.DateFormat getTimeFormatForPropertyNamed(int nameIndex);
	}

	protected TimeFieldBinding(TextView textView, IntObservableProperty property, Object bindingContext) {
		super(textView, property, bindingContext);
		mTextView = textView;
		final TimeFieldBinding listener = this;
		mTextView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The picker starts from the property's current value; 45000 seconds splits into
				// hour 12 and minute 30.
				mSeconds = (Integer)mProperty.getValue();

				int hour = mSeconds / 3600;
				int mins = mSeconds / 60 % 60;

				TimePickerDialog timePicker = new TimePickerDialog( v.getContext(), listener,
						hour, mins, android.text.format.DateFormat.is24HourFormat(App.getAppContext()) );

				AlertUtils.showDialogSafe(timePicker);
			}
		});
		refreshUI();
	}

	@Override
	public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
		// Picked time becomes seconds, for example 14:05 gives 50700; refreshUI then redraws the
		// text with the new value.
		mSeconds = hourOfDay * 3600 + minute * 60;
		onObjectValueChanged(mSeconds);
		refreshUI();
	}

	@Override
	protected void destroyBinding() {
		if (mTextView != null) {
			mTextView.setOnClickListener(null);
			mTextView = null;
		}
		mTimeFormat = null;
		super.destroyBinding();
	}

	@Override
	protected void passValueToUI(Object value) {
		if (mTextView != null) {
			mSeconds = (Integer)value;
			int hour = mSeconds / 3600;
			int mins = mSeconds / 60 % 60;
			// The format is looked up once and cached until the binding is destroyed.
			if (mTimeFormat == null) {
				Object context = getBindingContext();
				if (context instanceof PropertyTimeFormatter) {
					mTimeFormat = ((PropertyTimeFormatter) context).getTimeFormatForPropertyNamed(getProperty().getNameIndex());
				} else {
					mTimeFormat = FormatUtils.getTimeFormat();
				}
			}
			// Only hour and minute matter here; the calendar day is fixed and serves just to build
			// a Date for formatting.
			java.util.GregorianCalendar date = new java.util.GregorianCalendar(2010, 6, 6, hour, mins);
			mTextView.setText(mTimeFormat.format(date.getTime()));
		}
	}

	@Override
	protected Object getValueFromUI() {
		return mSeconds;
	}

	TextView mTextView;
	int mSeconds;
	java.text.DateFormat mTimeFormat;
}
