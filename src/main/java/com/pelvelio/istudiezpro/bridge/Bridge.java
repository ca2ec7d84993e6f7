/*
 * Starts and stops the app's core. initBridge unpacks the compressed ICU data resource into the
 * app's private directory when needed, gathers the locale, time format and time zone, and hands
 * them to Global.initGlobal. It then starts a Handler timer that calls Global.periodicTask again
 * 20 ms after each run, until finalizeBridge removes it. The static fields hold this process-wide
 * state, including two shared containers cached until finalizeBridge. The factory methods wrap
 * each new core container handle in a proxy typed with the model class its items map to, with an
 * autorelease pool open around the call.
 */
package com.pelvelio.istudiezpro.bridge;

import android.content.ContextWrapper;
import android.os.Handler;
import android.util.Log;

import com.pelvelio.istudiezpro.App;
import com.pelvelio.istudiezpro.model.AssignmentObject;
import com.pelvelio.istudiezpro.model.CourseObject;
import com.pelvelio.istudiezpro.model.Database;
import com.pelvelio.istudiezpro.model.ExamObject;
import com.pelvelio.istudiezpro.model.GradingScaleObject;
import com.pelvelio.istudiezpro.model.GradingWeightObject;
import com.pelvelio.istudiezpro.model.HolidayObject;
import com.pelvelio.istudiezpro.model.InstructorObject;
import com.pelvelio.istudiezpro.model.OccurrenceObject;
import com.pelvelio.istudiezpro.model.SemesterObject;
import com.pelvelio.istudiezpro.model.SingleEventProxyObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.HashSet;
import java.util.Iterator;
import java.util.TimeZone;
import java.util.zip.InflaterInputStream;

public class Bridge {
	static ResourceLoader sLoader;
	static SysCallbacks sCallbacks;
	
	static Runnable sTimer;
	static Handler sHandler;

	static Object[] sAllIcons;
	
	/**
	 * Set at the start of initBridge, before any step can fail, so a later call returns true
	 * without retrying; only finalizeBridge clears it.
	 */
	static boolean sInitialized = false;
	/**
	 * Reported by initFailed(); set when an undersized ICU file can't be deleted or when unpacking
	 * throws.
	 */
	static boolean sInitializionFailed = false;
	
	static ContainerProxy sInstructors = null;
	static ContainerProxy sHolidays = null;
	
	public static boolean initFailed() {
		return sInitializionFailed;
	}
	
