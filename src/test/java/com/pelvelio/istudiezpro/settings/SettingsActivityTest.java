/*
 * Drives SettingsActivity through its rows as a user would, then checks what App settings, Global
 * and the schedule model hold. row and rowNames search the current pager page after forcing a
 * layout, and taps on section rows open subpages. Editors are found through the fragment manager
 * by tag, or as the latest dialog. Sync tests start a local SyncServer, store its base URL as
 * setting 401, mark the sync product paid and poll the main looper with awaitWhile or
 * awaitStarted. Their finally blocks turn sync off and stop the server. The helpers read
 * mActivity, so it must be set first.
 */
package com.pelvelio.istudiezpro.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.provider.CalendarContract;
import android.support.v4.app.DialogFragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.NumberPicker;
import android.widget.Switch;
import android.widget.TextView;

import com.android.billingclient.api.BillingTestHook;
import com.pelvelio.istudiezpro.App;
import com.pelvelio.istudiezpro.R;
import com.pelvelio.istudiezpro.activities.SingleFragmentActivity;
import com.pelvelio.istudiezpro.bridge.Global;
import com.pelvelio.istudiezpro.bridge.ScheduleProxiesTest;
import com.pelvelio.istudiezpro.model.CourseObject;
import com.pelvelio.istudiezpro.model.DayEventsContainer;
import com.pelvelio.istudiezpro.model.SemesterObject;
import com.pelvelio.istudiezpro.stubs.SyncServer;
import com.pelvelio.istudiezpro.utils.InAppPurchaseUtils;
import com.pelvelio.istudiezpro.utils.SyncUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.Set;
import org.robolectric.shadows.ShadowLooper;

