/*
 * Receiver for Global.enumerateCurrentNotifications, called once per due notification with its
 * alarm name, title, text, type-and-flags value and object UID.
 */
package com.pelvelio.istudiezpro.bridge;

public interface NotificationEnumCallback {
	public static final int TYPE_EVENT = 2;
	public static final int TYPE_ASSIGNMENT = 6;
	public static final int TYPE_EXAM = 4;
	public static final int TYPE_ALLDAY_FLAG = 1;

	public boolean enumerateNotification(String alarmName, String title, String description, int typeAndFlags, String objectUID);
}
