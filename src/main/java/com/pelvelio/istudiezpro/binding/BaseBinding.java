/*
 * Keeps a UI object and an ObservableProperty in sync in one or both directions, and tracks live
 * bindings in a static registry keyed by UI object and then by property. Property changes arrive
 * through onObservablePropertyChanged and are pushed to the UI with refreshUI. UI changes that
 * subclasses report through onObjectValueChanged are written back with updateObjectSource. The
 * mIgnoreCallback flag is set around each transfer so the echo from the other side is dropped
 * rather than looping. Bindings are created through bind, which builds the subclass reflectively,
 * and are torn down through the static destroyBinding or destroyBindings, which also remove them
 * from the registry.
 */
package com.pelvelio.istudiezpro.binding;

import android.support.annotation.CallSuper;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.HashMap;

public abstract class BaseBinding implements ObservableProperty.OnObservablePropertyChanged {

    /**
     * Two-way syncs both directions; ONE_WAY_TO_SOURCE only writes UI changes into the property;
     * ONE_WAY_TO_TARGET only pushes property changes to the UI.
     */
    public static final int MODE_TWO_WAYS       = 0;
    public static final int MODE_ONE_WAY_TO_SOURCE  = 1;
    public static final int MODE_ONE_WAY_TO_TARGET  = 2;

    protected abstract Object getValueFromUI();
    protected abstract void passValueToUI(final Object newValue);

    /**
     * True while a value is being passed between the sides; both callback entry points return
     * early while it is set, so a UI update caused by the property, or the reverse, is not fed
     * back.
     */
    private boolean mIgnoreCallback = false;
    private int mMode = MODE_TWO_WAYS;

    Object mUIObject = null;
    ObservableProperty mProperty = null;
    private Object mBindingContext = null;
    private int mPropContainerOptions;
    PropertiesContainer mPropsContainer;

    /**
     * Registers this binding as a listener on the property at once, so the property must be
     * non-null; the listener is removed again in destroyBinding.
     */
    protected BaseBinding(
            Object uiObject,
            ObservableProperty property,
            Object bindingContext)
    {
        mUIObject = uiObject;
        mProperty = property;
        mProperty.addOnChangedListener(this);
        mBindingContext = bindingContext;
    }

    public int getMode() {
        return mMode;
    }

    public void setMode(int mode) {
        mMode = mode;
    }

    @Override
    public int propertyChangedListenerPriority() {
        return 10;
    }

    protected int getPropertiesContainerOptions() {
        return mPropContainerOptions;
    }

    protected void setPropertiesContainerOptions(int options) {
        mPropContainerOptions = options;
    }

    protected void attachToContainer(PropertiesContainer container) {
        mPropsContainer = container;
    }


    protected void onWillAttachToObject(KVCObject objectSource) {

    }

    /**
     * Overrides must call through so the binding leaves the property's listener list; afterwards
     * mProperty is null, so later property notifications no longer match and return early.
     */
    @CallSuper
    protected void destroyBinding() {

        mPropsContainer = null;

        mProperty.removeOnChangedListener(this);
        mProperty = null;

        mBindingContext = null;
        mUIObject = null;
    }

    public ObservableProperty getProperty() {
        return mProperty;
    }

    public Object getBindingContext() {
        return mBindingContext;
    }

    /**
     * Maps a UI object to its property-to-binding map, so each (UI object, property) pair holds at
     * most one binding, which bind relies on to return an existing one.
     */
    static HashMap<Object, HashMap<ObservableProperty, BaseBinding>> sBindings;

