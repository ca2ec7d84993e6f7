/*
 * Runs the instructors screen: a list fragment, plus on pad layouts a details pane that swaps
 * between a read-only fragment and an edit fragment. onCreateView rebinds or creates the child
 * fragments. onStart and onStop attach and detach a placeholder observer and keep the details pane
 * in step with the list selection, and onDestroyView drops the observer that refreshes the options
 * menu. Edit mode is a flag kept in the saved state. Menu actions and back presses call
 * changeEditModeTo, which swaps the fragments and animates the list overlay and the FAB through
 * the editProgress property.
 */
package com.pelvelio.istudiezpro.areas;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.pelvelio.istudiezpro.App;
import com.pelvelio.istudiezpro.R;
import com.pelvelio.istudiezpro.bridge.Global;
import com.pelvelio.istudiezpro.fragments.BaseContactFragment;
import com.pelvelio.istudiezpro.fragments.DBObjectUIPresenter;
import com.pelvelio.istudiezpro.fragments.InstructorDetailsEditFragment;
import com.pelvelio.istudiezpro.fragments.InstructorDetailsFragment;
import com.pelvelio.istudiezpro.fragments.InstructorsListFragment;
import com.pelvelio.istudiezpro.fragments.MenuItemValidator;
import com.pelvelio.istudiezpro.fragments.RecyclerViewAdapter;
import com.pelvelio.istudiezpro.fragments.RecyclerViewFragment;
import com.pelvelio.istudiezpro.model.DBObjectProxy;
import com.pelvelio.istudiezpro.model.InstructorObject;
import com.pelvelio.istudiezpro.utils.AndroidUtils;
import com.pelvelio.istudiezpro.utils.FABProvider;
import com.pelvelio.istudiezpro.utils.MenuUtils;
import com.pelvelio.istudiezpro.widgets.PlaceholderPresenter;

