package com.pelvelio.istudiezpro.binding;

import android.support.annotation.Nullable;
import android.view.View;

import com.pelvelio.istudiezpro.bridge.Global;
import com.pelvelio.istudiezpro.bridge.ObjectFinalizedCallback;
import com.pelvelio.istudiezpro.model.DBObjectProxy;
import com.pelvelio.istudiezpro.model.Database;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * This class handles group of observable properties. It's most often routed view-controller class
 * which contains some number of properties (e.g. Lesson properties editor contains Lesson reference and
 * some number of properties), on it's view.
 * <p/>
 * Each added property reports its value changes to {@link #onObservablePropertyChanged(ObservableProperty, Object)}
 * and, if the property is bond to UI component, is given the ID of that component <br>
 * usage:
 * <p/>
 * <pre>
 * mPropertiesContainer = new PropertiesContainer();
 * mPropertiesContainer.addPropertyDefinition(mPropDuration, R.id.viewID, bindingClass, bindingContext);
 * mPropertiesContainer.setObjectBindingOptions(R.id.viewID, PropertiesContainer.BIND_OPTION_ONE_WAY_TO_UI);
 * mPropertiesContainer.setObservableObject(mObject);
 * </pre>
 * <p/>
 * where "mProp" is field, class member or local variable of one of the observable properties classes,
 * for example {@link IntObservableProperty}.
 * <p/>
 * After you bonded the property to UI component, you can receive value changes of this property
 * from component by register change callback in this property.
 */

public class PropertiesContainer implements ObservableProperty.OnObservablePropertyChanged,
		Database.EntitiesChangedListener {

	/**
	 * HINT: Bind options which makes changes of property disabled from UI component.
	 * This means ONLY ONE WAY BINDING FROM OBJECT TO UI COMPONENT
	 */
	public static final int BIND_OPTION_ONE_WAY_TO_UI = 1;

	/**
	 * Implement this to learn when bindToView has run; the listener fires even when the view
	 * passed is null.
	 */
	public static interface OnContainerBondToViewListener {
		/**
		 * This event fires after container binded to rooted view (via {@link #bindToView(android.view.View,
		 * com.pelvelio.istudiezpro.binding.PropertiesContainer.BindingDelegate)})
		 * @param container
		 * @param view
		 */
		void onContainerBondToView(PropertiesContainer container, View view);
	}

	/**
	 * Holds one property and its name index, plus either a view id to resolve later or a view
	 * bound at once. It is an inner class so that it can pass the container as the change source.
	 */
	class PropertyDefinition {

		ObservableProperty mProperty;
		int mNameIndex;
		int mViewId;
		View mBondView;
		BaseBinding mBinding;
		Object mBindingContext;
		Class mBindingClass;
		int mOptions;

		/**
		 * Deferred form: it only records the view id. No binding exists until bindToRootView runs.
		 */
		public PropertyDefinition(ObservableProperty property, int viewId, Class bindingClass,
		                          Object bindingContext) {
			mProperty = property;
			mNameIndex = mProperty.getNameIndex();
			mViewId = viewId;
			mBindingClass = bindingClass;
			mBindingContext = bindingContext;
		}

		/**
		 * Immediate form: it loads the value from object when one is given, then binds to bondView
		 * straight away.
		 */
		public PropertyDefinition(KVCObject object, ObservableProperty property, View bondView,
		                          Class bindingClass, Object bindingContext) {
			mProperty = property;
			mNameIndex = mProperty.getNameIndex();
			mBondView = bondView;
			mBindingClass = bindingClass;
			mBindingContext = bindingContext;
			if (object != null) {
				mProperty.setValue(object.getValueNamed(mNameIndex), PropertiesContainer.this);
			}
			mBinding = BaseBinding.bind(mBondView, property, mBindingClass, mBindingContext);
			mBinding.attachToContainer(PropertiesContainer.this);
		}

		/**
		 * Drops any earlier binding on the old view first, so rebinding never leaves the property
		 * bound twice. A null rootView returns null, and mBinding keeps its previous value.
		 */
		BaseBinding bindToRootView(KVCObject object, View rootView, BindingDelegate delegate) {
			if (mBondView != null) {
				if (mProperty != null) {
					BaseBinding.destroyBinding(mBondView, mProperty);
				}
				mBondView = null;
			}
			if (rootView == null)
				return null;
			mBondView = rootView.findViewById(mViewId);
			// The delegate can refuse the load. The property then keeps its current value, and
			// that value is pushed to the view.
			if (object != null && (delegate == null || delegate.doLoadPropertyFromObject(mNameIndex)))
				mProperty.setValue(object.getValueNamed(mNameIndex), PropertiesContainer.this);
			mBinding = BaseBinding.bind(mBondView, mProperty, mBindingClass, mBindingContext);
			mBinding.attachToContainer(PropertiesContainer.this);
			if (mOptions != 0) {
				mBinding.setPropertiesContainerOptions(mOptions);
			}
			return mBinding;
		}

		void willAttachToObject(KVCObject newObject) {
			if (mBinding != null) {
				mBinding.onWillAttachToObject(newObject);
			}
		}

		/**
		 * Only definitions already bound to a view are refreshed. Unbound ones keep their value
		 * until bindToRootView loads it.
		 */
		void attachToObject(KVCObject object) {
			if (mBondView == null || object == null) {
				return;
			}
			if (mProperty != null) {
				mProperty.setValue(object.getValueNamed(mNameIndex), PropertiesContainer.this);
			}
		}

		/**
		 * This nulls mProperty, so callers must read it beforehand.
		 */
		void destroyBinding() {
			if (mBondView != null) {
				if (mProperty != null) {
					BaseBinding.destroyBinding(mBondView, mProperty);
				}
				mBondView = null;
			}
			mProperty = null;
			mBinding = null;
		}
	}

	/**
	 * By default every property is loaded from the object.
	 */
	public static class BindingDelegate {
		public boolean doLoadPropertyFromObject(int nameIndex) {
			return true;
		}
	}

	ArrayList<PropertyDefinition> mProperties;
	DBObjectProxy mObject;
	/**
	 * 0 means not registered with the Database. Any other value means registered with exactly this
	 * mask.
	 */
	long mDBMask = 0;
	boolean mAccumulating;
	boolean mIgnoreChanges;

	/**
	 * Determines if you wanna know when this container binded to rooted view
	 */
	OnContainerBondToViewListener mBondListener;

	public void setOnBondListener(OnContainerBondToViewListener listener) {
		mBondListener = listener;
	}

	/**
	 * Adds property to container
	 *
	 * @param property     observable property
	 * @param viewId       view ID to which this property binding to
	 * @param bindingClass class of the binding
	 */
	public void addPropertyDefinition(ObservableProperty property, int viewId, Class bindingClass,
	                                  Object bindingContext) {
		if (mProperties == null)
			mProperties = new ArrayList<PropertyDefinition>();
		PropertyDefinition d = new PropertyDefinition(property, viewId, bindingClass, bindingContext);
		mProperties.add(d);
		d.mProperty.addOnChangedListener(this);
	}

	/**
	 * Adds property to container and binds it to the given view immediately
	 *
	 * @param property     observable property
	 * @param view         view to which this property binding to
	 * @param bindingClass class of the binding
	 */
	public void addPropertyDefinition(ObservableProperty property, View view, Class bindingClass,
	                                  Object bindingContext) {
		if (mProperties == null)
			mProperties = new ArrayList<PropertyDefinition>();
		// Force ignore changes
		mIgnorePropertyChange = true;
		PropertyDefinition d = new PropertyDefinition(mObject, property, view, bindingClass, bindingContext);
		mProperties.add(d);
		d.mProperty.addOnChangedListener(this);
		mIgnorePropertyChange = false;
	}

	View mBondView;

	/**
	 * Only definitions without a binding are bound, so a repeated call leaves existing bindings in
	 * place.
	 */
	public void bindToView(@Nullable View view, BindingDelegate delegate) {
		mBondView = view;
		if (mProperties != null) {
			mIgnorePropertyChange = true;
			// The finally block clears the flag even if a binding throws.
			try {
				for (PropertyDefinition p : mProperties) {
					if (p.mBinding == null) {
						p.bindToRootView(mObject, mBondView, delegate);
					}
				}
			} finally {
				mIgnorePropertyChange = false;
			}
		}
		// Fire, if need
		if (mBondListener != null) {
			mBondListener.onContainerBondToView(this, mBondView);
		}
	}

	/**
	 * Destroys all bindings of the container
	 */
	public void destroyBindings() {
		if (mProperties != null) {
			for (PropertyDefinition defn : mProperties) {
				// Read before destroyBinding, which nulls mProperty.
				ObservableProperty prop = defn.mProperty;
				defn.destroyBinding();
				prop.removeOnChangedListener(this);
			}
		}
		mProperties = null;
		// Unregisters only when registered; see mDBMask.
		if (mDBMask != 0) {
			Database.getCurrent().removeEntitiesChangedListener(this);
			mDBMask = 0L;
		}
	}

	/**
	 * Set database object type mask to observe.
	 *
	 * @param mask bit-masked DB object's classes to observe
	 */
	public void setObserveDBEntities(long mask) {
		// An unchanged mask does nothing. A new mask re-registers, and 0 unregisters.
		if (mDBMask == mask)
			return;
		if (mDBMask != 0) {
			Database.getCurrent().removeEntitiesChangedListener(this);
		}
		mDBMask = mask;
		if (mDBMask != 0) {
			Database.getCurrent().addEntitiesChangedListener(this, mDBMask);
		}
	}

	/**
	 * Find view binding in this container, if any
	 *
	 * @param property property to find binding
	 * @return
	 */
	public BaseBinding findBinding(ObservableProperty property) {
		for (PropertyDefinition d : mProperties)
			if (d.mProperty == property)
				return d.mBinding;
		return null;
	}

	public void setObjectBindingOptions(int viewId, int options) {
		for (PropertyDefinition d : mProperties) {
			// Definitions added with a View keep mViewId 0, so they can't be addressed by id. A
			// definition not yet bound receives the options when it is bound.
			if (d.mViewId != 0 && d.mViewId == viewId) {
				d.mOptions = options;
				if (d.mBinding != null) {
					d.mBinding.setPropertiesContainerOptions(options);
				}
			}
		}
	}

	/**
	 * Force change property of the object with storing data
	 *
	 * @param viewId
	 * @param accumulate
	 */
	public void forceObjectUpdateForProperty(int viewId, boolean accumulate) {
		if (mObject == null)
			return;
		for (PropertyDefinition d : mProperties) {
			if (d.mViewId != 0 && d.mViewId == viewId) {
				// Only the first definition with this view id is written.
				mObject.setValueNamed(d.mProperty.getValue(), d.mNameIndex, accumulate);
				return;
			}
		}
	}

	/**
	 * Get object to which this properties container is bounded
	 *
	 * @return
	 */
	public DBObjectProxy getObservableObject() {
		return mObject;
	}

	/**
	 * Set object associated with this container
	 *
	 * @param object
	 */
	public void setObservableObject(DBObjectProxy object) {
		// Bindings are warned only when an old object exists, so they can flush pending edits into
		// it before mObject changes.
		if (mObject == object)
			return;
		// Notify bindings about the upcoming object change
		if (mProperties != null && mObject != null) {
			for (PropertyDefinition defn : mProperties) {
				defn.willAttachToObject(object);
			}
		}
		mObject = object;
		// The flag is saved and restored rather than reset, since a caller may already have it
		// set.
		boolean ignoreChanges = mIgnorePropertyChange;
		mIgnorePropertyChange = true;
		try {
			// Attach all properties
			if (mProperties != null) {
				for (PropertyDefinition defn : mProperties) {
					defn.attachToObject(mObject);
				}
			}
		} catch (Exception ex) {
		}
		mIgnorePropertyChange = ignoreChanges;
	}

	/**
	 * Force refresh value of property given
	 *
	 * @param property property to refresh
	 */
	protected void forceRefreshProperty(ObservableProperty property) {
		if (mProperties != null && mObject != null) {
			for (PropertyDefinition d : mProperties) {
				if (d.mProperty == property) {
					property.putValue(mObject.getValueNamed(property.getNameIndex()));
					return;
				}
			}
		}
	}

	/**
	 * Set value for object property with given name index,
	 * and pass it to the property and its bound UI component.
	 *
	 * @param nameIndex
	 * @param value
	 */
	public void setObjectValue(int nameIndex, Object value) {
		if (mProperties == null || mObject == null)
			return;
		for (PropertyDefinition defn : mProperties) {
			// Every definition with this name index is updated, and the object is written once per
			// match.
			if (defn.mProperty.mNameIndex != nameIndex)
				continue;
			// Put property value
			defn.mProperty.putValue(value);
			// Send value to object
			mObject.setValueNamed(value, nameIndex, mAccumulating);
			// Force change bound value
			if (defn.mBinding != null) {
				defn.mBinding.passValueToUI(value);
			}
		}
	}

	/**
	 * Start accumulating changes.
	 */
	public void startAccumulateChanges() {
		mAccumulating = true;
	}

	/**
	 * Determine if this container is accumulating changes
	 *
	 * @return
	 */
	public boolean isAccumulating() {
		return mAccumulating;
	}

	/**
	 * Accumulate all changes for all objects into database
	 *
	 * @param finalizeHandler callback which is fired when database finaly stored
	 */
	public void flushChanges(ObjectFinalizedCallback finalizeHandler) {
		if (mObject != null) {
			if (mProperties != null) {
				for (PropertyDefinition defn : mProperties) {
					// Mode 2 bindings are skipped. The rest push pending UI edits into the object
					// before storeChanges saves it. Unbound definitions have nothing to flush.
					if (defn.mBinding == null || defn.mBinding.getMode() == 2)
						continue;
					defn.mBinding.flushChanges();
				}
			}
			mObject.storeChanges(finalizeHandler);
		}
		mAccumulating = false;
	}

	/**
	 * Rollback all changes accumulated from last flush
	 */
	public void revertChanges() {
		if (mObject != null) {
			Global.revertObjectChanges(mObject.ptr());
		}
		mAccumulating = false;
		// From here on, property changes are no longer written to the object.
		mIgnoreChanges = true;
	}

	private boolean mIgnorePropertyChange = false;

	/**
	 * Set value for object property bound to the changed observable property
	 *
	 * @param property observable property, changed by user
	 * @param refts    reference to the object from which the change came.
	 *                 Usually it's the binding which passed the value to property
	 */
	@Override
	public void onObservablePropertyChanged(ObservableProperty property, Object refts) {
		// Changes coming from a one-way binding are dropped, so that UI cannot write into the
		// object.
		if (mObject == null || mIgnorePropertyChange || mIgnoreChanges)
			return;
		if (refts instanceof BaseBinding) {
			BaseBinding binding = (BaseBinding) refts;
			if ((binding.getPropertiesContainerOptions() & BIND_OPTION_ONE_WAY_TO_UI) != 0)
				return;
		}
		int nameIndex = property.getNameIndex();
		Object value = property.getValue();
		mObject.setValueNamed(value, nameIndex, mAccumulating);
	}

	/**
	 * Fires when some entity changed in database (for example from another view or activity)
	 */
	@Override
	public void onDBEntitiesChanged(Database database) {
		// Reloads bound properties from mObject. attachToObject does nothing when mObject is null.
		boolean ignoreChange = mIgnorePropertyChange;
		mIgnorePropertyChange = true;
		try {
			// Reload all properties from object
			if (mProperties != null) {
				for (PropertyDefinition defn : mProperties) {
					defn.attachToObject(mObject);
				}
			}
		} catch (Exception ex) {
		}
		mIgnorePropertyChange = ignoreChange;
	}

	@Override
	public int propertyChangedListenerPriority() {
		return 0;
	}
}
