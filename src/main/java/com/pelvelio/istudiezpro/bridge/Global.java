/*
 * Static entry points that the app's proxies call with long handles. Each handle is resolved to a
 * core object through YObject.forHandle and forwarded to core classes such as Model, Settings,
 * Sync, Schedule and the list containers. In most methods, a handle that doesn't resolve to the
 * expected type yields 0, null, false or no action instead of an exception. Values cross the
 * boundary through box, which turns core objects into typed proxies, and unbox, which turns
 * proxies back into core objects. initGlobal, called from Bridge.initBridge, starts the core;
 * Bridge's timer then drives it through periodicTask.
 */
package com.pelvelio.istudiezpro.bridge;

import com.pelvelio.istudiezpro.core.Alerts;
import com.pelvelio.istudiezpro.core.Changes;
import com.pelvelio.istudiezpro.core.Core;
import com.pelvelio.istudiezpro.core.Entity;
import com.pelvelio.istudiezpro.core.GradingItem;
import com.pelvelio.istudiezpro.core.Icons;
import com.pelvelio.istudiezpro.core.Instructor;
import com.pelvelio.istudiezpro.core.Kind;
import com.pelvelio.istudiezpro.core.Listeners;
import com.pelvelio.istudiezpro.core.Model;
import com.pelvelio.istudiezpro.core.Palette;
import com.pelvelio.istudiezpro.core.Settings;
import com.pelvelio.istudiezpro.core.Strings;
import com.pelvelio.istudiezpro.core.Sync;
import com.pelvelio.istudiezpro.core.YObject;
import com.pelvelio.istudiezpro.core.AssignmentsListContainer;
import com.pelvelio.istudiezpro.core.Course;
import com.pelvelio.istudiezpro.core.CourseItemsListContainer;
import com.pelvelio.istudiezpro.core.CoursesListContainer;
import com.pelvelio.istudiezpro.core.Dates;
import com.pelvelio.istudiezpro.core.DayAssignmentsListContainer;
import com.pelvelio.istudiezpro.core.GradingScalesListContainer;
import com.pelvelio.istudiezpro.core.ListContainer;
import com.pelvelio.istudiezpro.core.Semester;
import com.pelvelio.istudiezpro.core.SemestersListContainer;
import com.pelvelio.istudiezpro.core.SharedListContainer;
import com.pelvelio.istudiezpro.core.UpcomingExamsListContainer;
import com.pelvelio.istudiezpro.model.GradingScaleSet;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Set;

public class Global
{
	/**
	 * Indices for setGlobalThemeIndex; Bridge picks THEME_DARK or THEME_LIGHT from
	 * App.isDarkTheme().
	 */
	public  static final int THEME_LIGHT = 0;
	public  static final int THEME_DARK = 1;
	
	public static final int COURSE_STAT_CLASSES_LEFT = 0;
	public static final int COURSE_STAT_EXAMS_LEFT = 1;
	public static final int COURSE_STAT_ASS_LEFT = 2;
	public static final int COURSE_STAT_ASS_LEFT_SHORT = 3;
	public static final int COURSE_STAT_ASS_PASSED = 4;
	public static final int COURSE_STAT_ASS_PASSED_SHORT = 5;
	public static final int COURSE_STAT_GRADE = 6;
	public static final int COURSE_STAT_STUDENTS = 7;
	public static final int COURSE_STAT_ATTENDANCE = 8;
	
	public static final int SYNC_EMAIL_AUTO = 0;
	public static final int SYNC_EMAIL_USER = 1;
	public static final int SYNC_EMAIL_LOGIN = 2;
	public static final int SYNC_EMAIL_CREATE = 3;
	
	/**
	 * Type ids as reported by YObject.getTypeId. Bridge.getObjectClassForClassIndex maps them to
	 * proxy classes, and box uses them to type proxies; getDBObjectTypeId returns 0, which matches
	 * none of them, for an unresolved handle.
	 */
	public static final int OBJECT_TYPE_SEMESTER = 1;
	public static final int OBJECT_TYPE_COURSE = 2;
	public static final int OBJECT_TYPE_OCCURRENCE = 3;
	public static final int OBJECT_TYPE_EXAM = 4;
	public static final int OBJECT_TYPE_DAYEVENT = 5;
	public static final int OBJECT_TYPE_ASSIGNMENT = 6;
	public static final int OBJECT_TYPE_INSTRUCTOR = 7;
	public static final int OBJECT_TYPE_HOLIDAY = 8;
	public static final int OBJECT_TYPE_GRADINGWEIGHT = 9;
	public static final int OBJECT_TYPE_GRADINGSCALE = 10;
	public static final int OBJECT_TYPE_SINGLE_EVENT = 11;
	public static final int OBJECT_TYPE_OCC_INSTR_LINK = 12;
	public static final int OBJECT_TYPE_EXAM_INSTR_LINK = 13;
	
	/**
	 * One past the highest id: 13 + 1 = 14, the size an array indexed directly by type id needs.
	 */
	public static final int OBJECT_TYPE_MAX_IDX = OBJECT_TYPE_EXAM_INSTR_LINK+1;

	public static final int VALUE_PRIORITY_NAMES = 100;
	public static final int VALUE_PRIORITY_VALUES = 101;
	public static final int VALUE_NOTIFICATION_TIMES = 102;
	public static final int VALUE_NOTIFICATION_TIMES_DIS = 103;
	
	
	
