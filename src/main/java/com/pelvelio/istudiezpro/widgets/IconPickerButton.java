/*
 * Image button whose picture follows a bound property through ButtonBinding, a one-way binding.
 * The property's value is turned into an icon name, mapped to a drawable resource by ModelUtils
 * for the hosting activity, and shown on the button. Edits never flow back, because getValueFromUI
 * returns null.
 */
package com.pelvelio.istudiezpro.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageButton;

import com.pelvelio.istudiezpro.binding.BaseBinding;
import com.pelvelio.istudiezpro.binding.ObservableProperty;
import com.pelvelio.istudiezpro.model.ModelUtils;
import com.pelvelio.istudiezpro.utils.AndroidUtils;

public class IconPickerButton extends ImageButton {
    public IconPickerButton(Context context) {
        super(context);
    }

    public IconPickerButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public IconPickerButton(Context context, AttributeSet attrs,
                            int defStyle) {
        super(context, attrs, defStyle);
    }

    public static class ButtonBinding extends BaseBinding {
        IconPickerButton mButton;

        public ButtonBinding(IconPickerButton control, ObservableProperty property, Object context) {
            super(control, property, context);
            mButton = control;
            refreshUI();
        }

        @Override
        protected void passValueToUI(Object value) {
            // A binding without a button does nothing.
            if(mButton == null)
                return;
            // A null value is passed on as a null name, so ModelUtils decides which resource to
            // use for it.
            String iconName = (value != null) ? value.toString() : null;
            int resId = ModelUtils.getIconResourceForIdentifier(AndroidUtils.getActivityFromContext(mButton.getContext()), iconName);
            mButton.setImageResource(resId);
        }

        @Override
        protected Object getValueFromUI() {
            return null; //This type of binding is OneWay only
        }
    }
}
