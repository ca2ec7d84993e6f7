/*
 * Adapts the app's stored preferences to a generic settings list. Each method takes a property id
 * and switches on it to read or write the matching value. Most values go through the
 * SettingsStorage obtained from App; theme, calendars and sounds go through App,
 * NativeCalendarProvider and SoundsDataSource. Choice rows are shown as localized label arrays
 * built once in the constructor. getSelectedIndexForProperty and setSelectedIndexForProperty
 * translate between a stored value (minutes, days, flags or raw positions) and a position in those
 * arrays, so array order and both mappings must stay in step. getSettingStringValueForId builds
 * each row's one-line summary, often by reusing the index and popup methods, and weekday lists and
 * the working-day bitmask are rotated to start at App's first day of the week.
 */
package com.pelvelio.istudiezpro.settings;

import com.pelvelio.istudiezpro.App;
import com.pelvelio.istudiezpro.R;
import com.pelvelio.istudiezpro.bridge.ConfirmationCallback;
import com.pelvelio.istudiezpro.bridge.Global;
import com.pelvelio.istudiezpro.fragments.DataManagingFragment;
import com.pelvelio.istudiezpro.fragments.SyncOptionsFragment;
import com.pelvelio.istudiezpro.model.NativeCalendarProvider;
import com.pelvelio.istudiezpro.utils.FormatUtils;

import java.text.DateFormatSymbols;

/**
 * Keeps no setting values of its own. Every getter asks storage again on each call, so a summary
 * reflects a setter's change on the next read.
 */
public class SettingsDataSource implements SettingsListFragment.SettingsListDataSource {

    /**
     * Index 0 is light and 1 is dark, matching App.isDarkTheme() on reading and selIndex == 1 on
     * writing. As a field initializer it is filled before the constructor body runs.
     */
    String[] mAppThemes = new String[]{
            Global.getLocalizedString("STLightThemeLabel"),
            Global.getLocalizedString("STDarkThemeLabel")
    };

    String[] mWidgetThemes;
    String[] mShiftHolidays;
    String[] mDueDates, mDueDatesAss;
    String[] mUpcomingAssDays;
    String[] mUpcomingExamDays;

    String[] mNtfClasses;
    String[] mNtfExams;
    String[] mNtfOnline;

    String[] mWeekdays;

    SettingsStorage mSettings;
    SoundsDataSource mSounds;

