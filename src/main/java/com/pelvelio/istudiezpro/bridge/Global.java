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
import com.pelvelio.istudiezpro.model.GradingScaleSet;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * JNI entry points into the "Model" library. The int constants must match the values the native
 * side uses.
 */
public class Global
{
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
	 * These ids must match what getDBObjectTypeId returns. NotificationEnumCallback reuses 4 and 6
	 * for exams and assignments.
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
	 * One past the last type id, 13 + 1 = 14, so arrays indexed by type id need this length.
	 */
	public static final int OBJECT_TYPE_MAX_IDX = OBJECT_TYPE_EXAM_INSTR_LINK+1;

	/**
	 * Value ids start at 100, above the object type ids.
	 */
	public static final int VALUE_PRIORITY_NAMES = 100;
	public static final int VALUE_PRIORITY_VALUES = 101;
	public static final int VALUE_NOTIFICATION_TIMES = 102;
	public static final int VALUE_NOTIFICATION_TIMES_DIS = 103;
	
	
	
	// replaces the %@, %d and %i placeholders in order with the given arguments
	public static String getLocalizedString(String key, Object... args) {
		// A call with only a key resolves to the native overload, not this one, because
		// fixed-arity methods win over varargs.
		String localized = getLocalizedString(key);
		int cPrev = 0;
		for(Object obj:args) {
			int c = localized.indexOf("%@",cPrev);
			int c_1 = localized.indexOf("%d",cPrev);
			int c_2 = localized.indexOf("%i",cPrev);
			// Picks the earliest of the three placeholders; indexOf gives -1 for one that is
			// absent.
			if(c<0) c=c_1;
			if(c<0) c=c_2;
			if(c>c_1 && c_1>=0) c = c_1;
			if(c>c_2 && c_2>=0) c = c_2;
			
			// Stops when no placeholders remain, so extra arguments are ignored.
			if(c<0) break;
			// A null argument is written as "?". Example: "%@ of %d" with ("3", 5) gives "3 of 5".
			localized = localized.substring(0, c)+ ((obj!=null)?obj.toString():"?") + localized.substring(c+2, localized.length());
			cPrev = c+2;
		}
		return localized;
	}
	
	public static native void 	testMethod();
	public static boolean isObjectValid(long obj) {
		YObject o = YObject.forHandle(obj);
		return o != null && o.isValid();
	}
	
	/**
	 * Retain and release must be paired for every native object a proxy keeps. Both are
	 * package-private to the bridge.
	 */
	static void	retainYObject(long obj) {
		YObject o = YObject.forHandle(obj);
		if (o != null) o.retain();
	}
	static void	releaseYObject(long obj) {
		YObject o = YObject.forHandle(obj);
		if (o != null) o.release();
	}
	
	public static void 	runCallbackInMainThread(long cb) {
		Core.runPosted(cb);
	}
	
	// container operations
	public static native int containerGetGroupsCount(long cont);
	public static native int containerGetGroupObjectsCount(long cont, int group);
	
	static native int 	containerGetCount(long cont);
	static native long 	containerGetObjectAtIndex(long cont, int idx);
	/**
	 * A listener is removed by passing the same callback object that was added.
	 */
	public static native void containerAddListener(long cont, NativeEventCallback cont2, int evt);
	public static native void containerRemoveListener(long cont, NativeEventCallback cont2);
	
	public static native long containerGetObjectInGroup(long cont, int group, int idx);
	public static native void containerForceReload(long cont);
	public static native boolean containerContainsItem(long cont, long obj);
	
	public static native boolean containerTryMoveItem(long cont, int idx1, int idx2);
	
	static int getDBObjectTypeId(long object) {
		YObject o = YObject.forHandle(object);
		return o != null ? o.getTypeId() : 0;
	}
	
	static void 	closeAutoreleasePool(long pool) {
		YObject.closePool(pool);
	}
	/**
	 * The returned handle must be passed back to closeAutoreleasePool exactly as received.
	 */
	static long startAutoreleasePool() {
		return YObject.startPool();
	}

	public static native long objectForNtfParameters(int type, String paramz);
	public static long objectForSerialRepresentation(String rep) {
		return YObject.handleOf(Model.objectForSerialRepresentation(rep));
	}
	public static native long eventForSerialRepresentation(String rep);
	public static native String serialRepresentationForEvent(long event);
	public static String serialRepresentationForObject(long object) {
		return Model.serialRepresentation(entity(object));
	}
	
