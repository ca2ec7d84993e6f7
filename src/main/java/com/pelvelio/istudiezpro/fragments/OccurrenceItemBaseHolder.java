/*
 * Fills one list row from either an OccurrenceObject or an ExamObject. The constructor caches the
 * row's child views and rounds the icon background. adjust then picks per item type which views
 * show and what text they hold, and invalidate releases the image before the base cleanup.
 * Subclasses supply the Activity used for icon lookup and may override topLineText.
 */
package com.pelvelio.istudiezpro.fragments;

import android.app.Activity;
import android.content.res.Resources;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelvelio.istudiezpro.R;
import com.pelvelio.istudiezpro.model.ExamObject;
import com.pelvelio.istudiezpro.model.ModelUtils;
import com.pelvelio.istudiezpro.model.OccurrenceObject;
import com.pelvelio.istudiezpro.widgets.RectView;
import com.pelvelio.istudiezpro.widgets.WeekdaysPicker;

/**
 * Base for the holder that displays both exams and occurrences.
 */
public abstract class OccurrenceItemBaseHolder extends RecyclerViewAdapter.BaseViewHolder {
    RectView mImageBgr;
    ImageView mImageView;
    TextView mGradeField;
    TextView mTitleField;
    TextView mNameField;
    TextView mDescField;
    WeekdaysPicker mWeekdays;
    TextView mRepeating;

    /**
     * Supplies the context passed to ModelUtils.getIconResourceForIdentifier when resolving icons.
     */
    abstract Activity getActivity();

    /**
     * Override point for the row's first line; by default the occurrence's display title.
     */
    String topLineText(OccurrenceObject occ) {
        return occ.getDisplayTitle();
    }

    @Override
    public void adjust(Object item) {
        super.adjust(item);

        Activity act = getActivity();

        // An occurrence always shows its icon and hides the grade with INVISIBLE, which keeps its
        // space; an every-N-weeks repeat shows the weekday picker, otherwise the repeat is shown
        // as text.
        if(item instanceof OccurrenceObject) {
            OccurrenceObject ait = (OccurrenceObject)item;

            int drawableId = ModelUtils.getIconResourceForIdentifier(act, ait.getIconId());
            mImageView.setImageResource(drawableId);
            mImageView.setVisibility(View.VISIBLE);
            mGradeField.setVisibility(View.INVISIBLE);

            if(ait.repeatsEveryNWeek()) {
                Integer weekdays = ait.getWeekDays();
                mWeekdays.setVisibility(View.VISIBLE);
                mWeekdays.setWeekdays(weekdays);
                mRepeating.setVisibility(View.INVISIBLE);
            } else {
                mWeekdays.setVisibility(View.INVISIBLE);
                mRepeating.setVisibility(View.VISIBLE);
                mRepeating.setText(ait.getRepeatingString());
            }

            mTitleField.setText(topLineText(ait));
            mNameField.setText(ait.getDisplayTime());
            String loc = ait.getDisplayLocation();
            mDescField.setText(loc);
            // The location line collapses with GONE when it is null or empty.
            mDescField.setVisibility(loc == null || loc.length() == 0 ?
                    View.GONE : View.VISIBLE);
        } else if(item instanceof  ExamObject) {
            ExamObject exam = (ExamObject)item;
            // A completed exam that can be graded shows its grade string in place of the icon;
            // otherwise the icon is shown as for occurrences.
            if(exam.isCompleted() && exam.canBeGraded()) {
                mImageView.setVisibility(View.GONE);
                mGradeField.setVisibility(View.VISIBLE);
                mGradeField.setText(exam.getGradeString());
            } else {
                int drawableId = ModelUtils.getIconResourceForIdentifier(act, exam.getIconId());
                mImageView.setImageResource(drawableId);
                mImageView.setVisibility(View.VISIBLE);
                mGradeField.setVisibility(View.INVISIBLE);
            }

            // Exams never show weekdays; the repeat, title, name and description lines come from
            // exam values 10723, 10720, 10721 and 10722, cast to String.
            mWeekdays.setVisibility(View.GONE);
            mRepeating.setVisibility(View.VISIBLE);
            String ss = (String) exam.getValueNamed(10723);
            mRepeating.setText(ss);
            ss = (String) exam.getValueNamed(10720);
            mTitleField.setText(ss);
            ss = (String) exam.getValueNamed(10721);
            mNameField.setText(ss);
            ss = (String) exam.getValueNamed(10722);
            mDescField.setText(ss);
            mDescField.setVisibility(ss == null || ss.length() == 0 ?
                    View.GONE : View.VISIBLE);
        }
    }


    public OccurrenceItemBaseHolder(View itemView) {
        super(itemView);
        mImageBgr = (RectView)itemView.findViewById(R.id.occurrence_image_bgr);
        mImageView = (ImageView) itemView.findViewById(R.id.occurrence_image);
        mGradeField = (TextView) itemView.findViewById(R.id.exam_grade);
        mTitleField = (TextView) itemView.findViewById(R.id.occurrence_title);
        mNameField = (TextView) itemView.findViewById(R.id.occurrence_name);
        mDescField = (TextView) itemView.findViewById(R.id.occurrence_description);
        mWeekdays = (WeekdaysPicker) itemView.findViewById(R.id.occurrence_weekdays);
        mRepeating = (TextView) itemView.findViewById(R.id.occurrence_repeat);

        Resources res = itemView.getResources();
        int radius = (int)res.getDimension(R.dimen.occurrence_item_corner_r);
        // getDimension yields pixels, truncated to an int corner radius.
        mImageBgr.setCornerRadius(radius);
    }

    @Override
    public void invalidate() {
        // The drawable is cleared before the base cleanup, so the image view keeps no reference to
        // it.
        if(mImageView != null)
            mImageView.setImageDrawable(null);
        super.invalidate();
    }
}
