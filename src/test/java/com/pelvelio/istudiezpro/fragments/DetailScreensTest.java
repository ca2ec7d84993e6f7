/*
 * Drives the detail and editor screens under Robolectric. Each test calls a screen's static entry
 * point from the plain Host activity, builds the activity from the intent that call started, works
 * its views and dialogs, and then checks the model objects or the result intent. Every
 * ActivityController built is kept in opened, and tearDown destroys them newest first. The helpers
 * advance the main looper after each action, so posted work has run before the next step or
 * assertion. Rows inside a RecyclerView or ListView only exist after layout, which several tests
 * do by hand.
 */
package com.pelvelio.istudiezpro.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.support.design.widget.TabLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CheckedTextView;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.Spinner;
import android.widget.TextView;

import com.pelvelio.istudiezpro.App;
import com.pelvelio.istudiezpro.R;
import com.pelvelio.istudiezpro.activities.CourseDetailsActivity;
import com.pelvelio.istudiezpro.activities.GPAScalesActivity;
import com.pelvelio.istudiezpro.activities.GradingScalesActivity;
import com.pelvelio.istudiezpro.activities.GradingWeightsActivity;
import com.pelvelio.istudiezpro.activities.InstructorDetailsActivity;
import com.pelvelio.istudiezpro.activities.InstructorDetailsEditActivity;
import com.pelvelio.istudiezpro.activities.SingleFragmentActivity;
import com.pelvelio.istudiezpro.bridge.Global;
import com.pelvelio.istudiezpro.model.AssignmentObject;
import com.pelvelio.istudiezpro.model.CourseObject;
import com.pelvelio.istudiezpro.model.Database;
import com.pelvelio.istudiezpro.model.DayEventsContainer;
import com.pelvelio.istudiezpro.model.ExamObject;
import com.pelvelio.istudiezpro.model.GPAScalesContainer;
import com.pelvelio.istudiezpro.model.HolidayObject;
import com.pelvelio.istudiezpro.model.InstructorObject;
import com.pelvelio.istudiezpro.model.ModelUtils;
import com.pelvelio.istudiezpro.model.OccurrenceObject;
import com.pelvelio.istudiezpro.model.SemesterObject;
import com.pelvelio.istudiezpro.model.SingleEventProxyObject;
import com.pelvelio.istudiezpro.settings.SettingsStorage;
import com.pelvelio.istudiezpro.utils.TextViewDefferredSignalHelper;
import com.pelvelio.istudiezpro.utils.ViewUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * The detail and editor screens, opened through the app's own entry points (the ones the areas'
 * FABs, rows and menus call) from a plain host screen.
 */
@RunWith(RobolectricTestRunner.class)
public class DetailScreensTest {

	/**
	 * Host screen whose only job is to apply the app theme through App.applyThemeToActivity before
	 * super.onCreate sets up the AppCompat window.
	 */
	public static class Host extends AppCompatActivity {
		@Override
		protected void onCreate(Bundle savedInstanceState) {
			App.applyThemeToActivity(this);
			super.onCreate(savedInstanceState);
		}
	}

	/**
	 * Screen from which every entry point is called; next() reads the intents it started.
	 */
	Host host;
	/**
	 * Every controller built in a test, including the host's, so tearDown can close them all.
	 */
	List<ActivityController<?>> opened = new ArrayList<>();
	/**
	 * Fixtures made in setUp: the semester named Fall and, inside it, the course Physics with
	 * colour index 2.
	 */
	SemesterObject semester;
	CourseObject course;

	@Before
	public void setUp() {
		// Robolectric runs each test in the same process: the model's Database singleton still holds
		// the course/instructor lists and the listener registration of the previous test's core.
		Database db = Database.getCurrent();
		for (String cache : new String[] {"mCourses", "mCoursesWithNoCourse", "mInstructors", "mDayAttribs"})
			ReflectionHelpers.setField(db, cache, null);
		ReflectionHelpers.setField(db, "mInitialized", false);
		// setup() takes the host through create, start and resume, so entry points can start
		// screens from it.
		ActivityController<Host> hc = Robolectric.buildActivity(Host.class).setup();
		opened.add(hc);
		host = hc.get();
		semester = SemesterObject.createSemester();
		semester.setValueNamed("Fall", SemesterObject.PROP_NAME, false);
		course = CourseObject.createCourse(semester);
		course.setName("Physics", true);
		course.setColorIndex(2, false);
		idle();
	}

	/**
	 * Closing newest first destroys each screen before the one that started it.
	 */
	@After
	public void tearDown() {
		// screens left open would keep listening to the database of the next test
		for (int i = opened.size() - 1; i >= 0; i--)
			opened.get(i).pause().stop().destroy();
	}

	/**
	 * Advances the main looper by 200 ms, running posted tasks and delayed ones due within that
	 * span, so a screen's reactions have happened before the next check.
	 */
	static void idle() {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
	}

	<A extends Activity> A next(Class<A> cls) {
		// Robolectric removes the intent from the host's queue, so two calls read two different
		// starts. The intent must name cls, and the screen is then built from it, recorded and
		// idled. Screens started by other screens are built by hand in the tests, because this
		// reads only the host's starts.
		Intent intent = shadowOf(host).getNextStartedActivity();
		assertEquals(cls.getName(), intent.getComponent().getClassName());
		ActivityController<A> c = Robolectric.buildActivity(cls, intent).setup();
		opened.add(c);
		A a = c.get();
		idle();
		return a;
	}

	/**
	 * flushFieldIfNeeded is called right after setText, before any save the test makes next.
	 */
	static void type(Activity a, int id, String text) {
		EditText field = a.findViewById(id);
		field.setText(text);
		TextViewDefferredSignalHelper.flushFieldIfNeeded(field);
	}

