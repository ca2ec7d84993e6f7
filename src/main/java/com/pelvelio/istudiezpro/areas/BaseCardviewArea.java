/*
 * Adds to BaseAreaFragment a raised card view on Lollipop and later, and a PlaceholderPresenter
 * that is saved and restored with instance state. The presenter is applied to a substitution view
 * supplied by the subclass, whenever the placeholder is set while a view exists and again on each
 * onStart. The default substitution view is null, so nothing is presented unless a subclass
 * overrides it. On pads the action bar elevation is 0.
 */
package com.pelvelio.istudiezpro.areas;

import android.annotation.SuppressLint;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.pelvelio.istudiezpro.R;
import com.pelvelio.istudiezpro.fragments.MenuItemValidator;
import com.pelvelio.istudiezpro.widgets.PlaceholderPresenter;

public abstract class BaseCardviewArea
	extends BaseAreaFragment
	implements PlaceholderPresenter.PlaceholderOwner {

	private PlaceholderPresenter mPlaceholder;

	public int getActionbarElevation() {
		return mIsPad ? 0 : super.getActionbarElevation();
	}
	
	@SuppressLint("NewApi")
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = super.onCreateView(inflater, container, savedInstanceState);

		// setElevation exists from API 21; the value is in pixels. A layout without the card view
		// is left unchanged.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			View cardview = view.findViewById(getGardviewId());
			if (cardview != null)
				cardview.setElevation(15);
		}
		// getView() is still null at this point, so the restored presenter is only applied later,
		// in onStart.
		if (savedInstanceState != null)
			setPlaceholder(PlaceholderPresenter.presenterFromState(savedInstanceState));
		
		return view;
	}

	@Override
    public void onDestroyView() {
		// The presenter's view is released with the fragment's view and the reference dropped; a
		// new one can come from saved state.
		if (mPlaceholder != null)
		{
			mPlaceholder.onDestroyView();
			mPlaceholder = null;
		}
		
		super.onDestroyView();
	}
	
	@Override
	public void onStart() {
		super.onStart();

		adjustPlaceholder();
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		PlaceholderPresenter presenter = getPlaceholder();
		if (presenter != null)
			presenter.onSaveInstanceState(outState);
	}

	protected int getGardviewId() {
		return R.id.cardview_details;
	}

	//--- PlaceholderView --------------------------------------------

	@Override
	public PlaceholderPresenter getPlaceholder() {
		return mPlaceholder;
	}

	@Override
	public void setPlaceholder(PlaceholderPresenter loadingPresenter) {
		// The previous presenter is torn down before being replaced; without a view, presenting
		// waits for onStart.
		if (mPlaceholder != null)
			mPlaceholder.onDestroyView();

		mPlaceholder = loadingPresenter;
		
		if (getView() != null)
			adjustPlaceholder();
	}

	protected View getPlaceholderSubstitutionView()
	{
		return null;
	}

	protected boolean placeholderIsVisible()
	{
		return false;
	}
	
	protected void adjustPlaceholder()
	{
		// Nothing is presented without both a presenter and a substitution view; visibility comes
		// from placeholderIsVisible, false by default.
		if (mPlaceholder == null)
			return;
		View substitutionView = getPlaceholderSubstitutionView();
		if (substitutionView == null)
			return;
		boolean visible = placeholderIsVisible();
		mPlaceholder.presentPlaceholder(substitutionView, visible);
	}
	
	//--- Menu ---
	
	@Override
	public MenuItemValidator getFirstMenuValidator() {
		return this;
	}

	@Override
	public MenuItemValidator getNextValidator(MenuItemValidator prevValidator) {
		return null;
	}

	@Override
	public boolean onValidateMenuItem(MenuItem item) {
		return false;
	}
	
}