	// replaces the %@, %d and %i placeholders in order with the given arguments
	public static String getLocalizedString(String key, Object... args) {
		String localized = getLocalizedString(key);
		int cPrev = 0;
		for(Object obj:args) {
			int c = localized.indexOf("%@",cPrev);
			int c_1 = localized.indexOf("%d",cPrev);
			int c_2 = localized.indexOf("%i",cPrev);
			// c ends as the smallest non-negative of the three indices, or -1 if none occurs. The
			// first two lines fill in c when %@ is missing, and the last two lower it to an
			// earlier %d or %i.
			if(c<0) c=c_1;
			if(c<0) c=c_2;
			if(c>c_1 && c_1>=0) c = c_1;
			if(c>c_2 && c_2>=0) c = c_2;
			
			// With more arguments than placeholders, the rest are ignored; with fewer, the
			// remaining placeholders stay in the text.
			if(c<0) break;
			// A null argument shows as "?".
			String s = (obj!=null)?String.valueOf(obj.toString()):"?";
			localized = localized.substring(0, c)+ s + localized.substring(c+2, localized.length());
			// The search resumes after the inserted text, so a %d or %@ inside an argument is
			// never replaced by a later argument.
			cPrev = c+s.length();
		}
		return localized;
	}
	
	public static native void 	testMethod();
	/**
	 * False both for a handle that doesn't resolve and for a resolved object that the core reports
	 * invalid.
	 */
	public static boolean isObjectValid(long obj) {
		YObject o = YObject.forHandle(obj);
		return o != null && o.isValid();
	}
	
	/**
	 * Retain and release change the core object only when the handle resolves; an unknown handle
	 * is ignored.
	 */
	static void	retainYObject(long obj) {
		YObject o = YObject.forHandle(obj);
		if (o != null) o.retain();
	}
	static void	releaseYObject(long obj) {
		YObject o = YObject.forHandle(obj);
		if (o != null) o.release();
	}
	
	/**
	 * Last step of the main-thread hop: the core's Host.postToMain passes an id to
	 * MainThreadPoster, whose Handler calls this, and Core.runPosted receives the id back.
	 */
	public static void 	runCallbackInMainThread(long cb) {
		Core.runPosted(cb);
	}
	
	// container operations
	public static int containerGetGroupsCount(long cont) {
		ListContainer c = list(cont);
		return c != null ? c.groupsCount() : 0;
	}
	public static int containerGetGroupObjectsCount(long cont, int group) {
		ListContainer c = list(cont);
		return c != null ? c.groupCount(group) : 0;
	}
	
	/**
	 * Package-private, for ContainerProxy, whose getObjectAtIndex wraps the returned handle in a
	 * proxy under a pool.
	 */
	static int 	containerGetCount(long cont) {
		ListContainer c = list(cont);
		return c != null ? c.count() : 0;
	}
	static long 	containerGetObjectAtIndex(long cont, int idx) {
		ListContainer c = list(cont);
		// The item goes back as a handle; the result is 0 when the container doesn't resolve.
		return c != null ? YObject.handleOf(c.objectAt(idx)) : 0;
	}
	public static void containerAddListener(long cont, NativeEventCallback listener, int evt) {
		ListContainer c = list(cont);
		if (c != null) Listeners.add(c, listener, evt);
	}
	/**
	 * When the last listener is removed, the container is dropped from the Listeners registry as a
	 * source; the events, statistics and week view variants below only remove the listener.
	 */
	public static void containerRemoveListener(long cont, NativeEventCallback listener) {
		ListContainer c = list(cont);
		if (c == null) return;
		Listeners.remove(c, listener);
		if (!Listeners.hasListeners(c)) Listeners.removeSource(c);
	}
	
	public static long containerGetObjectInGroup(long cont, int group, int idx) {
		ListContainer c = list(cont);
		return c != null ? YObject.handleOf(c.objectInGroup(group, idx)) : 0;
	}
	public static void containerForceReload(long cont) {
		ListContainer c = list(cont);
		if (c != null) c.reload();
	}
	public static boolean containerContainsItem(long cont, long obj) {
		ListContainer c = list(cont);
		// The object is resolved as an Entity; the result is false when the container handle
		// doesn't resolve.
		return c != null && c.contains(entity(obj));
	}
	
	public static boolean containerTryMoveItem(long cont, int idx1, int idx2) {
		ListContainer c = list(cont);
		// A refused move returns false before periodicTask runs, so nothing is announced.
		if (c == null || !c.tryMove(idx1, idx2)) return false;
		// the list screen expects the move announced during this call (RecyclerViewAdapter.onItemMoved)
		periodicTask();
		return true;
	}
	
	static int getDBObjectTypeId(long object) {
		YObject o = YObject.forHandle(object);
		return o != null ? o.getTypeId() : 0;
	}
	
	/**
	 * startAutoreleasePool returns the pool handle that closeAutoreleasePool later needs;
	 * NativePool pairs the two calls.
	 */
	static void 	closeAutoreleasePool(long pool) {
		YObject.closePool(pool);
	}
	static long startAutoreleasePool() {
		return YObject.startPool();
	}

	public static long objectForNtfParameters(int type, String paramz) {
		return YObject.handleOf(com.pelvelio.istudiezpro.core.Notifications.objectFor(type, paramz));
	}
	public static long objectForSerialRepresentation(String rep) {
		return YObject.handleOf(Model.objectForSerialRepresentation(rep));
	}
	public static long eventForSerialRepresentation(String rep) {
		return YObject.handleOf(com.pelvelio.istudiezpro.core.Schedule.eventForRep(rep));
	}
	public static String serialRepresentationForEvent(long event) {
		com.pelvelio.istudiezpro.core.DayEvent e = YObject.forHandle(event, com.pelvelio.istudiezpro.core.DayEvent.class);
		// Null when the handle isn't a DayEvent.
		return e != null ? e.serialRepresentation() : null;
	}
	public static String serialRepresentationForObject(long object) {
		return Model.serialRepresentation(entity(object));
	}
	