    SettingsDataSource() {
        // The selected position is stored unchanged through setWidgetBackground and read back
        // through widgetBackground, so the order here is the stored value.
        mWidgetThemes = new String[]{
                Global.getLocalizedString("STNoneColorLabel"),
                Global.getLocalizedString("STLightThemeLabel"),
                Global.getLocalizedString("STDarkThemeLabel")
        };

        // Index 1 stores shiftHolidays as true and any other index as false; on reading, true maps
        // back to 1.
        mShiftHolidays = new String[]{
                Global.getLocalizedString("STBlockScheduleLabel"),
                Global.getLocalizedString("STHolidayShiftsAllSchedule")
        };

        // setSelectedIndexForProperty turns positions 0 to 6 into -1, 0, 1, 2, 3, 7 and 14 days,
        // and getSelectedIndexForProperty maps a stored day count back, so the labels must keep
        // this order.
        mDueDates = new String[]{
                Global.getLocalizedString("Someday"),
                Global.getLocalizedString("STPrefsSameDay"),
                Global.getLocalizedString("STPrefs1day"),
                Global.getLocalizedString("STPrefs2days"),
                Global.getLocalizedString("STPrefs3days"),
                Global.getLocalizedString("STPrefs1week"),
                Global.getLocalizedString("STPrefs2weeks")
        };

        // The chosen position itself is saved by setNotifyAssignmentsDate, so inserting an entry
        // would shift the meaning of already saved choices; new entries belong at the end.
        mDueDatesAss = new String[]{
                Global.getLocalizedString("STAssignmentNotificationsOnDueDate"),
                Global.getLocalizedString("STAssignmentNotificationsDayBefore"),
                Global.getLocalizedString("STAssignmentNotificationsDaysFormat", 2),
                Global.getLocalizedString("STAssignmentNotificationsDaysFormat", 3),
                Global.getLocalizedString("STAssignmentNotificationsDaysFormat", 4),
                Global.getLocalizedString("STAssignmentNotificationsDaysFormat", 5),
                Global.getLocalizedString("STAssignmentNotificationsDaysFormat", 6),
                Global.getLocalizedString("STAssignmentNotificationsDaysFormat", 7)
        };

        // Also stored as the raw position; a stored value outside 0 to 7 is read back as 0.
        mUpcomingAssDays = new String[]{
                Global.getLocalizedString("STTodayAssignmentsOnlyLabel"),
                Global.getLocalizedString("STPrefs1day"),
                Global.getLocalizedString("STPrefs2days"),
                Global.getLocalizedString("STPrefs3days"),
                Global.getLocalizedString("STPrefs4days"),
                Global.getLocalizedString("STPrefs5days"),
                Global.getLocalizedString("STPrefs6days"),
                Global.getLocalizedString("STPrefs1week")
        };

        // Positions 0 to 6 are saved as 1, 2, 3, 7, 14, 30 and 60 days.
        mUpcomingExamDays = new String[]{
                Global.getLocalizedString("STPrefs1day"),
                Global.getLocalizedString("STPrefs2days"),
                Global.getLocalizedString("STPrefs3days"),
                Global.getLocalizedString("STPrefs1week"),
                Global.getLocalizedString("STPrefs2weeks"),
                Global.getLocalizedString("STPrefs1month"),
                Global.getLocalizedString("STPrefs2months")
        };

        // The key text itself is localized. Positions map to 5, 10, 15, 20, 30, 60 or 120 minutes
        // when saved.
        mNtfClasses = new String[]{
                Global.getLocalizedString("5 minutes before"),
                Global.getLocalizedString("10 minutes before"),
                Global.getLocalizedString("15 minutes before"),
                Global.getLocalizedString("20 minutes before"),
                Global.getLocalizedString("30 minutes before"),
                Global.getLocalizedString("60 minutes before"),
                Global.getLocalizedString("120 minutes before")
        };

        // Positions map to 5, 15, 30, 60, 120, 300, 1440 or 2880 minutes when saved.
        mNtfExams = new String[]{
                Global.getLocalizedString("5 minutes before"),
                Global.getLocalizedString("15 minutes before"),
                Global.getLocalizedString("30 minutes before"),
                Global.getLocalizedString("60 minutes before"),
                Global.getLocalizedString("120 minutes before"),
                Global.getLocalizedString("300 minutes before"),
                Global.getLocalizedString("1440 minutes before"),
                Global.getLocalizedString("2880 minutes before")
        };

        // Shared by the class and exam online-date rows. Their stored value is the position itself
        // and also indexes this array directly when the combined online summaries are built.
        mNtfOnline = new String[]{
                Global.getLocalizedString("STClassNotificationsOnDate"),
                Global.getLocalizedString("1440 minutes before"),
                Global.getLocalizedString("2880 minutes before")
        };

        // Storage and sounds are fetched once here, so later calls act on whatever SettingsStorage
        // App returned at construction time.
        mSettings = App.getSettings();
        mSounds = new SoundsDataSource(App.getAppContext());

        // The loop treats the first-day-of-week value as a day number 1 to 7 indexing this array,
        // where index 0 is not used.
        String[] s = new DateFormatSymbols().getWeekdays();
        mWeekdays = new String[7];

        int fdow = App.getFirstDayOfWeek();

        for (int i = 0; i < 7; i++) {
            // Rotates so position 0 is the first day of the week, wrapping after 7. For example,
            // with fdow = 2, i = 0 gives 2 and i = 6 gives (2 + 6 - 1) % 7 + 1 = 1. Position i
            // matches bit (fdow + i - 1) % 7 of the working-days mask used below.
            int dow = (fdow + i - 1) % 7 + 1;
            mWeekdays[i] = s[dow];
        }
    }

