package com.pelvelio.istudiezpro.user_widgets;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;
import android.widget.TextView;

import com.pelvelio.istudiezpro.R;
import com.pelvelio.istudiezpro.model.AssignmentObject;
import com.pelvelio.istudiezpro.model.CourseObject;
import com.pelvelio.istudiezpro.model.ModelUtils;
import com.pelvelio.istudiezpro.model.OccurrenceObject;
import com.pelvelio.istudiezpro.model.SemesterObject;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/** The home-screen widgets as a launcher shows them: a widget is added, its service gives the rows. */
@RunWith(RobolectricTestRunner.class)
public class WidgetsTest {
	int mToday = ModelUtils.getTDayForToday();
	CourseObject mCourse;

	@Before
	public void setUp() {
		SemesterObject semester = SemesterObject.createSemester();
		semester.setValueNamed(mToday - 10, SemesterObject.PROP_START, true);
		semester.setValueNamed(mToday + 10, SemesterObject.PROP_END, true);
		semester.storeChanges(null);
		mCourse = CourseObject.createCourse(semester);
		mCourse.setName("Algebra", false);
	}

	/** Adds a widget of the provider, then asks the widget's service for its rows. */
	RemoteViewsService.RemoteViewsFactory addWidget(Class provider, int layout, Class service) {
		Context context = RuntimeEnvironment.getApplication();
		int id = shadowOf(AppWidgetManager.getInstance(context)).createWidget(provider, layout);
		ShadowLooper.idleMainLooper();
		Intent intent = new Intent(context, service).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id);
		RemoteViewsService.RemoteViewsFactory factory = ((RemoteViewsService) Robolectric.setupService(service)).onGetViewFactory(intent);
		factory.onCreate();
		factory.onDataSetChanged();
		return factory;
	}

	static String text(RemoteViews row, int id) {
		Context context = RuntimeEnvironment.getApplication();
		View view = row.apply(context, new FrameLayout(context));
		return ((TextView) view.findViewById(id)).getText().toString();
	}

	@Test
	public void todayWidgetListsTodaysClass() {
		OccurrenceObject o = OccurrenceObject.createOccurrence(mCourse, true, mToday);
		o.setValueNamed(OccurrenceObject.TYPE_SINGLE, OccurrenceObject.PROP_TYPE, true);
		o.setValueNamed(0, OccurrenceObject.PROP_FROM, true);
		o.setValueNamed(24 * 3600 - 60, OccurrenceObject.PROP_TO, true);
		o.storeChanges(null);

		RemoteViewsService.RemoteViewsFactory factory = addWidget(MainWidgetProvider.class, R.layout.widget_main, MainWidgetService.class);
		assertEquals(1, factory.getCount());
		assertEquals("Algebra", text(factory.getViewAt(0), R.id.widget_label_title));
	}

	@Test
	public void assignmentsWidgetListsTodaysAssignment() {
		AssignmentObject assignment = AssignmentObject.createAssignment(mCourse, mToday);
		assignment.setValueNamed("Essay", AssignmentObject.PROP_TITLE, true);
		assignment.storeChanges(null);

		RemoteViewsService.RemoteViewsFactory factory = addWidget(AssWidgetProvider.class, R.layout.widget_ass, AssWidgetService.class);
		assertEquals(1, factory.getCount());
		assertEquals("Essay", text(factory.getViewAt(0), R.id.widget_label_title));
	}
}
