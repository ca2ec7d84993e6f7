/*
 * Provides typed getters and setters for the app's settings. Most values are addressed by integer
 * ids and read or written through Global, while the theme flag, the disabled-calendar list and the
 * widget background live in the SharedPreferences file "global" under string keys. A few setters
 * call signalSettingChanged, which notifies listeners registered for that id and those registered
 * under id 0; some setters also refresh home-screen widgets or the calendar provider. Helpers
 * build header and placeholder strings from the upcoming-days count and format grade ratios as
 * percentages.
 */
package com.pelvelio.istudiezpro.settings;

import android.content.Context;
import android.content.SharedPreferences;

import com.pelvelio.istudiezpro.App;
import com.pelvelio.istudiezpro.bridge.ConfirmationCallback;
import com.pelvelio.istudiezpro.bridge.Global;
import com.pelvelio.istudiezpro.model.GradingScaleSet;
import com.pelvelio.istudiezpro.model.NativeCalendarProvider;
import com.pelvelio.istudiezpro.user_widgets.BaseWidgetProvider;
import com.pelvelio.istudiezpro.user_widgets.MainWidgetProvider;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;

public class SettingsStorage {

    public static final int PARAM_GRADING_OPTIONS = 1;

    /**
     * Settings are identified in Global only by these numbers, so changing a value makes the
     * accessor read and write a different stored setting.
     */
    private static final int CAL_MULTI_DOTS = 100;
    private static final int CAL_COLOR_DOTS = 101;
    private static final int CAL_EXAMS = 102;

    private static final int PHRASE_NO_MORE_CLASSES = 103;
    private static final int PHRASE_FREE_DAY = 104;
    private static final int PHRASE_VACATION = 105;
    public static final int PHRASE_ASSIGNMENTS = 106;

    private static final int CLASS_DURATION = 111;
    private static final int WORKING_DAYS = 110;

    private static final int ASS_NEXT_CLASS = 120;
    private static final int ASS_DUE_DATE = 121;
    private static final int SHIFT_HOLIDAYS = 122;

    public static final int ASS_UPCOMING_DAYS = 123;
    public static final int ASS_OVERDUE_ENABLED = 124;

    public static final int EXAM_UPCOMING_DAYS = 125;

    private static final int NTF_TIME_CLASSES = 150;
    private static final int NTF_TIME_EXAMS = 151;

    private static final int NTF_DATE_CLASSES_ONLINE = 152;
    private static final int NTF_TIME_CLASSES_ONLINE = 153;

    private static final int NTF_DATE_EXAMS_ONLINE = 154;
    private static final int NTF_TIME_EXAMS_ONLINE = 155;

    private static final int NTF_DATE_ASSIGNMENTS = 156;
    private static final int NTF_TIME_ASSIGNMENTS = 157;

    private static final int NTF_ENABLED_CLASSES = 158;
    private static final int NTF_ENABLED_EXAMS = 159;
    private static final int NTF_ENABLED_ASSIGNMENTS = 160;

    private static final int NTF_SOUND_CLASSES = 161;
    private static final int NTF_SOUND_EXAMS = 162;
    private static final int NTF_SOUND_ASSIGNMENTS = 163;

    public static final int GRADES_ENABLED = 200;
    public static final int GRADE_EXAMS_ENABLED = 201;
    public static final int GRADE_OVGPA_ENABLED = 202;
    private static final int GRADE_PERC_ENABLED = 203;
    private static final int GRADE_ASSGRADE_ENABLED = 204;

    // current grading scale: 0: percent, 1: letter, 2: points
    public static final int GRADE_GRADING_SCALE = 205;
    /**
     * Possible values of the GRADE_GRADING_SCALE setting, as returned by currentGradingScale.
     */
    public static final int GRADING_SCALE_PERCENTS = 0;
    public static final int GRADING_SCALE_LETTERS = 1;
    public static final int GRADING_SCALE_POINTS = 2;

