/*
 * Base for bindings between a Spinner and an enum property. The constructor first takes an adapter
 * from a binding context that implements SpinnerAdapterProvider. Failing that, it builds a new
 * BaseSpinnerAdapter with the context as Delegate, and this binding then owns that adapter. In
 * both cases the adapter is pointed at the property and set on the spinner. Subclasses report
 * selections through onSpinnerItemSelected, which maps the position to an item and writes it back
 * through the base binding, and use getItemPosition to find where a value sits.
 */
package com.pelvelio.istudiezpro.binding;

import android.app.Activity;
import android.view.LayoutInflater;
import android.widget.Spinner;
import android.widget.SpinnerAdapter;

import com.pelvelio.istudiezpro.utils.AndroidUtils;

public abstract class BaseSpinnerBinding extends BaseBinding {

    public interface SpinnerAdapterProvider {
        BaseSpinnerAdapter getSpinnerAdapterForProperty(BaseEnumProperty property);
    }


    Spinner mSpinner;
    boolean mOwnAdapter;
    private BaseEnumProperty mEnumProperty;


    protected BaseSpinnerBinding(Spinner spinner, BaseEnumProperty enumProperty, Object bindingContext) {

        super(spinner, enumProperty, bindingContext);

        mEnumProperty = enumProperty;
        mSpinner = spinner;

        BaseSpinnerAdapter spinnerAdapter = null;

        if (bindingContext instanceof SpinnerAdapterProvider) {
            SpinnerAdapterProvider provider = (SpinnerAdapterProvider)bindingContext;
            spinnerAdapter = provider.getSpinnerAdapterForProperty(mEnumProperty);
        }

        if (spinnerAdapter == null
                && bindingContext instanceof BaseSpinnerAdapter.Delegate)
        {
            BaseSpinnerAdapter.Delegate delegate = (BaseSpinnerAdapter.Delegate)bindingContext;

            // An adapter is built only when the spinner's context resolves to an Activity, because
            // the inflater comes from it; otherwise no adapter is set.
            Activity parent = AndroidUtils.getActivityFromContext(mSpinner.getContext());
            if (parent != null) {
                LayoutInflater inflater = parent.getLayoutInflater();
                spinnerAdapter = new BaseSpinnerAdapter(inflater, mEnumProperty.getDataSource(), delegate);
                mOwnAdapter = true;
            }
        }

        if (spinnerAdapter != null) {
            if (spinnerAdapter instanceof BaseSpinnerAdapter) {
                spinnerAdapter.setEnumProperty(mEnumProperty);
            }
            mSpinner.setAdapter(spinnerAdapter);
        }

    }

    @Override
    protected void destroyBinding() {

        if (mSpinner != null) {

            SpinnerAdapter spinnerAdapter = mSpinner.getAdapter();
            if (spinnerAdapter instanceof BaseSpinnerAdapter) {

                // Only an adapter this binding created is unhooked from its data source; a
                // provided adapter is just detached from the property.
                if (mOwnAdapter) {
                    ((BaseSpinnerAdapter)spinnerAdapter).invalidate();
                }

                ((BaseSpinnerAdapter)spinnerAdapter).setEnumProperty(null);
            }

            mSpinner.setAdapter(null);
            mSpinner = null;
        }

        super.destroyBinding();
    }

    protected void onSpinnerItemSelected(int position) {

        Object selectedItem = null;

        // Selections are forwarded only when the spinner uses a BaseSpinnerAdapter; with the
        // unselected row enabled, position 0 writes null into the property.
        SpinnerAdapter spinnerAdapter = mSpinner.getAdapter();
        if (spinnerAdapter instanceof BaseSpinnerAdapter) {
            selectedItem = spinnerAdapter.getItem(position);
            onObjectValueChanged(selectedItem);
        }
    }

    protected int getItemPosition(Object object) {

        int position = -1;
        SpinnerAdapter spinnerAdapter = mSpinner.getAdapter();
        if (spinnerAdapter instanceof BaseSpinnerAdapter) {
            BaseSpinnerAdapter bsa = (BaseSpinnerAdapter)spinnerAdapter;
            position = bsa.getItemPosition(object);
        }

        // Returns -1 when the adapter is of another type or holds no matching item.
        return position;
    }

}
