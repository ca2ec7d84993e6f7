/*
 * Lets the user create a course in a semester passed through the fragment arguments, by typing a
 * name and picking a color from an inline grid. createAndEditCourse stores the semester in the
 * arguments bundle and presents the fragment. onRootViewCreated reads the semester back, wires the
 * color grid to mColorIndex and makes the Done key save and close. trySaveChanges creates the
 * course, hides the keyboard and, when the fragment is not shown as a dialog, hands the new course
 * to the calling activity as a RESULT_OK intent.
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
import com.pelvelio.istudiezpro.dialogs.CourseColorPickerDialog;
import com.pelvelio.istudiezpro.model.CourseObject;
import com.pelvelio.istudiezpro.model.SemesterObject;
import com.pelvelio.istudiezpro.utils.AndroidUtils;

public class CourseCreateFragment extends ActivityDialogFragment
{
    SemesterObject mSemester;
    /**
     * Color preselected in the grid until the user picks another; updated by the grid callback.
     */
    int mColorIndex = 1;
    CourseObject mCreatedCourse;

    public static void createAndEditCourse(final SemesterObject sem, AppCompatActivity activity)
    {
        presentFragment(activity, CourseCreateFragment.class, new OnPutArgumentsCallback()
        {
            @Override
            public void OnPutArguments(Bundle args)
            {
                DBObjectUIPresenter.putObjectToBundle(sem, args);
            }
        }, 1000);
    }

    @Override
    protected int getLayoutId()
    {
        return R.layout.fragment_course_create;
    }

    @Override
    public CharSequence getTitle()
    {
        return Global.getLocalizedString("New Course");
    }

    @Override
    protected void onRootViewCreated(View view, Bundle savedInstanceState)
    {
        Bundle args = getArgumentsBundle();
        // Cast assumes the arguments hold a SemesterObject; if the result is null, trySaveChanges
        // creates nothing and returns false.
        mSemester = (SemesterObject) DBObjectUIPresenter.getObjectFromBundle(args);

        ViewGroup grp = (ViewGroup) view.findViewById(R.id.buttons_container);
        CourseColorPickerDialog.setupColorPickerView(grp, mColorIndex, new CourseColorPickerDialog.OnColorIndexSelectedListener()
        {
            @Override
            public void OnColorIndexSelectedListener(int colorIndex)
            {
                mColorIndex = colorIndex;
            }
        });

        EditText et = (EditText) view.findViewById(R.id.course_name);
        AndroidUtils.localizeWidget(et);
        et.setOnEditorActionListener(new TextView.OnEditorActionListener()
        {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
            {
                boolean res = false;

                // Only the Done action is handled. It returns true, consuming the key even when
                // saving fails, so the fragment stays open in that case. Other actions return
                // false and keep their default handling.
                if (actionId == EditorInfo.IME_ACTION_DONE)
                {
                    if (trySaveChanges(null))
                    {
                        dismissUI();
                    }
                    res = true;
                }

                return res;
            }
        });
    }

    @Override
    public boolean trySaveChanges(ObjectFinalizedCallback cb)
    {
        boolean res = false;
        // Without a semester nothing is created and false is returned.
        if (mSemester != null)
        {
            mCreatedCourse = CourseObject.createCourse(mSemester);
            mCreatedCourse.setName(((EditText) getRootView().findViewById(R.id.course_name)).getText().toString(), true);
            mCreatedCourse.setColorIndex(mColorIndex, false);
            AndroidUtils.hideKeyboard(getWindow().getCurrentFocus());

            // The activity result is set only when hosted as a full activity, so the launcher
            // receives the course through the intent.
            if (!isDialog())
            {
                Activity act = getActivity();
                Intent intent = new Intent();
                if (mCreatedCourse != null)
                {
                    DBObjectUIPresenter.putObjectToIntent(mCreatedCourse, intent);
                }
                act.setResult(Activity.RESULT_OK, intent);
            }

            // The callback runs after the course is built and any result is set.
            if (cb != null)
            {
                cb.onObjectWasFinalized();
            }
            res = true;
        }
        return res;
    }
}
