/*
 * Base fragment that keeps a pager index and a string tag across recreation and can track whether
 * its transition animation is running. It also acts as its own menu validator. The values -1 and
 * null mean unset and are not saved. Subclasses that are PlaceholderOwner also have their
 * placeholder saved into, and rebuilt from, the same bundle.
 */
package com.pelvelio.istudiezpro.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.Menu;
import android.view.MenuItem;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import com.pelvelio.istudiezpro.utils.MenuUtils;
import com.pelvelio.istudiezpro.widgets.PlaceholderPresenter;

public class TaggableFragment extends Fragment implements TaggableObject, MenuItemValidator
{
	static final String STATE_PAGER_INDEX = "pager_index";
	static final String STATE_STRING_TAG = "string_tag";

	/**
	 * -1 means the fragment has no pager position.
	 */
	private int mPagerIndex = -1;
	private String mStringTag = null;

	@Override
	public int getPagerIndex()
	{
		return mPagerIndex;
	}

	@Override
	public void setPagerIndex(int mPagerIndex)
	{
		this.mPagerIndex = mPagerIndex;
	}

	@Override
	public String getStringTag()
	{
		return mStringTag;
	}

	@Override
	public void setStringTag(String mStringTag)
	{
		this.mStringTag = mStringTag;
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		// Restored before super.onCreate, so the values are already set for any work done inside
		// it.
		if (savedInstanceState != null)
		{
			if (savedInstanceState.containsKey(STATE_PAGER_INDEX))
				mPagerIndex = savedInstanceState.getInt(STATE_PAGER_INDEX);
			if (savedInstanceState.containsKey(STATE_STRING_TAG))
				mStringTag = savedInstanceState.getString(STATE_STRING_TAG);
		}

		super.onCreate(savedInstanceState);

		// The placeholder is rebuilt only on recreation, not on a fresh start.
		if (savedInstanceState != null && this instanceof PlaceholderPresenter.PlaceholderOwner)
		{
			PlaceholderPresenter placeholder = PlaceholderPresenter.presenterFromState(savedInstanceState);
			((PlaceholderPresenter.PlaceholderOwner) this).setPlaceholder(placeholder);
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);

		//add the tab index to the state
		if (mPagerIndex != -1)
			outState.putInt(STATE_PAGER_INDEX, mPagerIndex);
		if (mStringTag != null)
			outState.putString(STATE_STRING_TAG, mStringTag);

		if (this instanceof PlaceholderPresenter.PlaceholderOwner)
		{
			PlaceholderPresenter placeholder = ((PlaceholderPresenter.PlaceholderOwner) this).getPlaceholder();
            if (placeholder != null)
			    placeholder.onSaveInstanceState(outState);
		}
	}

	/**
	 * Subclasses set this to opt in. The transition animation is then loaded here, and
	 * mIsAnimating follows its start and end. With nextAnim 0 the method returns null and the flag
	 * stays unchanged.
	 */
	protected boolean mTraceAnimationChange = false;
	private boolean mIsAnimating = false;
	@Override
	public Animation onCreateAnimation(int transit, boolean enter, int nextAnim)
	{
		if (mTraceAnimationChange)
		{
			Animation anim = null;
			if (nextAnim != 0)
				anim = AnimationUtils.loadAnimation(getActivity(), nextAnim);

			if (anim != null)
				anim.setAnimationListener(new Animation.AnimationListener()
				{
					@Override
					public void onAnimationStart(Animation animation)
					{
						mIsAnimating = true;
					}

					@Override
					public void onAnimationEnd(Animation animation)
					{
						mIsAnimating = false;
					}

					@Override
					public void onAnimationRepeat(Animation animation)
					{

					}
				});

			return anim;
		}
		else
			return super.onCreateAnimation(transit, enter, nextAnim);
	}

	/**
	 * Can only turn true while mTraceAnimationChange is on and a transition animation is running.
	 */
	public boolean isAnimating()
	{
		return mIsAnimating;
	}

	@Override
	public void onPrepareOptionsMenu(Menu menu)
	{
		MenuUtils.validateMenu(menu, this);
	}

	@Override
	public MenuItemValidator getFirstMenuValidator()
	{
		return this;
	}

	/**
	 * The chain stops after this fragment; subclasses override this and onValidateMenuItem to add
	 * checks to MenuUtils.validateMenu.
	 */
	@Override
	public MenuItemValidator getNextValidator(MenuItemValidator current)
	{
		return null;
	}

	@Override
	public boolean onValidateMenuItem(MenuItem item)
	{
		return false;
	}
}
