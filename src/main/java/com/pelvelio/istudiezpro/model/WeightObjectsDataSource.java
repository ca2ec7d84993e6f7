package com.pelvelio.istudiezpro.model;

import com.pelvelio.istudiezpro.bridge.Global;

/**
 * The grading weights of one course as enum items: a "No Weight" entry (null) first, then the
 * course's weights. Signals a change when the course is switched and on weight/course changes in
 * the database while observed.
 */
public class WeightObjectsDataSource extends DBObjectsDataSource {

    CourseObject mCourse;
    GradingWeightObject[] mWeights;

    public WeightObjectsDataSource() {
    }

    public void setCourse(CourseObject course) {
        mCourse = course;
        mWeights = course != null ? course.getGradingWeights() : null;
        signalDataChanged();
    }

    @Override
    public void onDBEntitiesChanged(Database db) {
        // The course's weights may have been edited: read them again before signalling.
        mWeights = mCourse != null && mCourse.isValid() ? mCourse.getGradingWeights() : null;
        super.onDBEntitiesChanged(db);
    }

    /**
     * True when the course has no weights.
     */
    public boolean isEmpty() {
        return mWeights == null || mWeights.length == 0;
    }

    @Override
    public int getEnumsCountForProperty(int propIndex) {
        return isEmpty() ? 0 : mWeights.length + 1;
    }

    @Override
    public Object getEnumAtIndexForProperty(int index, int propIndex) {
        return index > 0 && !isEmpty() && index <= mWeights.length ? mWeights[index - 1] : null;
    }

    @Override
    public String getStringForItemOrValue(Object v) {
        return v instanceof GradingWeightObject ? ((GradingWeightObject) v).getNameForUI() : Global.getLocalizedString("No Weight");
    }

    @Override
    protected void onListeningStarted() {
        Database.getCurrent().addEntitiesChangedListener(this, Database.getMaskForEntityTypes(9, 2));
    }

    @Override
    protected void onListeningStopped() {
        Database.getCurrent().removeEntitiesChangedListener(this);
    }
}
