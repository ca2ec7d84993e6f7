/*
 * Pages fragments built from an ordered array of Fragment classes, one page per class, and creates
 * each page by reflection when the pager asks for it. Pages can be appended or the last one
 * dropped, and each change is followed by notifyDataSetChanged. A listener hears when a page is
 * built and when the primary page changes, and the current primary page is kept for callers.
 */
package com.pelvelio.istudiezpro.adapters;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.view.ViewGroup;

import com.pelvelio.istudiezpro.fragments.TaggableObject;
import com.pelvelio.istudiezpro.utils.JavaHelper;

import java.lang.reflect.Field;
import java.util.ArrayList;

public class SimpleFragmentsAdapter extends FragmentStatePagerAdapter {
	public interface FragmentAdapterListener {
		void onFragmentCreated(Fragment fragment, int position);
		void onFragmentSelected(Fragment fragment, int position);
	}
	
	protected SimpleFragmentsAdapter(FragmentManager fm) {
		super(fm);
	}

	/**
	 * Pager position i shows a new instance of mFragmentClasses[i]; a null array means no pages.
	 */
	Class[] mFragmentClasses;
	private Fragment mCurrentPrimaryItem = null;

	FragmentAdapterListener mListener;
	
	public SimpleFragmentsAdapter(FragmentManager fm, Class[] fragmentClasses, FragmentAdapterListener listener) {
		super(fm);
		mFragmentClasses = fragmentClasses;
		mListener = listener;
	}
	
	public Fragment getCurrentFragment() {
		return mCurrentPrimaryItem;
	}

	public void addFragmentOfClass(Class cls) {
		Class[] newClasses = new Class[(mFragmentClasses != null ? mFragmentClasses.length : 0) + 1];
		
		int index = 0;
		
		if (mFragmentClasses != null) {
			for (Class copyingClass: mFragmentClasses) {
				newClasses[index] = copyingClass;
				index++;
			}
		}
		
		// After the copy loop, index equals the old length, so the new class lands at the end; for
		// example, two classes become three, with cls at position 2.
		newClasses[index] = cls;
		
		mFragmentClasses = newClasses;
		
		notifyDataSetChanged();
	}

	public void removeLastFragment() {
		Class[] newClasses = null;
		// With only one class left, the array becomes null rather than empty, and getCount then
		// reports 0.
		if (mFragmentClasses.length >= 2) {
			newClasses = new Class[mFragmentClasses.length - 1];
		}
		
		if (newClasses != null) {
			for (int i = 0; i < newClasses.length; ++i) {
				newClasses[i] = mFragmentClasses[i];
			}
		}
		
		mFragmentClasses = newClasses;
		
		notifyDataSetChanged();
	}
		
	public Fragment getCachedFragment(int index) {
		ArrayList<Fragment> fragments = null;
		
		try {
			// Reads the superclass's mFragments field by reflection. If the field is absent,
			// inaccessible or not an ArrayList, the method returns null.
			Field mFragmentsField = SimpleFragmentsAdapter.class.getSuperclass().getDeclaredField("mFragments");
			if (mFragmentsField != null) {
				mFragmentsField.setAccessible(true);
				Object fragmentsObj = mFragmentsField.get(this);
				if (fragmentsObj instanceof ArrayList) {
					fragments = (ArrayList) fragmentsObj;
				}
			}
		} catch (Exception e) {
			fragments = null;
		}
		
		// An index at or beyond the list size also yields null.
		return fragments != null && index < fragments.size() ? fragments.get(index) : null; 
	}
	
	@Override
	public Fragment getItem(int position) {
		// If invokeCtor does not return a Fragment, the result is null and the listener is not
		// told.
		Object obj = JavaHelper.invokeCtor(mFragmentClasses[position]);
		Fragment result = obj instanceof Fragment ? (Fragment)obj : null;

		if (result instanceof TaggableObject) {
			((TaggableObject) result).setPagerIndex(position);
		}

		if (result != null && mListener != null) {
			mListener.onFragmentCreated(result, position);
		}
		
		return result;
	}

	@Override
	public int getCount() {
		return mFragmentClasses != null ? mFragmentClasses.length : 0;
	}
	
	@Override
	public void setPrimaryItem(ViewGroup container, int position, Object object) {
		// This is compared before mCurrentPrimaryItem is overwritten, so the listener fires only
		// when the pager passes a different object, not on repeated calls for the same page.
		boolean selected = mCurrentPrimaryItem != object;
		
		mCurrentPrimaryItem = (Fragment)object;
		
		super.setPrimaryItem(container, position, object);
		
		if (selected && mListener != null) {
			mListener.onFragmentSelected(mCurrentPrimaryItem, position);
		}
	}
}