    @Override
    public String getSettingStringValueForId(int profId) {
        String value = null;

        switch (profId) {
            case 0:
            case R.id.property_cal_share:
            case R.id.property_cal_generate:
            case R.id.property_appearance:
                break;
            case R.id.property_phrase_restore:
                value = null;
                break;
            case R.id.property_phrase_nomoreclasses:
                // Phrase rows show the stored text itself.
                value = mSettings.phraseNoMoreClasses();
                break;
            case R.id.property_phrase_vacation:
                value = mSettings.phraseVacation();
                break;
            case R.id.property_phrase_freeday:
                value = mSettings.phraseFreeDay();
                break;
            case R.id.property_phrase_ass:
                value = mSettings.phraseAssignments();
                break;
            case R.id.property_data_managing:
                value = "";

                // Without data a single localized placeholder replaces the counts.
                if (Global.dbHasData()) {
                    int[] counts = Global.getDBObjectsCount();

                    // value stays empty if the count array is null or has fewer than five entries.
                    // Only the first two counts, semesters then courses, are shown, with singular
                    // and plural words chosen per count; e.g. {2, 1, ...} gives "2 Semesters, 1
                    // Course" in localized words.
                    if (counts != null && counts.length >= 5) {
                        String osem = (counts[0] == 0
                                ? Global.getLocalizedString("No Semesters")
                                : (counts[0] == 1
                                ? "1 " + Global.getLocalizedString("Semester")
                                : Integer.valueOf(counts[0]).toString() + " " + Global.getLocalizedString("Semesters")));

                        value = osem + ", " + (counts[1] == 0
                                ? Global.getLocalizedString("No courses")
                                : (counts[1] == 1
                                ? "1 " + Global.getLocalizedString("Course")
                                : Integer.valueOf(counts[1]).toString() + " " + Global.getLocalizedString("Courses")));
                    }

                } else {
                    value = Global.getLocalizedString("NoDataTitleWatch");
                }
                break;
            case R.id.property_classes_duration:
                // Splits the stored minutes into whole hours and a remainder. For example, 90
                // gives "1 hour 30 minutes", 60 gives "1 hour" with no minute part, and 45 gives
                // "45 minutes".
                int minutes = mSettings.defaultClassDuration();

                int hours = minutes / 60;
                minutes %= 60;

                // The singular or plural key is chosen by the number. The number is then written
                // in front by hand and substring(2) drops the first two characters of the
                // localized text, so those texts are expected to begin with the two-character %d
                // placeholder.
                String hourString = Global.getLocalizedString(
                        hours == 1 ? "%d hour" : "%d hours");
                String minuteString = Global.getLocalizedString(
                        minutes == 1 ? "%d minute" : "%d minutes");

                String minSegment = Integer.valueOf(minutes).toString() +
                        minuteString.substring(2);

                if (hours != 0) {
                    value = Integer.valueOf(hours).toString() +
                            hourString.substring(2) +
                            (minutes != 0 ? " " + minSegment : "");
                } else {
                    value = minSegment;
                }

                break;
            case R.id.property_app_theme:
                // Uses the same index mapping as the popup, so the summary names the currently
                // checked choice.
                int selIndex = getSelectedIndexForProperty(profId);
                value = getPopupStringsForProperty(profId)[selIndex];
                break;

            case R.id.property_notifications:

                // Joins the enabled notification kinds in the fixed order classes, exams,
                // assignments, e.g. "Classes, Assignments". Each length check adds a separator
                // only once something is already written.
                value = "";
                if (mSettings.notifyOnClasses()) {
                    if (value.length() > 0)
                        value += ", ";
                    value += Global.getLocalizedString("Classes");
                }

                if (mSettings.notifyOnExams()) {
                    if (value.length() > 0)
                        value += ", ";
                    value += Global.getLocalizedString("Exams");
                }

                if (mSettings.notifyOnAssignments()) {
                    if (value.length() > 0)
                        value += ", ";
                    value += Global.getLocalizedString("Assignments");
                }

                // With nothing enabled the summary becomes the localized off label.
                if (value.length() == 0)
                    value = Global.getLocalizedString("STOff");

                value = Global.getLocalizedString(value);
                break;

            case R.id.property_cals_picker: {
                // Counts the true flags to show, e.g., "3 of 5", where 5 is the length of the flag
                // array.
                boolean[] calsSel = NativeCalendarProvider.getDisplayedCalendars();
                int count = 0;

                for (boolean b : calsSel)
                    if (b)
                        ++count;

                value = Integer.valueOf(count).toString();
                value += " " + Global.getLocalizedString("of") + " ";
                value += Integer.valueOf(calsSel.length).toString();
            }
            break;

            case R.id.property_widget_bgr:
                selIndex = getSelectedIndexForProperty(profId);
                value = getPopupStringsForProperty(profId)[selIndex];
                break;

            case R.id.property_notify_assignments_default:
                // Combines the label at the separate date row's index with the stored reminder
                // time, joined by a comma.
                selIndex = getSelectedIndexForProperty(R.id.property_notify_assignments_date);
                int minutes2 = mSettings.notifyAssignmentsTime();

                value = getPopupStringsForProperty(R.id.property_notify_assignments_date)[selIndex] +
                        ", " + FormatUtils.formatTime(minutes2);
                break;

            case R.id.property_notify_assignments_date:
            case R.id.property_notify_classes:
            case R.id.property_notify_exams:
            case R.id.property_notify_classes_online_date:
            case R.id.property_notify_exams_online_date:
            case R.id.property_ass_duedate:
            case R.id.property_shift_holidays:
            case R.id.property_ass_upcoming_days:
            case R.id.property_ex_upcoming_days:
                // Each of these rows shows the label at the selected index of its own popup array.
                selIndex = getSelectedIndexForProperty(profId);
                value = getPopupStringsForProperty(profId)[selIndex];
                break;

            case R.id.property_notify_classes_sound:
                // Sound rows ask SoundsDataSource for the label of the stored sound id instead of
                // going through a popup index.
                value = mSounds.getPopupStringForSoundId(mSettings.classesSoundId());
                break;

            case R.id.property_notify_assignments_sound:
                value = mSounds.getPopupStringForSoundId(mSettings.assignmentsSoundId());
                break;

            case R.id.property_notify_exams_sound:
                value = mSounds.getPopupStringForSoundId(mSettings.examsSoundId());
                break;

            case R.id.property_notify_classes_online:
                int minutes3 = mSettings.notifyClassesTimeOnline();
                // The stored online date value is used directly as the index into the three-entry
                // mNtfOnline, followed by the formatted stored time.
                selIndex = mSettings.notifyClassesDateOnline();

                value = getPopupStringsForProperty(R.id.property_notify_classes_online_date)[selIndex] +
                        ", " + FormatUtils.formatTime(minutes3);
                break;

            case R.id.property_notify_classes_online_time:
                // Time-only rows put the localized "At" before the formatted stored time.
                value = Global.getLocalizedString("At") + " " + FormatUtils.formatTime(mSettings.notifyClassesTimeOnline());
                break;

            case R.id.property_notify_exams_online:
                int minutes5 = mSettings.notifyExamsTimeOnline();
                selIndex = mSettings.notifyExamsDateOnline();

                value = getPopupStringsForProperty(R.id.property_notify_exams_online_date)[selIndex] +
                        ", " + FormatUtils.formatTime(minutes5);
                break;

            case R.id.property_notify_exams_online_time:
                value = Global.getLocalizedString("At") + " " + FormatUtils.formatTime(mSettings.notifyExamsTimeOnline());
                break;

            case R.id.property_notify_assignments_time:
                int minutes4 = mSettings.notifyAssignmentsTime();
                value = Global.getLocalizedString("At") + " " + FormatUtils.formatTime(minutes4);
                break;

            case R.id.property_calendars:
                // On/off rows map the stored flag to the localized on or off label.
                boolean enabled = mSettings.externalCalsEnabled();
                value = Global.getLocalizedString(enabled ? "STOn" : "STOff");
                break;

            case R.id.property_sync:
                enabled = mSettings.syncEnabled();
                value = Global.getLocalizedString(enabled ? "STOn" : "STOff");
                break;

            case R.id.property_grades_enabled:
                boolean b = mSettings.gradesEnabled();
                value = Global.getLocalizedString(b ? "STOn" : "STOff");
                break;

            case R.id.property_grades_gpascale_summary:
                // Scale summaries are formatted by the storage itself.
                value = mSettings.gpaScaleAsString();
                break;

            case R.id.property_grades_scale_summary:
                value = mSettings.gradingScaleAsString();
                break;

            case R.id.property_working_days:
                // Summarizes the working-day bitmask in week order, joining runs of consecutive
                // days with " - " and separate days with ", ". Bit k stands for day k + 1 in
                // DateFormatSymbols numbering, so di = dt + 1 indexes the short day names.
                value = "";

                String[] days = new DateFormatSymbols().getShortWeekdays();
                int workdays = mSettings.workingDays();
                int fdow = App.getFirstDayOfWeek();

                boolean rangeStarted = false;

                for (int i = 0; i < 7; i++) {
                    // dayOfWeek runs from fdow to fdow + 6. Taken modulo 7, dt is this day's bit,
                    // dn the next day's bit and dw the previous day's bit.
                    int dayOfWeek = i + fdow;

                    int dw = (dayOfWeek - 2) % 7;
                    int dt = (dayOfWeek - 1) % 7;
                    int dn = dayOfWeek % 7;
                    int di = dt + 1;

                    boolean workday = (workdays & (1 << dt)) != 0;
                    // The i < 6 test ends a run at the last displayed day instead of wrapping to
                    // the first.
                    boolean nextDayWorkday = (i < 6) && (workdays & (1 << dn)) != 0;

                    if (workday) {
                        // A workday outside a run is always written, and it opens a run when the
                        // next day also works. Days in the middle of a run write nothing.
                        if (!rangeStarted) {
                            if (value.length() > 0)
                                value += ", ";

                            value += days[di];
                            rangeStarted = nextDayWorkday;
                        } else if (!nextDayWorkday) {
                            rangeStarted = false;
                            // Testing i >= 1 first skips the previous-day check on the first
                            // displayed day, where dw would be -1 when fdow is 1.
                            boolean prevDayWorkday = (i >= 1) && (workdays & (1 << dw)) != 0;
                            value += prevDayWorkday ? " - " : ", ";
                            value += days[di];
                        }
                    }
                }
                break;

            default:
                value = Integer.valueOf(profId).toString();
        }

        return value;
    }