    public static final int GRADE_POINT_START = 206;//float
    public static final int GRADE_POINT_END = 207;//float

    public static final int GRADE_APPLY_PERC_GPA = 209;//bool

    private static final int GRADE_TEMPLATE_ID = 208;
    public static final int GRADE_OV_GPA_TEXT = 210;

    /**
     * Only getters exist for these in this class; no setter writes them.
     */
    private static final int GRADE_STRING_SCALE = 1000;//grading scale as a string
    private static final int GRADE_STRING_GPA_SCALE = 1001;//GPA scale as a string
    private static final int GRADE_STRING_TEMPLATE_NAME = 1002;//name of the grade template

    private static final int CALS_ENABLED = 300;
    /**
     * String keys like this one are used with mPrefs, not with Global.
     */
    private static final String DISABLED_CALS = "disabled_cals";

    private static final int SYNC_ENABLED = 400;

    private static final String THEME_IS_DARK = "theme_is_dark";

    private static final String WIDGET_BGR_TYPE = "widget_bgr";

    /**
     * Read through Global.getSettingObject and cast to a map of template id to GradingScaleSet.
     */
    private static final int SETTINGS_OBJ_SCALE_TEMPLATES = 2000;

    /**
     * Opened with mode 0, which is Context.MODE_PRIVATE; every commit below writes synchronously
     * before returning.
     */
    SharedPreferences mPrefs;
    public SettingsStorage(Context cx) {
        mPrefs = cx.getSharedPreferences("global", 0);
    }

    /**
     * Sets are created on first use per id; registering the same listener twice for one id keeps
     * one entry, and id 0 subscribes to every change.
     */
    public void addSettingsChangedListener(int paramId, SettingsChangedListener l) {
        HashSet<SettingsChangedListener> listeners = mListeners.get(paramId);
        if (listeners == null) {
            listeners = new HashSet<>();
            mListeners.put(paramId, listeners);
        }
        listeners.add(l);
    }
    /**
     * Removes the listener under every id it was registered for; sets left empty stay in the map.
     */
    public void removeSettingsChangedListener(SettingsChangedListener l) {
        for(int paramId : mListeners.keySet())
            mListeners.get(paramId).remove(l);
    }
    /**
     * Listeners for the specific id run first, then those under id 0, each receiving the changed
     * id; a listener registered under both is called twice. Order inside a set is unspecified.
     */
    public void signalSettingChanged(int paramId) {
        HashSet<SettingsChangedListener> listeners = mListeners.get(paramId);
        if (listeners != null) for(SettingsChangedListener l : listeners)
            l.onSettingsChanged(paramId);

        listeners = mListeners.get(0);// notify listeners for all changes
        if (listeners != null) for(SettingsChangedListener l : listeners)
            l.onSettingsChanged(paramId);
    }

    HashMap<Integer, HashSet<SettingsChangedListener>> mListeners = new HashMap<>();

    public boolean isDarkTheme() {
        return mPrefs.getBoolean(THEME_IS_DARK, false);
    }
    public void setDarkTheme(boolean dark) {
        mPrefs.edit().putBoolean(THEME_IS_DARK, dark).commit();
    }

    /**
     * Parses a comma-separated list, e.g. "3,17" gives {3, 17}. An empty stored string splits to
     * one empty element that is skipped, so the result is null rather than an empty set; a
     * non-numeric entry throws NumberFormatException.
     */
    public HashSet<Long> disabledCalendars() {
        String sDisabledCals = mPrefs.getString(DISABLED_CALS, "");
        String arr[] = sDisabledCals.split(",");
        HashSet<Long> disabled = null;
        for(String line : arr) {
            if (line.length() != 0) {
                if (disabled == null)
                    disabled = new HashSet<>();
                disabled.add(Long.parseLong(line));
            }
        }
        return disabled;
    }

