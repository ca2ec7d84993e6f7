/*
 * Base for screens that edit one object, shown as a dialog on tablets or as a fragment inside an
 * activity elsewhere. EditObject picks the route: an editor already activated in MainActivity, a
 * fragment built by reflection and shown as a dialog, or an activity started with the object and
 * fragment class in its extras. Inside, a PropertiesContainer binds the object's observable
 * properties to the views. In dialog mode or inside SingleFragmentActivity it accumulates changes,
 * which trySaveChanges flushes and onRevertChanges discards. The object is restored from the
 * arguments in onPreCreate, and after state loss from a representation kept by a shared static
 * DBObjectRepsHolder.
 */
package com.pelvelio.istudiezpro.fragments;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.View;

import com.pelvelio.istudiezpro.App;
import com.pelvelio.istudiezpro.MainActivity;
import com.pelvelio.istudiezpro.R;
import com.pelvelio.istudiezpro.activities.SingleFragmentActivity;
import com.pelvelio.istudiezpro.binding.ObservableProperty;
import com.pelvelio.istudiezpro.binding.PropertiesContainer;
import com.pelvelio.istudiezpro.bridge.ObjectFinalizedCallback;
import com.pelvelio.istudiezpro.bridge.ObjectInteractionCallback;
import com.pelvelio.istudiezpro.bridge.ObjectProxy;
import com.pelvelio.istudiezpro.model.DBObjectProxy;
import com.pelvelio.istudiezpro.utils.AndroidUtils;
import com.pelvelio.istudiezpro.utils.ClipboardUtils;
import com.pelvelio.istudiezpro.utils.DBObjectRepsHolder;
import com.pelvelio.istudiezpro.utils.JavaHelper;
import com.pelvelio.istudiezpro.utils.TextViewDefferredSignalHelper;