	/**
	 * Clicks the menu item as if it were chosen in the action bar, then idles so its handler and
	 * what it posts have run.
	 */
	static void menu(Activity a, int id) {
		shadowOf(a).clickMenuItem(id);
		idle();
	}

	/** Picks today + days in the date field's picker. */
	static void pickDay(Activity a, int field, int days) {
		// The picker is whatever dialog the field's click opened. Calendar.add rolls months and
		// years over, so 200 or -3 give the day that many days from today, matching
		// ModelUtils.getTDayForToday() + days in the assertions.
		a.findViewById(field).performClick();
		DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
		Calendar day = Calendar.getInstance();
		day.add(Calendar.DAY_OF_MONTH, days);
		picker.updateDate(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH));
		picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
	}

	/**
	 * Casts to the framework AlertDialog; support-library grade dialogs are pressed inline in
	 * their tests instead.
	 */
	static void clickDialog(int button) {
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
		idle();
	}

	@Test
	public void courseIsCreatedInSemester() {
		CourseEditFragment.createAndEditCourse(semester, host);
		SingleFragmentActivity editor = next(SingleFragmentActivity.class);
		type(editor, R.id.course_name, "Algebra");
		// After the colour button tagged "105" is clicked, the assertion below expects colour
		// index 5 on the new course.
		editor.findViewById(R.id.buttons_container).findViewWithTag("105").performClick();
		menu(editor, R.id.action_save);

		assertTrue(editor.isFinishing());
		// The course is read from the editor's result intent, so the test also checks that the
		// saved object is handed back to the caller.
		CourseObject created = (CourseObject) DBObjectUIPresenter.getObjectFromIntent(shadowOf(editor).getResultIntent());
		assertEquals("Algebra", created.getName());
		assertEquals(5, created.getColorIndex());
		assertEquals(semester.getUID(), created.getSemester().getUID());
	}

	@Test
	public void courseTabsShowStatisticsAndTheCoursesAssignments() {
		OccurrenceObject occurrence = OccurrenceObject.createOccurrence(course, true, -1);
		// The stored class gives the course a schedule. The assignment only gets its title, and
		// idle lets the change notifications run before the details open.
		occurrence.storeChanges(null);
		AssignmentObject assignment = AssignmentObject.createAssignment(course, -1);
		assignment.setValueNamed("Essay", AssignmentObject.PROP_TITLE, false);
		idle();
		CourseDetailsFragment.EditCourse(host, course);
		CourseDetailsActivity details = next(CourseDetailsActivity.class);
		String schedule = texts(details.findViewById(R.id.occurrences_list));
		// The expected label is fetched through Global.getLocalizedString rather than written as
		// fixed text.
		assertTrue(schedule, schedule.contains(Global.getLocalizedString("STClassesLeftLabel")));

		((TabLayout) details.findViewById(R.id.tabs)).getTabAt(1).select();
		idle();
		String assignments = texts(details.getWindow().getDecorView());
		assertTrue(assignments, assignments.contains("Essay"));
		// Keys starting with ST go through Global.getLocalizedString in this file, so finding the
		// raw key in the text would mean it was shown untranslated.
		assertFalse(assignments, assignments.contains("STAssignmentsLeft"));
	}

	@Test
	public void gradesSwitchTurnsCourseGradingOn() {
		// After tab 2 is selected, checking the switch must turn grading on for the course with no
		// save step.
		Global.setSettingBool(true, SettingsStorage.GRADES_ENABLED);
		CourseDetailsFragment.EditCourse(host, course);
		CourseDetailsActivity details = next(CourseDetailsActivity.class);
		((TabLayout) details.findViewById(R.id.tabs)).getTabAt(2).select();
		idle();
		((CompoundButton) details.findViewById(R.id.switch_use_grades)).setChecked(true);
		idle();
		assertTrue(course.isGradingEnabled());
	}

	@Test
	public void courseDeletedFromItsDetailsClosesThem() {
		CourseDetailsFragment.EditCourse(host, course);
		CourseDetailsActivity details = next(CourseDetailsActivity.class);
		menu(details, R.id.action_delete);
		// Delete asks first, and confirming must both invalidate the course and close its details.
		clickDialog(DialogInterface.BUTTON_POSITIVE);
		assertFalse(course.isValid());
		assertTrue(details.isFinishing());
	}

	@Test
	public void courseEditFromItsDetailsRenamesAndRecolours() {
		CourseDetailsFragment.EditCourse(host, course);
		CourseDetailsActivity details = next(CourseDetailsActivity.class);
		menu(details, R.id.action_edit);
		// The details screen started the editor, not the host, so its intent comes from the
		// details' shadow and its controller is built and recorded here.
		Intent intent = shadowOf(details).getNextStartedActivity();
		ActivityController<SingleFragmentActivity> ec = Robolectric.buildActivity(SingleFragmentActivity.class, intent).setup();
		opened.add(ec);
		SingleFragmentActivity editor = ec.get();
		idle();
		// The editor opens filled with the current name. Tag "107" then gives colour index 7, and
		// the save writes both changes into the course object the test holds.
		assertEquals("Physics", ((EditText) editor.findViewById(R.id.course_name)).getText().toString());
		type(editor, R.id.course_name, "Quantum Physics");
		editor.findViewById(R.id.buttons_container).findViewWithTag("107").performClick();
		menu(editor, R.id.action_save);

		assertEquals("Quantum Physics", course.getName());
		assertEquals(7, course.getColorIndex());
	}

	@Test
	public void weeklyClassWithRepeatRuleShowsInCourseSchedule() {
		OccurrenceDetailsFragment.EditOccurrence(host, OccurrenceObject.createOccurrence(course, true, -1));
		SingleFragmentActivity editor = next(SingleFragmentActivity.class);
		type(editor, R.id.class_name, "Lecture");
		editor.findViewById(R.id.text_repeats).performClick();
		// The repeat-rule dialog is set through its two number pickers and button2 before the
		// outer dialog is confirmed; only the result is checked, the class in the course's
		// schedule.
		AlertDialog rule = (AlertDialog) ShadowDialog.getLatestDialog();
		((NumberPicker) rule.findViewById(R.id.picker2)).setValue(0);
		((NumberPicker) rule.findViewById(R.id.picker1)).setValue(2);
		rule.findViewById(R.id.button2).performClick();
		clickDialog(DialogInterface.BUTTON_POSITIVE);
		menu(editor, R.id.action_save);
		assertTrue(editor.isFinishing());

		CourseDetailsFragment.EditCourse(host, course);
		CourseDetailsActivity details = next(CourseDetailsActivity.class);
		RecyclerView schedule = details.findViewById(R.id.occurrences_list);
		// A RecyclerView creates row views only during layout, so it is measured and laid out at
		// 1080 by 1800 before its texts are read.
		schedule.measure(0, 0);
		schedule.layout(0, 0, 1080, 1800);
		assertTrue(texts(schedule).contains("Lecture"));
	}

	@Test
	public void examIsGradedWithQuickGrade() {
		ExamDetailsFragment.EditExam(host, ExamObject.createExam(course, -1));
		SingleFragmentActivity editor = next(SingleFragmentActivity.class);
		type(editor, R.id.exam_name, "Midterm");
		menu(editor, R.id.action_save);
		// The editor received the exam in its intent extras, and that object is opened again for
		// grading.
		ExamObject exam = (ExamObject) DBObjectUIPresenter.getObjectFromBundle(editor.getIntent().getExtras());

		ExamDetailsFragment.EditExam(host, exam);
		editor = next(SingleFragmentActivity.class);
		((CheckBox) editor.findViewById(R.id.checkbox_completion)).setChecked(true);
		idle();
		// Checking the box may already have opened the grade dialog; the grade field is clicked
		// only when no dialog is showing.
		if (ShadowDialog.getLatestDialog() == null || !ShadowDialog.getLatestDialog().isShowing())
			editor.findViewById(R.id.grade_val).performClick();
		idle();
		// This is the support library's AlertDialog, so its button is pressed here rather than
		// through clickDialog.
		android.support.v7.app.AlertDialog grade = (android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog();
		((EditText) grade.findViewById(R.id.grade_val)).setText("45");
		((EditText) grade.findViewById(R.id.grade_total)).setText("50");
		grade.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		menu(editor, R.id.action_save);

		assertTrue(exam.isCompleted());
		// 45 out of 50 is kept as two numbers, earned and total.
		assertEquals(45f, exam.getEarnedValue(), 0.001);
		assertEquals(50f, exam.getTotalValue(), 0.001);
	}

	@Test
	public void assignmentWithDueDateIsMarkedDone() {
		AssignmentObject assignment = AssignmentObject.createAssignment(course, -1);
		AssignmentDetailsFragment.EditAssignment(host, assignment);
		SingleFragmentActivity editor = next(SingleFragmentActivity.class);
		type(editor, R.id.title, "Essay");
		editor.findViewById(R.id.date_text).performClick();
		DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
		// updateDate gets the same year, month and day numbers that ModelUtils.getTDay gets in the
		// assertion below.
		picker.updateDate(2026, 11, 24);
		picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		menu(editor, R.id.action_save);
		assertTrue(editor.isFinishing());
		assertEquals(ModelUtils.getTDay(2026, 11, 24), (int) (Integer) assignment.getValueNamed(AssignmentObject.PROP_DUEDATE));

		AssignmentDetailsFragment.EditAssignment(host, assignment);
		editor = next(SingleFragmentActivity.class);
		((CheckBox) editor.findViewById(R.id.checkbox_completion)).setChecked(true);
		idle();
		// No save is made: checking the box in the reopened editor must complete the assignment at
		// once.
		assertTrue(assignment.isCompleted());
	}

	@Test
	public void priorityDropDownTicksTheStoredPriority() {
		AssignmentObject assignment = AssignmentObject.createAssignment(course, -1);
		assignment.setValueNamed(0, AssignmentObject.PROP_PRIORITY, false);
		AssignmentDetailsFragment.EditAssignment(host, assignment);
		Spinner priority = next(SingleFragmentActivity.class).findViewById(R.id.priority_spinner);
		// rows "!!", "!", "None": priority 0 is the last
		int last = priority.getCount() - 1;
		for (int i = 0; i <= last; i++) {
			// Each row is built by the adapter's getDropDownView, as the open spinner would build
			// it, and for every i its check mark must be set exactly when i is the last row.
			View row = priority.getAdapter().getDropDownView(i, null, priority);
			assertEquals(i == last, ((CheckedTextView) ViewUtils.findChildOfClass(row, CheckedTextView.class, 2)).isChecked());
		}
	}

	@Test
	public void dueDatePickerNextClassButtonPicksTheCoursesNextClass() {
		OccurrenceObject occurrence = OccurrenceObject.createOccurrence(course, true, -1);
		// The stored class gives the course a next class day for the picker's neutral button.
		occurrence.storeChanges(null);
		AssignmentObject assignment = AssignmentObject.createAssignment(course, -1);
		AssignmentDetailsFragment.EditAssignment(host, assignment);
		SingleFragmentActivity editor = next(SingleFragmentActivity.class);
		editor.findViewById(R.id.date_text).performClick();
		idle();
		DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
		// The neutral button must carry the localized NextOccurrence label. Pressing it and then
		// OK must give the due date that course.getNextClassDay() returns.
		assertEquals(Global.getLocalizedString("NextOccurrence"), picker.getButton(DialogInterface.BUTTON_NEUTRAL).getText().toString());
		picker.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
		picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		menu(editor, R.id.action_save);
		assertEquals(course.getNextClassDay(), (int) (Integer) assignment.getValueNamed(AssignmentObject.PROP_DUEDATE));
	}

	@Test
	public void cancelledAutoGradeLeavesAssignmentIncomplete() {
		Global.setSettingBool(true, SettingsStorage.GRADES_ENABLED);
		// With setting 204, the grades setting and course grading all on, checking the box is
		// expected to open a grade dialog. Cancelling it must untick the box and leave the
		// assignment incomplete.
		Global.setSettingBool(true, 204);
		course.setGradingEnabled(true);
		AssignmentObject assignment = AssignmentObject.createAssignment(course, -1);
		assignment.setValueNamed("Essay", AssignmentObject.PROP_TITLE, false);
		AssignmentDetailsFragment.EditAssignment(host, assignment);
		SingleFragmentActivity editor = next(SingleFragmentActivity.class);
		CheckBox done = editor.findViewById(R.id.checkbox_completion);
		done.setChecked(true);
		idle();
		android.support.v7.app.AlertDialog grade = (android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog();
		grade.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		idle();
		assertFalse(done.isChecked());
		assertFalse(assignment.isCompleted());
	}

	@Test
	public void instructorIsEditedAndGivenToClass() {
		InstructorObject instructor = InstructorObject.createInstructor();
		InstructorDetailsFragment.ViewInstructor(host, instructor, true);
		InstructorDetailsEditActivity editor = next(InstructorDetailsEditActivity.class);
		type(editor, R.id.instructor_name, "Ada Lovelace");
		menu(editor, R.id.action_save);
		assertEquals("Ada Lovelace", instructor.getFullName());

		OccurrenceObject occurrence = OccurrenceObject.createOccurrence(course, true, -1);
		OccurrenceDetailsFragment.EditOccurrence(host, occurrence);
		SingleFragmentActivity classEditor = next(SingleFragmentActivity.class);
		classEditor.findViewById(R.id.spinner_instructors).performClick();
		// The instructors spinner opens a framework AlertDialog, and its ListView is found by
		// search and laid out so row 0 exists as a child. That row is clicked and the dialog
		// dismissed before the class is saved; the instructor must then list one occurrence.
		AlertDialog list = (AlertDialog) ShadowDialog.getLatestDialog();
		ListView rows = findList(list.getWindow().getDecorView());
		rows.measure(0, 0);
		rows.layout(0, 0, 800, 1200);
		rows.performItemClick(rows.getChildAt(0), 0, 0);
		list.dismiss();
		menu(classEditor, R.id.action_save);
		assertEquals(1, instructor.getOccurrences().length);
	}

	@Test
	public void typedEmailIsStoredAndTappingItOpensTheMailChooser() {
		InstructorObject instructor = InstructorObject.createInstructor();
		InstructorDetailsFragment.ViewInstructor(host, instructor, true);
		InstructorDetailsEditActivity editor = next(InstructorDetailsEditActivity.class);
		// the first contact row is the empty email row
		EditText email = (EditText) firstWithId(editor.getWindow().getDecorView(), R.id.contact_value);
		// Typed into the first contact_value field and flushed as type() does, since that id is
		// shared by several rows.
		email.setText("ada@example.org");
		TextViewDefferredSignalHelper.flushFieldIfNeeded(email);
		menu(editor, R.id.action_save);
		assertEquals("ada@example.org", instructor.getEmails()[0]);

		InstructorDetailsFragment.ViewInstructor(host, instructor, false);
		Activity view = next(InstructorDetailsActivity.class);
		ArrayList<View> rows = new ArrayList<>();
		// In the read-only screen, the email's TextView is found by its text and its parent row is
		// clicked, as a tap on the row would be.
		view.getWindow().getDecorView().findViewsWithText(rows, "ada@example.org", View.FIND_VIEWS_WITH_TEXT);
		((View) rows.get(0).getParent()).performClick();
		Intent chooser = shadowOf(view).getNextStartedActivity();
		// The row must start a chooser whose wrapped EXTRA_INTENT holds the address as the first
		// entry of EXTRA_EMAIL.
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("ada@example.org", send.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
	}

	@Test
	public void emailTypedKeyByKeyIntoTheEmptyRowKeepsItsOrder() {
		InstructorObject instructor = InstructorObject.createInstructor();
		InstructorDetailsFragment.ViewInstructor(host, instructor, true);
		InstructorDetailsEditActivity editor = next(InstructorDetailsEditActivity.class);
		View root = editor.getWindow().getDecorView();
		firstWithId(root, R.id.contact_value).requestFocus();
		for (char key : "ada".toCharArray()) {
			// Focus is looked up again for every key, so each letter goes, at the cursor, to
			// whichever field holds focus after the previous key's idle and layout; the saved
			// address must still read ada in order.
			EditText focused = (EditText) root.findFocus();
			focused.getText().insert(focused.getSelectionStart(), String.valueOf(key));
			idle();
			// Laying the root out again at its current size lets views changed by the last key
			// settle before the next key.
			root.layout(0, 0, root.getWidth(), root.getHeight());
		}
		TextViewDefferredSignalHelper.flushFieldIfNeeded(root.findFocus());
		menu(editor, R.id.action_save);
		assertEquals("ada", instructor.getEmails()[0]);
	}

	/**
	 * Native graphics and a 360 by 640 dp screen make the header draw with real text measuring at
	 * phone size.
	 */
	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	@Config(qualifiers = "w360dp-h640dp")
	public void instructorHeaderShowsNameAndTitleWholeOnAPhone() {
		InstructorObject instructor = InstructorObject.createInstructor();
		instructor.setFullName("Grace Hopper");
		instructor.setTitle("Rear Admiral");
		instructor.storeChanges(null);
		InstructorDetailsFragment.ViewInstructor(host, instructor, false);
		View header = next(InstructorDetailsActivity.class).findViewById(R.id.collapsible_toolbar);
		final List<String> drawn = new ArrayList<>();
		// The canvas only records the substring passed to each drawText(String, int, int, float,
		// float, Paint) call. Both the whole name and the whole title must be among them, so
		// neither may be cut or shortened.
		header.draw(new Canvas(Bitmap.createBitmap(header.getWidth(), header.getHeight(), Bitmap.Config.ARGB_8888)) {
			@Override
			public void drawText(String text, int start, int end, float x, float y, Paint paint) {
				drawn.add(text.substring(start, end));
			}
		});
		assertTrue(drawn.toString(), drawn.contains("Grace Hopper") && drawn.contains("Rear Admiral"));
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void pickedPhotoIsScaledAndStoredWithTheInstructor() throws Exception {
		InstructorObject instructor = InstructorObject.createInstructor();
		InstructorDetailsFragment.ViewInstructor(host, instructor, true);
		InstructorDetailsEditActivity editor = next(InstructorDetailsEditActivity.class);
		editor.findViewById(R.id.instructor_photo).performClick();
		// Clicking the photo must start an ACTION_PICK for a result. A 600 by 300 PNG in the cache
		// directory is then returned as that result's data URI.
		Intent pick = shadowOf(editor).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_PICK, pick.getAction());
		File file = new File(editor.getCacheDir(), "photo.png");
		try (FileOutputStream out = new FileOutputStream(file)) {
			Bitmap.createBitmap(600, 300, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 0, out);
		}
		shadowOf(editor).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
		idle();
		menu(editor, R.id.action_save);

		byte[] stored = (byte[]) instructor.getValueNamed(InstructorObject.PROP_IMAGE_DATA);
		Bitmap photo = BitmapFactory.decodeByteArray(stored, 0, stored.length);
		// The width becomes 256 and the height keeps the 2:1 ratio: 300 * 256 / 600 = 128.
		assertEquals(256, photo.getWidth());
		assertEquals(128, photo.getHeight());
	}

	@Test
	public void classWithoutCourseIsRefused() {
		// as the Overview FAB creates it: a class for the day, no course yet
		OccurrenceObject occurrence = OccurrenceObject.createOccurrence(null, true, ModelUtils.getTDayForToday());
		OccurrenceDetailsFragment.EditOccurrence(host, occurrence);
		SingleFragmentActivity editor = next(SingleFragmentActivity.class);
		type(editor, R.id.class_name, "Lab");
		menu(editor, R.id.action_save);

		// Saving without a course must show the localized select-course toast, keep the editor
		// open and leave the class new.
		assertEquals(Global.getLocalizedString("STSelectCourseLabel"), ShadowToast.getTextOfLatestToast());
		assertFalse(editor.isFinishing());
		assertTrue(occurrence.isNew());
	}

	@Test
	public void eventNotesAreStoredForThatDay() {
		OccurrenceObject occurrence = OccurrenceObject.createOccurrence(course, true, -1);
		// The class is created with -1 as its day argument and given a name, yet the day's event
		// must show the course name, Physics.
		occurrence.setValueNamed("Lecture", OccurrenceObject.PROP_NAME, false);
		idle();
		int today = ModelUtils.getTDayForToday();
		DayEventsContainer day = new DayEventsContainer();
		day.setTDay(today);
		// Item 0 of a container set to today is the proxy for this class's event, and its editor
		// is opened on it.
		EventDetailsFragment.EditEvent(host, (SingleEventProxyObject) day.getItemAtIndex(null, 0));
		SingleFragmentActivity details = next(SingleFragmentActivity.class);
		assertEquals("Physics", ((TextView) details.findViewById(R.id.event_name)).getText().toString());
		type(details, R.id.event_notes, "bring the lab sheet");
		// Leaving through Home keeps the notes: a second container built for the same day reads
		// them back from its first event.
		menu(details, android.R.id.home);

		DayEventsContainer again = new DayEventsContainer();
		again.setTDay(today);
		assertEquals("bring the lab sheet", ((SingleEventProxyObject) again.getItemAtIndex(null, 0)).getNotes());
	}

	@Test
	public void courseWeightIsAddedAndGivenToAssignment() {
		CourseDetailsActivity details = gradesTab();
		// The details screen started the weights screen, so the intent is read from there and the
		// controller built and recorded here.
		details.findViewById(R.id.container_weights).performClick();
		Intent intent = shadowOf(details).getNextStartedActivity();
		ActivityController<GradingWeightsActivity> wc = Robolectric.buildActivity(GradingWeightsActivity.class, intent).setup();
		opened.add(wc);
		GradingWeightsActivity weights = wc.get();
		idle();
		weights.findViewById(R.id.child_fab).performClick();
		idle();
		AlertDialog editor = (AlertDialog) ShadowDialog.getLatestDialog();
		((EditText) editor.findViewById(R.id.weight_name)).setText("Homework");
		((EditText) editor.findViewById(R.id.weight_val)).setText("40");
		// The dialog adds Homework with value 40. The assertions after the screen's save then find
		// it on the course.
		clickDialog(DialogInterface.BUTTON_POSITIVE);
		menu(weights, R.id.action_save);

		assertEquals(1, course.getGradingWeights().length);
		assertEquals("Homework", course.getGradingWeights()[0].getNameForUI());

		AssignmentObject assignment = AssignmentObject.createAssignment(course, -1);
		AssignmentDetailsFragment.EditAssignment(host, assignment);
		SingleFragmentActivity assignmentEditor = next(SingleFragmentActivity.class);
		Spinner weight = assignmentEditor.findViewById(R.id.weight_spinner);
		// With a weight on the course, the assignment editor shows the weight spinner; position 1
		// is the row the last assertion expects to be Homework.
		assertEquals(View.VISIBLE, weight.getVisibility());
		weight.setSelection(1);
		idle();
		menu(assignmentEditor, R.id.action_save);
		assertEquals("Homework", assignment.getGradingWeight().getNameForUI());
	}

	@Test
	public void courseWeightsAllDeletedStayDeletedOverRotation() {
		CourseDetailsActivity details = gradesTab();
		details.findViewById(R.id.container_weights).performClick();
		Intent intent = shadowOf(details).getNextStartedActivity();
		ActivityController<GradingWeightsActivity> wc = Robolectric.buildActivity(GradingWeightsActivity.class, intent).setup();
		opened.add(wc);
		wc.get().findViewById(R.id.child_fab).performClick();
		idle();
		AlertDialog editor = (AlertDialog) ShadowDialog.getLatestDialog();
		((EditText) editor.findViewById(R.id.weight_name)).setText("Homework");
		((EditText) editor.findViewById(R.id.weight_val)).setText("40");
		clickDialog(DialogInterface.BUTTON_POSITIVE);
		menu(wc.get(), R.id.action_save);
		assertEquals(1, course.getGradingWeights().length);

		// A second weights screen is built from the same intent, and its list is laid out so the
		// delete button of row 0 can be clicked.
		wc = Robolectric.buildActivity(GradingWeightsActivity.class, intent).setup();
		opened.add(wc);
		RecyclerView list = wc.get().findViewById(R.id.dlg_recyclerview);
		list.measure(0, 0);
		list.layout(0, 0, 1080, 1800);
		list.getChildAt(0).findViewById(R.id.rep_delete).performClick();
		idle();
		// recreate() destroys and rebuilds the screen as a configuration change does. The save
		// afterwards must still leave no weights, with a null array counted as none.
		wc.recreate();
		idle();
		menu(wc.get(), R.id.action_save);
		assertEquals(0, course.getGradingWeights() == null ? 0 : course.getGradingWeights().length);
	}

	/**
	 * Turns on the grades setting and the course's grading, opens the course details from the host
	 * and selects tab 2, where the grade tests work.
	 */
	CourseDetailsActivity gradesTab() {
		Global.setSettingBool(true, SettingsStorage.GRADES_ENABLED);
		course.setGradingEnabled(true);
		CourseDetailsFragment.EditCourse(host, course);
		CourseDetailsActivity details = next(CourseDetailsActivity.class);
		((TabLayout) details.findViewById(R.id.tabs)).getTabAt(2).select();
		idle();
		return details;
	}

	@Test
	public void creditsTypedInTheGradesTabAreStored() {
		CourseDetailsActivity details = gradesTab();
		details.findViewById(R.id.container_credits).performClick();
		idle();
		((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.edittext_field)).setText("3.5");
		clickDialog(DialogInterface.BUTTON_POSITIVE);
		assertEquals(3.5f, course.getCredits(), 0.001);
		assertEquals("3.5", ((TextView) details.findViewById(R.id.text_credits_val)).getText().toString());
	}

	@Test
	public void finalGradeTypedInPercentsIsStored() {
		CourseDetailsActivity details = gradesTab();
		details.findViewById(R.id.container_final_grade).performClick();
		idle();
		AlertDialog editor = (AlertDialog) ShadowDialog.getLatestDialog();
		((CheckBox) editor.findViewById(R.id.final_grade_cb)).setChecked(true);
		((EditText) editor.findViewById(R.id.final_grade_val)).setText("85");
		clickDialog(DialogInterface.BUTTON_POSITIVE);
		assertTrue(course.getFinalGradeEnabled());
		// Typed in percents, 85 is stored as the fraction 0.85, and the cell shows whatever
		// getFinalGradeString makes of it.
		assertEquals(0.85f, course.getFinalGrade(), 0.001);
		assertEquals(course.getFinalGradeString(), ((TextView) details.findViewById(R.id.final_grade_val)).getText().toString());
	}

	@Test
	public void letterFinalGradeSavedUntouchedKeepsItsValue() {
		// Grading scale 1 is chosen before the course gets 0.85; confirming the dialog without any
		// edit must keep that value.
		App.getSettings().setCurrentGradingScale(1);
		course.setFinalGradeEnabled(true);
		course.setFinalGrade(0.85f);
		CourseDetailsActivity details = gradesTab();
		details.findViewById(R.id.container_final_grade).performClick();
		idle();
		clickDialog(DialogInterface.BUTTON_POSITIVE);
		assertEquals(0.85f, course.getFinalGrade(), 0.001);
	}

	@Test
	public void courseLetterScaleGetsAnAddedRow() {
		// The count is taken after scales are saved through Global. Adding one row, A++ from 99 to
		// 100, in the course's scales screen and saving must give one item more.
		Global.saveGradingScales(1, 0, 100, null, null, true);
		int before = course.getGradingScales().getItems().length;
		CourseDetailsActivity details = gradesTab();
		details.findViewById(R.id.container_scales).performClick();
		Intent intent = shadowOf(details).getNextStartedActivity();
		ActivityController<GradingScalesActivity> sc = Robolectric.buildActivity(GradingScalesActivity.class, intent).setup();
		opened.add(sc);
		GradingScalesActivity scales = sc.get();
		idle();
		scales.findViewById(R.id.fab).performClick();
		idle();
		AlertDialog editor = (AlertDialog) ShadowDialog.getLatestDialog();
		((EditText) editor.findViewById(R.id.scale_name)).setText("A++");
		((EditText) editor.findViewById(R.id.scale_min)).setText("99");
		((EditText) editor.findViewById(R.id.scale_max)).setText("100");
		clickDialog(DialogInterface.BUTTON_POSITIVE);
		menu(scales, R.id.action_save);
		assertEquals(before + 1, course.getGradingScales().getItems().length);
	}

	@Test
	public void globalScaleSwitchedToLettersIsSaved() {
		// as the Settings row starts it
		host.startActivity(new Intent(host, GradingScalesActivity.class));
		GradingScalesActivity scales = next(GradingScalesActivity.class);
		scales.findViewById(R.id.scale_choose_cell).performClick();
		idle();
		// The mode list sits in the dialog's RecyclerView, laid out by hand so the row at index 1
		// exists and can be clicked.
		RecyclerView modes = ShadowDialog.getLatestDialog().findViewById(R.id.dlg_recyclerview);
		modes.measure(0, 0);
		modes.layout(0, 0, 600, 600);
		modes.getChildAt(1).performClick();
		idle();
		assertEquals(Global.getLocalizedString("STExampleLetters"), ((TextView) scales.findViewById(R.id.scale_example)).getText().toString());
		// Saving asks once more; the positive answer must store mode 1 and close the screen.
		assertFalse(((TextView) scales.findViewById(R.id.scale_example)).getText().toString().startsWith("ST"));
		menu(scales, R.id.action_save);
		clickDialog(DialogInterface.BUTTON_POSITIVE);
		assertEquals(1, App.getSettings().currentGradingScale());
		assertTrue(scales.isFinishing());
	}

	@Test
	public void globalLetterTemplatePickedCanGoToNewCoursesOnly() {
		App.getSettings().setCurrentGradingScale(1);
		host.startActivity(new Intent(host, GradingScalesActivity.class));
		GradingScalesActivity scales = next(GradingScalesActivity.class);
		String before = ((TextView) scales.findViewById(R.id.scale_template_val)).getText().toString();
		scales.findViewById(R.id.scale_template_cell).performClick();
		idle();
		RecyclerView templates = ShadowDialog.getLatestDialog().findViewById(R.id.dlg_recyclerview);
		templates.measure(0, 0);
		templates.layout(0, 0, 600, 2000);
		// Template rows are clicked from index 0 until the shown template name differs from the
		// one read before, so the loop stops at the first row that changes it.
		for (int i = 0; before.equals(((TextView) scales.findViewById(R.id.scale_template_val)).getText().toString()); i++) {
			templates.getChildAt(i).performClick();
			idle();
		}
		menu(scales, R.id.action_save);
		// Saving asks where the template goes. The neutral answer is the one the test name ties to
		// new courses only, and it must still close the screen.
		clickDialog(DialogInterface.BUTTON_NEUTRAL);
		assertTrue(scales.isFinishing());
	}

	@Test
	public void classEndDateFollowsItsStartAndIsHeldAtIt() {
		OccurrenceObject occurrence = OccurrenceObject.createOccurrence(course, true, -1);
		OccurrenceDetailsFragment.EditOccurrence(host, occurrence);
		SingleFragmentActivity editor = next(SingleFragmentActivity.class);
		TextView start = editor.findViewById(R.id.date_start), end = editor.findViewById(R.id.date_end);
		pickDay(editor, R.id.date_start, 200);
		// A start 200 days ahead drags the end along to it. An end then picked 10 days ahead,
		// before that start, is held at the start, and both stored days are today + 200.
		assertEquals(start.getText().toString(), end.getText().toString());
		pickDay(editor, R.id.date_end, 10);
		assertEquals(start.getText().toString(), end.getText().toString());
		menu(editor, R.id.action_save);
		int day = ModelUtils.getTDayForToday() + 200;
		assertEquals(day, (int) (Integer) occurrence.getValueNamed(OccurrenceObject.PROP_START));
		assertEquals(day, (int) (Integer) occurrence.getValueNamed(OccurrenceObject.PROP_END));
	}

	@Test
	public void classIconIsPicked() {
		OccurrenceObject occurrence = OccurrenceObject.createOccurrence(course, true, -1);
		OccurrenceDetailsFragment.EditOccurrence(host, occurrence);
		SingleFragmentActivity editor = next(SingleFragmentActivity.class);
		editor.findViewById(R.id.occurrence_image).performClick();
		idle();
		View picker = ShadowDialog.getLatestDialog().getWindow().getDecorView();
		RecyclerView grid = picker.findViewById(R.id.icons_grid);
		grid.measure(0, 0);
		grid.layout(0, 0, 600, 600);
		View second = grid.getChildAt(1);
		// Each grid cell carries its icon id as its tag. The second cell is used because its id
		// must differ from the class's current one, so the change shows after the save.
		String iconId = (String) second.getTag();
		assertFalse(iconId.equals(occurrence.getIconId()));
		second.performClick();
		idle();
		menu(editor, R.id.action_save);

		assertEquals(iconId, occurrence.getIconId());
	}

	@Test
	public void gpaScaleRowIsAddedAndSaved() {
		// as the Settings row starts it
		host.startActivity(new Intent(host, GPAScalesActivity.class));
		GPAScalesActivity scales = next(GPAScalesActivity.class);
		int before = GPAScalesContainer.getPercentsGPA().getCount();
		((CompoundButton) scales.findViewById(R.id.gpa_enabled)).setChecked(true);
		scales.findViewById(R.id.fab).performClick();
		idle();
		AlertDialog editor = (AlertDialog) ShadowDialog.getLatestDialog();
		((EditText) editor.findViewById(R.id.gpa_val)).setText("4");
		((EditText) editor.findViewById(R.id.gpa_min)).setText("90");
		((EditText) editor.findViewById(R.id.gpa_max)).setText("100");
		clickDialog(DialogInterface.BUTTON_POSITIVE);
		menu(scales, R.id.action_save);

		// The count is taken after revert(), so the added row must still be there after it.
		GPAScalesContainer.getPercentsGPA().revert();
		assertEquals(before + 1, GPAScalesContainer.getPercentsGPA().getCount());
	}

	@Test
	public void newSemesterStartSetPastItsEndTakesTheEndAlong() {
		SemesterObject created = SemesterObject.createSemester();
		SemesterDetailsFragment.EditSemester(host, created);
		SingleFragmentActivity editor = next(SingleFragmentActivity.class);
		type(editor, R.id.title, "Spring");
		pickDay(editor, R.id.date_start, 200);
		// A start 200 days ahead, past the new semester's end, moves the end to that same day.
		assertEquals(((TextView) editor.findViewById(R.id.date_start)).getText().toString(),
				((TextView) editor.findViewById(R.id.date_end)).getText().toString());
		menu(editor, R.id.action_save);

		assertFalse(created.isNew());
		assertEquals("Spring", created.getValueNamed(SemesterObject.PROP_NAME));
		int today = ModelUtils.getTDayForToday();
		assertEquals(today + 200, (int) (Integer) created.getValueNamed(SemesterObject.PROP_START));
		assertEquals(today + 200, (int) (Integer) created.getValueNamed(SemesterObject.PROP_END));
	}

	@Test
	public void cancelLeavesSemesterAsItWas() {
		SemesterDetailsFragment.EditSemester(host, semester);
		SingleFragmentActivity editor = next(SingleFragmentActivity.class);
		type(editor, R.id.title, "Spring");
		// Home leaves without saving here: the screen closes and the name stays Fall.
		menu(editor, android.R.id.home);
		assertTrue(editor.isFinishing());
		assertEquals("Fall", semester.getValueNamed(SemesterObject.PROP_NAME));
	}

	@Test
	public void deleteAsksAndRemovesHoliday() {
		HolidayObject holiday = HolidayObject.createHoliday(ModelUtils.getTDayForToday());
		holiday.setValueNamed("Break", HolidayObject.PROP_NAME, false);
		idle();
		HolidayDetailsFragment.EditHoliday(host, holiday);
		SingleFragmentActivity editor = next(SingleFragmentActivity.class);
		menu(editor, R.id.action_delete);
		// Declining the first delete leaves the editor working. The typed name reaches the holiday
		// at once, and a second delete does nothing until confirmed.
		clickDialog(DialogInterface.BUTTON_NEGATIVE);
		type(editor, R.id.holiday_name, "Winter Break");
		assertEquals("Winter Break", holiday.getValueNamed(HolidayObject.PROP_NAME));
		menu(editor, R.id.action_delete);
		assertFalse(holiday.isDeleted());
		clickDialog(DialogInterface.BUTTON_POSITIVE);
		// After the confirmed delete, either marker passes: deleted or no longer valid.
		assertTrue(holiday.isDeleted() || !holiday.isValid());
		assertTrue(editor.isFinishing());
	}

	@Test
	public void holidayEndSetBeforeItsStartTakesTheStartAlong() {
		int today = ModelUtils.getTDayForToday();
		HolidayObject holiday = HolidayObject.createHoliday(today);
		HolidayDetailsFragment.EditHoliday(host, holiday);
		SingleFragmentActivity editor = next(SingleFragmentActivity.class);
		// An end 3 days before today, and so before the start, pulls the start back with it; both
		// stored days are today - 3.
		pickDay(editor, R.id.date_end, -3);
		assertEquals(((TextView) editor.findViewById(R.id.date_end)).getText().toString(),
				((TextView) editor.findViewById(R.id.date_start)).getText().toString());
		menu(editor, R.id.action_save);
		assertEquals(today - 3, (int) (Integer) holiday.getValueNamed(HolidayObject.PROP_START));
		assertEquals(today - 3, (int) (Integer) holiday.getValueNamed(HolidayObject.PROP_END));
	}

	@Test
	public void newAssignmentIsDueAtTheNextClassWithSetting120() {
		OccurrenceObject occurrence = OccurrenceObject.createOccurrence(course, true, -1);
		occurrence.storeChanges(null);
		// With a stored class and setting 120 on, creating the assignment alone, with no editor,
		// sets its due date to the course's next class day, which must come after today.
		Global.setSettingBool(true, 120);
		AssignmentObject assignment = AssignmentObject.createAssignment(course, -1);
		int next = course.getNextClassDay();
		assertTrue(next > ModelUtils.getTDayForToday());
		assertEquals(next, (int) (Integer) assignment.getValueNamed(AssignmentObject.PROP_DUEDATE));
	}

	/**
	 * Depth-first search in child order that returns v or the first descendant with the id, or
	 * null; used where several views share one id.
	 */
	static View firstWithId(View v, int id) {
		if (v.getId() == id) return v;
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				View f = firstWithId(((ViewGroup) v).getChildAt(i), id);
				if (f != null) return f;
			}
		return null;
	}

	/**
	 * The same search, returning the first ListView at or under v, or null.
	 */
	static ListView findList(View v) {
		if (v instanceof ListView) return (ListView) v;
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				ListView l = findList(((ViewGroup) v).getChildAt(i));
				if (l != null) return l;
			}
		return null;
	}

	/**
	 * Joins the text of v and of every TextView under it, depth first, one per line; EditTexts and
	 * buttons are TextViews, so their texts are included.
	 */
	static String texts(View v) {
		StringBuilder sb = new StringBuilder();
		if (v instanceof TextView) sb.append(((TextView) v).getText()).append('\n');
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				sb.append(texts(((ViewGroup) v).getChildAt(i)));
		return sb.toString();
	}
}