	public static long 	eventsContainerGetObjectAtIndex(long container, int idx) {
		// Day event lists are resolved as DayEventsList here, not through list().
		com.pelvelio.istudiezpro.core.DayEventsList c = YObject.forHandle(container, com.pelvelio.istudiezpro.core.DayEventsList.class);
		return c != null ? YObject.handleOf(c.at(idx)) : 0;
	}
	public static void eventsContainerAddListener(long cont, NativeEventCallback listener, int evt) {
		YObject c = YObject.forHandle(cont);
		if (c != null) Listeners.add(c, listener, evt);
	}
	public static void eventsContainerRemoveListener(long cont, NativeEventCallback listener) {
		YObject c = YObject.forHandle(cont);
		if (c != null) Listeners.remove(c, listener);
	}
	
	public static long createCourseStatistics() {
		// Returned as a bare handle; Bridge.createCourseStatistics wraps it in a proxy under a
		// pool.
		return new com.pelvelio.istudiezpro.core.CourseStatistics().handle();
	}
	public static void 	courseStatisticsSetCourse(long container, long course) {
		com.pelvelio.istudiezpro.core.CourseStatistics s = YObject.forHandle(container, com.pelvelio.istudiezpro.core.CourseStatistics.class);
		if (s != null) s.setCourse(YObject.forHandle(course, Course.class));
	}
	public static void 	courseStatisticsAddListener(long container, NativeEventCallback listener, int evt) {
		YObject s = YObject.forHandle(container);
		if (s != null) Listeners.add(s, listener, evt);
	}
	public static void 	courseStatisticsRemoveListener(long container, NativeEventCallback listener) {
		YObject s = YObject.forHandle(container);
		if (s != null) Listeners.remove(s, listener);
	}
	
	public static String[] getOverviewPlaceholderStrings(int overviewId) {
		return com.pelvelio.istudiezpro.core.Schedule.placeholderStrings(overviewId);
	}
	public static Object[] courseStatisticsGetStrings(long container, int index) {
		com.pelvelio.istudiezpro.core.CourseStatistics s = YObject.forHandle(container, com.pelvelio.istudiezpro.core.CourseStatistics.class);
		// Without a resolved statistics object, two empty strings are returned, so callers can
		// read indices 0 and 1 either way.
		return s != null ? s.strings(index) : new Object[] { "", "" };
	}
		
	public static boolean courseStatisticsHasClasses(long container) {
		com.pelvelio.istudiezpro.core.CourseStatistics s = YObject.forHandle(container, com.pelvelio.istudiezpro.core.CourseStatistics.class);
		return s != null && s.hasClasses();
	}
	public static boolean courseStatisticsHasExams(long container) {
		com.pelvelio.istudiezpro.core.CourseStatistics s = YObject.forHandle(container, com.pelvelio.istudiezpro.core.CourseStatistics.class);
		return s != null && s.hasExams();
	}
	
	public static void   assignmentsContainerSetCourse(long container, long course) {
		AssignmentsListContainer c = YObject.forHandle(container, AssignmentsListContainer.class);
		// A course handle that doesn't resolve reaches setCourse as null; the same holds for the
		// other setCourse and setSemester forwarders.
		if (c != null) c.setCourse(YObject.forHandle(course, Course.class));
	}
	public static void 	assignmentsContainerSetFilterAndGrouping(long dtfAssignmentsContainer, int filterIndex, int groupingIndex) {
		AssignmentsListContainer c = YObject.forHandle(dtfAssignmentsContainer, AssignmentsListContainer.class);
		if (c != null) c.setFilterAndGrouping(filterIndex, groupingIndex);
	}
	public static int assignmentsContainerGetGrouping(long ptr) {
		AssignmentsListContainer c = YObject.forHandle(ptr, AssignmentsListContainer.class);
		return c != null ? c.getGrouping() : 0;
	}
	public static String assignmentsContainerGetHeaderText(long ptr, int group) {
		AssignmentsListContainer c = YObject.forHandle(ptr, AssignmentsListContainer.class);
		return c != null ? c.headerText(group) : null;
	}
	public static String assignmentsDayContainerGetHeaderText(long ptr, int group) {
		DayAssignmentsListContainer c = YObject.forHandle(ptr, DayAssignmentsListContainer.class);
		return c != null ? c.headerText(group) : null;
	}
	public static void assignmentsDayContainerSetTDay(long ptr, int tday) {
		DayAssignmentsListContainer c = YObject.forHandle(ptr, DayAssignmentsListContainer.class);
		if (c != null) c.setDay(tday);
	}
	public static int assignmentsDayContainerSetUseCurrentDays(long ptr) {
		DayAssignmentsListContainer c = YObject.forHandle(ptr, DayAssignmentsListContainer.class);
		// The fallback is Dates.today() rather than 0, so the caller gets today's day value when
		// the container is missing.
		return c != null ? c.useCurrentDays() : Dates.today();
	}
	public static int assignmentsDayContainerGetGroupType(long ptr, int group) {
		DayAssignmentsListContainer c = YObject.forHandle(ptr, DayAssignmentsListContainer.class);
		return c != null ? c.groupType(group) : 0;
	}
	