    /**
     * disabled must be non-null. Ids are joined with commas in the set's iteration order, e.g. {3,
     * 17} gives "3,17"; an empty set stores "", which disabledCalendars reads back as null.
     * Afterwards the calendar provider is told and the main widgets are redrawn so they drop or
     * show those calendars.
     */
    public void setDisabledCalendars(HashSet<Long> disabled) {
        String sDisabledCals = "";
        for(long id : disabled) {
            if (sDisabledCals.length() != 0)
                sDisabledCals += ",";
            sDisabledCals += Long.toString(id);
        }
        mPrefs.edit().putString(DISABLED_CALS, sDisabledCals).commit();
        NativeCalendarProvider.onExtCalendarsChanged();
        BaseWidgetProvider.updateWidgetsOfClass(App.getAppContext(), MainWidgetProvider.class);
    }

    public int widgetBackground() {
        return mPrefs.getInt(WIDGET_BGR_TYPE, 0);
    }

    /**
     * Every widget type is refreshed here, unlike calendar changes, which update only the main
     * widget class.
     */
    public void setWidgetBackground(int wgr) {
        mPrefs.edit().putInt(WIDGET_BGR_TYPE, wgr).commit();
        BaseWidgetProvider.updateAllWidgets(App.getAppContext());
    }

    public int assignmentsUpcomingDays() {
        return Global.getSettingInt(ASS_UPCOMING_DAYS);
    }
    public void setAssignmentsUpcomingDays(int d) {
        // The null passes no confirmation callback to Global.
        Global.setSettingInt(d, ASS_UPCOMING_DAYS, null);
        signalSettingChanged(ASS_UPCOMING_DAYS);
    }

    public boolean assignmentsOverdueEnabled() {
        return Global.getSettingBool(ASS_OVERDUE_ENABLED);
    }
    public void setAssignmentsOverdueEnabled(boolean enable) {
        Global.setSettingBool(enable, ASS_OVERDUE_ENABLED);
        signalSettingChanged(ASS_OVERDUE_ENABLED);
    }

    /**
     * Any count of one or less, including zero, yields the tomorrow label; e.g. 5 yields the
     * next-X-days label filled with 5.
     */
    public String assignmentsNextHeaderString() {
        int days = assignmentsUpcomingDays();
        if (days <= 1)
            return Global.getLocalizedString("Tomorrow");
        return Global.getLocalizedString("STNextXDaysLabel", days);
    }

    /**
     * Three cases: two or more uses the X-days label, exactly 1 the tomorrow label, and 0 or less
     * the today label, unlike the header above, which says tomorrow for 0.
     */
    public String assignmentsAgendaPlaceholderString() {
        int days = assignmentsUpcomingDays();
        if (days >= 2)
            return Global.getLocalizedString("STNoAssignmentsForTheNextXDaysTitleLabel", days);
        return Global.getLocalizedString(days == 1 ? "STNoAssignmentsForTomorrowTitleLabel" : "STNoAssignmentsForTodayTitleLabel");
    }

    public int examsUpcomingDays() {
        return Global.getSettingInt(EXAM_UPCOMING_DAYS);
    }
    public void setExamsUpcomingDays(int d) {
        Global.setSettingInt(d, EXAM_UPCOMING_DAYS, null);
        signalSettingChanged(EXAM_UPCOMING_DAYS);
    }

    public int defaultClassDuration() {
        return Global.getSettingInt(CLASS_DURATION);
    }

    /**
     * Like most setters here, this signals no listener; only the assignment upcoming-days,
     * overdue, exam upcoming-days and assignments-phrase setters call signalSettingChanged.
     */
    public void setDefaultClassDuration(int minutes) {
        Global.setSettingInt(minutes, CLASS_DURATION, null);
    }

    public int workingDays() {
        return Global.getSettingInt(WORKING_DAYS);
    }

    public void setWorkingDays(int numDays, ConfirmationCallback callback) {
        // The only setter that forwards a ConfirmationCallback to Global; the other int setters
        // pass null.
        Global.setSettingInt(numDays, WORKING_DAYS, callback);
    }