    @Override
    public void setSettingStringValueForId(String value, int profId) {
        switch (profId) {
            case R.id.property_phrase_nomoreclasses:
                mSettings.setPhraseNoMoreClasses(value);
                break;

            case R.id.property_phrase_vacation:
                mSettings.setPhraseVacation(value);
                break;
            case R.id.property_phrase_freeday:
                mSettings.setPhraseFreeDay(value);
                break;
            case R.id.property_phrase_ass:
                mSettings.setPhraseAssignments(value);
                break;
        }
    }

    @Override
    public boolean getSettingBooleanValueForId(int profId) {
        switch (profId) {
            case R.id.property_notify_assignments_enabled:
                return mSettings.notifyOnAssignments();
            case R.id.property_notify_classes_enabled:
                return mSettings.notifyOnClasses();
            case R.id.property_notify_exams_enabled:
                return mSettings.notifyOnExams();
            case R.id.property_cal_colordots:
                return mSettings.calDisplayColorDots();
            case R.id.property_cal_multidots:
                return mSettings.calDisplayMultiDots();
            case R.id.property_cals_enabled:
                return mSettings.externalCalsEnabled();
            case R.id.property_ass_nextclass:
                return mSettings.assignmentToNextClass();
            case R.id.property_grades_enabled:
                return mSettings.gradesEnabled();
            case R.id.property_grades_exam_enabled:
                return mSettings.gradeExamsEnabled();
            case R.id.property_grades_ovgpa_enabled:
                return mSettings.gradeOverallGPAEnabled();
            case R.id.property_grades_autoass_enabled:
                return mSettings.autoGradeAssignmentsEnabled();
            case R.id.property_grades_decpercents_enabled:
                return mSettings.gradeDecimalPercentsEnabled();
            case R.id.property_today_overdue_ass:
                return mSettings.assignmentsOverdueEnabled();
            default:
                return false;
        }
    }

