/*
 * Robolectric tests for the reminder path. The first stores eleven assignments due tomorrow and
 * sets the reminder time to a minute ago. It then runs LocalNotificationsReceiver twice and counts
 * the posted notifications through the NotificationManager shadow. Finally it opens the first
 * notification's tap intent in NotificationActivity and looks for the fragment the app started.
 * The second test stores an exam and reads the next alarm armed in the AlarmManager shadow,
 * checking when it fires and which receiver it targets.
 */
package com.pelvelio.istudiezpro.activities;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.pelvelio.istudiezpro.App;
import com.pelvelio.istudiezpro.MainActivity;
import com.pelvelio.istudiezpro.fragments.AssignmentDetailsFragment;
import com.pelvelio.istudiezpro.model.AssignmentObject;
import com.pelvelio.istudiezpro.model.CourseObject;
import com.pelvelio.istudiezpro.model.ExamObject;
import com.pelvelio.istudiezpro.model.ModelUtils;
import com.pelvelio.istudiezpro.model.SemesterObject;
import com.pelvelio.istudiezpro.utils.LocalNotificationsReceiver;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLooper;

import java.time.Duration;
import java.util.Calendar;
import java.util.List;

/** A posted reminder, tapped: the app opens its item. */
@RunWith(RobolectricTestRunner.class)
public class NotificationActivityTest {

	@Test
	public void reminderTapOpensItsAssignment() {
		Application app = RuntimeEnvironment.getApplication();
		// eleven due tomorrow, reminded the day before a minute ago
		Calendar now = Calendar.getInstance();
		// Seconds since midnight: at 14:30:15 this is 14*3600 + 30*60 + 15 = 52215, the same unit
		// the reminder-time setting takes below.
		int nowSecs = now.get(Calendar.HOUR_OF_DAY) * 3600 + now.get(Calendar.MINUTE) * 60 + now.get(Calendar.SECOND);
		for (int i = 0; i < 11; i++) {
			// No course, due on today's day number plus one.
			AssignmentObject assignment = AssignmentObject.createAssignment(null, ModelUtils.getTDayForToday() + 1);
			assignment.setValueNamed("Essay " + i, AssignmentObject.PROP_TITLE, true);
			assignment.storeChanges(null);
		}
		// Sixty seconds back puts the reminder time already past. The clamp keeps it at 0 in the
		// first minute after midnight: at 00:00:30, 30 - 60 = -30 becomes 0.
		App.getSettings().setNotifyAssignmentsTime(Math.max(0, nowSecs - 60));
		// The main screen goes through its full setup before the receiver runs, so the reminders
		// are handled with the app's screens up.
		Robolectric.buildActivity(MainActivity.class).setup();

		// the receiver posts ten at a time: the eleventh comes with the next alarm
		new LocalNotificationsReceiver().onReceive(app, new Intent("android.media.action.DISPLAY_NOTIFICATION"));
		// Runs work queued on the main thread, so notifications posted from there are counted too.
		ShadowLooper.idleMainLooper();
		NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		assertEquals(10, shadowOf(manager).getAllNotifications().size());
		new LocalNotificationsReceiver().onReceive(app, new Intent("android.media.action.DISPLAY_NOTIFICATION"));
		ShadowLooper.idleMainLooper();
		List<Notification> posted = shadowOf(manager).getAllNotifications();
		// The count covers everything posted so far: the first ten plus the one left over.
		assertEquals(11, posted.size());

		// The tap's PendingIntent carries a saved Intent, which is what a tap would deliver to
		// NotificationActivity.
		Intent tap = shadowOf(posted.get(0).contentIntent).getSavedIntent();
		Robolectric.buildActivity(NotificationActivity.class, tap).setup();
		ShadowLooper.idleMainLooper();

		Intent opened;
		// Each call removes one started activity from the queue. The loop stops at the first one
		// naming a fragment class, which skips any other activity starts. If none names one,
		// opened ends null and the assertion below fails.
		while ((opened = shadowOf(app).getNextStartedActivity()) != null)
			if (opened.hasExtra(SingleFragmentActivity.KEY_FRAG_CLASS))
				break;
		assertEquals(AssignmentDetailsFragment.class.getName(), opened.getStringExtra(SingleFragmentActivity.KEY_FRAG_CLASS));
	}

	@Test
	public void newExamArmsTheAlarmForItsReminder() {
		Application app = RuntimeEnvironment.getApplication();
		SemesterObject semester = SemesterObject.createSemester();
		semester.storeChanges(null);
		CourseObject course = CourseObject.createCourse(semester);
		course.setName("Algebra", false);
		// tomorrow at 10:00, reminded an hour before by default
		ExamObject exam = ExamObject.createExam(course, ModelUtils.getTDayForToday() + 1);
		// 10 * 3600 = 36000 seconds after midnight, the exam's start time.
		exam.setValueNamed(10 * 3600, ExamObject.PROP_FROM, true);
		exam.storeChanges(null);
		// Advances the main looper by one second so work the store delayed can arm the alarm.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));

		ShadowAlarmManager.ScheduledAlarm alarm = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm();
		Calendar due = ModelUtils.getCalendarForTDay(ModelUtils.getTDayForToday() + 1);
		// Tomorrow at midnight plus 9 hours is 09:00, the expected trigger time.
		due.add(Calendar.HOUR_OF_DAY, 9);
		// Allows 2000 ms either way between the computed time and the alarm's trigger time.
		assertEquals(due.getTimeInMillis(), alarm.getTriggerAtMs(), 2000);
		// The alarm's PendingIntent must target the receiver that posts the reminders.
		assertEquals(LocalNotificationsReceiver.class.getName(), shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());
	}
}