    public boolean calDisplayMultiDots() {
        return Global.getSettingBool(CAL_MULTI_DOTS);
    }
    public void setCalDisplayMultiDots(boolean val) {
        Global.setSettingBool(val, CAL_MULTI_DOTS);
    }

    public boolean calDisplayColorDots() {
        return Global.getSettingBool(CAL_COLOR_DOTS);
    }
    public void setCalDisplayColorDots(boolean val) {
        Global.setSettingBool(val, CAL_COLOR_DOTS);
    }

    public boolean calDisplayExams() {
        return Global.getSettingBool(CAL_EXAMS);
    }
    public void setCalDisplayExams(boolean val) {
        Global.setSettingBool(val, CAL_EXAMS);
    }

    public boolean shiftHolidays() {
        return Global.getSettingBool(SHIFT_HOLIDAYS);
    }
    public void setShiftHolidays(boolean val) {
        Global.setSettingBool(val, SHIFT_HOLIDAYS);
    }

    public int assignmentDueDate() {
        return Global.getSettingInt(ASS_DUE_DATE);
    }
    public void setAssignmentDueDate(int val) {
        Global.setSettingInt(val, ASS_DUE_DATE, null);
    }

    public boolean assignmentToNextClass() {
        return Global.getSettingBool(ASS_NEXT_CLASS);
    }
    public void setAssignmentToNextClass(boolean val) {
        Global.setSettingBool(val, ASS_NEXT_CLASS);
    }

    public String phraseNoMoreClasses() {
        return Global.getSettingString(PHRASE_NO_MORE_CLASSES);
    }
    public void setPhraseNoMoreClasses(String s) {
        Global.setSettingString(s, PHRASE_NO_MORE_CLASSES);
    }

    public String phraseFreeDay() {
        return Global.getSettingString(PHRASE_FREE_DAY);
    }
    public void setPhraseFreeDay(String s) {
        Global.setSettingString(s, PHRASE_FREE_DAY);
    }

    public String phraseVacation() {
        return Global.getSettingString(PHRASE_VACATION);
    }
    public void setPhraseVacation(String s) {
        Global.setSettingString(s, PHRASE_VACATION);
    }

    public String phraseAssignments() {
        return Global.getSettingString(PHRASE_ASSIGNMENTS);
    }
    public void setPhraseAssignments(String s) {
        Global.setSettingString(s, PHRASE_ASSIGNMENTS);
        signalSettingChanged(PHRASE_ASSIGNMENTS);
    }

    public boolean notifyOnClasses() {
        return Global.getSettingBool(NTF_ENABLED_CLASSES);
    }
    public void setNotifyOnClasses(boolean val) {
        Global.setSettingBool(val, NTF_ENABLED_CLASSES);
    }

    public boolean notifyOnExams() {
        return Global.getSettingBool(NTF_ENABLED_EXAMS);
    }
    public void setNotifyOnExams(boolean val) {
        Global.setSettingBool(val, NTF_ENABLED_EXAMS);
    }

    public boolean notifyOnAssignments() {
        return Global.getSettingBool(NTF_ENABLED_ASSIGNMENTS);
    }
    public void setNotifyOnAssignments(boolean val) {
        Global.setSettingBool(val, NTF_ENABLED_ASSIGNMENTS);
    }

    public int classesSoundId() {
        return Global.getSettingInt(NTF_SOUND_CLASSES);
    }
    public void setClassesSoundId(int id) {
        Global.setSettingInt(id, NTF_SOUND_CLASSES, null);
    }

    public int examsSoundId() {
        return Global.getSettingInt(NTF_SOUND_EXAMS);
    }
    public void setExamsSoundId(int id) {
        Global.setSettingInt(id, NTF_SOUND_EXAMS, null);
    }

    public int assignmentsSoundId() {
        return Global.getSettingInt(NTF_SOUND_ASSIGNMENTS);
    }
    public void setAssignmentsSoundId(int id) {
        Global.setSettingInt(id, NTF_SOUND_ASSIGNMENTS, null);
    }