    @Override
    public int getSettingIntValueForId(int id) {
        switch (id) {
            case R.id.property_classes_duration:
                return mSettings.defaultClassDuration();
        }

        return 0;
    }

    @Override
    public void setSettingIntValueForId(int value, int id) {
        switch (id) {
            case R.id.property_classes_duration:
                mSettings.setDefaultClassDuration(value);

                break;
        }
    }

    @Override
    public void setSettingBooleanValueForId(boolean enabled, int profId) {
        switch (profId) {
            case R.id.property_notify_classes_enabled:
                mSettings.setNotifyOnClasses(enabled);
                break;
            case R.id.property_notify_assignments_enabled:
                mSettings.setNotifyOnAssignments(enabled);
                break;
            case R.id.property_notify_exams_enabled:
                mSettings.setNotifyOnExams(enabled);
                break;
            case R.id.property_ass_nextclass:
                mSettings.setAssignmentToNextClass(enabled);
                break;

            case R.id.property_cal_colordots:
                mSettings.setCalDisplayColorDots(enabled);
                break;
            case R.id.property_cal_multidots:
                mSettings.setCalDisplayMultiDots(enabled);
                break;
            case R.id.property_cals_enabled:
                mSettings.setExternalCalsEnabled(enabled);
                break;
            case R.id.property_grades_enabled:
                mSettings.setGradesEnabled(enabled);
                break;
            case R.id.property_grades_exam_enabled:
                mSettings.setGradeExamsEnabled(enabled);
                break;
            case R.id.property_grades_ovgpa_enabled:
                mSettings.setGradeOverallGPAEnabled(enabled);
                break;
            case R.id.property_grades_autoass_enabled:
                mSettings.setAutoGradeAssignmentsEnabled(enabled);
                break;
            case R.id.property_grades_decpercents_enabled:
                mSettings.setGradeDecimalPercentsEnabled(enabled);
                break;
            case R.id.property_today_overdue_ass:
                mSettings.setAssignmentsOverdueEnabled(enabled);
                break;
        }
    }

