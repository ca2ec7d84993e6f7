/*
 * Base for property-editing dialogs: builds an AlertDialog with a title, optional positive and
 * negative buttons and a layout from the subclass. Subclasses supply getLayoutId and may fill the
 * view in setupRootView and react in onPositiveButton. The property id, title, notes and button
 * texts are saved in onSaveInstanceState and read back in onCreateDialog before the dialog is
 * built. Two static helpers search the activity's fragments for a PropertyEditBaseCallback.
 */
package com.pelvelio.istudiezpro.settings;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.CallSuper;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.view.View;

import com.pelvelio.istudiezpro.utils.AndroidUtils;

import java.util.List;

public abstract class PropertyEditBaseDialog extends DialogFragment {
    public interface PropertyEditBaseCallback {
        PropertyEditBaseCallback queryCallbackForProperty(int propertyId);
    }

    static final String STATE_PROP_ID = "prop_id";
    static final String STATE_TITLE = "title";
    static final String STATE_NOTES = "notes";
    static final String STATE_POS_TEXT = "pos_text";
    static final String STATE_NEG_TEXT = "neg_text";

    protected AppCompatActivity mParentActivity;

    protected int mPropertyId;
    protected String mDialogTitle;
    protected String mDialogNotes;
    protected String mDialogPositiveButtonText;
    protected String mDialogNegativeButtonText;

    /**
     * Searches in priority order: first a callback that is a DialogFragment with a live dialog,
     * then the activity itself, then any fragment that is a callback, in fragment-list order.
     * Returns null when the activity is null or nothing matches.
     */
    protected static PropertyEditBaseCallback findCallbackInsideActivity(AppCompatActivity parentActivity) {
        if (parentActivity == null)
            return null;
        List<Fragment> candidates = parentActivity.getSupportFragmentManager().getFragments();
        if (candidates != null)
            for (Fragment candidate : candidates)
                if ((candidate instanceof DialogFragment) && (candidate instanceof PropertyEditBaseCallback))
                    if (((DialogFragment)candidate).getDialog() != null)
                        return (PropertyEditBaseCallback)candidate;

        if (parentActivity instanceof PropertyEditBaseCallback)
            return (PropertyEditBaseCallback)parentActivity;
        if (candidates != null)
            for (Fragment candidate : candidates)
                if ((candidate instanceof PropertyEditBaseCallback))
                    return (PropertyEditBaseCallback)candidate;
        return null;
    }

    public void setTitle(String title) {
        mDialogTitle = title;
    }

    public void setNotes(String notes) {
        mDialogNotes = notes;
    }

    /**
     * Asks each callback fragment in list order and returns the first non-null answer; the
     * activity itself is never asked. Returns null for a null activity or when no fragment claims
     * the id.
     */
    static PropertyEditBaseCallback findCallbackForProperty(AppCompatActivity parentActivity, int propertyId) {
        if (parentActivity == null)
            return null;
        List<Fragment> candidates = parentActivity.getSupportFragmentManager().getFragments();
        if (candidates != null)
            for (Fragment candidate : candidates)
                if ((candidate instanceof PropertyEditBaseCallback)) {
                    PropertyEditBaseCallback result =
                            ((PropertyEditBaseCallback) candidate).queryCallbackForProperty(propertyId);
                    if (result != null)
                        return result;
                }
        return null;
    }

    @Override
    public void onAttach(Activity context) {
        // Left null for any other activity type, in which case the static helpers return null.
        mParentActivity = (context instanceof AppCompatActivity) ? (AppCompatActivity)context : null;
        super.onAttach(context);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Restored before the builder runs, since title and buttons are read from these fields; a
        // text that was null when saved comes back null and its button is left out again.
        if (savedInstanceState != null) {
            mPropertyId = savedInstanceState.getInt(STATE_PROP_ID);
            mDialogTitle = savedInstanceState.getString(STATE_TITLE);
            mDialogNotes = savedInstanceState.getString(STATE_NOTES);
            mDialogPositiveButtonText = savedInstanceState.getString(STATE_POS_TEXT);
            mDialogNegativeButtonText = savedInstanceState.getString(STATE_NEG_TEXT);
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
                .setTitle(mDialogTitle);
        // A null text leaves that button out, so subclasses enable a button by setting its text,
        // as the constructors do.
        if (mDialogPositiveButtonText != null)
            builder = builder.setPositiveButton(mDialogPositiveButtonText, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // The subclass hook runs before the keyboard is hidden.
                    onPositiveButton();
                    AndroidUtils.hideKeyboard(getDialog().getWindow().getDecorView());
                }
            });
        if (mDialogNegativeButtonText != null)
            builder = builder.setNegativeButton(mDialogNegativeButtonText, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    AndroidUtils.hideKeyboard(getDialog().getWindow().getDecorView());
                }
            });

        View rootView = getActivity().getLayoutInflater().inflate(getLayoutId(), null);
        builder.setView(rootView);

        // Called after the view is attached to the builder and before the dialog is created, so
        // subclasses can bind their widgets.
        setupRootView(rootView, savedInstanceState);

        final Dialog dialog = builder.create();
        // With a negative button present, touching outside does not cancel the dialog, leaving the
        // two buttons as the way out.
        if (mDialogNegativeButtonText != null)
            dialog.setCanceledOnTouchOutside(false);
        return dialog;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt(STATE_PROP_ID, mPropertyId);
        if (mDialogTitle != null)
            outState.putString(STATE_TITLE, mDialogTitle);
        if (mDialogNotes != null)
            outState.putString(STATE_NOTES, mDialogNotes);
        if (mDialogPositiveButtonText != null)
            outState.putString(STATE_POS_TEXT, mDialogPositiveButtonText);
        if (mDialogNegativeButtonText != null)
            outState.putString(STATE_NEG_TEXT, mDialogNegativeButtonText);
    }

    protected abstract int getLayoutId();

    protected void setupRootView(View rootView, Bundle savedInstanceState) {
    }

    protected void onPositiveButton() {
    }

    /**
     * Subclasses read their results here before calling super, which the annotation requires.
     */
    @Override
    @CallSuper
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
    }
}