	public static void   courseItemsContainerSetCourse(long container, long course) {
		CourseItemsListContainer c = YObject.forHandle(container, CourseItemsListContainer.class);
		if (c != null) c.setCourse(YObject.forHandle(course, Course.class));
	}
	
	public static void	courseGradingScalesContainerSetCourse(long container, long course) {
		GradingScalesListContainer c = YObject.forHandle(container, GradingScalesListContainer.class);
		if (c != null) c.setCourse(YObject.forHandle(course, Course.class));
	}
		
	public static void 	semestersContainerSetToday(long container, int tday) {
		SemestersListContainer c = YObject.forHandle(container, SemestersListContainer.class);
		if (c != null) c.setToday(tday);
	}
	
	public static void 	coursesContainerSetSemester(long container, long semester) {
		CoursesListContainer c = YObject.forHandle(container, CoursesListContainer.class);
		if (c != null) c.setSemester(YObject.forHandle(semester, Semester.class));
	}
	
	public static int[] getWeekviewHours() {
		return com.pelvelio.istudiezpro.core.Schedule.weekviewHours();
	}
	public static int		weekViewContainerDoRender(long container, Object renderer, int w, int h, int weekEventsHeightInWeeks, int weekEventsHeightInPixels, int gap, int allDayRowH) {
		com.pelvelio.istudiezpro.core.WeekViewContainer c = YObject.forHandle(container, com.pelvelio.istudiezpro.core.WeekViewContainer.class);
		if (c == null) return 0;
		com.pelvelio.istudiezpro.widgets.WeekViewRenderer r = (com.pelvelio.istudiezpro.widgets.WeekViewRenderer) renderer;
		// The renderer must be a WeekViewRenderer, or the cast throws; its renderEvent becomes the
		// callback, and a null renderer passes null.
		return c.render(r != null ? r::renderEvent : null, w, h, gap, allDayRowH);
	}
	public static void 	weekViewContainerSetWeek(long container, int dayInWeek) {
		com.pelvelio.istudiezpro.core.WeekViewContainer c = YObject.forHandle(container, com.pelvelio.istudiezpro.core.WeekViewContainer.class);
		if (c != null) c.setWeek(dayInWeek);
	}
	public static void weekViewContainerAddListener(long container, NativeEventCallback listener, int evt) {
		YObject c = YObject.forHandle(container);
		if (c != null) Listeners.add(c, listener, evt);
	}
	public static void weekViewContainerRemoveListener(long container, NativeEventCallback listener) {
		YObject c = YObject.forHandle(container);
		if (c != null) Listeners.remove(c, listener);
	}

	public static boolean isObjectDeleted(long obj) {
		YObject o = YObject.forHandle(obj);
		// True only for an Entity that is being deleted or is no longer valid; other core objects
		// and unresolved handles count as not deleted.
		return o instanceof Entity && (((Entity) o).isDeleting() || !o.isValid());
	}
	public static boolean isObjectConnected(long obj) {
		// Connected means stored; the result is false for an unresolved handle.
		Entity e = entity(obj);
		return e != null && e.isStored();
	}
	
	public static boolean canCopyObject(long obj) {
		return Model.canCopy(entity(obj));
	}
	public static String		copyObjectRepresentation(long obj) {
		return com.pelvelio.istudiezpro.core.Clipboard.representation(entity(obj));
	}
	public static void onAlertButtonClicked(int i, long popup, long cb) {
		Alerts.answer(i, popup, cb);
	}
	
	public static void finalizeObjectChanges(long obj, ObjectFinalizedCallback cb) {
		Model.finalizeChanges(entity(obj), cb);
	}
	public static Object getObjectValue(long object, int prop, long context) {
		Entity e = entity(object);
		// The core value is boxed, so entities come back as proxies and sets as HashSets; context
		// is passed on as a raw handle.
		return e != null ? box(e.getValue(prop, context)) : null;
	}
	public static boolean setObjectValue(long object, int prop, Object value, boolean finalize) {
		Entity e = entity(object);
		// The value is unboxed first, so proxies reach the core as core objects; false when the
		// handle isn't an Entity.
		return e != null && e.setValue(prop, unbox(value), finalize);
	}
	public static Object getGlobalValue(int valueId) {
		return Model.globalValue(valueId);
	}
	
	public static native void commitObjectChangesIfNeeded(long obj);
	public static void revertObjectChanges(long obj) {
		Entity e = entity(obj);
		if (e != null) e.revert();
	}
	
	public static void deleteObjectWithConfirmation(long obj, ObjectInteractionCallback obi) {
		Model.deleteWithConfirmation(entity(obj), obi);
	}
	public static native void deleteObject(long obj);
	
	public static String getObjectUID(long obj) {
		Entity e = entity(obj);
		// Null for a handle that isn't an Entity.
		return e != null ? e.getUid() : null;
	}
	
	// settings operations
	public static void 	settingsSynchronize() {
		// settings are stored as they are set
	}
	
	public static int getSettingInt(int id) {
		return Settings.getInt(id);
	}
	public static String getSettingString(int id) {
		return Settings.getString(id);
	}
	public static boolean getSettingBool(int id) {
		return Settings.getBool(id);
	}
	public static Object getSettingObject(int id) {
		return box(Settings.get(id));
	}
	public static float getSettingFloat(int id) {
		return Settings.getFloat(id);
	}
	public static void setSettingInt(int value, int id, ConfirmationCallback confirmCallback) {
		Settings.set(id, value);
		// The callback, when given, is called with true right after storing, before this method
		// returns.
		if (confirmCallback != null) confirmCallback.onOpertionConfirmedCB(true);
	}
	public static void setSettingBool(boolean value, int id) {
		Settings.set(id, value);
	}
	public static void setSettingString(String value, int id) {
		Settings.set(id, value);
	}
	