public abstract class ObjectDetailsDialogFragment extends ActivityDialogFragment
    implements DBObjectUIPresenter.DBObjectEditor
{
    /**
     * Key under which onSaveInstanceState stores the object representation and onLoadSavedState
     * reads it back.
     */
    static final String STATE_OBJECT_REP = "dlg_obj_rep";

    public static void EditObject(Activity activity, ObjectProxy obj, Class fragmentClass,
                                  Class activityClass) {
        // This overload passes enableFab as false.
        EditObject( activity, obj, fragmentClass, activityClass, false);
    }

    @SuppressWarnings("unchecked")
    public static void EditObject(Activity activity, ObjectProxy obj, Class fragmentClass,
                                  Class activityClass, boolean enableFab) {
        // isNewObj is true for null or for a new DB object; a non-null object that is not a
        // DBObjectProxy counts as existing.
        boolean isNewObj = obj == null || obj instanceof DBObjectProxy && ((DBObjectProxy)obj).isNew();

        MainActivity mainActivity = activity instanceof MainActivity ? (MainActivity) activity : null;

        // Check if editor for the obj is activated and in case just try to activate it
        DBObjectUIPresenter.DBObjectEditor editor = mainActivity != null && isNewObj == false && obj instanceof DBObjectProxy
                ? mainActivity.getActivatedEditorForObject((DBObjectProxy) obj) : null;

        if (editor != null) {
            editor.editDBObject( (DBObjectProxy)obj );
        }
        else {
            // The tablet path needs fragmentClass to be constructible by JavaHelper.invokeCtor and
            // activity to be a FragmentActivity; if construction fails, the stack trace is printed
            // and nothing is shown. activityClass is not used on this path.
            if( App.getIsPad() ) {
                ObjectDetailsDialogFragment fragment = null;
                try {
                    fragment = (ObjectDetailsDialogFragment) JavaHelper.invokeCtor(fragmentClass);
                } catch( Exception exc ) {
                    exc.printStackTrace();
                }

                if( fragment == null ) return;

                Bundle args = new Bundle();
                args.putBoolean("is_dialog", true);

                fragment.setArguments(args);
                // The object is set directly on the fragment rather than through the bundle.
                fragment.setObject(obj);
                fragment.setStyle(0, android.R.style.Theme_Holo_Light);
                fragment.show(((FragmentActivity) activity).getSupportFragmentManager(), "object_editor");
            }
            else {
                Bundle args = new Bundle();
                // Save object to bundle
                DBObjectUIPresenter.putObjectToBundle(obj, args);
                // The fragment class name travels with the object. fab_enabled is written only
                // when true, so its absence means disabled.
                args.putString( "frag_class", fragmentClass.getName() );
                if( enableFab ) args.putBoolean("fab_enabled", true);
                Intent intent = new Intent(activity, activityClass);
                intent.putExtras(args);
                activity.startActivity(intent);
            }
        }
    }

    public interface OnDBObjectChangedListener {
        void onDBObjectChangedTo(DBObjectProxy newObj);
    }

    public void setOnDBObjectChangedListener(OnDBObjectChangedListener listener) {
        // One listener is kept. Replacing a non-null listener with another logs a warning but
        // still replaces it, and passing null clears it without a warning.
        if( mObjChangedListener != null && listener != null) {
            Log.w("DBEditor", "attempt to replace listener instead of set");
        }
        mObjChangedListener = listener;
    }

    protected boolean isAccumulatingChangesInFragmentMode() {
        return getActivity() instanceof SingleFragmentActivity;
    }

    protected boolean isAccumulatingChanges() {
        // When changes accumulate, doRevertOnBack returns true so Back discards them.
        return isDialog() || isAccumulatingChangesInFragmentMode();
    }

    @Override
    public boolean doRevertOnBack() {
        return isAccumulatingChanges();
    }

    @Override
    public int getActivityMenuId() {
        // Only a new DB object gets the new-object menu; null, existing and non-DB objects get the
        // edit menu.
        return mObject instanceof DBObjectProxy && ((DBObjectProxy)mObject).isNew() ? R.menu.actionbar_generic_newobj : R.menu.actionbar_generic_edit;
    }

    @Override
    protected boolean canCopy() {
        return getDBObject() != null && getDBObject().canCopy();
    }

    @Override
    protected boolean canDelete() {
        // Any object enables delete, but onDelete reports false at once for one that is not a
        // DBObjectProxy.
        return mObject != null;
    }

    @SuppressWarnings("unchecked")
    @Override
    protected void onPreCreate(Bundle savedInstanceState) {
        // Restore data from argument when fragment embedded into activity
        Bundle args = getArgumentsBundle();
        // Runs before super.onPreCreate so the object is known to the base setup. DB objects go
        // through editDBObject, so the listener and title update as well.
        ObjectProxy obj = DBObjectUIPresenter.getObjectFromBundle(args);
        if( obj != null ) {
            if( obj instanceof DBObjectProxy ) editDBObject( (DBObjectProxy)obj );
            else setObject(obj);
        }

        super.onPreCreate(savedInstanceState);
    }

    @Override
    protected void setupRootView(View rootView, Bundle savedInstanceState) {
        // Built once per view lifetime, since onDestroyView nulls it. It exists before
        // super.setupRootView, so addPropertyDefinition, which dereferences it, works from here
        // until onDestroyView. The accumulate mode is fixed at creation.
        if( mPropertiesContainer == null ) {
            mPropertiesContainer = new PropertiesContainer();

            if( isDialog() || isAccumulatingChangesInFragmentMode() ) {
                mPropertiesContainer.startAccumulateChanges();
            }

            if( mObject instanceof DBObjectProxy ) mPropertiesContainer.setObservableObject((DBObjectProxy)mObject);
        }

        super.setupRootView(rootView, savedInstanceState);

        if( mPropertiesContainer != null ) {
            // Binding runs after the base setup so that it sees the views the base created.
            mPropertiesContainer.bindToView(rootView, getBindDelegate());
        }
    }

    @Override
    protected void onLoadSavedState(Bundle savedInstanceState) {
        super.onLoadSavedState(savedInstanceState);

        if (savedInstanceState != null) {
            // The key is written only when an object existed at save time.
            String rep = savedInstanceState.getString(STATE_OBJECT_REP);
            setObject(sRepsHolder.restoreObjectFromRep(rep));
        }
    }

    @Override
    public void onPause() {
        // The keyboard is hidden for the currently focused view before the fragment pauses.
        AndroidUtils.hideKeyboard(getActivity().getCurrentFocus());
        super.onPause();
    }

    @Override
    public void onDetach() {
        mObject = null;
        super.onDetach();
    }

    @Override
    public void onDestroyView() {
        if( mPropertiesContainer != null ) {
            // Bindings are torn down and the container is nulled, so the next setupRootView builds
            // a fresh one.
            mPropertiesContainer.destroyBindings();
            mPropertiesContainer = null;
        }

        super.onDestroyView();
    }

    @Override
    public void onSaveInstanceState(Bundle savedState){
        super.onSaveInstanceState(savedState);
        if( mObject != null ) {
            savedState.putString( STATE_OBJECT_REP, sRepsHolder.getObjectRepresentation(mObject) );
        }
    }

    public ObjectProxy getObject() {
        return mObject;
    }

    public DBObjectProxy getDBObject() {
        return mObject instanceof DBObjectProxy ? (DBObjectProxy)mObject : null;
    }

    protected void setObject( ObjectProxy obj ) {
        mObject = obj;
    }

    @Override
    public void editDBObject(DBObjectProxy obj) {
        // Passing the instance already held does nothing, so the listener is not called and the
        // title is not refreshed.
        if( mObject == obj ) return; // Nothing to edit

        boolean objChanged = obj != mObject;
        setObject(obj);

        // The container is pointed at the new object so that its bindings follow it.
        if( mPropertiesContainer != null ) mPropertiesContainer.setObservableObject((DBObjectProxy)mObject);

        // Propagate db object change events
        if( objChanged && mObjChangedListener != null ) {
            mObjChangedListener.onDBObjectChangedTo(obj);
        }

        // The title refresh happens only when the fragment is embedded in a
        // SingleFragmentActivity, never in dialog mode.
        if( !isDialog() ) {
            FragmentActivity activity = getActivity();
            if( activity instanceof SingleFragmentActivity) {
                SingleFragmentActivity fragActivity = (SingleFragmentActivity)activity;
                fragActivity.invalidateTitle();
            }
        }
    }

    protected void addPropertyDefinition(ObservableProperty property, int propertyType, Class propertyClass) {
        mPropertiesContainer.addPropertyDefinition(property, propertyType, propertyClass, this);
    }

    @Override
    public boolean trySaveChanges(ObjectFinalizedCallback finishCb) {
        // A pending edit in the focused field is flushed first, so the last typed value reaches
        // the container. The method always returns true, and without a container finishCb is not
        // invoked here.
        View focusedView = getActivity().getCurrentFocus();
        if (focusedView != null) {
            TextViewDefferredSignalHelper.flushFieldIfNeeded(focusedView);
            AndroidUtils.hideKeyboard(focusedView);
        }

        if( mPropertiesContainer != null ) mPropertiesContainer.flushChanges(finishCb);
        return true;
    }

    @Override
    public void onRevertChanges() {
        if( mPropertiesContainer != null ) mPropertiesContainer.revertChanges();
    }

    @Override
    public void onCopy() {
        ClipboardUtils.copyObject( getDBObject() );
    }

    @Override
    public void onDelete(final ObjectInteractionCallback inCb) {
        // Stop watching changes
        mPropertiesContainer.setObservableObject(null);

        // Deletion is confirmed asynchronously. On success the object is cleared; on refusal
        // watching resumes on the same object. Either result is forwarded to inCb.
        DBObjectProxy dbObj = getDBObject();

        if( dbObj != null ) {
            dbObj.deleteObjectWithConfirmation( new ObjectInteractionCallback() {
                @Override
                public void onObjectInteractionFinished(boolean result) {
                    if( result ) {
                        setObject(null);
                    }
                    else if( mPropertiesContainer != null ) {
                        // Delete was not done, resume watching changes
                        mPropertiesContainer.setObservableObject(getDBObject());
                    }
                    if( inCb != null ) {
                        inCb.onObjectInteractionFinished(result);
                    }
                }
            });
        }
        else if( inCb != null ) inCb.onObjectInteractionFinished(false);
    }

    @Override
    protected boolean canPaste() {
        // Paste is never offered on these screens.
        return false;
    }

    protected PropertiesContainer.BindingDelegate getBindDelegate() {
        // No binding delegate by default; subclasses override this to customise bindToView.
        return null;
    }

    @Override
    protected abstract int getLayoutId();

    /**
     * Private, so subclasses read and change it only through getObject, getDBObject and setObject.
     */
    private ObjectProxy mObject;
    OnDBObjectChangedListener mObjChangedListener;
    protected PropertiesContainer mPropertiesContainer;
    /**
     * Static, so every instance shares one holder and a recreated fragment can resolve a
     * representation saved by its predecessor.
     */
    static DBObjectRepsHolder sRepsHolder = new DBObjectRepsHolder();
}