    public static BaseBinding bind(Object object,
                                   ObservableProperty property,
                                   Class bindingClass, Object bindingContext)
    {
        // Created lazily on the first bind; the other static methods treat a null map as holding
        // no bindings.
        if (sBindings == null) {
            sBindings = new HashMap<Object, HashMap<ObservableProperty, BaseBinding>>();
        }

        synchronized (sBindings) {

            HashMap<ObservableProperty, BaseBinding> objectHash = sBindings.get(object);
            if (objectHash == null) {
                objectHash = new HashMap<ObservableProperty, BaseBinding>();
                sBindings.put(object, objectHash);
            }

            // An existing binding for the same pair is returned as is, even if bindingClass or
            // bindingContext differ from the first call.
            BaseBinding res = objectHash.get(property);
            if (res != null) {
                return res;
            }

            // Only the first declared constructor is tried, so binding subclasses are expected to
            // declare a single constructor taking (uiObject, property, bindingContext).
            Constructor[] constructors = bindingClass.getDeclaredConstructors();
            if (constructors.length >= 1) {
                try {
                    //constructor params must be (Object uiObject, ObservableProperty property, bindingContext)
                    res = (BaseBinding) constructors[0].newInstance(object, property, bindingContext);
                    // Only a binding that was built successfully is registered; on a reflection
                    // failure the stack trace is printed and null is returned.
                    objectHash.put(property, res);

                } catch (InstantiationException e) {
                    e.printStackTrace();
                } catch (IllegalAccessException e) {
                    e.printStackTrace();
                } catch (InvocationTargetException e) {
                    e.printStackTrace();
                }
            }

            return res;
        }
    }

    public static BaseBinding findBinding(Object object, ObservableProperty property) {

        if (sBindings == null || object == null) {
            return null;
        }

        synchronized (sBindings) {
            HashMap<ObservableProperty, BaseBinding> objectHash = sBindings.get(object);
            if (objectHash == null) {
                return null;
            } else {
                return objectHash.get(property);
            }
        }
    }


    /**
     * Destroys one binding and drops the UI object's entry once its last binding is gone, so
     * findBinding then returns null for that object.
     */
    public static void destroyBinding (Object uiObject, ObservableProperty property) {

        if (sBindings == null || uiObject == null) {
            return;
        }

        synchronized (sBindings) {
            HashMap<ObservableProperty, BaseBinding> objectHash = sBindings.get(uiObject);
            if (objectHash == null) {
                return;
            }

            BaseBinding binding = objectHash.get(property);
            if (binding != null) {
                binding.destroyBinding();
                objectHash.remove(property);

                if (objectHash.isEmpty()) {
                    sBindings.remove(uiObject);
                }
            }
        }
    }

    public static void destroyBindings (Object uiObject) {

        if (sBindings == null || uiObject == null) {
            return;
        }

        synchronized (sBindings) {
            HashMap<ObservableProperty, BaseBinding> objectHash = sBindings.get(uiObject);
            if (objectHash == null) {
                return;
            }

            // The entry is removed before the loop, so each binding in the detached map is
            // destroyed exactly once here.
            sBindings.remove(uiObject);
            for (HashMap.Entry<ObservableProperty, BaseBinding> curEntry : objectHash.entrySet()) {
                curEntry.getValue().destroyBinding();
            }
        }

    }

    void flushChanges() {

    }

    @Override
    public void onObservablePropertyChanged(final ObservableProperty property,
                                            final Object context)
    {
        // Ignores notifications for other properties, echoes of this binding's own write, and
        // every property change in ONE_WAY_TO_SOURCE mode.
        if (mProperty != property || mIgnoreCallback || mMode == MODE_ONE_WAY_TO_SOURCE) {
            return;
        }

        refreshUI();
    }

    protected void onObjectValueChanged(Object newValue) {

        // Mirror of the property callback: UI changes are dropped while a push to the UI is in
        // progress or when the mode only flows to the UI.
        if (mIgnoreCallback || mMode == MODE_ONE_WAY_TO_TARGET) {
            return;
        }

        updateObjectSource(newValue);
    }

    protected void refreshUI() {

        Object propertyValue = mProperty.getValue();

        // The finally block clears the flag even if the subclass throws; otherwise the binding
        // would ignore every later change.
        mIgnoreCallback = true;
        try {
            passValueToUI(propertyValue);
        } finally {
            mIgnoreCallback = false;
        }
    }

    /**
     * Lets the attached container refresh the property before its value is read and pushed to the
     * UI.
     */
    public void updateUITarget() {
        if (mPropsContainer != null) {
            mPropsContainer.forceRefreshProperty(mProperty);
        }
        refreshUI();
    }

    public void updateObjectSource() {
        updateObjectSource(getValueFromUI());
    }

    protected void updateObjectSource(Object newValue) {
        mIgnoreCallback = true;
        try {
            if (mProperty != null) {
                // Any change callback that reaches this binding during setValue is suppressed by
                // the flag set above.
                mProperty.setValue(newValue, this);
            }
        }
        finally {
            mIgnoreCallback = false;
        }
    }
}
