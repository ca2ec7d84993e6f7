/*
 * Base for the app's main areas. It inflates the layout named by getLayoutID, reports attach and
 * destroy to the hosting MainActivity, and supplies defaults for action bar, FAB, tabs and menu
 * validation that subclasses override. Tab setup and selection can be requested before the view
 * exists; both requests are stored and replayed in onViewCreated. Selection waits for the view's
 * first layout before calling onFragmentSelected, and menu preparation hands this validator chain
 * to MenuUtils.validateMenu.
 */
package com.pelvelio.istudiezpro.areas;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewCompat;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;

import com.pelvelio.istudiezpro.App;
import com.pelvelio.istudiezpro.MainActivity;
import com.pelvelio.istudiezpro.R;
import com.pelvelio.istudiezpro.fragments.DBObjectUIPresenter;
import com.pelvelio.istudiezpro.fragments.MenuItemValidator;
import com.pelvelio.istudiezpro.model.DBObjectProxy;
import com.pelvelio.istudiezpro.utils.MenuUtils;

public abstract class BaseAreaFragment
	extends Fragment
	implements MenuItemValidator
{
	
	/**
	 * Read once when the fragment is constructed.
	 */
	protected boolean mIsPad = App.getIsPad();
	
	OnAreaViewCreatedListener mViewCreatedListener;
	
	public int getActionbarElevation()
	{
		return (int) App.getAppResources().getDimension(R.dimen.actionbar_elevation);
	}
	
	/**
	 * Areas without tabs hide the shared tab layout; areas with tabs override this.
	 */
	public void setupTabLayout(TabLayout tabLayout)
	{
		if (tabLayout != null)
			tabLayout.setVisibility(View.GONE);
	}

	public void setOnViewCreatedListener(OnAreaViewCreatedListener listener)
	{
		mViewCreatedListener = listener;
    }
	

	/**
	 * Tab layout waiting for onViewCreated; cleared in onDetach so it is not kept after detaching.
	 */
	private TabLayout mTabsToSetup;
	/*!
	 * Calls setupTabLayout(tabLayout) once the view has been created.
	 */
	public void setupTabLayoutOnViewCreated(TabLayout tabLayout)
	{
		mTabsToSetup = tabLayout;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState)
	{
		return inflater.inflate(getLayoutID(), container, false);
	}
	
	private boolean mMarkAsSelected;
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState)
	{
		super.onViewCreated(view, savedInstanceState);
		
	    // A pending selection is replayed first, then the view-created listener runs, then any
	    // waiting tab setup.
	    if (mMarkAsSelected)
	    {
	        mMarkAsSelected = false;
	        markAsSelectedAfterViewLayout(view);
	    }

	    if (mViewCreatedListener != null)
	    	mViewCreatedListener.onAreaViewCreated(this);
		if (mTabsToSetup != null)
		{
			setupTabLayout(mTabsToSetup);
			mTabsToSetup = null;
		}
	}
	
	public void markAsSelected()
	{
        View view = getView();
        if (view != null) {
            // The view exists, selection happens once it is laid out.
            markAsSelectedAfterViewLayout(view);
        } else {

            // The view isn't created yet. Will be marked as selected after
            // the view is created
            mMarkAsSelected = true;
        }
    }


    /**
     * If the view is already laid out, onFragmentSelected runs at once; otherwise the listener
     * removes itself on the next global layout, so onFragmentSelected runs only once.
     */
    void markAsSelectedAfterViewLayout(final View view) {
        if (ViewCompat.isLaidOut(view)) {
            onFragmentSelected();
        } else {
            final ViewTreeObserver vto = view.getViewTreeObserver();
            vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
				@Override
                public void onGlobalLayout() {
                    view.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    onFragmentSelected();
                }
            });
        }
    }
    
    protected void onFragmentSelected()
    {
    	
    }
	
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
	{
		super.onCreateOptionsMenu(menu, inflater);
	}
	
	@Override
	public void onPrepareOptionsMenu(Menu menu)
	{
		// Visibility is recomputed through the validator chain each time the menu is prepared.
		MenuUtils.validateMenu(menu, this);
	}
	
	@Override
	public void onAttach(Activity activity)
	{
		super.onAttach(activity);
		((MainActivity)activity).onAreaAttached(this);
	}
	
	@Override
	public void onDetach()
	{
		mTabsToSetup = null;
		super.onDetach();
	}
	
	@Override
	public void onStart()
	{
		super.onStart();
	}
	
	@Override
	public void onResume()
	{
		super.onResume();
	}
	
	@Override
	public void onPause()
	{
		super.onPause();
	}
	
	@Override
	public void onDestroy()
	{
		super.onDestroy();
		
		((MainActivity)getActivity()).onAreaDestroyed(this);
	}
	
	//---------------------
	// Abstract area stuff
	//---------------------

	abstract public int getLayoutID();
	abstract public CharSequence getTitle();

	/*
	 * Returns layout ID to use on actionbar
	 */
	public int getActionbarCustomViewID()
	{
		return 0;
	}
	
	public void onActionbarCustomViewCreated(View view)
	{
	}
	
	/**
	 * Defaults are no FAB menu id, full opacity, a null offset and no click action.
	 */
	public int getFABMenuId()
	{
		return 0;
	}
	
	public float getFABAlpha()
	{
		return 1;
	}
	
	public Integer getFABOffset(final Context context)
	{
		return null;
	}
	
	public void onFABClick(View fabView)
	{
		
	}
	
	//---------------------
	// Menus
	//---------------------
	
	@Override
	public MenuItemValidator getFirstMenuValidator()
	{
		// The default chain holds only this area, has no next validator and validates no item.
		return this;
	}
	
	@Override
	public MenuItemValidator getNextValidator(MenuItemValidator prevValidator)
	{
		return null;
	}
	
	@Override
	public boolean onValidateMenuItem(MenuItem item)
	{
		return false;
	}
	
	//---------------------
	// Input validation
	//---------------------

	public DBObjectUIPresenter.DBObjectEditor getActivatedEditorForObject(DBObjectProxy proxy)
	{
		return null;
	}
	
	//---------------------
	// Other interfaces
	//---------------------

	//--- OnAreaViewCreatedListener ------------------------------------
	
	public interface OnAreaViewCreatedListener
	{
		public void onAreaViewCreated(BaseAreaFragment area);
	}

	public boolean onBackPressed()
	{
		return false;
	}
	
}
