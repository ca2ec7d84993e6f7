/*
 * Draws the current-time marker: a horizontal line from the right edge of the time labels to the
 * full width, with a circle centred on its left end. Its height is forced to the circle's
 * diameter, and vertical placement is left to the parent.
 */
package com.pelvelio.istudiezpro.widgets;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.pelvelio.istudiezpro.R;

public class WeekViewTimeMarker extends View {

	Paint mTimeMarkerPaint;
	int mTimeMarkerWidth;
	int mTimeMarkerR;
	int mTimeLabelsWidth;

	public WeekViewTimeMarker(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

	public WeekViewTimeMarker(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public WeekViewTimeMarker(Context context) {
		super(context);
		init(context);
	}

	void init(Context context) {
		mTimeMarkerPaint = new Paint();
		Resources resources = context.getResources();
		mTimeMarkerWidth = (int)resources.getDimension(R.dimen.weekview_timemarker_width);
		mTimeLabelsWidth = (int)resources.getDimension(R.dimen.weekview_labels_width);
		mTimeMarkerR = (int)resources.getDimension(R.dimen.weekview_timemarker_radius);
		mTimeMarkerPaint.setAntiAlias(true);
		mTimeMarkerPaint.setColor(resources.getColor(R.color.weekview_timemarker));
		mTimeMarkerPaint.setStrokeWidth(mTimeMarkerWidth);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Despite its name, w holds the height mode; only the size is replaced by twice the
		// radius, so a 6px radius gives 12px.
		int w = MeasureSpec.getMode(heightMeasureSpec);
		super.onMeasure(widthMeasureSpec,
				MeasureSpec.makeMeasureSpec(mTimeMarkerR * 2, w));

	}

	@Override
	protected void onDraw(Canvas canvas) {
		int w = getMeasuredWidth();
		// The line and the circle centre sit at y = radius, the vertical middle of the view.
		canvas.drawLine(mTimeLabelsWidth, mTimeMarkerR, w, mTimeMarkerR, mTimeMarkerPaint);
		canvas.drawCircle(mTimeLabelsWidth, mTimeMarkerR, mTimeMarkerR, mTimeMarkerPaint);
	}
}