	public static native long 	eventsContainerGetObjectAtIndex(long container, int idx);
	public static native void eventsContainerAddListener(long cont, NativeEventCallback cont2, int evt);
	public static native void eventsContainerRemoveListener(long cont, NativeEventCallback cont2);
	
	public static native long createCourseStatistics();
	public static native void 	courseStatisticsSetCourse(long container, long course);
	public static native void 	courseStatisticsAddListener(long container, NativeEventCallback cont2, int evt);
	public static native void 	courseStatisticsRemoveListener(long container, NativeEventCallback cont2);
	
	public static native String[] getOverviewPlaceholderStrings(int overviewId);
	public static native Object[] courseStatisticsGetStrings(long container, int index);
		
	public static native boolean courseStatisticsHasClasses(long container);
	public static native boolean courseStatisticsHasExams(long container);
	
	public static native void   assignmentsContainerSetCourse(long container, long course);
	public static native void 	assignmentsContainerSetFilterAndGrouping(long dtfAssignmentsContainer, int filterIndex, int groupingIndex);
	public static native int assignmentsContainerGetGrouping(long ptr);
	public static native String assignmentsContainerGetHeaderText(long ptr, int group);
	public static native String assignmentsDayContainerGetHeaderText(long ptr, int group);
	public static native void assignmentsDayContainerSetTDay(long ptr, int tday);
	public static native int assignmentsDayContainerSetUseCurrentDays(long ptr);
	public static native int assignmentsDayContainerGetGroupType(long ptr, int group);
	
	public static native void   courseItemsContainerSetCourse(long container, long course);
	
	public static native void	courseGradingScalesContainerSetCourse(long container, long course);
		
	public static native void 	semestersContainerSetToday(long container, int tday);
	
	public static native void 	coursesContainerSetSemester(long container, long semester);
	
	public static native int[] getWeekviewHours();
	public static native int		weekViewContainerDoRender(long obj, Object Localizator, int x, int y, int weekEventsHeightInWeeks, int weekEventsHeightInPixels, int tilt_angle, int tilt_direction);
	public static native void 	weekViewContainerSetWeek(long container, int dayInWeek);
	public static native void weekViewContainerAddListener(long container, NativeEventCallback cont2, int evt);
	public static native void weekViewContainerRemoveListener(long container, NativeEventCallback cont2);

	public static boolean isObjectDeleted(long obj) {
		YObject o = YObject.forHandle(obj);
		return o instanceof Entity && (((Entity) o).isDeleting() || !o.isValid());
	}
	public static boolean isObjectConnected(long obj) {
		Entity e = entity(obj);
		return e != null && e.isStored();
	}
	
	public static boolean canCopyObject(long obj) {
		return Model.canCopy(entity(obj));
	}
	public static native String		copyObjectRepresentation(long obj);
	public static void onAlertButtonClicked(int i, long popup, long cb) {
		Alerts.answer(i, popup, cb);
	}
	
	public static void finalizeObjectChanges(long obj, ObjectFinalizedCallback cb) {
		Model.finalizeChanges(entity(obj), cb);
	}
	public static Object getObjectValue(long object, int value, long context) {
		Entity e = entity(object);
		return e != null ? box(e.getValue(value, context)) : null;
	}
	public static boolean setObjectValue(long object, int value, Object context, boolean finalize) {
		Entity e = entity(object);
		return e != null && e.setValue(value, unbox(context), finalize);
	}
	public static Object getGlobalValue(int value) {
		return Model.globalValue(value);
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
		return e != null ? e.getUid() : null;
	}
	
	// settings operations
	public static void 	settingsSynchronize() {
		// settings are stored as they are set
	}
	