	public static boolean dbHasObjectOfType(int type) {
		return Model.hasObjectOfType(type);
	}
	
	public static String getLocalizedString(String key) {
		return Strings.get(key);
	}
	
	public static void setGlobalThemeIndex(int themeIdx) {
		Core.setTheme(themeIdx);
	}
	
	public static int getIntColorForColorIndex(int colorIndex) {
		return Palette.color(colorIndex);
	}
	public static boolean flushDefferredCompletions(boolean extensive) {
		return GradingItem.flushDeferredCompletions(extensive);
	}
	
	static {
		// The core's sync talks HTTP through UrlConnectionBridge, as the native side did.
		Sync.sHttp = (id, url, method, params, body) -> {
			UrlConnectionBridge conn = new UrlConnectionBridge(url, method, id);
			// The null check is part of the loop condition, so null params adds no parameters.
			for (int i = 0; params != null && i < params.length; i += 2)
				conn.appendParameter(params[i], params[i + 1]);
			if (body != null)
				conn.setBody(body);
			conn.fetch();
		};
	}
	
	/**
	 * The account state lives in the core's database, read at init; the first sync waits for
	 * the full-version token (syncStoreFullVersionToken).
	 */
	public static void 	syncInitializeAndResume() {
	}
	
	/**
	 * No caller; the licence server stand-in never grants anything to store.
	 */
	public  static void 	syncStoreLicResponses(String q, String a) {
	}
	public static void syncStoreFullVersionToken(String token) {
		Sync.storeFullVersionToken(token);
	}
	public static String syncVcalString(boolean forced) {
		return Sync.vcalString();
	}
	public static void syncQueryVcalKey(boolean forced, SyncCallback cb) {
		Sync.queryVcalKey(forced, cb);
	}
	public static void syncRestorePassword(String email, SyncCallback cb) {
		Sync.restorePassword(email, cb);
	}
	public static boolean syncIsLoggedIn() {
		return Sync.isLoggedIn();
	}
	public static void syncDoSync(boolean forced, SyncCallback callback) {
		Sync.doSync(forced, callback);
	}
	public static void syncLogout() {
		Sync.logout();
	}
	public static String syncLastEmail(int type) {
		return Sync.lastEmail(type);
	}
	
	static void		finalizeGlobal() {
		// Called from Bridge.finalizeBridge after the timer has been removed.
		Core.finish();
	}
	public static void 	settingsRestorePhrases() {
		for (int id = 103; id <= 105; id++)
			Settings.reset(id);
	}
	
	public static int 	eventsContainerGetCount(long container) {
		com.pelvelio.istudiezpro.core.DayEventsList c = YObject.forHandle(container, com.pelvelio.istudiezpro.core.DayEventsList.class);
		return c != null ? c.count() : 0;
	}
	static long 	createDayEventsContainer() {
		// Each create method returns the new core object's handle, which the matching Bridge
		// factory wraps in a proxy.
		return new com.pelvelio.istudiezpro.core.DayEventsList().handle();
	}
	static long 	createSemestersContainer() {
		return new SemestersListContainer().handle();
	}
	static long 	createCoursesContainer() {
		// The flat and grouped course lists differ only in the flag passed to
		// CoursesListContainer: false here, true below.
		return new CoursesListContainer(false).handle();
	}
	static long	createGrouppedCoursesContainer() {
		return new CoursesListContainer(true).handle();
	}
	static long	createCourseItemsContainer() {
		return new CourseItemsListContainer().handle();
	}
	static long 	createCourseGradingScales() {
		return new GradingScalesListContainer().handle();
	}
	static long 	createAssignmentsContainer() {
		return new AssignmentsListContainer().handle();
	}
	static long 	createDayAssignmentsContainer() {
		return new DayAssignmentsListContainer().handle();
	}
	
	
	public static long createWeekViewContainer() {
		return new com.pelvelio.istudiezpro.core.WeekViewContainer().handle();
	}
	
	public static Object createDayInfo(int daysFromToday) {
		com.pelvelio.istudiezpro.core.Schedule.DayMarks m = com.pelvelio.istudiezpro.core.Schedule.dayMarks(daysFromToday);
		com.pelvelio.istudiezpro.model.DayInfoPointData[] points = null;
		// Each day colour becomes a point whose other fields are 0, false and false; a day without
		// colours gets null points rather than an empty array.
		if (m.colors != null) {
			points = new com.pelvelio.istudiezpro.model.DayInfoPointData[m.colors.length];
			for (int i = 0; i < points.length; i++)
				points[i] = new com.pelvelio.istudiezpro.model.DayInfoPointData(m.colors[i], 0, false, false);
		}
		return new com.pelvelio.istudiezpro.model.DayInfo(m.hasAssignments, m.hasExams, m.isHoliday, points);
	}
	
	static long 	sharedInstructorsContainer() {
		// The shared container is chosen by object type; Bridge keeps one instructor list and one
		// holiday list for the process.
		return new SharedListContainer(Global.OBJECT_TYPE_INSTRUCTOR).handle();
	}
	static long 	sharedHolidaysContainer() {
		return new SharedListContainer(Global.OBJECT_TYPE_HOLIDAY).handle();
	}
	
	public static String[] stringsForModelStringsContainer(int type) {
		return ListContainer.distinctStrings(type);
	}
	
	public static Object[] getAllIcons() {
		return Icons.all();
	}
	