    public int notifyClassesTime() {
        return Global.getSettingInt(NTF_TIME_CLASSES);
    }
    public void setNotifyClassesTime(int val) {
        Global.setSettingInt(val, NTF_TIME_CLASSES, null);
    }

    public int notifyExamsTime() {
        return Global.getSettingInt(NTF_TIME_EXAMS);
    }
    public void setNotifyExamsTime(int val) {
        Global.setSettingInt(val, NTF_TIME_EXAMS, null);
    }

    public int notifyClassesDateOnline() {
        return Global.getSettingInt(NTF_DATE_CLASSES_ONLINE);
    }
    public void setNotifyClassesDateOnline(int val) {
        Global.setSettingInt(val, NTF_DATE_CLASSES_ONLINE, null);
    }
    public int notifyClassesTimeOnline() {
        return Global.getSettingInt(NTF_TIME_CLASSES_ONLINE);
    }
    public void setNotifyClassesTimeOnline(int val) {
        Global.setSettingInt(val, NTF_TIME_CLASSES_ONLINE, null);
    }

    public int notifyExamsDateOnline() {
        return Global.getSettingInt(NTF_DATE_EXAMS_ONLINE);
    }
    public void setNotifyExamsDateOnline(int val) {
        Global.setSettingInt(val, NTF_DATE_EXAMS_ONLINE, null);
    }

    public int notifyExamsTimeOnline() {
        return Global.getSettingInt(NTF_TIME_EXAMS_ONLINE);
    }
    public void setNotifyExamsTimeOnline(int val) {
        Global.setSettingInt(val, NTF_TIME_EXAMS_ONLINE, null);
    }

    public int notifyAssignmentsDate() {
        return Global.getSettingInt(NTF_DATE_ASSIGNMENTS);
    }
    public void setNotifyAssignmentsDate(int val) {
        Global.setSettingInt(val, NTF_DATE_ASSIGNMENTS, null);
    }

    public int notifyAssignmentsTime() {
        return Global.getSettingInt(NTF_TIME_ASSIGNMENTS);
    }
    public void setNotifyAssignmentsTime(int val) {
        Global.setSettingInt(val, NTF_TIME_ASSIGNMENTS, null);
    }

    public boolean gradesEnabled() {
        return Global.getSettingBool(GRADES_ENABLED);
    }
    public void setGradesEnabled(boolean val) {
        Global.setSettingBool(val, GRADES_ENABLED);
    }

    public boolean gradeExamsEnabled() {
        return Global.getSettingBool(GRADE_EXAMS_ENABLED);
    }
    public void setGradeExamsEnabled(boolean val) {
        Global.setSettingBool(val, GRADE_EXAMS_ENABLED);
    }

    public boolean gradeOverallGPAEnabled() {
        return Global.getSettingBool(GRADE_OVGPA_ENABLED);
    }

    public void setGradeOverallGPAEnabled(boolean val) {
        Global.setSettingBool(val, GRADE_OVGPA_ENABLED);
    }

    public String gradeOverallGPAText() {
        return Global.getSettingString(GRADE_OV_GPA_TEXT);
    }

    public boolean gradeDecimalPercentsEnabled() {
        return Global.getSettingBool(GRADE_PERC_ENABLED);
    }

    public void setGradeDecimalPercentsEnabled(boolean val) {
        Global.setSettingBool(val, GRADE_PERC_ENABLED);
    }

    public boolean autoGradeAssignmentsEnabled() {
        return Global.getSettingBool(GRADE_ASSGRADE_ENABLED);
    }

    public void setAutoGradeAssignmentsEnabled(boolean val) {
        Global.setSettingBool(val, GRADE_ASSGRADE_ENABLED);
    }

    public int currentGradingScale() {
        // Expected to be one of the GRADING_SCALE_* constants.
        return Global.getSettingInt(GRADE_GRADING_SCALE);
    }