	public static int getSettingInt(int value) {
		return Settings.getInt(value);
	}
	public static String getSettingString(int value) {
		return Settings.getString(value);
	}
	public static boolean getSettingBool(int value) {
		return Settings.getBool(value);
	}
	public static Object getSettingObject(int value) {
		return Settings.get(value);
	}
	public static float getSettingFloat(int value) {
		return Settings.getFloat(value);
	}
	/**
	 * The result is delivered through confirmCallback.
	 */
	public static void setSettingInt(int value, int v2, ConfirmationCallback confirmCallback) {
		Settings.set(v2, value);
		if (confirmCallback != null) confirmCallback.onOpertionConfirmedCB(true);
	}
	public static void setSettingBool(boolean value, int v2) {
		Settings.set(v2, value);
	}
	public static void setSettingString(String value, int v2) {
		Settings.set(v2, value);
	}
	
	public static boolean dbHasObjectOfType(int value) {
		return Model.hasObjectOfType(value);
	}
	
	public static String getLocalizedString(String key) {
		return Strings.get(key);
	}
	
	public static void setGlobalThemeIndex(int themeIdx) {
		Core.setTheme(themeIdx);
	}
	
	public static int getIntColorForColorIndex(int color) {
		return Palette.color(color);
	}
	/**
	 * Bridge calls this with false right after initGlobal.
	 */
	public static boolean flushDefferredCompletions(boolean extensive) {
		return GradingItem.flushDeferredCompletions(extensive);
	}
	