	public static boolean initBridge(ContextWrapper c) {
		if(sInitialized) return true;
		sInitialized = true;
		
		// The private directory from getDir holds the unpacked ICU file and is also passed to the
		// core as its dataPath.
		String dataPath = c.getDir("data", c.MODE_PRIVATE).getPath() ;
		String icurundtimeName = Global.getICUDataFileName();
		// Global returns "icu_data", so the file is dataPath + "/icu_data.dat", and the same base
		// name is looked up as a raw resource.
		String fullIcuPath = dataPath+"/"+icurundtimeName + ".dat";
		File dataFile = new File(fullIcuPath);
		// an incomplete ICU data file is removed and unpacked again
		if(dataFile.exists() && dataFile.length()<25000*1000){
			Log.w("ICU", "recreating ICU data file");
			if(dataFile.delete()==false)
			{
				sInitializionFailed = true;
				return false;
			}
		}
		if(dataFile.exists()==false){
 			// getIdentifier returns 0 when no raw resource has that name; openRawResource then
 			// throws and the catch marks initialization as failed.
 			int resId = c.getResources().getIdentifier(icurundtimeName, "raw", c.getPackageName());
			InputStream is = null;
			InflaterInputStream inp = null;
			FileOutputStream fs = null;
			try {
				is = c.getResources().openRawResource(resId);
				// InflaterInputStream inflates the zlib-compressed resource while the loop copies
				// it in 4096-byte chunks; read returns -1 at the end.
				inp = new InflaterInputStream(is);
				fs = new FileOutputStream(fullIcuPath);
		    	byte[] buf = new byte[4096]; 
		    	int readed;
		    	while((readed=inp.read(buf))>=0) {
		    		fs.write(buf, 0, readed);
		    	}
		    	buf = null;
		    	fs.close();
		    	inp.close();
			} catch (Exception e) {
				sInitializionFailed = true;
				return false;
			} finally {
				try { if(fs!=null) fs.close(); } catch (Exception e) {}
				// Closing the InflaterInputStream also closes the raw stream beneath it, so is is
				// closed on its own only when the wrapper was never built.
				try { if(inp!=null) inp.close(); else if(is!=null) is.close(); } catch (Exception e) {}
			}
		}
		int firstWeekday = App.getFirstDayOfWeek();
		
		String timePattern = null;
		java.text.DateFormat f = android.text.format.DateFormat.getTimeFormat(c);
		// Only a SimpleDateFormat exposes its pattern; for any other DateFormat, timePattern stays
		// null when passed to the core.
		if(f instanceof SimpleDateFormat) {
			timePattern = ((SimpleDateFormat)f).toLocalizedPattern();
		}
		String country = c.getResources().getConfiguration().locale.getCountry();
		String lang = c.getResources().getConfiguration().locale.getLanguage();
		String tag = c.getResources().getConfiguration().locale.getVariant();
		TimeZone z = TimeZone.getDefault();
		String timezoneName = (z!=null) ? z.getID() : null;
		
		sLoader = new ResourceLoader(c.getResources(), c.getPackageName());
				
		sCallbacks = new SysCallbacks();
				
		Global.initGlobal(dataPath, sLoader, sCallbacks,
							firstWeekday, timePattern, lang, country, tag, timezoneName);

		Global.setGlobalThemeIndex((App.isDarkTheme())?Global.THEME_DARK:Global.THEME_LIGHT);
		Global.flushDefferredCompletions(false);
		
		// new Handler() binds to the calling thread's Looper, so initBridge must run on a thread
		// that has one.
		sHandler = new Handler();
		
		sTimer = new Runnable() {
			@Override
			public void run() {
				try{
					Global.periodicTask();
				} finally {
					// Rescheduling sits in finally so that the timer keeps running even after
					// periodicTask throws.
					sHandler.postDelayed(sTimer, 20);
				}
			}	
		};
		// The first tick runs synchronously inside initBridge; later ticks come from the Handler.
		sTimer.run();
		
		return true;
	}
	public static void finalizeBridge() {
		// The pending tick is removed before Global.finalizeGlobal, so no queued run calls
		// periodicTask after Core.finish.
		sHandler.removeCallbacks(sTimer);
		sHandler = null;
		Global.finalizeGlobal();
		// Robolectric starts the app anew in the same process for each test
		sInitialized = false;
		// Cleared so that the next initBridge builds fresh shared containers instead of reusing
		// handles from the finished core.
		sInstructors = sHolidays = null;
		Database.dropCurrent();
	}
	
	// factory methods
	
	public static ContainerProxy createSemestersContainer()
	{
		// The pool collects temporaries made while the core builds the container, and the proxy is
		// created before close() ends the pool; every factory below follows this pattern.
		NativePool p = new NativePool();
		ContainerProxy ret = new ContainerProxy(Global.createSemestersContainer(), SemesterObject.class);
		p.close();
		return ret;
	}
	public static ContainerProxy createCoursesContainer()
	{
		NativePool p = new NativePool();
		ContainerProxy ret = new ContainerProxy(Global.createCoursesContainer(), CourseObject.class);
		p.close();
		return ret;
	}
	public static ContainerProxy createGrouppedCoursesContainer()
	{
		NativePool p = new NativePool();
		ContainerProxy ret = new ContainerProxy(Global.createGrouppedCoursesContainer(), CourseObject.class);
		p.close();
		return ret;
	}
	public static ContainerProxy createCourseItemsContainer()
	{
		NativePool p = new NativePool();
		// No element class is given, so getObjectAtIndex passes null to proxyForPointer for these
		// items.
		ContainerProxy ret = new ContainerProxy(Global.createCourseItemsContainer(), null);
		p.close();
		return ret;
	}	
	public static ContainerProxy createCourseGradingScalesContainer()
	{
		NativePool p = new NativePool();
		ContainerProxy ret = new ContainerProxy(Global.createCourseGradingScales(), GradingScaleObject.class);
		p.close();
		return ret;
	}	
	public static ContainerProxy createAssignmentsContainer()
	{
		NativePool p = new NativePool();
		ContainerProxy ret = new ContainerProxy(Global.createAssignmentsContainer(), AssignmentObject.class);
		p.close();
		return ret;
	}
	public static ContainerProxy createDayAssignmentsContainer()
	{
		NativePool p = new NativePool();
		ContainerProxy ret = new ContainerProxy(Global.createDayAssignmentsContainer(), AssignmentObject.class);
		p.close();
		return ret;
	}
	