	public static Object findWeekViewEvent(long container, int x, int y, boolean allDay) {
		com.pelvelio.istudiezpro.core.WeekViewContainer c = YObject.forHandle(container, com.pelvelio.istudiezpro.core.WeekViewContainer.class);
		com.pelvelio.istudiezpro.core.WeekViewLayout.Item it = c != null ? c.find(x, y, allDay) : null;
		// Returns the hit item's rectangle, the allDay flag as passed in, and its event boxed into
		// a proxy; null when nothing is at (x, y) or the container is missing.
		return it != null ? new SingleEventInfo(it.x, it.y, it.w, it.h, allDay, box(it.event)) : null;
	}
	public static int getNextNotificationTime() {
		return com.pelvelio.istudiezpro.core.Notifications.nextTime();
	}
	public static long getSignalingEntitiesMask() {
		return Changes.signalingMask();
	}
	
	public static void enumerateCurrentNotifications(NotificationEnumCallback cb, boolean alerts) {
		// the receiver reads (alarm name, title, text, type and flags, UID)
		com.pelvelio.istudiezpro.core.Notifications.enumerateDue(n -> cb.enumerateNotification(n.rep, n.title, n.text, n.type, n.uid), alerts);
	}
	public static boolean pasteDataInContext(int type, String data, long context, Object copyCallback) {
		// A context handle that doesn't resolve reaches the core as null.
		return com.pelvelio.istudiezpro.core.Clipboard.paste(type, data, YObject.forHandle(context), copyCallback);
	}
	public static long createUpcomingExamsContainer() {
		return new UpcomingExamsListContainer().handle();
	}
	public static void externalCalendarsWereChanged() {
		com.pelvelio.istudiezpro.core.Schedule.externalCalendarsChanged();
	}
	public static void dbDeleteAllData(boolean keepSettings) {
		// callers pass true for "also delete the synced copy"
		com.pelvelio.istudiezpro.core.Backup.deleteAll(keepSettings);
	}
	public static void dbLoadSampleData() {
		com.pelvelio.istudiezpro.core.Backup.loadSample();
	}

	public static String 	createBackupFile() {
		return com.pelvelio.istudiezpro.core.Backup.writeFile();
	}
	public static Object[] 	getBackupInfo(String data) {
		return com.pelvelio.istudiezpro.core.Backup.info(data);
	}
	public static boolean loadBackupFile(String path) {
		return com.pelvelio.istudiezpro.core.Backup.load(path);
	}
	public static boolean 	dbHasData() {
		return Model.hasData();
	}

	public static void syncLoginUser(String email, String password, SyncCallback cb) {
		Sync.loginUser(email, password, cb);
	}
	public static void syncCreateAccount(String email, String password, SyncCallback cb) {
		Sync.createAccount(email, password, cb);
	}
	public static int[] getDBObjectsCount() {
		return Model.counts();
	}
	
	public static long createNewObject(int objectType, long preferableColor, long proxyContext) {
		return YObject.handleOf(Core.createNewObject(objectType, preferableColor, proxyContext));
	}
	
	// connection operations
	public static void 	closeNativeConnection(long connection) {
		Sync.onConnectionClosed(connection);
	}
	public static void 	passDataToNativeConnection(long connection, byte[] data, int length) {
		Sync.onConnectionData(connection, data, length);
	}
	/**
	 * Sent only with a body, an error status's too; the body tells the rest.
	 */
	public static void 	passHeaderToNativeConnection(long connection, int status, String[] headers) {
	}

	public static Object getDayEventValue(long event, int valueIdx) {
		com.pelvelio.istudiezpro.core.DayEvent e = YObject.forHandle(event, com.pelvelio.istudiezpro.core.DayEvent.class);
		// The event's value is boxed like object values, so entities come back as proxies.
		return e != null ? box(e.value(valueIdx)) : null;
	}
	public static void setDayEventValue(long event, int valueIdx, Object val) {
		com.pelvelio.istudiezpro.core.DayEvent e = YObject.forHandle(event, com.pelvelio.istudiezpro.core.DayEvent.class);
		if (e != null) e.setValue(valueIdx, val);
	}

	public static void dayEventsContainerSetTDay(long cont, int tday) {
		com.pelvelio.istudiezpro.core.DayEventsList c = YObject.forHandle(cont, com.pelvelio.istudiezpro.core.DayEventsList.class);
		if (c != null) c.setTDay(tday);
	}
	public static int[] dayEventsContainerGetRanges(long cont) {
		com.pelvelio.istudiezpro.core.DayEventsList c = YObject.forHandle(cont, com.pelvelio.istudiezpro.core.DayEventsList.class);
		// Without a resolved list, the fallback is four pairs of -1 and 0.
		return c != null ? c.getRanges() : new int[] { -1, 0, -1, 0, -1, 0, -1, 0 };
	}
	public static void dayEventsContainerAddRangesListener(long cont, NativeEventCallback listener, int evt) {
		com.pelvelio.istudiezpro.core.DayEventsList c = YObject.forHandle(cont, com.pelvelio.istudiezpro.core.DayEventsList.class);
		// Ranges listeners attach to the list's ranges() object rather than the list itself, and
		// are removed from the same object.
		if (c != null) Listeners.add(c.ranges(), listener, evt);
	}
	public static void dayEventsContainerRemoveRangesListener(long cont, NativeEventCallback listener) {
		com.pelvelio.istudiezpro.core.DayEventsList c = YObject.forHandle(cont, com.pelvelio.istudiezpro.core.DayEventsList.class);
		if (c != null) Listeners.remove(c.ranges(), listener);
	}
	
