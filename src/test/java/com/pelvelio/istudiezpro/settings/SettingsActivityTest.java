package com.pelvelio.istudiezpro.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.provider.CalendarContract;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.pelvelio.istudiezpro.App;
import com.pelvelio.istudiezpro.R;
import com.pelvelio.istudiezpro.bridge.Global;
import com.pelvelio.istudiezpro.bridge.ScheduleProxiesTest;
import com.pelvelio.istudiezpro.model.CourseObject;
import com.pelvelio.istudiezpro.model.DayEventsContainer;
import com.pelvelio.istudiezpro.model.SemesterObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

/** Settings as a user reaches it: rows of the tree, their editors, the values the model keeps. */
@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {

	SettingsActivity mActivity;

	/** The list on the current page of the single-pane pager. */
	RecyclerView currentList() {
		ShadowLooper.idleMainLooper();
		SettingsListFragment list = (SettingsListFragment) mActivity.mPagerFragment.getCurrentFragment();
		RecyclerView rv = list.getRecyclerView();
		rv.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
		rv.layout(0, 0, 480, 2000);
		return rv;
	}

	/** The shown row whose name reads text. */
	View row(String name) {
		RecyclerView rv = currentList();
		for (int i = 0; i < rv.getChildCount(); i++) {
			TextView title = (TextView) rv.getChildAt(i).findViewById(R.id.setting_name);
			if (title != null && name.equals(title.getText().toString()))
				return rv.getChildAt(i);
		}
		throw new AssertionError("no row " + name);
	}

	@Test
	public void switchAndPopupChoiceAreStored() {
		mActivity = Robolectric.setupActivity(SettingsActivity.class);
		row("Assignments & Exams").performClick();

		boolean before = App.getSettings().assignmentToNextClass();
		row("Assign to the next class").performClick();
		assertEquals(!before, App.getSettings().assignmentToNextClass());

		row("Default Due Date").performClick();
		ShadowLooper.idleMainLooper();
		PropertyEditPopup popup = (PropertyEditPopup) mActivity.getSupportFragmentManager().findFragmentByTag("popup_editor");
		RecyclerView choices = (RecyclerView) popup.getDialog().findViewById(R.id.dlg_recyclerview);
		choices.measure(0, 0);
		choices.layout(0, 0, 480, 2000);
		choices.getChildAt(2).performClick(); // 1 day
		ShadowLooper.idleMainLooper();
		assertEquals(1, App.getSettings().assignmentDueDate());
		TextView value = (TextView) row("Default Due Date").findViewById(R.id.setting_value);
		assertTrue(value.getText().length() > 0);
	}

	@Test
	public void workingDaysRowConfirms() {
		mActivity = Robolectric.setupActivity(SettingsActivity.class);
		row("Schedule").performClick();
		assertEquals(62, App.getSettings().workingDays()); // Monday to Friday

		row("Working Days").performClick();
		ShadowLooper.idleMainLooper();
		PropertyEditPopup popup = (PropertyEditPopup) mActivity.getSupportFragmentManager().findFragmentByTag("popup_editor");
		RecyclerView days = (RecyclerView) popup.getDialog().findViewById(R.id.dlg_recyclerview);
		days.measure(0, 0);
		days.layout(0, 0, 480, 2000);
		days.getChildAt(6).performClick(); // Saturday (the week starts on Sunday here)
		((AlertDialog) popup.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();

		assertEquals(126, App.getSettings().workingDays());
		TextView value = (TextView) row("Working Days").findViewById(R.id.setting_value);
		assertEquals("Mon - Sat", value.getText().toString());
	}

	/** How many events the schedule shows on the day of the device calendar's event. */
	static int eventsOnDeviceEventDay() {
		DayEventsContainer day = new DayEventsContainer();
		day.setTDay(ScheduleProxiesTest.MON + 4);
		return day.getItemsCount(null);
	}

	@Test
	public void deviceCalendarsSwitchShowsTheirEvents() {
		Robolectric.setupContentProvider(ScheduleProxiesTest.OneEventCalendar.class, CalendarContract.AUTHORITY);
		mActivity = Robolectric.setupActivity(SettingsActivity.class);
		row("Calendars").performClick();
		assertEquals(0, eventsOnDeviceEventDay());
		row("Show device calendars").performClick();
		ShadowLooper.idleMainLooper();
		assertEquals(1, eventsOnDeviceEventDay());
	}

	@Test
	public void uncheckedDeviceCalendarHidesItsEvents() {
		Robolectric.setupContentProvider(ScheduleProxiesTest.OneEventCalendar.class, CalendarContract.AUTHORITY);
		Global.setSettingBool(true, 300);
		mActivity = Robolectric.setupActivity(SettingsActivity.class);
		row("Calendars").performClick();
		assertEquals("1 of 1", ((TextView) row("Calendars").findViewById(R.id.setting_value)).getText().toString());
		assertEquals(1, eventsOnDeviceEventDay());

		row("Calendars").performClick();
		ShadowLooper.idleMainLooper();
		PropertyEditPopup popup = (PropertyEditPopup) mActivity.getSupportFragmentManager().findFragmentByTag("popup_editor");
		RecyclerView cals = (RecyclerView) popup.getDialog().findViewById(R.id.dlg_recyclerview);
		cals.measure(0, 0);
		cals.layout(0, 0, 480, 2000);
		cals.getChildAt(0).performClick(); // Home (me)
		((AlertDialog) popup.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();

		assertEquals("0 of 1", ((TextView) row("Calendars").findViewById(R.id.setting_value)).getText().toString());
		assertEquals(0, eventsOnDeviceEventDay());
	}

	@Test
	public void dataScreenShowsCounts() {
		SemesterObject semester = SemesterObject.createSemester();
		semester.setValueNamed("Fall", SemesterObject.PROP_NAME, true);
		semester.storeChanges(null);
		CourseObject course = CourseObject.createCourse(semester);
		course.setName("Algebra", false);

		mActivity = Robolectric.setupActivity(SettingsActivity.class);
		row("Data Managing").performClick();
		ShadowLooper.idleMainLooper();
		View page = mActivity.mPagerFragment.getCurrentFragment().getView();
		assertEquals("1", ((TextView) page.findViewById(R.id.data_cnt_semesters)).getText().toString());
		assertEquals("1", ((TextView) page.findViewById(R.id.data_cnt_courses)).getText().toString());
		assertEquals("0", ((TextView) page.findViewById(R.id.data_cnt_exams)).getText().toString());
	}
}
