/*
 * Base fragment that shows one edit screen either as a dialog on tablets or as the content of
 * SingleFragmentActivity otherwise. presentFragment picks the route and marks dialog instances
 * with the is_dialog argument. onCreate reads that argument into mIsDialog, which then decides how
 * the view is built, where the window and arguments come from, and how the UI closes. In both
 * routes the subclass layout from getLayoutId is inflated, onLoadSavedState runs, and then
 * setupRootView/onRootViewCreated. Saving, reverting and deleting go through overridable hooks
 * that are reached from the dialog buttons or from the options menu.
 */
package com.pelvelio.istudiezpro.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.CallSuper;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;

import com.pelvelio.istudiezpro.App;
import com.pelvelio.istudiezpro.R;
import com.pelvelio.istudiezpro.activities.SingleFragmentActivity;
import com.pelvelio.istudiezpro.bridge.Global;
import com.pelvelio.istudiezpro.bridge.ObjectFinalizedCallback;
import com.pelvelio.istudiezpro.bridge.ObjectInteractionCallback;
import com.pelvelio.istudiezpro.utils.AndroidUtils;
import com.pelvelio.istudiezpro.utils.JavaHelper;
import com.pelvelio.istudiezpro.utils.MenuUtils;
import com.pelvelio.istudiezpro.widgets.PlaceholderPresenter;

/**
 * Only getLayoutId must be implemented; every other hook has a no-op or false default, and this
 * object is both the first and the last menu validator.
 */