	public static void dbDidErasedAddListener(NativeEventCallback listener, int evt) {
		// These global listeners register against fixed Listeners keys instead of a handle; of the
		// keys used here, only DB_ERASED, UIDS and GRADE_SETTINGS have removal methods.
		Listeners.add(Listeners.DB_ERASED, listener, evt);
	}
	public static void dbDidErasedRemoveListener(NativeEventCallback listener) {
		Listeners.remove(Listeners.DB_ERASED, listener);
	}
	
	public static void addUidsChangedListener(NativeEventCallback listener, int evt) {
		Listeners.add(Listeners.UIDS, listener, evt);
	}
	public static void removeUidsChangedListener(NativeEventCallback listener) {
		Listeners.remove(Listeners.UIDS, listener);
	}
	public static void addEventsCacheChangedListener(NativeEventCallback listener, int evt) {
		Listeners.add(Listeners.EVENTS_CACHE, listener, evt);
	}
	public static void addDBEntitiesChangedListener(NativeEventCallback listener, int evt) {
		Listeners.add(Listeners.DB_ENTITIES, listener, evt);
	}
	public static void addNotificationsChangedListener(NativeEventCallback listener, int evt) {
		Listeners.add(Listeners.NOTIFICATIONS, listener, evt);
	}
	public static void addDBParametersChangedListener(NativeEventCallback listener, int evt) {
		Listeners.add(Listeners.DB_PARAMETERS, listener, evt);
	}
	
		
	public static void settingsAddOnGradeChangeListener(NativeEventCallback listener, int evt) {
		Listeners.add(Listeners.GRADE_SETTINGS, listener, evt);
	}
	public static void settingsRemoveOnGradeChangeListener(NativeEventCallback listener) {
		Listeners.remove(Listeners.GRADE_SETTINGS, listener);
	}
	
	public static void cancelDayEvent(long obj) {
		com.pelvelio.istudiezpro.core.DayEvent e = YObject.forHandle(obj, com.pelvelio.istudiezpro.core.DayEvent.class);
		if (e != null) com.pelvelio.istudiezpro.core.DayEventData.cancel(e);
	}
	public static void convertClassToExam(long obj, ObjectInteractionCallback cb) {
		// An unresolved handle reaches the core as null; the outcome comes back through cb.
		com.pelvelio.istudiezpro.core.Schedule.convertToExam(YObject.forHandle(obj, com.pelvelio.istudiezpro.core.DayEvent.class), cb);
	}
	
	public static long createEventProxyForExam(long exam) {
		// The core's event is returned as a handle, which Bridge.createEventProxyForExam wraps
		// under a pool.
		return YObject.handleOf(com.pelvelio.istudiezpro.core.Schedule.eventForExam(YObject.forHandle(exam, com.pelvelio.istudiezpro.core.Exam.class)));
	}
	
	static void 	initGlobal(String datapath, Object locator, Object callbacks, int firstDayOfWeek, String timepattern, String lang, String country, String loc, String timezone) {
		// locator and callbacks must be the ResourceLoader and SysCallbacks that Bridge builds, or
		// the casts throw; the Host made here is how the core reaches resources, alerts and the
		// main thread.
		Core.init(datapath, new Host((ResourceLoader) locator, (SysCallbacks) callbacks), firstDayOfWeek, timepattern, lang, country, loc, timezone);
	}
	static String 	getICUDataFileName() {
		// Bridge uses this both as the raw resource name and as the base of the unpacked file
		// name, icu_data.dat.
		return "icu_data";
	}
	static void 	periodicTask() {
		// Called by Bridge's timer 20 ms after each previous run, and directly by
		// containerTryMoveItem.
		Core.periodicTask();
	}
	
	public static String getSortedInstructorNamesString(long[] lPtrs) {
		// A null array gives an empty list; a handle that isn't an Instructor is added as null.
		ArrayList<Entity> l = new ArrayList<>();
		if (lPtrs != null)
			for (long h : lPtrs)
				l.add(YObject.forHandle(h, Instructor.class));
		return Instructor.sortedNames(l);
	}
	
	public static void saveGradingScales(int subto, float minVal, float maxVal, String uid, GradingScaleSet.GradingScaleItem[] values, boolean isFmt) {
		com.pelvelio.istudiezpro.core.GradeScales.Item[] items = null;
		// Each GradingScaleItem is copied field by field into a core item; null values pass null
		// items to save.
		if (values != null) {
			items = new com.pelvelio.istudiezpro.core.GradeScales.Item[values.length];
			for (int i = 0; i < values.length; i++)
				items[i] = new com.pelvelio.istudiezpro.core.GradeScales.Item(values[i].itemId, values[i].name, values[i].minValue, values[i].maxValue);
		}
		com.pelvelio.istudiezpro.core.GradeScales.save(subto, minVal, maxVal, uid, items, isFmt);
	}

	public static void addExternalCalEvent(long start, long end, long tommorow_idx, int minutes_start, int minutes_end, int y, int m, String t, int flags, String location, String description, String calUid, boolean confirmed_attendee) {
		// (sink, instance id, event id, start TDay, start minute, end TDay, end minute, calendar
		// name, colour, title, description, location, all day)
		com.pelvelio.istudiezpro.core.DayEvent.External x = new com.pelvelio.istudiezpro.core.DayEvent.External();
		x.instanceId = end;
		x.eventId = tommorow_idx;
		x.startTDay = minutes_start;
		x.startMinute = minutes_end;
		x.endTDay = y;
		x.endMinute = m;
		x.calendarName = t;
		x.color = flags;
		x.title = location;
		x.description = description;
		x.location = calUid;
		x.allDay = confirmed_attendee;
		com.pelvelio.istudiezpro.core.Schedule.addExternal(start, x);
	}

