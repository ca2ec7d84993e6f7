/*
 * Builds LimitedBoundsLinearLayout from an attribute set holding all four bounds and measures it
 * twice, once above the maxima and once below the minima, so each attribute must land on its
 * matching limit.
 */
package com.pelvelio.istudiezpro.widgets;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.util.AttributeSet;
import android.view.View.MeasureSpec;

import com.pelvelio.istudiezpro.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** The widget reads its styleable by raw index: each XML bound must land on its own limit. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class) // the widget needs no App start
public class LimitedBoundsLinearLayoutTest {

    @Test
    public void boundsFromXmlLimitTheMeasure() {
        Application app = RuntimeEnvironment.getApplication();
        // Pixel values keep screen density out of the numbers, so the expected sizes equal the
        // attributes.
        AttributeSet attrs = Robolectric.buildAttributeSet()
                .addAttribute(R.attr.maxWidth, "300px")
                .addAttribute(R.attr.maxHeight, "200px")
                .addAttribute(R.attr.minWidth, "40px")
                .addAttribute(R.attr.minHeight, "30px")
                .build();
        LimitedBoundsLinearLayout view = new LimitedBoundsLinearLayout(app, attrs);

        // An exact 500 by 500 spec exceeds both maxima and is clamped to 300 by 200.
        view.measure(MeasureSpec.makeMeasureSpec(500, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(500, MeasureSpec.EXACTLY));
        assertEquals(300, view.getMeasuredWidth());
        assertEquals(200, view.getMeasuredHeight());

        // An exact 10 by 10 spec is under both minima and is raised to 40 by 30, even though the
        // parent asked for exactly 10.
        view.measure(MeasureSpec.makeMeasureSpec(10, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(10, MeasureSpec.EXACTLY));
        assertEquals(40, view.getMeasuredWidth());
        assertEquals(30, view.getMeasuredHeight());
    }
}
