/*
 * Drives the app's two home-screen widget providers through Robolectric's widget manager and
 * service shadows, acting as the launcher. Each test starts from a semester running from mToday -
 * 10 to mToday + 10 with one course named Algebra, and may add a class or an assignment for today.
 * It then either reads the rows a widget's RemoteViewsFactory builds, or clicks a widget view and
 * follows the activities that start. Clicks that should open a detail screen go through
 * openedScreen, which keeps the launched MainActivity in mMain so tearDown can close it. The main
 * looper is idled after each widget action so posted work and broadcasts are done before any
 * assertion.
 */
package com.pelvelio.istudiezpro.user_widgets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;
import android.widget.TextView;

import com.pelvelio.istudiezpro.App;
import com.pelvelio.istudiezpro.MainActivity;
import com.pelvelio.istudiezpro.R;
import com.pelvelio.istudiezpro.activities.SingleFragmentActivity;
import com.pelvelio.istudiezpro.fragments.AssignmentDetailsFragment;
import com.pelvelio.istudiezpro.fragments.EventDetailsFragment;
import com.pelvelio.istudiezpro.model.AssignmentObject;
import com.pelvelio.istudiezpro.bridge.ObjectProxy;
import com.pelvelio.istudiezpro.model.CourseObject;
import com.pelvelio.istudiezpro.model.DayEventsContainer;
import com.pelvelio.istudiezpro.model.ModelUtils;
import com.pelvelio.istudiezpro.model.OccurrenceObject;
import com.pelvelio.istudiezpro.model.SemesterObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;

/** The home-screen widgets as a launcher shows them: a widget is added, its service gives the rows. */
@RunWith(RobolectricTestRunner.class)
public class WidgetsTest {
	/**
	 * Computed per test, since JUnit makes a new instance for each; setUp's semester bounds and
	 * every item the tests create are placed relative to it.
	 */
	int mToday = ModelUtils.getTDayForToday();
	CourseObject mCourse;
	/**
	 * Set only by openedScreen; null means no test started MainActivity and tearDown has nothing
	 * to close.
	 */
	ActivityController<MainActivity> mMain;

	@Before
	public void setUp() {
		// Robolectric restarts the app in one process: the widgets' data still lists the last core's
		// days, and App still names the last test's top activity (the app is not running here)
		MainWidgetProvider.sWidgetData = null;
		AssWidgetProvider.sWidgetData = null;
		ReflectionHelpers.setStaticField(App.class, "sTopActivity", null);
		ReflectionHelpers.setStaticField(App.class, "sTopIsActive", false);
		// Ten units either side of mToday, so today lies well inside the semester.
		SemesterObject semester = SemesterObject.createSemester();
		semester.setValueNamed(mToday - 10, SemesterObject.PROP_START, true);
		semester.setValueNamed(mToday + 10, SemesterObject.PROP_END, true);
		semester.storeChanges(null);
		// Every item the tests create hangs off this course; its name is what
		// todayWidgetListsTodaysClass expects on the row.
		mCourse = CourseObject.createCourse(semester);
		mCourse.setName("Algebra", false);
	}

	@After
	public void tearDown() {
		// Closes MainActivity in the reverse order of setup's create, start and resume, so a
		// started activity does not outlive its test.
		if (mMain != null)
			mMain.pause().stop().destroy();
	}

	/** The widget's own view, as the launcher shows it. */
	static View widgetView(Class provider, int layout) {
		AppWidgetManager manager = AppWidgetManager.getInstance(RuntimeEnvironment.getApplication());
		// Each call adds a new widget with a fresh id, so the refresh test's later views come from
		// newly drawn widgets rather than the first one.
		int id = shadowOf(manager).createWidget(provider, layout);
		// Runs the provider's update and any work it posted, so the view returned below reflects
		// it.
		ShadowLooper.idleMainLooper();
		return shadowOf(manager).getViewFor(id);
	}

	/** The app started from a widget (it was not running): the screen it opens then. */
	String openedScreen() {
		Application app = RuntimeEnvironment.getApplication();
		// The app was not running, so the first activity started must be MainActivity; it is
		// rebuilt below with that same intent.
		Intent main = shadowOf(app).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
		mMain = Robolectric.buildActivity(MainActivity.class, main).setup();
		// Runs what MainActivity posted during setup, so any screen it starts is recorded too.
		ShadowLooper.idleMainLooper();
		Intent screen;
		// Skips started intents without a fragment class; if none has one, screen ends null and
		// the assertion below fails.
		while ((screen = shadowOf(app).getNextStartedActivity()) != null && !screen.hasExtra(SingleFragmentActivity.KEY_FRAG_CLASS))
			;
		assertNotNull(screen);
		return screen.getStringExtra(SingleFragmentActivity.KEY_FRAG_CLASS);
	}

	void createTodaysClass() {
		OccurrenceObject o = OccurrenceObject.createOccurrence(mCourse, true, mToday);
		o.setValueNamed(OccurrenceObject.TYPE_SINGLE, OccurrenceObject.PROP_TYPE, true);
		// From 0 to 86340 (24 * 3600 - 60): a minute short of a whole day if these are seconds, so
		// the class spans almost all of today.
		o.setValueNamed(0, OccurrenceObject.PROP_FROM, true);
		o.setValueNamed(24 * 3600 - 60, OccurrenceObject.PROP_TO, true);
		o.storeChanges(null);
	}

