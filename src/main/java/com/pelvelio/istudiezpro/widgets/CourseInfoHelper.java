/*
 * Binds a course's color index and name from a PropertiesContainer onto a CourseColorView and a
 * TextView, and opens the course editor for the container's course when the color view is tapped.
 * attachToProperties registers one property definition per non-null view, passing this helper as
 * the binding context. ColorBinding moves the integer color index between the property and the
 * view. After onFinalize drops the references, showEditUI does nothing.
 */
package com.pelvelio.istudiezpro.widgets;

import android.content.Context;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.TextView;

import com.pelvelio.istudiezpro.binding.BaseBinding;
import com.pelvelio.istudiezpro.binding.IntObservableProperty;
import com.pelvelio.istudiezpro.binding.ObservableProperty;
import com.pelvelio.istudiezpro.binding.PropertiesContainer;
import com.pelvelio.istudiezpro.binding.StringObservableProperty;
import com.pelvelio.istudiezpro.binding.TextViewBinding;
import com.pelvelio.istudiezpro.fragments.CourseEditFragment;
import com.pelvelio.istudiezpro.model.CourseObject;
import com.pelvelio.istudiezpro.utils.AndroidUtils;

/**
 * Utility class that binds the basic info of a course (color and name) to views.
 * <p>Once attached to a {@link PropertiesContainer}, the color view and the name view
 * are bound to the corresponding properties of the container.
 * <p>Clicking the color view, or calling {@link #showEditUI(Context)}, opens the
 * course editor for the container's course.
 */
public class CourseInfoHelper {

    PropertiesContainer mContainer;
    CourseColorView mColorView;

    /**
     * The container is stored before any registration so that showEditUI can later read its
     * observable object.
     */
    public void attachToProperties(PropertiesContainer container, TextView textView, CourseColorView colorView) {
        mContainer = container;
        mColorView = colorView;
        if (mColorView != null) {
            // The color property starts at -1, the same index ColorBinding gives the view when the
            // property holds null.
            container.addPropertyDefinition(new IntObservableProperty(-1, 10101), mColorView, ColorBinding.class, this);
            mColorView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The tapped view's context is used to find the hosting activity for the
                    // editor.
                    showEditUI(v.getContext());
                }
            });
        }
        if (textView != null) {
            container.addPropertyDefinition(new StringObservableProperty(null, 10120), textView, TextViewBinding.class, this);
        }
    }

    /**
     * Clearing the click listener stops the view from calling back into this helper. The property
     * definitions added in attachToProperties are not touched here.
     */
    public void onFinalize() {
        if (mColorView != null) {
            mColorView.setOnClickListener(null);
        }
        mColorView = null;
        mContainer = null;
    }

    /**
     * Nothing happens if the helper was never attached, was finalized, or the container holds no
     * object. The container's object must be a CourseObject, and the context must resolve to an
     * AppCompatActivity, or the casts throw.
     */
    public void showEditUI(Context c) {
        CourseObject course = null;
        if (mContainer != null) {
            course = (CourseObject) mContainer.getObservableObject();
        }
        if (course != null) {
            CourseEditFragment.editCourse(course, (AppCompatActivity) AndroidUtils.getActivityFromContext(c));
        }
    }

    /**
     * Specific Binding to handle the colorIndex property of course
     */
    public static class ColorBinding extends BaseBinding {
        CourseColorView mView;

        public ColorBinding(CourseColorView view, ObservableProperty property, Object context) {
            super(view, property, context);
            mView = view;

            // A null starting value leaves the view's current color index as it is.
            Object v = property.getValue();
            if (v != null) {
                passValueToUI(v);
            }
        }

        @Override
        protected void passValueToUI(Object value) {
            if (mView != null) {
                // A null value becomes -1, so clearing the property sets index -1 on the view; a
                // value of 3 sets index 3. Any non-null value must be an Integer for the cast to
                // work.
                int colorIndex = -1;
                if (value != null) {
                    colorIndex = (int) value;
                }
                mView.setColorIndex(colorIndex);
            }
        }

        @Override
        protected Object getValueFromUI() {
            // Returns null once there is no view to read from.
            if (mView != null) {
                return mView.getColorIndex();
            }
            return null;
        }
    }
}