	static {
		// The core's sync talks HTTP through UrlConnectionBridge, as the native side did.
		Sync.sHttp = (id, url, method, params, body) -> {
			UrlConnectionBridge conn = new UrlConnectionBridge(url, method, id);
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
		Core.finish();
	}
	public static void 	settingsRestorePhrases() {
		for (int id = 103; id <= 106; id++)
			Settings.reset(id);
	}
	
	public static native int 	eventsContainerGetCount(long container);
	static native long 	createDayEventsContainer();
	static native long 	createSemestersContainer();
	static native long 	createCoursesContainer();
	static native long	createGrouppedCoursesContainer();
	static native long	createCourseItemsContainer();
	static native long 	createCourseGradingScales();
	static native long 	createAssignmentsContainer();
	static native long 	createDayAssignmentsContainer();
	
	
	public static native long createWeekViewContainer();
	
	public static native Object createDayInfo(int daysFromToday);
	
	static native long 	sharedInstructorsContainer();
	static native long 	sharedHolidaysContainer();
	
	public static native String[] stringsForModelStringsContainer(int type);
	
	public static Object[] getAllIcons() {
		return Icons.all();
	}
	
	public static native Object findWeekViewEvent(long obj, int offset, int tilt_direction, boolean inner);
	public static native int getNextNotificationTime();
	public static long getSignalingEntitiesMask() {
		return Changes.signalingMask();
	}
	
	public static native void enumerateCurrentNotifications(NotificationEnumCallback cb, boolean alerts);
	public static native boolean pasteDataInContext(int type, String data, long context, Object copyCallback);
	public static native long createUpcomingExamsContainer();
	public static native void externalCalendarsWereChanged();
	public static native void dbDeleteAllData(boolean keepSettings);
	public static native void dbLoadSampleData();

	public static native String 	createBackupFile();
	public static native Object[] 	getBackupInfo(String data);
	public static native boolean loadBackupFile(String path);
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
	 * Sent only with a body, i.e. for a 2xx answer; the body tells the rest.
	 */
	public static void 	passHeaderToNativeConnection(long connection, int status, String[] headers) {
	}

	public static native Object getDayEventValue(long event, int valueIdx);
	public static native void setDayEventValue(long event, int valueIdx, Object val);

	public static native void dayEventsContainerSetTDay(long cont, int tday);
	public static native int[] dayEventsContainerGetRanges(long cont);
	public static native void dayEventsContainerAddRangesListener(long cont, NativeEventCallback cont2, int evt);
	public static native void dayEventsContainerRemoveRangesListener(long cont, NativeEventCallback cont2);
	
	public static void dbDidErasedAddListener(NativeEventCallback cont2, int evt) {
		Listeners.add(Listeners.DB_ERASED, cont2, evt);
	}
	public static void dbDidErasedRemoveListener(NativeEventCallback cont2) {
		Listeners.remove(Listeners.DB_ERASED, cont2);
	}
	
	public static void addUidsChangedListener(NativeEventCallback cont2, int evt) {
		Listeners.add(Listeners.UIDS, cont2, evt);
	}
	public static void removeUidsChangedListener(NativeEventCallback cont2) {
		Listeners.remove(Listeners.UIDS, cont2);
	}
	public static void addEventsCacheChangedListener(NativeEventCallback cont2, int evt) {
		Listeners.add(Listeners.EVENTS_CACHE, cont2, evt);
	}
	public static void addDBEntitiesChangedListener(NativeEventCallback cont2, int evt) {
		Listeners.add(Listeners.DB_ENTITIES, cont2, evt);
	}
	public static void addNotificationsChangedListener(NativeEventCallback cont2, int evt) {
		Listeners.add(Listeners.NOTIFICATIONS, cont2, evt);
	}
	public static void addDBParametersChangedListener(NativeEventCallback cont2, int evt) {
		Listeners.add(Listeners.DB_PARAMETERS, cont2, evt);
	}
	
		
	public static void settingsAddOnGradeChangeListener(NativeEventCallback cont2, int evt) {
		Listeners.add(Listeners.GRADE_SETTINGS, cont2, evt);
	}
	public static void settingsRemoveOnGradeChangeListener(NativeEventCallback cont2) {
		Listeners.remove(Listeners.GRADE_SETTINGS, cont2);
	}
	
	public static native void cancelDayEvent(long obj);
	public static native void convertClassToExam(long obj, ObjectInteractionCallback cb);
	
	public static native long createEventProxyForExam(long exam);
	
	/**
	 * Bridge passes the locale variant as loc; timepattern and timezone may be null.
	 */
	static void 	initGlobal(String datapath, Object locator, Object callbacks, int firstDayOfWeek, String timepattern, String lang, String country, String loc, String timezone) {
		Core.init(datapath, new Host((ResourceLoader) locator, (SysCallbacks) callbacks), firstDayOfWeek, timepattern, lang, country, loc, timezone);
	}
	static String 	getICUDataFileName() {
		return "icu_data";
	}
	/**
	 * Called every 20 ms by Bridge's timer on the thread that initialized the bridge.
	 */
	static void 	periodicTask() {
		Core.periodicTask();
	}
	
	public static String getSortedInstructorNamesString(long[] lPtrs) {
		ArrayList<Entity> l = new ArrayList<>();
		if (lPtrs != null)
			for (long h : lPtrs)
				l.add(YObject.forHandle(h, Instructor.class));
		return Instructor.sortedNames(l);
	}
	
	/**
	 * Grading scale entries are passed as a Java array of GradingScaleItem.
	 */
	public static native void saveGradingScales(int subto, float minVal, float maxVal, String uid, GradingScaleSet.GradingScaleItem[] values, boolean isFmt);

	public static native void addExternalCalEvent(long start, long end, long tommorow_idx, int minutes_start, int minutes_end, int y, int m, String t, int flags, String location, String description, String calUid, boolean confirmed_attendee);

	// Glue helpers: handles to core objects, core values to the proxies that the callers cast.

	private static Entity entity(long h) {
		return YObject.forHandle(h, Entity.class);
	}

	/** Entities become proxies; typed entity arrays become typed proxy arrays; sets become HashSets. */
	static Object box(Object v) {
		if (v instanceof YObject) {
			YObject o = (YObject) v;
			return ObjectProxy.proxyForPointer(o.handle(), Bridge.getObjectClassForClassIndex(o.getTypeId()));
		}
		if (v instanceof YObject[]) {
			YObject[] a = (YObject[]) v;
			Class c = Bridge.getObjectClassForClassIndex(Kind.typeIdOf(a.getClass().getComponentType()));
			Object[] r = (Object[]) Array.newInstance(c, a.length);
			for (int i = 0; i < a.length; i++)
				r[i] = box(a[i]);
			return r;
		}
		if (v instanceof Set) {
			HashSet<Object> r = new HashSet<>();
			for (Object o : (Set<?>) v)
				r.add(box(o));
			return r;
		}
		return v;
	}

	/** Proxies become core objects, also inside sets and object arrays. */
	static Object unbox(Object v) {
		if (v instanceof ObjectProxy)
			return YObject.forHandle(((ObjectProxy) v).ptr());
		if (v instanceof Set) {
			LinkedHashSet<Object> r = new LinkedHashSet<>();
			for (Object o : (Set<?>) v)
				r.add(unbox(o));
			return r;
		}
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