@SuppressWarnings("unused")
public abstract class ActivityDialogFragment extends DialogFragment
        implements
        TaggableObject,
        MenuItemValidator {

    /**
     * Boolean argument that only the tablet branch of presentFragment sets; if it is absent, the
     * fragment runs in activity mode.
     */
    static final String ARG_PARAM_ASDIALOG = "is_dialog";
    /**
     * These state keys are written only when their values are set, see onSaveInstanceState.
     */
    static final String STATE_PAGER_INDEX = "pager_index";
    static final String STATE_STRING_TAG = "string_tag";

    /**
     * Lets the caller fill the argument bundle; the same values end up in fragment arguments or in
     * intent extras, depending on the route.
     */
    public interface OnPutArgumentsCallback
    {
        void OnPutArguments(Bundle args);
    }

    @SuppressWarnings("SameParameterValue")
    public static void presentFragment(AppCompatActivity actv, Class fragmentCls)
    {
        // resultCode 0 means the phone route uses plain startActivity.
        presentFragment(actv, fragmentCls, null, 0);
    }

    @SuppressWarnings("SameParameterValue")
    public static void presentFragment(AppCompatActivity acty, Class fragmentCls, OnPutArgumentsCallback paramCallback, int resultCode)
    {
        if (App.getIsPad())
        {
            ActivityDialogFragment dialog = null;
            try {
                // If reflective construction throws, the stack trace is printed and nothing is
                // presented.
                dialog = (ActivityDialogFragment)JavaHelper.invokeCtor(fragmentCls);
            } catch (Exception e) {
                e.printStackTrace();
            }

            if (dialog != null) {
                Bundle args = new Bundle();
                if (paramCallback != null) {
                    paramCallback.OnPutArguments(args);
                }
                // Put after the callback, so this flag overwrites any is_dialog value the callback
                // wrote.
                args.putBoolean(ARG_PARAM_ASDIALOG, true);
                dialog.setArguments(args);
                FragmentManager fm = acty.getSupportFragmentManager();
                FragmentTransaction trans = fm.beginTransaction();
                trans.add(dialog, null);
                // Allowing state loss keeps the commit from throwing after the activity saved its
                // state, but the dialog may then be lost.
                trans.commitAllowingStateLoss();
            }
        }
        else
        {
            Intent intent = new Intent(acty, SingleFragmentActivity.class);

            Bundle args = new Bundle();
            if (paramCallback != null) {
                paramCallback.OnPutArguments(args);
            }

            // No is_dialog flag is added on this route, so the fragment starts in activity mode;
            // the class name travels under frag_class.
            args.putString("frag_class", fragmentCls.getName());
            intent.putExtras(args);

            // A non-zero resultCode doubles as the request code for startActivityForResult.
            if (resultCode != 0) {
                acty.startActivityForResult(intent, resultCode);
            } else {
                acty.startActivity(intent);
            }
        }
    }

    protected Bundle getArgumentsBundle()
    {
        // Arguments live in the fragment bundle in dialog mode but in the host intent's extras in
        // activity mode, so reading through here finds the caller's values either way.
        return mIsDialog ? getArguments() : getActivity().getIntent().getExtras();
    }

    protected boolean mCancelOnClickOutside;
    protected boolean mShowKeyboardOnStart;
    protected String mDialogTitle;
    /**
     * The default labels give Save and Cancel buttons; onCreateDialog adds a button only for
     * non-null text, so a subclass drops a button by setting its text to null. The neutral button
     * is absent unless set.
     */
    protected String mDialogPositiveButtonText = Global.getLocalizedString("Save");
    protected String mDialogNegativeButtonText = Global.getLocalizedString("STCancel");
    protected String mDialogNeutralButtonText;
    protected Toolbar mDialogToolbar;
    /**
     * -1 means unset; such a value is neither saved nor restored.
     */
    private int mPagerIndex = -1;
    private String mStringTag = null;
    private boolean mIsDialog = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {

        // A missing bundle or key leaves mIsDialog false.
        Bundle intent = getArguments();
        if (intent != null){
            mIsDialog = intent.getBoolean(ARG_PARAM_ASDIALOG);
        }

        // Runs once mIsDialog is known but before super.onCreate, so subclasses can set the dialog
        // fields that onCreateDialog reads later.
        onPreCreate(savedInstanceState);

        super.onCreate(savedInstanceState);
    }

    @CallSuper
    protected void onPreCreate(Bundle savedInstanceState)
    {
    }

    /**
     * Both creation paths call this only after onLoadSavedState, so onRootViewCreated already sees
     * the restored pager index and tag.
     */
    protected void setupRootView(View v, Bundle savedInstanceState)
    {
        onRootViewCreated(v, savedInstanceState);
    }

    @CallSuper
    protected void onRootViewCreated(View v, Bundle savedInstanceState)
    {
    }

    protected View getRootView()
    {
        if (mIsDialog)
        {
            Dialog dialog = getDialog();
            if (dialog != null && dialog.getWindow() != null)
            {
                // In dialog mode the layout sits inside the dialog window, so the decor view is
                // the root; before the dialog or its window exists, this falls back to getView.
                return dialog.getWindow().getDecorView();
            }
        }
        return getView();
    }

    protected Window getWindow()
    {
        if (mIsDialog)
        {
            // Null until onCreateDialog has produced the dialog; hideKeyboard checks for this.
            return getDialog() != null ? getDialog().getWindow() : null;
        }
        else
        {
            return getActivity().getWindow();
        }
    }

    protected boolean isDialog()
    {
        return mIsDialog;
    }

    protected Context getAlertContext()
    {
        if (mIsDialog)
        {
            Context context = getContext();
            if (context == null)
            {
                // After detaching, getContext is null, so alerts fall back to the current top
                // activity.
                context = App.getTopActivity(false);
            }
            return context;
        }
        else
        {
            return getContext();
        }
    }

    protected AlertDialog.Builder createAlertBuilder()
    {
        return new AlertDialog.Builder(getAlertContext());
    }

    protected void hideKeyboard()
    {
        Window window = getWindow();

        if (window != null) {
            AndroidUtils.hideKeyboard(window.getCurrentFocus());
        }
    }

    public void dismissUI()
    {
        hideKeyboard();

        if (mIsDialog)
        {
            dismiss();
        }
        else
        {
            // In activity mode the fragment owns the whole activity, so closing means finishing
            // it.
            getActivity().finish();
        }
    }

    protected abstract int getLayoutId();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        if (mIsDialog)
        {
            // In dialog mode the layout is inflated in onCreateDialog, so none is built here.
            return super.onCreateView(inflater, container, savedInstanceState);
        }
        else
        {
            int layoutId = getLayoutId();
            View v = inflater.inflate(layoutId, container, false);
            onLoadSavedState(savedInstanceState);
            setupRootView(v, savedInstanceState);
            return v;
        }
    }

    @Override
    public Dialog onCreateDialog(final Bundle savedInstanceState) {
        // Use the Builder class for convenient dialog construction
        final AlertDialog.Builder builder =
                new AlertDialog.Builder(getActivity());

        // A null listener is a placeholder; onShow replaces the button's click handling so that
        // save can keep the dialog open.
        if (mDialogPositiveButtonText != null) {
            builder.setPositiveButton(mDialogPositiveButtonText, null);
        }

        if (mDialogNegativeButtonText != null) {
            builder.setNegativeButton(mDialogNegativeButtonText, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    onNegativeButton();
                }
            });
        }

        if (mDialogNeutralButtonText != null) {
            builder.setNeutralButton(mDialogNeutralButtonText, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    onNeutralButton();
                }
            });
        }

        LayoutInflater inflater = getActivity().getLayoutInflater();
        View v = inflater.inflate(getLayoutId(), null);
        builder.setView(v);

        // A layout may carry its own dlg_toolbar; the title then goes there instead of the alert's
        // title bar.
        mDialogToolbar = (Toolbar)v.findViewById(R.id.dlg_toolbar);
        if (mDialogToolbar == null)
        {
            builder.setTitle(mDialogTitle);
        }
        else
        {
            mDialogToolbar.setTitle(mDialogTitle);
        }

        onLoadSavedState(savedInstanceState);

        setupRootView(v, savedInstanceState);

        final AlertDialog d = builder.create();

        // Outside-touch cancelling is switched off only when the flag is false; otherwise the
        // dialog's default applies.
        if (!mCancelOnClickOutside) {
            d.setCanceledOnTouchOutside(false);
        }

        d.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                // Clearing the listener makes the button rewiring happen only on the first show.
                d.setOnShowListener(null);
                // Install a listener to override positive button
                // behavior: we don't want it to dismiss the dialog automatically, and only
                // dismiss it if the overrider onPositiveButton() returns true. We call
                // trySaveChanges with a callback that simply dismisses the dialog.
                Button b = d.getButton(android.content.DialogInterface.BUTTON_POSITIVE);
                if (b != null) {
                    b.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // onPositiveButton returning false, for example after a failed
                            // validation in trySaveChanges, leaves the dialog open.
                            if (onPositiveButton(d)) {
                                d.dismiss();
                            }
                        }
                    });
                }
            }
        });

        return d;
    }

    @CallSuper
    @Override
    public void onResume() {
        super.onResume();

        // Adjust keyboard on start, if asked to do so.
        getWindow().setSoftInputMode(mShowKeyboardOnStart ?
            WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE :
            WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
    }

    @CallSuper
    protected void onLoadSavedState(Bundle savedInstanceState)
    {
        // Null on first creation; each key is restored only if it was saved, otherwise the field
        // keeps its default.
        if (savedInstanceState != null) {
            if (savedInstanceState.containsKey(STATE_PAGER_INDEX)) {
                mPagerIndex = savedInstanceState.getInt(STATE_PAGER_INDEX);
            }
            if (savedInstanceState.containsKey(STATE_STRING_TAG)) {
                mStringTag = savedInstanceState.getString(STATE_STRING_TAG);
            }
            // Subclasses that own a placeholder have their presenter rebuilt from the same bundle
            // that onSaveInstanceState filled.
            if (this instanceof PlaceholderPresenter.PlaceholderOwner)
            {
                PlaceholderPresenter presenter = PlaceholderPresenter.presenterFromState(savedInstanceState);
                ((PlaceholderPresenter.PlaceholderOwner)this).setPlaceholder(presenter);
            }
        }
    }

    @CallSuper
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Unset values are skipped, which matches the containsKey checks in onLoadSavedState.
        if (mPagerIndex != -1) {
            outState.putInt(STATE_PAGER_INDEX, mPagerIndex);
        }
        if (mStringTag != null) {
            outState.putString(STATE_STRING_TAG, mStringTag);
        }
        if (this instanceof PlaceholderPresenter.PlaceholderOwner)
        {
            PlaceholderPresenter presenter = ((PlaceholderPresenter.PlaceholderOwner)this).getPlaceholder();
            if (presenter != null) {
                presenter.onSaveInstanceState(outState);
            }
        }
    }

    public int getActivityMenuId() {
        return R.menu.actionbar_generic_edit;
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu)
    {
        MenuUtils.validateMenu(menu, this);
    }

    @Override
    public boolean onValidateMenuItem(MenuItem item)
    {
        // Copy, delete and paste are shown only when the matching can* hook agrees, and save
        // always is. true marks the item as handled; other ids, and items that are refused, return
        // false and keep their visibility.
        switch (item.getItemId()) {
            case R.id.action_copy:
                if (canCopy()) {
                    item.setVisible(true);
                    return true;
                }
                break;
            case R.id.action_delete:
                if (canDelete()) {
                    item.setVisible(true);
                    return true;
                }
                break;
            case R.id.action_paste:
                if (canPaste()) {
                    item.setVisible(true);
                    return true;
                }
                break;
            case R.id.action_save:
                item.setVisible(true);
                return true;
        }
        return false;
    }

    @Override
    public MenuItemValidator getFirstMenuValidator()
    {
        return this;
    }

    /**
     * The chain has one link, so validation stops after this object.
     */
    @Override
    public MenuItemValidator getNextValidator(MenuItemValidator current)
    {
        // We don't have next validator down in the chain.
        return null;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home: {
                Activity act = getActivity();
                if (act != null) {
                    AndroidUtils.hideKeyboard(act.getCurrentFocus());
                }
                // Up navigation discards edits through onRevertChanges before finishing the host
                // activity.
                onRevertChanges();
                if (act != null) {
                    act.finish();
                }
                return true;
            }
            case R.id.action_save: {
                final Activity act = getActivity();
                if (act != null) {
                    AndroidUtils.hideKeyboard(act.getCurrentFocus());
                }
                // The activity finishes only when the callback fires, so a subclass may save
                // asynchronously. If trySaveChanges returns false, the item falls through to
                // super.
                if (trySaveChanges(new ObjectFinalizedCallback() {
                    @Override
                    public void onObjectWasFinalized() {
                        if (act != null) {
                            act.finish();
                        }
                    }
                })) {
                    return true;
                }
                break;
            }
            case R.id.action_paste: {
                return onPaste();
            }
            case R.id.action_copy: {
                onCopy();
                return true;
            }
            case R.id.action_delete: {
                final Activity act = getActivity();
                if (act != null) {
                    AndroidUtils.hideKeyboard(act.getCurrentFocus());
                }
                // The activity finishes only if the callback reports the object as removed; a
                // cancelled delete keeps the screen open.
                onDelete(new ObjectInteractionCallback() {
                    @Override
                    public void onObjectInteractionFinished(boolean removed) {
                        if (removed && act != null) {
                            act.finish();
                        }
                    }
                });
                return true;
            }
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * No-op hook for a floating action button.
     */
    public void onFABClick(View v)
    {
    }
    ////////////////////////////////////////////////////////////////////////////////
    ///////////////////////////////////////////////////////////////// TaggableObject
    @Override
    public int getPagerIndex() {
        return mPagerIndex;
    }
    @Override
    public void setPagerIndex(int index) {
        mPagerIndex = index;
    }
    @Override
    public String getStringTag() {
        return mStringTag;
    }
    @Override
    public void setStringTag(String tag) {
        mStringTag = tag;
    }
    ////////////////////////////////////////////////////////////////////////////
    ///////////////////////////////////////////////////////////// Overrideables
    public CharSequence getTitle()
    {
        return null;
    }
    /**
     * The dialog is closed twice over: through the callback if trySaveChanges calls it, and
     * through onShow's dismiss if this returns true. With the base trySaveChanges, only the second
     * applies.
     */
    protected boolean onPositiveButton(final AlertDialog d) {
        return trySaveChanges(new ObjectFinalizedCallback() {
            @Override
            public void onObjectWasFinalized() {
                d.dismiss();
            }
        });
    }
    /**
     * Cancel reverts edits; the alert's own negative button then dismisses the dialog.
     */
    protected void onNegativeButton() {
        onRevertChanges();
    }
    protected void onNeutralButton() {
    }
    protected boolean canCopy() {
        return false;
    }
    protected boolean canDelete()
    {
        return false;
    }
    protected boolean canPaste()
    {
        return false;
    }
    public boolean doRevertOnBack() { return true; }
    public void onCopy()
    {
    }
    public void onDelete(ObjectInteractionCallback callback)
    {
    }
    public boolean onPaste()
    {
        return false;
    }
    public void onRevertChanges()
    {
    }
    /**
     * Base save accepts at once and never invokes the callback; overrides return false to keep the
     * UI open.
     */
    public boolean trySaveChanges(ObjectFinalizedCallback callback)
    {
        return true;
    }
}