	private static ListContainer list(long h) {
		return YObject.forHandle(h, ListContainer.class);
	}

	// Glue helpers: handles to core objects, core values to the proxies that the callers cast.

	private static Entity entity(long h) {
		// Every Entity-taking method resolves through this, so a handle that isn't an Entity
		// becomes null before the core call.
		return YObject.forHandle(h, Entity.class);
	}

	/** Entities become proxies; typed entity arrays become typed proxy arrays; sets become HashSets. */
	static Object box(Object v) {
		// ScaleSet is tested first and becomes a GradingScaleSet; the other cases follow in order,
		// and anything unmatched is returned as it is.
		if (v instanceof com.pelvelio.istudiezpro.core.GradeScales.ScaleSet)
			return scaleSet((com.pelvelio.istudiezpro.core.GradeScales.ScaleSet) v);
		// Map values are boxed, while keys are kept as they are.
		if (v instanceof java.util.Map) {
			java.util.HashMap<Object, Object> r = new java.util.HashMap<>();
			for (java.util.Map.Entry<?, ?> en : ((java.util.Map<?, ?>) v).entrySet())
				r.put(en.getKey(), box(en.getValue()));
			return r;
		}
		if (v instanceof YObject) {
			YObject o = (YObject) v;
			// The proxy class comes from the object's own type id; for example, type 4 gives
			// ExamObject.
			return ObjectProxy.proxyForPointer(o.handle(), Bridge.getObjectClassForClassIndex(o.getTypeId()));
		}
		if (v instanceof YObject[]) {
			YObject[] a = (YObject[]) v;
			// The element class comes from the array's component class, so even an empty array
			// becomes a proxy array of the right class; each element is then boxed.
			Class c = Bridge.getObjectClassForClassIndex(Kind.typeIdOf(a.getClass().getComponentType()));
			Object[] r = (Object[]) Array.newInstance(c, a.length);
			for (int i = 0; i < a.length; i++)
				r[i] = box(a[i]);
			return r;
		}
		if (v instanceof Set) {
			// Sets become HashSets, so iteration order isn't kept.
			HashSet<Object> r = new HashSet<>();
			for (Object o : (Set<?>) v)
				r.add(box(o));
			return r;
		}
		return v;
	}

	/** A letter set as the grading screens read it (course 10107, setting 2000). */
	private static GradingScaleSet scaleSet(com.pelvelio.istudiezpro.core.GradeScales.ScaleSet s) {
		// Items are copied in list order. A custom set is built from the items alone; any other
		// set keeps its id and name and receives the items one by one through insertItem.
		GradingScaleSet.GradingScaleItem[] items = new GradingScaleSet.GradingScaleItem[s.items.size()];
		for (int i = 0; i < items.length; i++) {
			com.pelvelio.istudiezpro.core.GradeScales.Item it = s.items.get(i);
			items[i] = new GradingScaleSet.GradingScaleItem(it.id, it.name, it.min, it.max);
		}
		if (s.isCustom()) return new GradingScaleSet(items);
		GradingScaleSet r = new GradingScaleSet(s.id, s.name);
		for (GradingScaleSet.GradingScaleItem it : items)
			r.insertItem(it);
		return r;
	}

	/** Proxies become core objects, also inside sets and object arrays. */
	static Object unbox(Object v) {
		// The reverse of box for values sent by setters: only proxies, sets and plain Object[]
		// arrays are converted, and maps pass through unchanged.
		if (v instanceof ObjectProxy)
			return YObject.forHandle(((ObjectProxy) v).ptr());
		if (v instanceof Set) {
			// LinkedHashSet keeps the caller's iteration order.
			LinkedHashSet<Object> r = new LinkedHashSet<>();
			for (Object o : (Set<?>) v)
				r.add(unbox(o));
			return r;
		}
		// This is an exact class test, so an ObjectProxy[] or String[] isn't matched and is passed
		// on unchanged.
		if (v != null && v.getClass() == Object[].class) {
			Object[] a = (Object[]) v;
			Object[] r = new Object[a.length];
			for (int i = 0; i < a.length; i++)
				r[i] = unbox(a[i]);
			return r;
		}
		return v;
	}

	/** What the core asks of the app, served by the loader and callbacks given to initGlobal. */
	static class Host implements Core.Host {
		final ResourceLoader mLoader;
		final SysCallbacks mCallbacks;

		Host(ResourceLoader loader, SysCallbacks callbacks) {
			mLoader = loader;
			mCallbacks = callbacks;
		}

		public byte[] loadResource(String name) { return mLoader.loadResource(name); }
		public boolean resourceIsAvailable(String name) { return mLoader.resourceIsAvailable(name); }
		public void displayAlert(String title, String message, String[] buttons, long callback, long context, int alertType) {
			mCallbacks.displayAlert(title, message, buttons, callback, context, alertType);
		}
		public void postToMain(long id) { MainThreadPoster.runCallbackInMainThread(id); }
		public void openURL(String url) { mCallbacks.openURL(url); }
		public void showSyncUI(int action) { mCallbacks.showSyncUI(action); }
		public boolean trySync() { return mCallbacks.trySync(); }
		public String getDeviceUID() { return mCallbacks.getDeviceUID(); }
		public String getDeviceName() { return mCallbacks.getDeviceName(); }
	}
}