    @Override
    public String[] getPopupStringsForProperty(int profId) {
        String[] strings = null;

        switch (profId) {
            case R.id.property_appearance:
                break;
            case R.id.property_classes_duration:
                break;
            case R.id.property_notify_classes:
                strings = mNtfClasses;
                break;
            case R.id.property_notify_exams:
                strings = mNtfExams;
                break;
            case R.id.property_notify_assignments_date:
                strings = mDueDatesAss;
                break;
            case R.id.property_ass_duedate:
                strings = mDueDates;
                break;
            case R.id.property_shift_holidays:
                strings = mShiftHolidays;
                break;
            case R.id.property_app_theme:
                strings = mAppThemes;
                break;
            case R.id.property_notify_classes_sound:
            case R.id.property_notify_assignments_sound:
            case R.id.property_notify_exams_sound:
                // All three sound rows share the list from SoundsDataSource.
                strings = mSounds.getPopupStrings();
                break;
            case R.id.property_widget_bgr:
                strings = mWidgetThemes;
                break;

            case R.id.property_notify_classes_online_date:
                strings = mNtfOnline;
                break;

            case R.id.property_notify_exams_online_date:
                strings = mNtfOnline;
                break;

            case R.id.property_cals_picker:
                // Names are fetched from the provider on each call and pair by position with the
                // flags from getDisplayedCalendars.
                strings = NativeCalendarProvider.getCalendarNames();
                break;

            case R.id.property_data_managing:
                break;

            case R.id.property_working_days:
                // The constructor has already rotated these names, so position i lines up with
                // flag i from getSelectedIndicesForProperty.
                strings = mWeekdays;
                break;

            case R.id.property_ass_upcoming_days:
                strings = mUpcomingAssDays;
                break;

            case R.id.property_ex_upcoming_days:
                strings = mUpcomingExamDays;
                break;
        }

        return strings;
    }

    // == EXTRAS FOR FRAGMENTS ===
    @Override
    public Class getSubFragmentClassForProperty(int id) {
        // Rows that open a nested screen return its fragment class; every other id returns null.
        Class c = null;

        switch (id) {
            case R.id.property_data_managing:
                c = DataManagingFragment.class;
                break;
            case R.id.property_sync:
                c = SyncOptionsFragment.class;
                break;
        }

        return c;
    }