    public void setCurrentGradingScale(int scale) {
        Global.setSettingInt(scale, GRADE_GRADING_SCALE, null);
    }

    public boolean doApplyPercentGPAScale() {
        return Global.getSettingBool(GRADE_APPLY_PERC_GPA);
    }

    public void setApplyPercentGPAScale(boolean val) {
        Global.setSettingBool(val, GRADE_APPLY_PERC_GPA);
    }

    public float gradingPointStart() {
        // Float range settings with no setters in this class.
        return Global.getSettingFloat(GRADE_POINT_START);
    }

    public float gradingPointEnd() {
        return Global.getSettingFloat(GRADE_POINT_END);
    }

    public String gradingTemplateId() {
        String s = Global.getSettingString(GRADE_TEMPLATE_ID);
        // An empty id is turned into null so that currentGradingScaleSet falls back to the
        // "custom" entry.
        return (s != null && s.length() == 0) ? null : s;
    }

    public void setGradingTemplateId(String tmplId) {
        Global.setSettingString(tmplId, GRADE_TEMPLATE_ID);
    }

    public String gradingScaleAsString() {
        return Global.getSettingString(GRADE_STRING_SCALE);
    }

    public String gpaScaleAsString() {
        return Global.getSettingString(GRADE_STRING_GPA_SCALE);
    }

    public String gradeTemplateName() {
        return Global.getSettingString(GRADE_STRING_TEMPLATE_NAME);
    }

    @SuppressWarnings("unchecked")
    public HashMap<String, GradingScaleSet> gradingScaleTemplates() {
        return (HashMap<String, GradingScaleSet>) Global.getSettingObject(SETTINGS_OBJ_SCALE_TEMPLATES);
    }

    /**
     * To retrieve current grading scale sets
     */
    public GradingScaleSet currentGradingScaleSet() {
        // The templates map must be non-null; HashMap.get returns null when no template matches
        // the id.
        HashMap<String, GradingScaleSet> templates = gradingScaleTemplates();
        String tmplId = gradingTemplateId();
        return templates.get(tmplId != null ? tmplId : "custom");
    }

    public String formatGradeFloatPercents(float ratio) {
        // Defaults to adding the percent sign and formatting in the device locale.
        return formatGradeFloatPercents(ratio, true, false);
    }

    public String formatGradeFloatPercents(float ratio, boolean addPercentSign, boolean invariantLoc) {
        String retVal;
        // With decimals on, 0.8567 gives "85.67"; Locale.ENGLISH keeps the dot separator, while
        // the device locale may produce "85,67".
        if (gradeDecimalPercentsEnabled()) {
            if (invariantLoc)
                retVal = String.format(Locale.ENGLISH, "%.2f", ratio * 100);
            else
                retVal = String.format("%.2f", ratio * 100);
        } else {
            // Rounds half up by adding 0.5 before the int cast: 0.8567 gives 85.67 + 0.5 = 86.17,
            // shown as "86". The cast truncates toward zero, so small negative ratios also round
            // to 0.
            retVal = Integer.valueOf((int) (ratio * 100 + 0.5f)).toString();
        }
        if (addPercentSign)
            retVal += "%";
        return retVal;
    }

    public boolean externalCalsEnabled() {
        return Global.getSettingBool(CALS_ENABLED);
    }

    public void setExternalCalsEnabled(boolean val) {
        Global.setSettingBool(val, CALS_ENABLED);
        // Redraws the main widgets, since their content depends on whether external calendars are
        // shown.
        BaseWidgetProvider.updateWidgetsOfClass(App.getAppContext(), MainWidgetProvider.class);
    }

    public boolean syncEnabled() {
        return Global.getSettingBool(SYNC_ENABLED);
    }

    public void setSyncEnabled(boolean val) {
        Global.setSettingBool(val, SYNC_ENABLED);
    }

    /**
     * Receives the id of the changed setting, including when registered under id 0 for all
     * changes.
     */
    public interface SettingsChangedListener {
        void onSettingsChanged(int paramId);
    }

}