public class InstructorsArea extends BaseCardviewArea
							 implements RecyclerViewAdapter.OnSelectionRestoredListener,
										DBObjectUIPresenter.DBObjectEditor {

	/**
	 * Bundle key for mInEditMode, written in onSaveInstanceState and read back in onCreateView.
	 */
	static final String STATE_EDIT = "is_editing";

	InstructorsListFragment mInstructorsList;
	InstructorDetailsFragment mInstructorDetails;
	InstructorDetailsEditFragment mInstructorDetailsEdit;
	/**
	 * Found only when mIsPad, so it stays null on phones; setEditProgress drives its alpha while
	 * edit mode changes.
	 */
	View mInstructorsListOverlay;
	boolean mInEditMode;
	/**
	 * Invalidates the options menu whenever the adapter changes; it lives from adapter creation
	 * until onDestroyView.
	 */
	RecyclerView.AdapterDataObserver mDataObserver;
	/**
	 * Refreshes the placeholder on adapter changes; it lives for one start/stop cycle.
	 */
	RecyclerView.AdapterDataObserver mObserverProxy;
	

	@Override
	public CharSequence getTitle() {
		return Global.getLocalizedString( "InstructorsFull" );
	}

	@Override
	public Integer getFABOffset( Context ctx )
	{
		Resources res = ctx.getResources();
		// On pad the FAB is shifted left by the list width and back by half its own size: with a
		// 320 px list and a 56 px FAB the offset is -320 + 28 = -292.
		if( mIsPad )
			return -(int)res.getDimension( R.dimen.pad_left_list_width ) + (int)res.getDimension( R.dimen.fab_size ) / 2;
		return (int)res.getDimension( R.dimen.fab_margin_phone_default );
	}

	@Override
	public DBObjectUIPresenter.DBObjectEditor getActivatedEditorForObject( DBObjectProxy obj ) {
		// Only pads edit inline, so on phones, and for objects other than instructors, callers get
		// null.
		if( obj instanceof InstructorObject &&
	        App.getIsPad() )
			return this;
		return null;
	}
	@Override
	public void editDBObject( DBObjectProxy obj ) {
		// Forwards to each details fragment that exists; both can be set at once because the edit
		// fragment is kept after leaving edit mode.
		InstructorObject instructor = (InstructorObject)obj;
		if( mInstructorDetails != null )
			mInstructorDetails.editDBObject( instructor );
		if( mInstructorDetailsEdit != null )
			mInstructorDetailsEdit.editDBObject( instructor );
	}
	
	
	@Override
	public View onCreateView( LayoutInflater inflater, ViewGroup container, Bundle state )
	{
		View v = super.onCreateView( inflater, container, state );
		final FragmentManager fmgr = getChildFragmentManager();
		
		// After recreation the child FragmentManager has already restored the fragments, so the
		// fields are rebound from it rather than adding duplicates.
		if( state != null )
		{
			for( Fragment fragment : fmgr.getFragments() )
			{
				if( fragment instanceof InstructorsListFragment )
					mInstructorsList = (InstructorsListFragment)fragment;
				else if( fragment instanceof InstructorDetailsFragment )
					mInstructorDetails = (InstructorDetailsFragment)fragment;
				else if( fragment instanceof InstructorDetailsEditFragment )
					mInstructorDetailsEdit = (InstructorDetailsEditFragment)fragment;
			}
			
			mInEditMode = state.getBoolean( STATE_EDIT, false );
		}
		
		FragmentTransaction ftxn = null;
		// The list is created only if it was not restored, and this transaction is shared with the
		// details pane so both are committed together.
		if( mInstructorsList == null ) {
			mInstructorsList = InstructorsListFragment.newInstance();
			// single selection on pad, none on phone
			mInstructorsList.setSelectionMode( App.getIsPad() ? 1 : 0 );
			ftxn = fmgr.beginTransaction();
			ftxn.replace( R.id.instructors_container, mInstructorsList );
		}
		
		// Only layouts with a details container (pads) get a details pane; the read-only one is
		// added only when neither details fragment was restored.
		if( v.findViewById( R.id.instructor_details_container ) != null )
		{
			if( mInstructorDetails == null &&
			    mInstructorDetailsEdit == null )
			{
				mInstructorDetails = InstructorDetailsFragment.newInstance( null );
				if( ftxn == null )
					ftxn = fmgr.beginTransaction();
				ftxn.replace( R.id.instructor_details_container, mInstructorDetails, "readonlyDetails" );
			}
		}
		
		if( ftxn != null )
			ftxn.commit();
		
		
		if( mInstructorsList != null )
		{
			// The adapter may not exist yet, so registration waits for its creation, and the
			// listener removes itself so the observer is registered once.
			mInstructorsList.setOnAdapterCreatedListener( new RecyclerViewFragment.OnAdapterCreatedListener() {
				@Override
				public void onAdapterCreated( RecyclerViewAdapter adapter ) {
					mInstructorsList.setOnAdapterCreatedListener( null );
					adapter.registerAdapterDataObserver( mDataObserver = new RecyclerView.AdapterDataObserver() {
						@Override
						public void onChanged() {
							Activity activity = getActivity();
							if( activity != null )
								activity.invalidateOptionsMenu();
						}
					} );
				}
			} );
		}

		// The placeholder is built only once and kept across view recreation.
		if( getPlaceholder() == null )
			setPlaceholder( new PlaceholderPresenter( getContext(), R.drawable.placeholder_instructors,
					Global.getLocalizedString( "No Instructors" ),
					Global.getLocalizedString( "No Instructors Placeholder Explanation Text" ) ) );
		
		// Restoring the overlay from the saved flag keeps the list covered when the view comes
		// back in edit mode.
		if( mIsPad ) {
			mInstructorsListOverlay = v.findViewById( R.id.instructors_list_overlay );
			mInstructorsListOverlay.setVisibility( mInEditMode ? View.VISIBLE : View.INVISIBLE );
		}
		
		return v;
	}

	@Override
	public void onStart() {
		// mObserverProxy is null on the first start and after every onStop, so the placeholder
		// observer is registered once per start/stop cycle.
		if( mObserverProxy == null ) {
			mInstructorsList.getAdapter().registerAdapterDataObserver(mObserverProxy = new RecyclerView.AdapterDataObserver() {
				@Override
				public void onChanged() {
					adjustPlaceholder();
				}
			});

			// On pad, the details pane is pointed at the list's current selection when it shows a
			// different object. It also listens for selections the adapter restores later.
			if( mInstructorDetails != null )
			{
				InstructorObject selected = (InstructorObject)mInstructorsList.getSelectedObject();
				if( selected != null &&
					mInstructorDetails.getInstructor() != selected )
					mInstructorDetails.editDBObject( selected );
				mInstructorsList.getAdapter().addOnSelectionRestoredListener( this );
			}
		}
		
		super.onStart();
	}
	@Override
	public void onStop() {
		// The adapter can be gone by now; clearing the field lets the next onStart register a new
		// observer.
		if( mObserverProxy != null ) {
			RecyclerViewAdapter adapter = mInstructorsList.getAdapter();
			if( adapter != null )
				adapter.unregisterAdapterDataObserver( mObserverProxy );
			mObserverProxy = null;
		}
		// Mirrors onStart, which registered this listener only when the read-only details fragment
		// existed.
		if( mInstructorDetails != null ) {
			mInstructorsList.getAdapter().removeOnSelectionRestoredListener( this );
		}
		super.onStop();
	}
	
	@Override
	public void onDestroyView() {
		if( mDataObserver != null && mInstructorsList != null ) {
			if( mInstructorsList.getAdapter() != null )
				mInstructorsList.getAdapter().unregisterAdapterDataObserver( mDataObserver );
			mDataObserver = null;
		}
		
		mInstructorsList = null;
		mInstructorDetails = null;
		super.onDestroyView();
	}

	@Override
	public void onSaveInstanceState( Bundle outState )
	{
		super.onSaveInstanceState(outState);
		outState.putBoolean( STATE_EDIT, mInEditMode );
	}
	
	@Override
	protected boolean placeholderIsVisible() {
		// The placeholder shows whenever the list has no rows.
		return mInstructorsList.isEmpty();
	}
	@Override
	protected View getPlaceholderSubstitutionView() {
		// The placeholder takes the place of the details pane when there is one, otherwise of the
		// list.
		return mInstructorDetails != null ? mInstructorDetails.getView() : mInstructorsList.getView();
	}
	
	@Override
	public void onSelectionRestored( RecyclerView list, RecyclerViewAdapter adapter, Object object )
	{
		// When the adapter restores a selection, the details fragments show that instructor.
		editDBObject( (InstructorObject)object );
	}


	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
	{
		// Only pads get items here, and the menu resource follows edit mode; changeEditModeTo
		// invalidates the menu so this runs again.
		if( App.getIsPad() ) {
			int menuRes = isInEditMode() ? R.menu.instructor_details_edit : R.menu.instructor_details_normal;
			MenuUtils.inflateMenuLocalizedAndTint( getContext(), menu, menuRes, R.attr.iconTintColor );
		}
	}
	
	@Override
	public MenuItemValidator getFirstMenuValidator() {
		// it will always go to 'this', but it's better to use the first possible validator as the first entry point
		if( mIsPad ) {
			// Menu validation starts at the details fragment that matches the current mode;
			// getNextValidator then hands over to this area.
			BaseContactFragment validator = mInEditMode ? mInstructorDetailsEdit : mInstructorDetails;
			if( validator != null )
				return validator;
		}
		return this;
	}
	
	@Override
	public boolean onOptionsItemSelected( MenuItem item )
	{
		int id = item.getItemId();
		switch( id )
		{
			case R.id.action_cancel:
			{
				// Cancel leaves edit mode without saving, and only when the edit fragment reports
				// that its changes can be reverted.
				if( mInstructorDetailsEdit != null && mInstructorDetailsEdit.canRevertChanges() )
					changeEditModeTo( false, false );
					// NOTE: if the changes can NOT be reverted we're doing nothing here and stay in edit mode
			}
			return true;
			
			case R.id.action_save:
				changeEditModeTo( false, true );
				return true;
				
			case R.id.action_delete:
			{
				// Deletion goes through a confirmation step, while edit mode is left at once in
				// every case.
				InstructorObject instructor = mInstructorDetails != null ? mInstructorDetails.getInstructor() : null;
				if( instructor != null )
					instructor.deleteObjectWithConfirmation( null );
			}
			changeEditModeTo( false, false );
			return true;
			
			case R.id.action_edit:
				changeEditModeTo( true, false );
				return true;
		}
		return super.onOptionsItemSelected( item );
	}
	
	@Override
	public boolean onBackPressed()
	{
		if( isInEditMode() ) {
			// In edit mode the back press is always consumed, even when nothing can be reverted;
			// returning false lets the host handle it.
			if( mInstructorDetailsEdit.canRevertChanges() )
				changeEditModeTo( false, false );
			return true;
		}
		return false;
	}
	
	boolean isInEditMode() {
		return mInEditMode;
	}
	
	void changeEditModeTo( boolean edit, boolean save )
	{
		// Phones have no inline editing, so this is a no-op there.
		if( !App.getIsPad() )
			return;
		// When leaving edit mode the keyboard is hidden and the save runs here. Both happen before
		// the animation check below, so they occur even if the fragment swap is then skipped.
		if( mInEditMode && !edit ) {
			AndroidUtils.hideKeyboard(getActivity().getCurrentFocus());
			if( save )
				mInstructorDetailsEdit.saveDBObject();
		}
		
		
		// No swap is started while either details fragment is still animating.
		if( mInstructorDetails != null && mInstructorDetails.isAnimating() )
			return;
		if( mInstructorDetailsEdit != null && mInstructorDetailsEdit.isAnimating() )
			return;
		
		FragmentTransaction ftxn = getChildFragmentManager().beginTransaction();
		ftxn.setCustomAnimations( R.anim.fadein, R.anim.fadeout );
		
		// Edit mode can only be entered from a visible read-only pane. An existing edit fragment
		// is reused, otherwise one is made for the shown instructor. The overlay starts
		// transparent and the animation fades it in.
		if( mInstructorDetails != null && mInstructorDetails.isVisible() && edit )
		{
			if( mInstructorDetailsEdit == null )
				mInstructorDetailsEdit = InstructorDetailsEditFragment.newInstance( mInstructorDetails.getInstructor() );
			ftxn.replace( R.id.instructor_details_container,
						  mInstructorDetailsEdit, "editDetails" );
			mInstructorsListOverlay.setAlpha( 0.f );
			mInstructorsListOverlay.setVisibility( View.VISIBLE );
			mInEditMode = true;
		}
		else if( !edit )
		{
			// If the read-only fragment was dropped, it is rebuilt from the list's selected
			// object.
			if( mInstructorDetails == null )
			{
				mInstructorDetails = InstructorDetailsFragment.newInstance(null);
				mInstructorDetails.editDBObject( (DBObjectProxy)mInstructorsList.getSelectedObject() );
			}
			ftxn.replace( R.id.instructor_details_container,
						  mInstructorDetails, "readonlyDetails" );
			mInEditMode = false;
		}
		// When edit is requested but the read-only pane is not visible, this commits an empty
		// transaction and mInEditMode is unchanged.
		ftxn.commit();
		
		// Animates editProgress from 0 to 1 when edit mode is now on and from 1 to 0 when it is
		// off; the animator calls setEditProgress.
		ObjectAnimator anim = ObjectAnimator.ofFloat( this, "editProgress",
				mInEditMode ? 0.f : 1.f, !mInEditMode ? 0.f : 1.f );
		anim.setDuration( getResources().getInteger( R.integer.default_animation_duration ) );
		anim.addListener( new Animator.AnimatorListener() {
			@Override
			public void onAnimationStart( Animator animator ) {}
			@Override
			public void onAnimationEnd( Animator animator ) {
				// The overlay is hidden only after its fade-out ends, so it does not vanish
				// partway through.
				if( !mInEditMode )
					mInstructorsListOverlay.setVisibility( View.INVISIBLE );
			}
			@Override
			public void onAnimationCancel( Animator animator ) {}
			@Override
			public void onAnimationRepeat( Animator animator ) {}
		} );
		anim.start();
		
		// Rebuilds the menu so onCreateOptionsMenu picks the resource for the new mode.
		getActivity().invalidateOptionsMenu();
	}
	/**
	 * Progress 0 gives an opaque FAB and a clear overlay, and 1 the reverse; at 0.25 the FAB alpha
	 * is 0.75 and the overlay alpha is 0.25. The activity must be a FABProvider.
	 */
	@SuppressWarnings("UnusedDeclaration") // for ObjectAnimator callback
	public void setEditProgress( float progress ) {
		((FABProvider)getActivity()).provideFAB().setAlpha( 1.f - progress );
		mInstructorsListOverlay.setAlpha( progress );
	}
	
	
	@Override
	public void onFABClick( View anchor )
	{
		// The FAB opens the details screen for a newly created instructor.
		InstructorDetailsFragment.ViewInstructor( getActivity(), InstructorObject.createInstructor(), false );
	}
	
	@Override
	public int getLayoutID() {
		return R.layout.area_instructors;
	}
	
	@Override
	public MenuItemValidator getNextValidator( MenuItemValidator currentValidator ) {
		// Ends the validator chain: any other validator is followed by this area, and this area is
		// followed by null.
		return currentValidator != this ? this : null;
	}
	
}