	/** Adds a widget of the provider, then asks the widget's service for its rows. */
	RemoteViewsService.RemoteViewsFactory addWidget(Class provider, int layout, Class service) {
		Context context = RuntimeEnvironment.getApplication();
		// The widget must exist first: the service is handed its id, and idling lets the
		// provider's update run before the factory reads data.
		int id = shadowOf(AppWidgetManager.getInstance(context)).createWidget(provider, layout);
		ShadowLooper.idleMainLooper();
		// Carries the widget id as the launcher's intent for the list would.
		Intent intent = new Intent(context, service).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id);
		RemoteViewsService.RemoteViewsFactory factory = ((RemoteViewsService) Robolectric.setupService(service)).onGetViewFactory(intent);
		// onCreate then onDataSetChanged, the order the framework calls them, so getCount and
		// getViewAt see loaded rows.
		factory.onCreate();
		factory.onDataSetChanged();
		return factory;
	}

	static String text(RemoteViews row, int id) {
		Context context = RuntimeEnvironment.getApplication();
		// Inflates the row with a FrameLayout as parent so the id can be looked up; the cast fails
		// if that id is not a TextView.
		View view = row.apply(context, new FrameLayout(context));
		return ((TextView) view.findViewById(id)).getText().toString();
	}

	@Test
	public void todayWidgetListsTodaysClass() {
		createTodaysClass();
		RemoteViewsService.RemoteViewsFactory factory = addWidget(MainWidgetProvider.class, R.layout.widget_main, MainWidgetService.class);
		// Exactly one row: the class createTodaysClass added, titled by its course name.
		assertEquals(1, factory.getCount());
		assertEquals("Algebra", text(factory.getViewAt(0), R.id.widget_label_title));
	}

	@Test
	public void assignmentsWidgetListsTodaysAssignment() {
		AssignmentObject assignment = AssignmentObject.createAssignment(mCourse, mToday);
		assignment.setValueNamed("Essay", AssignmentObject.PROP_TITLE, true);
		assignment.storeChanges(null);

		RemoteViewsService.RemoteViewsFactory factory = addWidget(AssWidgetProvider.class, R.layout.widget_ass, AssWidgetService.class);
		// One row, titled by the assignment's own title rather than by the course.
		assertEquals(1, factory.getCount());
		assertEquals("Essay", text(factory.getViewAt(0), R.id.widget_label_title));
	}

	@Test
	public void tappedWidgetRowOpensItsEvent() {
		createTodaysClass();
		Context context = RuntimeEnvironment.getApplication();
		// the launcher broadcasts the list's template filled in with the row's extras
		DayEventsContainer day = new DayEventsContainer();
		day.setTDay(mToday);
		Intent click = new Intent(context, MainWidgetProvider.class).setAction(BaseWidgetProvider.ACTION_ON_LIST_CLICK)
				.putExtra(BaseWidgetProvider.ITEM_POSITION, 0)
				.putExtra(BaseWidgetProvider.ITEM_REP, day.getItemAtIndex(null, 0).serialRepresentation());
		context.sendBroadcast(click);
		// The broadcast reaches MainWidgetProvider only once the looper idles.
		ShadowLooper.idleMainLooper();
		assertEquals(EventDetailsFragment.class.getName(), openedScreen());
	}

	@Test
	public void widgetAddButtonOpensANewAssignment() {
		// performClick fires the click intent set on the view built from RemoteViews.
		widgetView(AssWidgetProvider.class, R.layout.widget_ass).findViewById(R.id.widget_image_add).performClick();
		ShadowLooper.idleMainLooper();
		assertEquals(AssignmentDetailsFragment.class.getName(), openedScreen());
	}

	@Test
	public void widgetRefreshWithoutSyncSpinsForASecond() {
		View widget = widgetView(MainWidgetProvider.class, R.layout.widget_main);
		// After the click, newly drawn widgets show the progress spinner instead of the refresh
		// icon.
		widget.findViewById(R.id.widget_image_refresh).performClick();
		ShadowLooper.idleMainLooper();
		View redrawn = widgetView(MainWidgetProvider.class, R.layout.widget_main);
		assertEquals(View.VISIBLE, redrawn.findViewById(R.id.widget_progress_main).getVisibility());
		// Advances the paused main looper's clock by two seconds, running every task delayed up to
		// then.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		redrawn = widgetView(MainWidgetProvider.class, R.layout.widget_main);
		assertEquals(View.VISIBLE, redrawn.findViewById(R.id.widget_image_refresh).getVisibility());
		assertEquals(View.GONE, redrawn.findViewById(R.id.widget_progress_main).getVisibility());
	}

	@Test
	public void tappedWidgetBringsTheAppToFront() {
		widgetView(AssWidgetProvider.class, R.layout.widget_ass).findViewById(R.id.widget_container).performClick();
		ShadowLooper.idleMainLooper();
		// Only the first started activity is checked, directly rather than through openedScreen,
		// so mMain stays null.
		Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), started.getComponent().getClassName());
	}
}