    @Override
    public int getSelectedIndexForProperty(int profId) {
        // Ids not listed return -1, so a caller indexing a popup array with the result must pass
        // an id handled here.
        int selIndex = -1;

        switch (profId) {
            case R.id.property_notify_classes:
                // Stored minutes round up to the next offered lead time. For example, 25 gives
                // index 4 (30 minutes), and anything above 60 gives the last entry, 120.
                int minutes = mSettings.notifyClassesTime();
                if (minutes <= 5) {
                    selIndex = 0;
                } else if (minutes <= 10) {
                    selIndex = 1;
                } else if (minutes <= 15) {
                    selIndex = 2;
                } else if (minutes <= 20) {
                    selIndex = 3;
                } else if (minutes <= 30) {
                    selIndex = 4;
                } else if (minutes <= 60) {
                    selIndex = 5;
                } else {
                    selIndex = 6;
                }
                break;
            case R.id.property_notify_exams:
                // Uses the same rounding over eight steps. For example, 200 minutes gives index 5
                // (300), and more than 1440 gives 7 (2880).
                minutes = mSettings.notifyExamsTime();
                if (minutes <= 5) {
                    selIndex = 0;
                } else if (minutes <= 15) {
                    selIndex = 1;
                } else if (minutes <= 30) {
                    selIndex = 2;
                } else if (minutes <= 60) {
                    selIndex = 3;
                } else if (minutes <= 120) {
                    selIndex = 4;
                } else if (minutes <= 300) {
                    selIndex = 5;
                } else if (minutes <= 24 * 60) {
                    selIndex = 6;
                } else {
                    selIndex = 7;
                }
                break;
            case R.id.property_notify_assignments_date:
                selIndex = mSettings.notifyAssignmentsDate();
                break;
            case R.id.property_ass_duedate:
                // The value here is a day count. Negative or very large values (over 100000)
                // select index 0, 0 to 3 days select days + 1, 4 to 7 select 5 (the 7-day entry),
                // and more select 6. This inverts the save mapping, where index 0 writes -1 and so
                // reads back as 0.
                minutes = mSettings.assignmentDueDate();

                if (minutes < 0 || minutes > 100000)
                    selIndex = 0;
                else if (minutes <= 3)
                    selIndex = minutes + 1;
                else if (minutes <= 7)
                    selIndex = 5;
                else
                    selIndex = 6;
                break;

            case R.id.property_shift_holidays:
                boolean b = mSettings.shiftHolidays();
                selIndex = b ? 1 : 0;
                break;

            case R.id.property_app_theme:
                // The theme comes from App rather than from SettingsStorage.
                b = App.isDarkTheme();
                selIndex = b ? 1 : 0;
                break;

            case R.id.property_notify_classes_sound:
                // Sound positions come from SoundsDataSource for the stored id.
                selIndex = mSounds.getPopupIndexForSoundId(mSettings.classesSoundId());
                break;

            case R.id.property_notify_assignments_sound:
                selIndex = mSounds.getPopupIndexForSoundId(mSettings.assignmentsSoundId());
                break;

            case R.id.property_notify_exams_sound:
                selIndex = mSounds.getPopupIndexForSoundId(mSettings.examsSoundId());
                break;

            case R.id.property_widget_bgr:
                selIndex = mSettings.widgetBackground();
                break;

            case R.id.property_notify_classes_online_date:
                selIndex = mSettings.notifyClassesDateOnline();
                break;

            case R.id.property_notify_exams_online_date:
                selIndex = mSettings.notifyExamsDateOnline();
                break;

            case R.id.property_ass_upcoming_days:
                // Stored as the position itself; out-of-range values fall back to 0.
                selIndex = mSettings.assignmentsUpcomingDays();

                if (selIndex < 0 || selIndex >= mUpcomingAssDays.length)
                    selIndex = 0;
                break;

            case R.id.property_ex_upcoming_days:
                // Stored as days: 0 or less gives 0, 1 to 3 give days - 1, up to 7 gives 3, up to
                // 14 gives 4, up to 30 gives 5, and more gives 6. For example, 10 days selects
                // index 4, which saves back as 14.
                selIndex = mSettings.examsUpcomingDays();

                if (selIndex <= 0) {
                    selIndex = 0;
                } else if (selIndex <= 3) {
                    selIndex -= 1;
                } else if (selIndex <= 7) {
                    selIndex = 3;
                } else if (selIndex <= 14) {
                    selIndex = 4;
                } else if (selIndex <= 30) {
                    selIndex = 5;
                } else {
                    selIndex = 6;
                }

                break;
        }

        return selIndex;
    }

    @Override
    public boolean[] getSelectedIndicesForProperty(int profId) {
        boolean[] bools = null;

        switch (profId) {
            case R.id.property_cals_picker:
                bools = NativeCalendarProvider.getDisplayedCalendars();
                break;

            case R.id.property_working_days:
                // Flag i is bit (fdow + i - 1) % 7 of the mask. For example, with fdow = 2, flags
                // 0 to 6 read bits 1 to 6 and then bit 0.
                bools = new boolean[7];
                int workdays = mSettings.workingDays();
                int fdow = App.getFirstDayOfWeek();
                for (int i = 0; i < 7; i++)
                    bools[i] = (workdays & (1 << ((fdow + i - 1) % 7))) != 0;
                break;
        }

        return bools;
    }

    @Override
    public void setSelectedIndicesForProperty(boolean[] indicies, int profId,
                                              ConfirmationCallback cb) {
        switch (profId) {
            case R.id.property_cals_picker:
                NativeCalendarProvider.setDisplayedCalendars(indicies);
                break;

            case R.id.property_working_days:
                int workdays = 0;
                int fdow = App.getFirstDayOfWeek();
                // Inverse of getSelectedIndicesForProperty: flag i sets bit (i + fdow - 1) % 7, so
                // the array needs at least seven entries.
                for (int i = 0; i < 7; i++)
                    if (indicies[i])
                        workdays |= ((1 << ((i + fdow - 1) % 7)));
                mSettings.setWorkingDays(workdays, cb);

                // the storage takes over confirming the change
                cb = null;
                break;
        }

        if (cb != null) {
            cb.onOpertionConfirmedCB(true);
        }
    }

