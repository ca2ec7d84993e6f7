/*
 * A proxy for an instructor record. Getters and setters map to numeric property ids through
 * getValueNamed and setValueNamed, and results are cast to strings, string arrays, proxy arrays or
 * image bytes. The single-value setters always pass true as the third argument, while the array
 * setters let the caller choose. A static factory creates and wraps a new native object, and the
 * UI name is the list display name rather than the full name.
 */
package com.pelvelio.istudiezpro.model;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.pelvelio.istudiezpro.bridge.Global;
import com.pelvelio.istudiezpro.bridge.NativePool;
import com.pelvelio.istudiezpro.bridge.ObjectProxy;

public class InstructorObject extends DBObjectProxy {
	public static final int PROP_IMAGE_DATA = 10401;
	public static final int PROP_EMAILS = 10402;
	public static final int PROP_PHONES = 10403;
	public static final int PROP_PAGES = 10404;
	public static final int PROP_TITLE = 10405;
	public static final int PROP_COMPANY = 10406;
	public static final int PROP_DEPARTMENT = 10407;
	public static final int PROP_NOTES = 10408;
	public static final int PROP_NAME = 10409;
	/**
	 * These package-private ids have only getters here: list name, courses summary, occurrences
	 * and exams.
	 */
	static final int PROP_LIST_NAME = 10420;
	static final int PROP_LIST_COURSES = 10421;
	static final int PROP_OCCURRENCES = 10422;
	static final int PROP_EXAMS = 10423;

	public static InstructorObject createInstructor() {
		// The NativePool is open only around creating and wrapping the object, and it is closed
		// before the proxy is returned.
		NativePool locPool = new NativePool();
		InstructorObject instructor = (InstructorObject)ObjectProxy.proxyForPointer(
			Global.createNewObject(7, 0L, 0L), InstructorObject.class);
		locPool.close();
		
		return instructor;

	}
	
	public InstructorObject(long ptr) {
		super(ptr);
	}
	
	public String getFullName() {
		return (String) getValueNamed(PROP_NAME);
	}
	public void setFullName(String name) {
		setValueNamed(name, PROP_NAME, true);
	}
	
	public String getDisplayName() {
		// Reads PROP_LIST_NAME, a different property from the PROP_NAME used by getFullName.
		return (String) getValueNamed(PROP_LIST_NAME);
	}
	
	public String getTitle() {
		return (String) getValueNamed(PROP_TITLE);
	}
	public void setTitle(String title) {
		setValueNamed(title, PROP_TITLE, true);
	}
	public String getCompany() {
		return (String) getValueNamed(PROP_COMPANY);
	}
	public void setCompany(String company) {
		setValueNamed(company, PROP_COMPANY, true);
	}
	public String getDepartment() {
		return (String) getValueNamed(PROP_DEPARTMENT);
	}
	public void setDepartment(String department) {
		setValueNamed(department, PROP_DEPARTMENT, true);
	}

	public String getNotes() {
		return (String) getValueNamed(PROP_NOTES);
	}
	public void setNotes(String notes) {
		setValueNamed(notes, PROP_NOTES, true);
	}
	
	
	public String getCoursesString() {
		return (String)getValueNamed(PROP_LIST_COURSES);
	}
	
	public Bitmap getImageBitmap() {
		// The bytes are decoded afresh on every call. BitmapFactory returns null for data it
		// cannot decode, and a missing value also yields null.
		byte[] imageData = (byte[])getValueNamed(PROP_IMAGE_DATA);

		Bitmap thumbImage = (imageData != null) 
			? BitmapFactory.decodeByteArray(imageData, 0, imageData.length)
			: null;
			
		return thumbImage;
	}
	public String[] getEmails() {
		return (String[]) getValueNamed(PROP_EMAILS);
	}
	/**
	 * The andSubmit flag is passed straight through as setValueNamed's third argument, the same
	 * way for phones and web pages.
	 */
	public void setEmails(String[] emails, boolean andSubmit) {
		setValueNamed(emails, PROP_EMAILS, andSubmit);
	}
	public String[] getPhones() {
		return (String[]) getValueNamed(PROP_PHONES);
	}
	public void setPhones(String[] phones, boolean andSubmit) {
		setValueNamed(phones, PROP_PHONES, andSubmit);
	}
	public String[] getWebPages() {
		return (String[]) getValueNamed(PROP_PAGES);
	}
	public void setWebPages(String[] pages, boolean andSubmit) {
		setValueNamed(pages, PROP_PAGES, andSubmit);
	}
	@Override
	public String getNameForUI() {
		return getDisplayName();
	}

	public OccurrenceObject[] getOccurrences() {
		// The cast fails unless the property value is an OccurrenceObject array or null.
		return (OccurrenceObject[])getValueNamed(PROP_OCCURRENCES);
	}
	
	public ExamObject[] getExams() {
		return (ExamObject[])getValueNamed(PROP_EXAMS);
	}

}
