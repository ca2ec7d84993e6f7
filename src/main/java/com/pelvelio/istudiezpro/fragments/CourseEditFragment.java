/*
 * A form that names and colors a course, either creating a new course in a semester or editing an
 * existing one. The static entry points put the semester or course into the arguments bundle, and
 * onRootViewCreated reads it back to pick the mode and prefill the name and color. trySaveChanges
 * then writes the name and the chosen color index to the course and, outside dialog mode, returns
 * that course as the activity result.
 */
package com.pelvelio.istudiezpro.fragments;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.pelvelio.istudiezpro.R;
import com.pelvelio.istudiezpro.bridge.Global;
import com.pelvelio.istudiezpro.bridge.ObjectFinalizedCallback;
import com.pelvelio.istudiezpro.bridge.ObjectProxy;
import com.pelvelio.istudiezpro.model.CourseObject;
import com.pelvelio.istudiezpro.model.SemesterObject;
import com.pelvelio.istudiezpro.utils.AndroidUtils;
import com.pelvelio.istudiezpro.widgets.ColorRadioButton;

public class CourseEditFragment extends ActivityDialogFragment
{
	/*static*/ public static void createAndEditCourse(final SemesterObject sem, final AppCompatActivity activity)
	{
        presentFragment(activity, CourseEditFragment.class,
                new OnPutArgumentsCallback() { @Override public void OnPutArguments(Bundle args) {
                    DBObjectUIPresenter.putObjectToBundle(sem, args);
                    // Only creation sets IS_NEW, which getTitle reads to choose between the
                    // new-course and edit titles.
                    args.putBoolean("IS_NEW", true);
                }}, 1000);
	}

    /*static*/ public static void editCourse(final CourseObject course, final AppCompatActivity activity)
    {
        presentFragment(activity, CourseEditFragment.class,
                new OnPutArgumentsCallback() { @Override public void OnPutArguments(Bundle args) {
                    DBObjectUIPresenter.putObjectToBundle(course, args);
                }}, 1001);
	}

	@Override public CharSequence getTitle()
	{
		Bundle args = getArgumentsBundle();
		boolean isNew = (args != null) && args.getBoolean("IS_NEW", false);

		return isNew ? Global.getLocalizedString("New Course") :
					   Global.getLocalizedString("CourseViewControllerTitle");
	}

	/*override*/ protected void onRootViewCreated(final View rootView, Bundle savedInstanceState)
	{
		ObjectProxy obj = DBObjectUIPresenter.getObjectFromBundle(getArgumentsBundle());
		if(obj instanceof CourseObject)
		{
			mCurrentCourse = (CourseObject)obj;
			// An existing course starts from its stored color; a new one keeps the default index.
			mColorIndex = mCurrentCourse.getColorIndex();
		}
		if(obj instanceof SemesterObject)
		{
			mSemester = (SemesterObject)obj;
		}

		ViewGroup group = (ViewGroup) rootView.findViewById(R.id.buttons_container);
		ColorRadioButton.setupColorPickerView(group, mColorIndex, new ColorRadioButton.OnColorIndexSelectedListener() {
			@Override
			public void onColorIndexSelected(int index) {
				mColorIndex = index;
			}
		});

		EditText nameView = (EditText) rootView.findViewById(R.id.course_name);
		AndroidUtils.localizeWidget(nameView);

		if(mCurrentCourse != null)
			nameView.setText(mCurrentCourse.getName());

		nameView.setOnEditorActionListener(new TextView.OnEditorActionListener(){
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
			{
				// The Done key saves and closes. The event is consumed even when saving fails,
				// which leaves the form open.
				if(actionId == EditorInfo.IME_ACTION_DONE)
				{
					if(trySaveChanges(null))
						dismissUI();

					return true;
				}
				return false;
			}
		});
	}

	@Override public boolean trySaveChanges(ObjectFinalizedCallback onFinish)
	{
		// Fails when the bundle held neither a semester nor a course.
		if(mSemester == null && mCurrentCourse == null) return false;

		CourseObject refCourse = mCurrentCourse;
		// In creation mode every call makes another course in the semester and writes to that one.
		if(mSemester != null)
		{
			mCreatedCourse = CourseObject.createCourse(mSemester);
			refCourse = mCreatedCourse;
		}

		View rootView = getRootView();
		EditText nameView = (EditText)rootView.findViewById(R.id.course_name);

		refCourse.setName(nameView.getText().toString(), true);
		refCourse.setColorIndex(mColorIndex, false);

		AndroidUtils.hideKeyboard(getWindow().getCurrentFocus());

		// When the form is hosted by its own activity, the saved course goes back to the caller
		// inside the result intent.
		if(!isDialog())
		{
			Activity a = getActivity();
			Intent data = new Intent();
			if(null != refCourse) {
				DBObjectUIPresenter.putObjectToIntent(refCourse, data);
			}
			a.setResult(Activity.RESULT_OK, data);
		}

		if(onFinish != null)
			onFinish.onObjectWasFinalized();

		return true;
	}

	CourseObject mCreatedCourse;
	CourseObject mCurrentCourse;
	SemesterObject mSemester;
	/**
	 * Color index chosen in the picker; 1 until the picker or an existing course changes it.
	 */
	int mColorIndex = 1;
	/*override*/ @Override protected int getLayoutId() {
		return R.layout.fragment_course_create;
	}
}
