package com.pelvelio.istudiezpro.bridge;

import com.pelvelio.istudiezpro.model.GradingScaleSet;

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
	
	
	static {
		try {
			// Runs when Global is first initialized. Reading the constants above does not trigger
			// it, because they are compile-time constants copied into callers.
			System.loadLibrary("Model");
		} catch (Exception e) {}
	}
	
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
	public static native boolean isObjectValid(long obj);
	
	/**
	 * Retain and release must be paired for every native object a proxy keeps. Both are
	 * package-private to the bridge.
	 */
	static native void	retainYObject(long obj);
	static native void	releaseYObject(long obj);
	
	public static native void 	runCallbackInMainThread(long cb);
	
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
	
	static native int getDBObjectTypeId(long object);
	
	static native void 	closeAutoreleasePool(long pool);
	/**
	 * The returned handle must be passed back to closeAutoreleasePool exactly as received.
	 */
	static native long startAutoreleasePool();

	public static native long objectForNtfParameters(int type, String paramz);
	public static native long objectForSerialRepresentation(String rep);
	public static native long eventForSerialRepresentation(String rep);
	public static native String serialRepresentationForEvent(long event);
	public static native String serialRepresentationForObject(long object);
	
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

	public static native boolean isObjectDeleted(long obj);
	public static native boolean isObjectConnected(long obj);
	
	public static native boolean canCopyObject(long obj);
	public static native String		copyObjectRepresentation(long obj);
	public static native void onAlertButtonClicked(int i, long popup, long cb);
	
	public static native void finalizeObjectChanges(long obj, ObjectFinalizedCallback cb);
	public static native Object getObjectValue(long object, int value, long context);
	public static native boolean setObjectValue(long object, int value, Object context, boolean finalize);
	public static native Object getGlobalValue(int value);
	
	public static native void commitObjectChangesIfNeeded(long obj);
	public static native void revertObjectChanges(long obj);
	
	public static native void deleteObjectWithConfirmation(long obj, ObjectInteractionCallback obi);
	public static native void deleteObject(long obj);
	
	public static native String getObjectUID(long obj);
	
	// settings operations
	public static native void 	settingsSynchronize();
	
	public static native int getSettingInt(int value);
	public static native String getSettingString(int value);
	public static native boolean getSettingBool(int value);
	public static native Object getSettingObject(int value);
	public static native float getSettingFloat(int value);
	/**
	 * The result is delivered through confirmCallback.
	 */
	public static native void setSettingInt(int value, int v2, ConfirmationCallback confirmCallback);
	public static native void setSettingBool(boolean value, int v2);
	public static native void setSettingString(String value, int v2);
	
	public static native boolean dbHasObjectOfType(int value);
	
	public static native String getLocalizedString(String key);
	
	public static native void setGlobalThemeIndex(int themeIdx);
	
	public static native int getIntColorForColorIndex(int color);
	/**
	 * Bridge calls this with false right after initGlobal.
	 */
	public static native boolean flushDefferredCompletions(boolean extensive);
	
	public static native void 	syncInitializeAndResume();
	
	public  static native void 	syncStoreLicResponses(String q, String a);
	public static native void syncStoreFullVersionToken(String token);
	public static native String syncVcalString(boolean forced);	
	public static native void syncQueryVcalKey(boolean forced, SyncCallback cb);
	public static native void syncRestorePassword(String email, SyncCallback cb);
	public static native boolean syncIsLoggedIn();
	public static native void syncDoSync(boolean forced, SyncCallback callback);
	public static native void syncLogout();
	public static native String syncLastEmail(int type);
	
	static native void		finalizeGlobal();
	public static native void 	settingsRestorePhrases();
	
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
	
	public static native Object[] getAllIcons();
	
	public static native Object findWeekViewEvent(long obj, int offset, int tilt_direction, boolean inner);
	public static native int getNextNotificationTime();
	public static native long getSignalingEntitiesMask();
	
	public static native void enumerateCurrentNotifications(NotificationEnumCallback cb, boolean alerts);
	public static native boolean pasteDataInContext(int type, String data, long context, Object copyCallback);
	public static native long createUpcomingExamsContainer();
	public static native void externalCalendarsWereChanged();
	public static native void dbDeleteAllData(boolean keepSettings);
	public static native void dbLoadSampleData();

	public static native String 	createBackupFile();
	public static native Object[] 	getBackupInfo(String data);
	public static native boolean loadBackupFile(String path);
	public static native boolean 	dbHasData();

	public static native void syncLoginUser(String email, String password, SyncCallback cb);
	public static native void syncCreateAccount(String email, String password, SyncCallback cb);
	public static native int[] getDBObjectsCount();
	
	public static native long createNewObject(int objectType, long preferableColor, long proxyContext);
	
	// connection operations
	public static native void 	closeNativeConnection(long connection);
	public static native void 	passDataToNativeConnection(long connection, byte[] data, int length);
	public static native void 	passHeaderToNativeConnection(long connection, int status, String[] headers);

	public static native Object getDayEventValue(long event, int valueIdx);
	public static native void setDayEventValue(long event, int valueIdx, Object val);

	public static native void dayEventsContainerSetTDay(long cont, int tday);
	public static native int[] dayEventsContainerGetRanges(long cont);
	public static native void dayEventsContainerAddRangesListener(long cont, NativeEventCallback cont2, int evt);
	public static native void dayEventsContainerRemoveRangesListener(long cont, NativeEventCallback cont2);
	
	public static native void dbDidErasedAddListener(NativeEventCallback cont2, int evt);
	public static native void dbDidErasedRemoveListener(NativeEventCallback cont2);
	
	public static native void addUidsChangedListener(NativeEventCallback cont2, int evt);
	public static native void removeUidsChangedListener(NativeEventCallback cont2);
	public static native void addEventsCacheChangedListener(NativeEventCallback cont2, int evt);
	public static native void addDBEntitiesChangedListener(NativeEventCallback cont2, int evt);
	public static native void addNotificationsChangedListener(NativeEventCallback cont2, int evt);
	public static native void addDBParametersChangedListener(NativeEventCallback cont2, int evt);
	
		
	public static native void settingsAddOnGradeChangeListener(NativeEventCallback cont2, int evt);
	public static native void settingsRemoveOnGradeChangeListener(NativeEventCallback cont2);
	
	public static native void cancelDayEvent(long obj);
	public static native void convertClassToExam(long obj, ObjectInteractionCallback cb);
	
	public static native long createEventProxyForExam(long exam);
	
	/**
	 * Bridge passes the locale variant as loc; timepattern and timezone may be null.
	 */
	static native void 	initGlobal(String datapath, Object locator, Object callbacks, int firstDayOfWeek, String timepattern, String lang, String country, String loc, String timezone);
	static native String 	getICUDataFileName();
	/**
	 * Called every 20 ms by Bridge's timer on the thread that initialized the bridge.
	 */
	static native void 	periodicTask();
	
	public static native String getSortedInstructorNamesString(long[] lPtrs);
	
	/**
	 * Grading scale entries are passed as a Java array of GradingScaleItem.
	 */
	public static native void saveGradingScales(int subto, float minVal, float maxVal, String uid, GradingScaleSet.GradingScaleItem[] values, boolean isFmt);

	public static native void addExternalCalEvent(long start, long end, long tommorow_idx, int minutes_start, int minutes_end, int y, int m, String t, int flags, String location, String description, String calUid, boolean confirmed_attendee);
}