    @Override
    public void setSelectedIndexForProperty(int selIndex, int profId) {
        switch (profId) {
            case R.id.property_appearance:
                break;

            case R.id.property_ass_duedate:
                int days;

                // Maps the position to days. Index 0 saves -1, which reads back as index 0, and an
                // unknown position saves 0 days.
                switch (selIndex) {
                    case 0:
                        days = -1;
                        break;

                    case 1:
                        days = 0;
                        break;

                    case 2:
                        days = 1;
                        break;

                    case 3:
                        days = 2;
                        break;

                    case 4:
                        days = 3;
                        break;

                    case 5:
                        days = 7;
                        break;

                    case 6:
                        days = 14;
                        break;

                    default:
                        days = 0;
                        break;
                }

                mSettings.setAssignmentDueDate(days);
                break;

            case R.id.property_shift_holidays:
                mSettings.setShiftHolidays(selIndex == 1);
                break;

            case R.id.property_notify_classes:
                int minutes;

                // Index 6 and any unknown position save 120 minutes.
                switch (selIndex) {
                    case 0:
                        minutes = 5;
                        break;

                    case 1:
                        minutes = 10;
                        break;

                    case 2:
                        minutes = 15;
                        break;

                    case 3:
                        minutes = 20;
                        break;

                    case 4:
                        minutes = 30;
                        break;

                    case 5:
                        minutes = 60;
                        break;

                    default:
                        minutes = 120;
                        break;
                }

                mSettings.setNotifyClassesTime(minutes);
                break;

            case R.id.property_notify_exams:
                // Index 7 and any unknown position save 2880 minutes.
                switch (selIndex) {
                    case 0:
                        minutes = 5;
                        break;

                    case 1:
                        minutes = 15;
                        break;

                    case 2:
                        minutes = 30;
                        break;

                    case 3:
                        minutes = 60;
                        break;

                    case 4:
                        minutes = 120;
                        break;

                    case 5:
                        minutes = 300;
                        break;

                    case 6:
                        minutes = 1440;
                        break;

                    default:
                        minutes = 2880;
                        break;
                }

                mSettings.setNotifyExamsTime(minutes);
                break;

            case R.id.property_notify_assignments_date:
                mSettings.setNotifyAssignmentsDate(selIndex);
                break;

            case R.id.property_notify_classes_sound:
                mSettings.setClassesSoundId(
                        mSounds.getSoundIdForPopupIndex(selIndex, true)
                );


                break;

            case R.id.property_notify_assignments_sound:
                mSettings.setAssignmentsSoundId(
                        mSounds.getSoundIdForPopupIndex(selIndex, true)
                );


                break;

            case R.id.property_notify_exams_sound:
                mSettings.setExamsSoundId(
                        mSounds.getSoundIdForPopupIndex(selIndex, true)
                );


                break;

            case R.id.property_app_theme:
                // The theme is stored by App; index 1 selects dark.
                App.setUseDarkTheme(selIndex == 1);
                break;

            case R.id.property_widget_bgr:
                mSettings.setWidgetBackground(selIndex);
                break;

            case R.id.property_notify_classes_online_date:
                mSettings.setNotifyClassesDateOnline(selIndex);
                break;

            case R.id.property_notify_exams_online_date:
                mSettings.setNotifyExamsDateOnline(selIndex);
                break;

            case R.id.property_ass_upcoming_days:
                mSettings.setAssignmentsUpcomingDays(selIndex);
                break;

            case R.id.property_ex_upcoming_days:
                // Maps the position to days; an unknown position saves 1 day, the same as index 0.
                switch (selIndex) {
                    case 0:
                        minutes = 1;
                        break;

                    case 1:
                        minutes = 2;
                        break;

                    case 2:
                        minutes = 3;
                        break;

                    case 3:
                        minutes = 7;
                        break;

                    case 4:
                        minutes = 14;
                        break;

                    case 5:
                        minutes = 30;
                        break;

                    case 6:
                        minutes = 60;
                        break;

                    default:
                        minutes = 1;
                }

                mSettings.setExamsUpcomingDays(minutes);
                break;
        }
    }

    @Override
    public String getSettingDialogNotesForId(int id) {
        switch (id) {
            case R.id.property_shift_holidays:
                return Global.getLocalizedString("STShiftScheduleExtendedDescription");
        }

        return null;
    }
}