/** Settings as a user reaches it: rows of the tree, their editors, the values the model keeps. */
@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {

	/**
	 * Set by each test, or by dataPage and accountScreenFromSyncSwitch, before any row lookup;
	 * after a recreation it must be reassigned to the new instance.
	 */
	SettingsActivity mActivity;

	/** The list on the current page of the single-pane pager. */
	RecyclerView currentList() {
		// Lets pending fragment transactions from the last tap commit, so getCurrentFragment
		// returns the page that tap opened.
		ShadowLooper.idleMainLooper();
		SettingsListFragment list = (SettingsListFragment) mActivity.mPagerFragment.getCurrentFragment();
		RecyclerView rv = list.getRecyclerView();
		// An exact 480 by 2000 px measure and layout makes the list create views for the rows that
		// fit; a row below that height is not a child and cannot be found.
		rv.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
		rv.layout(0, 0, 480, 2000);
		return rv;
	}

	/** The shown row whose name reads text. */
	View row(String name) {
		RecyclerView rv = currentList();
		// Only child views are searched, and a row matches only on its exact title text.
		for (int i = 0; i < rv.getChildCount(); i++) {
			TextView title = (TextView) rv.getChildAt(i).findViewById(R.id.setting_name);
			if (title != null && name.equals(title.getText().toString()))
				return rv.getChildAt(i);
		}
		// Fails the test with the missing title rather than returning null.
		throw new AssertionError("no row " + name);
	}

	@Test
	public void switchAndPopupChoiceAreStored() {
		mActivity = Robolectric.setupActivity(SettingsActivity.class);
		row("Assignments & Exams").performClick();

		// Read before the tap so the check holds whichever value the switch starts with.
		boolean before = App.getSettings().assignmentToNextClass();
		row("Assign to the next class").performClick();
		assertEquals(!before, App.getSettings().assignmentToNextClass());

		row("Default Due Date").performClick();
		ShadowLooper.idleMainLooper();
		PropertyEditPopup popup = (PropertyEditPopup) mActivity.getSupportFragmentManager().findFragmentByTag("popup_editor");
		RecyclerView choices = (RecyclerView) popup.getDialog().findViewById(R.id.dlg_recyclerview);
		// A spec of 0 means an unspecified size; the explicit layout then lets the popup's list
		// create its choice rows.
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
		// 62 is binary 111110: bits 1 to 5 are set for Monday to Friday, with Sunday as bit 0.
		assertEquals(62, App.getSettings().workingDays()); // Monday to Friday

		row("Working Days").performClick();
		ShadowLooper.idleMainLooper();
		PropertyEditPopup popup = (PropertyEditPopup) mActivity.getSupportFragmentManager().findFragmentByTag("popup_editor");
		RecyclerView days = (RecyclerView) popup.getDialog().findViewById(R.id.dlg_recyclerview);
		days.measure(0, 0);
		days.layout(0, 0, 480, 2000);
		days.getChildAt(6).performClick(); // Saturday (the week starts on Sunday here)
		((AlertDialog) popup.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Lets the positive button's handler and any posted update run before the stored value is
		// read.
		ShadowLooper.idleMainLooper();

		// Adding Saturday sets bit 6: 62 + 64 = 126.
		assertEquals(126, App.getSettings().workingDays());
		TextView value = (TextView) row("Working Days").findViewById(R.id.setting_value);
		// Six consecutive days are shown as a range from the first to the last.
		assertEquals("Mon - Sat", value.getText().toString());
	}

	/** How many events the schedule shows on the day of the device calendar's event. */
	static int eventsOnDeviceEventDay() {
		// Builds a new day container for TDay MON + 4 and counts its items, so each call reflects
		// the current settings.
		DayEventsContainer day = new DayEventsContainer();
		day.setTDay(ScheduleProxiesTest.MON + 4);
		return day.getItemsCount(null);
	}

	@Test
	public void deviceCalendarsSwitchShowsTheirEvents() {
		// Registers the one-event provider under the CalendarContract authority before the
		// activity starts, so calendar queries reach it.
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
		// Stores true under setting id 300 before the activity exists, so the screen opens in that
		// state and, as asserted next, shows the event.
		Global.setSettingBool(true, 300);
		mActivity = Robolectric.setupActivity(SettingsActivity.class);
		row("Calendars").performClick();
		assertEquals("1 of 1", ((TextView) row("Calendars").findViewById(R.id.setting_value)).getText().toString());
		assertEquals(1, eventsOnDeviceEventDay());

		// The Calendars page reached above holds its own row with that title; tapping it opens the
		// calendar picker popup.
		row("Calendars").performClick();
		ShadowLooper.idleMainLooper();
		PropertyEditPopup popup = (PropertyEditPopup) mActivity.getSupportFragmentManager().findFragmentByTag("popup_editor");
		RecyclerView cals = (RecyclerView) popup.getDialog().findViewById(R.id.dlg_recyclerview);
		cals.measure(0, 0);
		cals.layout(0, 0, 480, 2000);
		cals.getChildAt(0).performClick(); // Home (me)
		((AlertDialog) popup.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();

		// Unchecking the only calendar leaves none of one selected and hides its event.
		assertEquals("0 of 1", ((TextView) row("Calendars").findViewById(R.id.setting_value)).getText().toString());
		assertEquals(0, eventsOnDeviceEventDay());
	}

	@Test
	public void dataScreenShowsCounts() {
		SemesterObject semester = SemesterObject.createSemester();
		semester.setValueNamed("Fall", SemesterObject.PROP_NAME, true);
		// storeChanges(null) commits the semester before a course is created under it.
		semester.storeChanges(null);
		CourseObject course = CourseObject.createCourse(semester);
		course.setName("Algebra", false);

		mActivity = Robolectric.setupActivity(SettingsActivity.class);
		// The top-level row sums the model's counts, using singular nouns for a count of one.
		assertEquals("1 Semester, 1 Course", ((TextView) row("Data Managing").findViewById(R.id.setting_value)).getText().toString());
		row("Data Managing").performClick();
		ShadowLooper.idleMainLooper();
		View page = mActivity.mPagerFragment.getCurrentFragment().getView();
		assertEquals("1", ((TextView) page.findViewById(R.id.data_cnt_semesters)).getText().toString());
		assertEquals("1", ((TextView) page.findViewById(R.id.data_cnt_courses)).getText().toString());
		assertEquals("0", ((TextView) page.findViewById(R.id.data_cnt_exams)).getText().toString());
	}

	/** The editor dialog the last row tap showed. */
	AlertDialog editor(String tag) {
		ShadowLooper.idleMainLooper();
		// Idles first so the dialog fragment's show has committed; a tag that names no fragment
		// ends in an exception.
		return (AlertDialog) ((DialogFragment) mActivity.getSupportFragmentManager().findFragmentByTag(tag)).getDialog();
	}

	/** Taps the choice at index in the shown popup. */
	void choose(int index) {
		// Lays out the popup's list the same way as the other editors so its rows exist; the index
		// counts only created rows.
		RecyclerView choices = (RecyclerView) editor("popup_editor").findViewById(R.id.dlg_recyclerview);
		choices.measure(0, 0);
		choices.layout(0, 0, 480, 2000);
		choices.getChildAt(index).performClick();
		ShadowLooper.idleMainLooper();
	}

	@Test
	public void darkThemeIsStoredAndTheScreenRecreated() {
		// activities earlier tests left open in this process belong to no app start of this test
		ReflectionHelpers.<Set<?>>getStaticField(App.class, "sAllActivities").clear();
		mActivity = Robolectric.setupActivity(SettingsActivity.class);
		SettingsActivity first = mActivity;
		row("Appearance").performClick();
		row("App Theme").performClick();
		choose(1); // Dark
		assertTrue(App.isDarkTheme());
		// Picking the theme destroys the shown activity; App.getTopActivity(true) returns its
		// replacement, which row needs in mActivity.
		assertTrue(first.isDestroyed());
		mActivity = (SettingsActivity) App.getTopActivity(true);
		assertEquals("Dark", ((TextView) row("App Theme").findViewById(R.id.setting_value)).getText().toString());
	}

	@Test
	public void emptyPageSwipedToSurvivesRecreation() {
		ActivityController<SettingsActivity> controller = Robolectric.buildActivity(SettingsActivity.class).setup();
		mActivity = controller.get();
		// Passing false jumps without animation, so the index is set at once.
		mActivity.mPagerFragment.mPager.setCurrentItem(1, false); // past the one shown level
		ShadowLooper.idleMainLooper();
		// recreate destroys the activity and builds a new one from its saved state, and the pager
		// must bring back index 1.
		controller.recreate();
		mActivity = controller.get();
		assertEquals(1, mActivity.mPagerFragment.mPager.getCurrentItem());
	}

	@Test
	public void durationEditorKeepsItsValueWhenRecreated() {
		// 95 minutes, which the editor should split into 1 hour and 35 minutes.
		App.getSettings().setDefaultClassDuration(95);
		ActivityController<SettingsActivity> controller = Robolectric.buildActivity(SettingsActivity.class).setup();
		mActivity = controller.get();
		row("Schedule").performClick();
		row("Default Class Duration").performClick();
		// Waits until the duration dialog is up, so it is part of the saved state.
		editor("duration_editor");
		controller.recreate();
		mActivity = controller.get();
		// The fragment manager restores the dialog fragment under the same tag in the new
		// activity.
		AlertDialog duration = editor("duration_editor");
		assertEquals(1, ((NumberPicker) duration.findViewById(R.id.picker_hours)).getValue());
		assertEquals(35, ((NumberPicker) duration.findViewById(R.id.picker_minutes)).getValue());
	}

	@Test
	public void textDurationAndTimeEditorsStoreTheirValues() {
		// Puts a custom assignments phrase in place before the screen opens; the check after the
		// restore compares that row with whatever the settings then hold.
		App.getSettings().setPhraseAssignments("All clear");
		mActivity = Robolectric.setupActivity(SettingsActivity.class);
		row("Appearance").performClick();
		row("No more classes today").performClick();
		AlertDialog text = editor("text_editor");
		((EditText) text.findViewById(R.id.edittext_field)).setText("Done for today");
		text.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		assertEquals("Done for today", App.getSettings().phraseNoMoreClasses());
		// This row resets the phrases at once; no dialog is answered before the value is read.
		row("Restore Default Phrases").performClick();
		String phrase = App.getSettings().phraseNoMoreClasses();
		assertFalse(phrase.equals("Done for today"));
		assertEquals(phrase, ((TextView) row("No more classes today").findViewById(R.id.setting_value)).getText().toString());
		// the assignments phrase row, below the restore row, shows what is stored
		String assignments = App.getSettings().assignmentsAgendaPlaceholderString();
		assertEquals(App.getSettings().phraseAssignments(), ((TextView) row(assignments).findViewById(R.id.setting_value)).getText().toString());

		// Back returns to the top-level list, where the next section's row is shown.
		mActivity.onBackPressed();
		row("Schedule").performClick();
		row("Default Class Duration").performClick();
		AlertDialog duration = editor("duration_editor");
		((NumberPicker) duration.findViewById(R.id.picker_hours)).setValue(2);
		((NumberPicker) duration.findViewById(R.id.picker_minutes)).setValue(5);
		duration.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		// 2 hours and 5 minutes are stored as 2 * 60 + 5 = 125 minutes.
		assertEquals(125, App.getSettings().defaultClassDuration());

		mActivity.onBackPressed();
		row("Notifications").performClick();
		row("Online Classes").performClick();
		row("Time").performClick();
		// The time row shows a platform TimePickerDialog rather than a fragment popup, so it is
		// taken as the latest dialog.
		TimePickerDialog time = (TimePickerDialog) ShadowDialog.getLatestDialog();
		time.updateTime(8, 30);
		time.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		// Stored as seconds since midnight: 8:30 gives 28800 + 1800 = 30600.
		assertEquals(8 * 3600 + 30 * 60, App.getSettings().notifyClassesTimeOnline());
	}

	@Test
	public void pickedReminderSoundIsStoredAndPlayed() {
		// a device plays the sound; here the media player is told it exists
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(RuntimeEnvironment.getApplication(),
				SoundsDataSource.getUriForSoundId(2, RuntimeEnvironment.getApplication())), new ShadowMediaPlayer.MediaInfo(100, 0));
		mActivity = Robolectric.setupActivity(SettingsActivity.class);
		row("Notifications").performClick();
		row("Sound").performClick();
		// Taps the third choice, which the test expects to store sound id 2, the one given media
		// info above.
		choose(2);
		assertEquals(2, App.getSettings().classesSoundId());
	}

	/** The data managing screen, opened from its row. */
	View dataPage() {
		// Sets mActivity, so the tests that use this page read started activities and dialogs from
		// it.
		mActivity = Robolectric.setupActivity(SettingsActivity.class);
		row("Data Managing").performClick();
		ShadowLooper.idleMainLooper();
		return mActivity.mPagerFragment.getCurrentFragment().getView();
	}

	@Test
	public void emptyDataScreenLoadsSampleData() {
		View page = dataPage();
		// On an empty database this row loads the sample data.
		page.findViewById(R.id.container_data).performClick();
		assertTrue(Global.dbHasData());
		assertTrue(Integer.parseInt(((TextView) page.findViewById(R.id.data_cnt_courses)).getText().toString()) > 0);
	}

	@Test
	public void backupIsSharedAsAFile() {
		dataPage().findViewById(R.id.container_send).performClick();
		// Sharing starts a chooser that wraps a SEND intent.
		Intent chooser = shadowOf(mActivity).getNextStartedActivity();
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		// The attached file's URI carries the app's file provider authority.
		assertEquals(RuntimeEnvironment.getApplication().getString(R.string.file_provider_authorities),
				((Uri) send.getParcelableExtra(Intent.EXTRA_STREAM)).getAuthority());
	}

	@Test
	public void deleteAllDataWithSyncOnAsksTwice() {
		// With data present, the same row deletes instead of loading.
		Global.dbLoadSampleData();
		// Stores true under setting id 400, the state in which the test expects two confirmations.
		Global.setSettingBool(true, 400);
		dataPage().findViewById(R.id.container_data).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		// The first confirmation only leads to a second alert; nothing is deleted yet.
		assertTrue(Global.dbHasData());
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		assertFalse(Global.dbHasData());
		assertTrue(mActivity.isFinishing());
	}

	/** Turns the sync row's switch on and answers its alert with button: the account screen it starts. */
	Activity accountScreenFromSyncSwitch(int button) {
		mActivity = Robolectric.setupActivity(SettingsActivity.class);
		assertEquals("Off", ((TextView) row("Sync").findViewById(R.id.setting_value)).getText().toString());
		row("Sync").performClick();
		ShadowLooper.idleMainLooper();
		((Switch) mActivity.mPagerFragment.getCurrentFragment().getView().findViewById(R.id.sync_enabled)).setChecked(true);
		// Checking the switch raises an alert, and button picks which account screen follows.
		ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
		ShadowLooper.idleMainLooper();
		// The started intent is built into a real SingleFragmentActivity so its fields and buttons
		// can be used.
		return Robolectric.buildActivity(SingleFragmentActivity.class, shadowOf(mActivity).getNextStartedActivity()).setup().get();
	}

	/** Points the app at the server, pays through the test hook and asks for an account; the answer lands in [0]. */
	static Boolean[] createAccount(SyncServer server) {
		// Setting 401 takes the server's base URL, so account requests go to the server this test
		// started.
		Global.setSettingString(server.getBaseUrl(), 401);
		// Marks the sync product paid and runs the resume hook before any account request is made.
		BillingTestHook.setPaid("test_full.version.with.sync", true);
		InAppPurchaseUtils.onMainActivityResume(null);
		// A one-element array lets the callback write the answer; null means no answer has come
		// yet.
		final Boolean[] created = { null };
		SyncUtils.createAccount("student@example.com", "secret", (ok, result) -> created[0] = ok);
		return created;
	}

	/** Runs the main looper while the stand-in server has not answered (5 s at most). */
	static void awaitWhile(BooleanSupplier waiting) throws InterruptedException {
		// At most 500 rounds of 10 ms, about 5 s. It stops early once the condition is false and
		// returns silently on timeout, so callers assert afterwards.
		for (int i = 0; i < 500 && waiting.getAsBoolean(); i++) {
			ShadowLooper.idleMainLooper();
			Thread.sleep(10);
		}
	}

	static void awaitFinishing(Activity activity) throws InterruptedException {
		awaitWhile(() -> !activity.isFinishing());
		assertTrue(activity.isFinishing());
	}

	@Test
	public void loginScreenFromTheSyncSwitchSignsIn() throws Exception {
		SyncServer server = SyncServer.start(0);
		try {
			Boolean[] created = createAccount(server);
			awaitWhile(() -> created[0] == null);
			// With the account made, sync is turned off so the switch starts at Off and leads to
			// the login screen.
			SyncUtils.disableSync();

			// The positive answer opens the login screen, already filled in with the account's
			// email.
			Activity login = accountScreenFromSyncSwitch(DialogInterface.BUTTON_POSITIVE);
			assertEquals("student@example.com", ((EditText) login.findViewById(R.id.email)).getText().toString());
			((EditText) login.findViewById(R.id.password)).setText("secret");
			final boolean[] synced = { false };
			SyncUtils.SyncStatChangedCallback listener = new SyncUtils.SyncStatChangedCallback() {
				public void onSyncStarted() {}
				public void onSyncFinished() { synced[0] = true; }
				public void onSyncStatusChanged(int status) {}
			};
			// Registered before the login tap so the end of the first sync is not missed.
			SyncUtils.addListener(listener);
			login.findViewById(R.id.button_login).performClick();
			awaitFinishing(login);
			// the first sync after login ends before the server stops
			awaitWhile(() -> !synced[0]);
			SyncUtils.removeListener(listener);
			assertEquals(SyncUtils.STATUS_OK, SyncUtils.getStatus());
		} finally {
			// Runs even when an assertion fails, so sync is turned off and the server stopped in
			// every case.
			SyncUtils.disableSync();
			server.stop();
		}
	}

	@Test
	public void syncSwitchCreatesAnAccountOnTheServer() throws Exception {
		SyncServer server = SyncServer.start(0);
		try {
			Global.setSettingString(server.getBaseUrl(), 401);
			BillingTestHook.setPaid("test_full.version.with.sync", true);
			InAppPurchaseUtils.onMainActivityResume(null);
			// The neutral answer opens the create-account screen.
			Activity create = accountScreenFromSyncSwitch(DialogInterface.BUTTON_NEUTRAL);
			View page = mActivity.mPagerFragment.getCurrentFragment().getView();
			Switch sync = page.findViewById(R.id.sync_enabled);
			((EditText) create.findViewById(R.id.email)).setText("student@example.com");
			((EditText) create.findViewById(R.id.password)).setText("abc");
			create.findViewById(R.id.button_create).performClick();
			// A 3-character password is rejected with a toast.
			assertEquals("The password must have 4 to 32 characters.", ShadowToast.getTextOfLatestToast());
			((EditText) create.findViewById(R.id.password)).setText("secret");
			((EditText) create.findViewById(R.id.password2)).setText("secret");
			create.findViewById(R.id.button_create).performClick();
			// Success finishes the create screen.
			awaitFinishing(create);
			assertEquals(SyncUtils.STATUS_OK, SyncUtils.getStatus());
			ShadowLooper.idleMainLooper();
			// Back on the sync page, the switch is on and the account name shows.
			assertTrue(sync.isChecked());
			assertEquals("student@example.com", ((TextView) page.findViewById(R.id.label_acc_name)).getText().toString());

			sync.setChecked(false); // log out
			// Logging out turns both the sync status and the stored setting off at once.
			assertEquals(SyncUtils.STATUS_OFF, SyncUtils.getStatus());
			assertFalse(App.getSettings().syncEnabled());
		} finally {
			SyncUtils.disableSync();
			server.stop();
		}
	}

	@Test
	public void unpaidCreateAccountOpensTheStoresBuyFlow() {
		// The purchase is marked unpaid before the resume hook runs.
		BillingTestHook.setPaid("test_full.version.with.sync", false);
		InAppPurchaseUtils.onMainActivityResume(null);
		mActivity = Robolectric.setupActivity(SettingsActivity.class);
		final Boolean[] created = { null };
		SyncUtils.createAccount("student@example.com", "secret", (ok, result) -> created[0] = ok);
		// Unpaid, createAccount answers false at once, before the looper runs, and opens the
		// store's buy flow.
		assertEquals(Boolean.FALSE, created[0]);
		// the store's flow is up: a second one is not started
		assertFalse(InAppPurchaseUtils.presentBuyDialog(mActivity));
		ShadowLooper.idleMainLooper(); // the stand-in store answers "cancelled"
		// The cancelled purchase leaves sync off, and with the flow closed a new one can start.
		assertEquals(SyncUtils.STATUS_OFF, SyncUtils.getStatus());
		assertTrue(InAppPurchaseUtils.presentBuyDialog(mActivity));
		ShadowLooper.idleMainLooper();
	}

	/** Names of the shown rows. */
	List<String> rowNames() {
		RecyclerView rv = currentList();
		List<String> names = new ArrayList<>();
		for (int i = 0; i < rv.getChildCount(); i++) {
			TextView title = (TextView) rv.getChildAt(i).findViewById(R.id.setting_name);
			if (title != null)
				names.add(title.getText().toString());
		}
		return names;
	}

	@Test
	public void gradesMasterSwitchHidesTheGradingRows() {
		mActivity = Robolectric.setupActivity(SettingsActivity.class);
		row("Grades").performClick();
		assertTrue(rowNames().contains("Grade exams"));
		row("Grades").performClick(); // the screen's own switch
		assertFalse(App.getSettings().gradesEnabled());
		// With grades off, only the master switch row is left on the page.
		assertEquals(Arrays.asList("Grades"), rowNames());
		row("Grades").performClick();
		assertTrue(App.getSettings().gradesEnabled());
		assertTrue(rowNames().contains("GPA Scale"));
	}

	/** Runs the main looper until the stand-in server has answered and the activity started another. */
	Intent awaitStarted() throws InterruptedException {
		Intent started = null;
		// Same 5 s limit as awaitWhile, but each round takes the next started intent, so the first
		// one started is returned.
		for (int i = 0; i < 500 && started == null; i++) {
			ShadowLooper.idleMainLooper();
			Thread.sleep(10);
			started = shadowOf(mActivity).getNextStartedActivity();
		}
		assertTrue("nothing started", started != null);
		return started;
	}

	@Test
	public void calendarFeedLinkIsSharedAndRegenerated() throws Exception {
		SyncServer server = SyncServer.start(0);
		try {
			Boolean[] created = createAccount(server);
			mActivity = Robolectric.setupActivity(SettingsActivity.class);
			// The account answer must be true before the rows that need an account are used.
			awaitWhile(() -> created[0] == null);
			assertEquals(Boolean.TRUE, created[0]);
			row("Calendars").performClick();
			row("Share Calendar Link").performClick();
			// The share row starts a chooser once the server has answered, and the link is in the
			// wrapped intent's text.
			String text = ((Intent) awaitStarted().getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT);
			// The link points at the local server with the webcal scheme and carries a tzid
			// parameter.
			assertTrue(text, text.contains("webcal://127.0.0.1:") && text.contains("&tzid="));

			// Read before regeneration so the change can be detected.
			String link = Global.syncVcalString(true);
			row("Generate New Link").performClick();
			ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			// Polls until the stored link differs from the old one, for about 5 s at most.
			awaitWhile(() -> link.equals(Global.syncVcalString(true)));
			assertFalse(link.equals(Global.syncVcalString(true)));
		} finally {
			SyncUtils.disableSync();
			server.stop();
		}
	}
}