	public static ContainerProxy sharedInstructorsContainer()
	{
		// Built on the first request and reused until finalizeBridge clears it; holidays follow
		// the same pattern below.
		if(sInstructors==null) {
			NativePool p = new NativePool();
			sInstructors = new ContainerProxy(Global.sharedInstructorsContainer(), InstructorObject.class);
			p.close();
		}
		return sInstructors;		
	}
	
	public static ContainerProxy sharedHolidaysContainer()
	{
		if(sHolidays==null) {
			NativePool p = new NativePool();
			sHolidays = new ContainerProxy(Global.sharedHolidaysContainer(), HolidayObject.class);
			p.close();
		}
		return sHolidays;		
	}
	
	/**
	 * Returned as a plain ObjectProxy; day event lists are read through Global's eventsContainer
	 * and dayEventsContainer methods.
	 */
	public static ObjectProxy createDayEventsContainer()
	{
		NativePool p = new NativePool();
		ObjectProxy ret = new ObjectProxy(Global.createDayEventsContainer());
		p.close();
		return ret;
	}
	
	public static ContainerProxy createUpcomingExamsContainer()
	{
		NativePool p = new NativePool();
		ContainerProxy ret = new ContainerProxy(Global.createUpcomingExamsContainer(), ExamObject.class);
		p.close();
		return ret;		
	}
	
	public static ObjectProxy createWeekViewContainer()
	{
		NativePool p = new NativePool();
		ObjectProxy ret = new ObjectProxy(Global.createWeekViewContainer());
		p.close();
		return ret;				
	}
	
	public static ObjectProxy createCourseStatistics() {
		NativePool p = new NativePool();
		ObjectProxy ret = ObjectProxy.proxyForPointer(Global.createCourseStatistics());
		p.close();
		return ret;		
	}
	
	public static ObjectProxy createEventProxyForExam(ExamObject e) {
		// A null exam gives null without opening a pool.
		if(e==null) return null;
		NativePool p = new NativePool();
		ObjectProxy ret = ObjectProxy.proxyForPointer(Global.createEventProxyForExam(e.ptr()));
		p.close();
		return ret;
	}
	
	/**
	 * Copies each proxy's handle in the set's iteration order, which a HashSet leaves unspecified;
	 * getSortedInstructorNamesString sorts in the core, so order doesn't matter there. An empty
	 * set gives an empty array, and a null set throws.
	 */
	public static long[] getObjectPointers(HashSet<ObjectProxy> students) {
		long[] objs = new long[students.size()];
		Iterator<ObjectProxy> i = students.iterator();
		for(int idx=0;i.hasNext();idx++) objs[idx]=i.next().ptr();
		
		return objs;
	}
	
	public static String getSortedInstructorNamesString(HashSet<ObjectProxy> students)
	{
		return Global.getSortedInstructorNamesString(getObjectPointers(students));
	}
	
	public static Class getObjectClassForNativeYObject(long object) {
		// A handle the core can't resolve reports type id 0, which maps to ObjectProxy.class.
		return getObjectClassForClassIndex(Global.getDBObjectTypeId(object));
	}
	public static Class getObjectClassForClassIndex(int i) {
		// OBJECT_TYPE_DAYEVENT and OBJECT_TYPE_SINGLE_EVENT both map to SingleEventProxyObject;
		// the two link types and any other id fall through to ObjectProxy.
		switch (i) {
			case Global.OBJECT_TYPE_ASSIGNMENT: return AssignmentObject.class;
			case Global.OBJECT_TYPE_COURSE: return CourseObject.class;
			case Global.OBJECT_TYPE_DAYEVENT: return SingleEventProxyObject.class;
			case Global.OBJECT_TYPE_EXAM: return ExamObject.class;
			case Global.OBJECT_TYPE_HOLIDAY: return HolidayObject.class;
			case Global.OBJECT_TYPE_INSTRUCTOR: return InstructorObject.class;
			case Global.OBJECT_TYPE_OCCURRENCE: return OccurrenceObject.class;
			case Global.OBJECT_TYPE_SEMESTER: return SemesterObject.class;
			case Global.OBJECT_TYPE_SINGLE_EVENT: return SingleEventProxyObject.class;
			case Global.OBJECT_TYPE_GRADINGSCALE: return GradingScaleObject.class;
			case Global.OBJECT_TYPE_GRADINGWEIGHT: return GradingWeightObject.class;
		}
		return ObjectProxy.class;		
	}
	
	public static Object[]  getAllIcons() {
		// Fetched once and kept for the process's lifetime; finalizeBridge doesn't clear it.
		if(sAllIcons==null) sAllIcons = Global.getAllIcons();
		return sAllIcons;
	}
};
