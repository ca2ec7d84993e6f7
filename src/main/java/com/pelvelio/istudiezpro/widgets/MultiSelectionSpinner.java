/*
 * Replaces the Spinner's own pop-up with a dialog. performClick fills a fresh ListView through a
 * wrapper around the spinner's adapter. A tap on a row calls the toggle listener with the opposite
 * of the row's current check state, instead of changing the spinner's selection. The dialog closes
 * only through its button, so the listener can handle several taps in one opening.
 */
package com.pelvelio.istudiezpro.widgets;

import android.app.AlertDialog;
import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckedTextView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.SpinnerAdapter;

import com.pelvelio.istudiezpro.bridge.Global;
import com.pelvelio.istudiezpro.utils.AlertUtils;
import com.pelvelio.istudiezpro.utils.ViewUtils;

/**
 * Spinner whose drop-down rows are toggled rather than selected. The list stays open; each tap is
 * reported to the toggle listener, which updates the data and refreshes the adapter.
 */
public class MultiSelectionSpinner extends Spinner {

    public interface OnSpinnerItemToggled {
        /**
         * Gets the requested new state and the row's position; this class ignores the returned
         * boolean.
         */
        boolean onSpinnerItemToggled(boolean on, int position);
    }

    OnSpinnerItemToggled mToggledListener;

    public MultiSelectionSpinner(Context context) {
        super(context);
    }

    public MultiSelectionSpinner(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MultiSelectionSpinner(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setOnToggledListener(OnSpinnerItemToggled listener) {
        mToggledListener = listener;
    }

    @Override
    public boolean performClick() {
        // With no adapter there is nothing to list, and returning false reports the click as not
        // handled.
        final SpinnerAdapter adapter = getAdapter();
        if (adapter == null)
            return false;

        // A new list and dialog are built on every click; nothing keeps them once the dialog is
        // gone.
        ListView list = new ListView(getContext());
        list.setAdapter(new DropDownAdapter(adapter));
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Without a listener, taps do nothing and the rows keep their state.
                if (mToggledListener == null)
                    return;
                // Finds the row's CheckedTextView through ViewUtils, with 2 passed as its limit.
                CheckedTextView checked = (CheckedTextView) ViewUtils.findChildOfClass(view, CheckedTextView.class, 2);
                // A checked row asks for off and an unchecked row for on; a row with no
                // CheckedTextView always asks for on.
                boolean on = checked == null || !checked.isChecked();
                mToggledListener.onSpinnerItemToggled(on, position);
            }
        });

        AlertDialog dialog = new AlertDialog.Builder(getContext())
                .setView(list)
                .setPositiveButton(Global.getLocalizedString("OK"), null)
                .create();
        AlertUtils.showDialogSafe(dialog);
        return true;
    }

    /**
     * Shows the spinner adapter's drop-down views in a plain list; data changes of the spinner
     * adapter reach the list through the shared observers.
     */
    static class DropDownAdapter extends BaseAdapter {
        /**
         * The wrapped adapter stays the spinner's own; observers registered here go straight to
         * it.
         */
        SpinnerAdapter mAdapter;

        DropDownAdapter(SpinnerAdapter adapter) {
            mAdapter = adapter;
        }

        @Override
        public int getCount() {
            return mAdapter.getCount();
        }

        @Override
        public Object getItem(int position) {
            return mAdapter.getItem(position);
        }

        @Override
        public long getItemId(int position) {
            return mAdapter.getItemId(position);
        }

        @Override
        public int getItemViewType(int position) {
            return mAdapter.getItemViewType(position);
        }

        @Override
        public int getViewTypeCount() {
            return mAdapter.getViewTypeCount();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Rows use the drop-down views, so the dialog list looks like the spinner's usual
            // drop-down.
            return mAdapter.getDropDownView(position, convertView, parent);
        }

        @Override
        public void registerDataSetObserver(DataSetObserver observer) {
            // Registration and unregistration both forward, so the list's observer is taken off
            // the spinner adapter when the list lets go of it.
            mAdapter.registerDataSetObserver(observer);
        }

        @Override
        public void unregisterDataSetObserver(DataSetObserver observer) {
            mAdapter.unregisterDataSetObserver(observer);
        }
    }
}
