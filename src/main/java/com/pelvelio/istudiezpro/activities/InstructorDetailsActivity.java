/*
 * Instructor detail screen. GenericChildActivity builds an InstructorDetailsFragment for the
 * intent's instructor, then onCreate binds the collapsing toolbar to the app bar and action bar
 * and fills the header with photo, name and title. The menu offers delete, which asks for
 * confirmation and finishes the screen on success. It also offers edit, which starts
 * InstructorDetailsEditActivity with the same object placed in its intent. The header image is
 * released in onDestroy.
 */
package com.pelvelio.istudiezpro.activities;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.design.widget.AppBarLayout;
import android.support.v4.app.Fragment;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.ImageView;

import com.pelvelio.istudiezpro.R;
import com.pelvelio.istudiezpro.bridge.ObjectInteractionCallback;
import com.pelvelio.istudiezpro.bridge.ObjectProxy;
import com.pelvelio.istudiezpro.fragments.DBObjectUIPresenter;
import com.pelvelio.istudiezpro.fragments.InstructorDetailsFragment;
import com.pelvelio.istudiezpro.model.DBObjectProxy;
import com.pelvelio.istudiezpro.model.InstructorObject;
import com.pelvelio.istudiezpro.utils.MenuUtils;
import com.pelvelio.istudiezpro.widgets.CustomDrawCollapsingToolbar;

public class InstructorDetailsActivity extends GenericChildActivity {

    ImageView mImage;

    @Override
    protected Fragment createFragment(ObjectProxy object) {
        return InstructorDetailsFragment.newInstance((InstructorObject)object);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // super.onCreate sets the layout and reads the instructor, and both must exist before the
        // header views are looked up and filled.
        super.onCreate(savedInstanceState);

        // bind to environment
        CustomDrawCollapsingToolbar toolbar = (CustomDrawCollapsingToolbar) findViewById(R.id.collapsible_toolbar);
        toolbar.bindToEnvironment((AppBarLayout) findViewById(R.id.child_actionbar), getSupportActionBar());

        mImage = (ImageView) findViewById(R.id.image_instructor);

        updateHeaderInfo();
    }

    @Override
    protected String getLocalizedTitle() { return ""; }

    @Override
    protected int getLayoutId() { return R.layout.activity_instructor_details; }

    /**
     * Left empty, so this screen applies no transition override when hidden.
     */
    @Override
    public void overrideTransitionOnHide() {}

    @Override
    protected void onDestroy() {
        // Clearing the drawable drops the view's reference to the instructor bitmap before the
        // activity goes away.
        if (mImage != null) {
            mImage.setImageDrawable(null);
            mImage = null;
        }

        super.onDestroy();
    }

    public void updateHeaderInfo() {
        InstructorObject instructor = (InstructorObject)getObject();

        // A null object leaves the header untouched, and an instructor without a bitmap gets the
        // placeholder image.
        if (instructor != null) {
            Bitmap i = instructor.getImageBitmap();

            if (i == null)
                mImage.setImageResource(R.drawable.instructor_image_placeholder);
            else
                mImage.setImageBitmap(i);

            // main text on toolbar
            CustomDrawCollapsingToolbar toolbar = (CustomDrawCollapsingToolbar) findViewById(R.id.collapsible_toolbar);
            toolbar.setMainText(instructor.getDisplayName());
            toolbar.setDescriptionText(instructor.getTitle());
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuUtils.inflateMenuLocalizedAndTint(this, menu, R.menu.instructor_details_normal, R.color.colorAccent);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == R.id.action_delete) {
            ((DBObjectProxy)getObject()).deleteObjectWithConfirmation(new ObjectInteractionCallback() {
                @Override
                public void onObjectInteractionFinished(boolean data) {
                    // finish the activity
                    if (data) {
                        InstructorDetailsActivity.this.finish();
                    }
                }
            });
        } else if (id == R.id.action_edit) {
            Intent intent = new Intent(this, InstructorDetailsEditActivity.class);
            DBObjectUIPresenter.putObjectToIntent(getObject(), intent);
            startActivity(intent);
        }

        // Both handled items still fall through to the superclass, whose result is returned.
        return super.onOptionsItemSelected(item);
    }
}
