/*
 * Lists the instructors of the current database in a RecyclerView with dividers; each row shows a
 * photo, the display name and a courses string. The container is fetched lazily in createAdapter,
 * then invalidated and dropped in onDetach, so a reattached fragment fetches a fresh one. Taps
 * open the instructor through InstructorDetailsFragment.ViewInstructor. Long taps show a context
 * menu to edit, forcing the edit screen, or to delete with confirmation. createInstructorHolder
 * lets other code build a single instructor row outside this list.
 */
package com.pelvelio.istudiezpro.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.pelvelio.istudiezpro.R;
import com.pelvelio.istudiezpro.model.Database;
import com.pelvelio.istudiezpro.model.InstructorObject;
import com.pelvelio.istudiezpro.model.InstructorsContainer;
import com.pelvelio.istudiezpro.utils.AndroidUtils;
import com.pelvelio.istudiezpro.utils.MenuUtils;
import com.pelvelio.istudiezpro.widgets.DividerItemDecoration;

public class InstructorsListFragment extends RecyclerViewFragment implements
        RecyclerViewAdapter.Delegate, RecyclerViewAdapter.LongClickDelegate
{
    public static InstructorsListFragment newInstance(){
        return new InstructorsListFragment();
    }

    /**
     * The parent's context must resolve to an Activity, because that activity's inflater is used.
     * Inflating with attachToRoot false leaves attaching the row to the caller.
     */
    public static RecyclerView.ViewHolder createInstructorHolder(InstructorObject instructor, ViewGroup parent) {
        Activity activity = AndroidUtils.getActivityFromContext(parent.getContext());
        View itemView = activity.getLayoutInflater().inflate(R.layout.listitem_instructor, parent, false);
        InstructorItemHolder viewHolder = new InstructorItemHolder(itemView);
        viewHolder.adjust(instructor);
        return viewHolder;
    }

    @Override
    protected RecyclerView.ItemDecoration createDecorator(Context context) {
        Resources r = context.getResources();
        // The separator insets come from dimension resources, truncated to whole pixels.
        return new DividerItemDecoration(context,
                (int)r.getDimension(R.dimen.instructor_item_separator_left_margin),
                (int)r.getDimension(R.dimen.instructor_item_separator_right_margin));
    }

    @Override
    protected RecyclerViewAdapter createAdapter(LayoutInflater inflater, Bundle savedInstanceState) {
        // An existing container is reused, so only the first adapter creation after attaching
        // queries the database.
        if (mContainer == null) {
            mContainer = Database.getCurrent().getInstructors();
        }
        return new RecyclerViewAdapter(inflater, mContainer, this, null);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.listview_instructors;
    }

    @Override
    public void onDetach() {
        if (mContainer != null) {
            // The container is invalidated before the reference is dropped, so it is released even
            // though the next attach fetches a new one.
            mContainer.invalidate();
            mContainer = null;
        }
        super.onDetach();
    }

    /**
     * Static, so createInstructorHolder can build it without a fragment instance.
     */
    static class InstructorItemHolder extends RecyclerViewAdapter.BaseViewHolder {
        ImageView mIcon;
        TextView mNameField;
        TextView mCoursesField;

        public InstructorItemHolder(View itemView) {
            super(itemView);
            mIcon = (ImageView) itemView.findViewById(R.id.instructor_photo);
            mNameField = (TextView) itemView.findViewById(R.id.instructor_name);
            mCoursesField = (TextView) itemView.findViewById(R.id.instructor_courses);
        }

        @Override
        public void adjust(Object data) {
            super.adjust(data);

            InstructorObject instructor = (InstructorObject) data;
            mNameField.setText(instructor.getDisplayName());

            String courses = instructor.getCoursesString();

            mCoursesField.setText(courses);

            Bitmap image = instructor.getImageBitmap();

            // Default placeholder image
            if( image == null ) {
                // The placeholder is decoded from resources for each row that lacks a photo. If
                // decoding also yields null, the icon keeps whatever it showed before.
                image = BitmapFactory.decodeResource(mNameField.getResources(), R.drawable.instructor_image_placeholder );
            }
            if (image != null) {
                mIcon.setImageBitmap(image);
            }
        }

        @Override
        public void invalidate() {
            // Recycles the bitmap behind the icon, including a decoded placeholder, and then
            // clears the view so it never draws a recycled bitmap.
            if( mIcon != null ) {
                Drawable drawable = mIcon.getDrawable();
                if( drawable instanceof BitmapDrawable ) ((BitmapDrawable)drawable).getBitmap().recycle();
                mIcon.setImageDrawable(null);
            }
            super.invalidate();
        }
    }

    @Override
    public RecyclerViewAdapter.BaseViewHolder createViewHolder(Object context, View itemView, int viewType) {
        // There is a single row type, so every viewType gets an InstructorItemHolder.
        return new InstructorItemHolder(itemView);
    }

    @Override
    public void onRecyclerViewItemClicked(Object context, Object data, int groupNumber, int indexInGroup) {
        // forceEdit false: an existing instructor opens in an active editor or in the read-only
        // details screen.
        InstructorDetailsFragment.ViewInstructor(getActivity(), (InstructorObject)data, false);
    }

    @Override
    public int getLayoutForItem(Object context, Object data, int groupNumber, int indexInGroup) {
        return R.layout.listitem_instructor;
    }

    @Override
    public void onRecyclerViewItemLongClicked(Object context, Object data, int groupNumber, int indexInGroup, View view) {
        final InstructorObject instr = (InstructorObject) data;
        // The menu appears only for a non-null instructor; instr is final so the listener can use
        // it.
        if( instr != null ) {
            MenuUtils.showContextMenu(view, R.menu.context_instructor_item, new PopupMenu.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    switch (item.getItemId()) {
                        case R.id.action_edit:
                            InstructorDetailsFragment.ViewInstructor(getActivity(), instr, true);
                            break;
                        case R.id.action_delete:
                            // No callback is passed, so this fragment takes no action on the
                            // outcome of the confirmation.
                            instr.deleteObjectWithConfirmation(null);
                            break;
                    }
                    // Returns true for every item, so the click is consumed even for ids not
                    // handled above.
                    return true;
                }
            });
        }
    }

    /**
     * Held from createAdapter until onDetach.
     */
    InstructorsContainer mContainer;
}
