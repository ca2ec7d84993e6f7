/*
 * Shows one instructor's contact details as a list of e-mail, phone and web-page rows, and starts
 * the matching action when a row is tapped. The static ViewInstructor entry point either hands the
 * instructor to an editor already active in MainActivity or starts a view or edit activity that
 * carries the object in a bundle. On tablets the fragment also fills a header with photo, name,
 * title, department and company. updateHeaderInfo refreshes that header after onCreateView, after
 * editDBObject and after database changes; on other devices a hosting InstructorDetailsActivity
 * refreshes its own header instead. ContactItemsContainer turns the instructor's e-mails, phones
 * and pages into item arrays in preEvaluate, and the list layouts and ContactItemHolder then
 * render them.
 */
package com.pelvelio.istudiezpro.fragments;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelvelio.istudiezpro.App;
import com.pelvelio.istudiezpro.MainActivity;
import com.pelvelio.istudiezpro.R;
import com.pelvelio.istudiezpro.activities.InstructorDetailsActivity;
import com.pelvelio.istudiezpro.activities.InstructorDetailsEditActivity;
import com.pelvelio.istudiezpro.model.DBObjectProxy;
import com.pelvelio.istudiezpro.model.Database;
import com.pelvelio.istudiezpro.model.InstructorObject;
import com.pelvelio.istudiezpro.utils.ExtActivities;

public class InstructorDetailsFragment extends BaseContactFragment
{
    /**
     * A null or new instructor never reaches an active editor and always opens
     * InstructorDetailsEditActivity, as forceEdit does. An existing instructor goes to
     * MainActivity's activated editor when there is one, and otherwise to
     * InstructorDetailsActivity. Example: an existing instructor, a host that is not MainActivity
     * and forceEdit false give InstructorDetailsActivity.
     */
    public static void ViewInstructor(Activity activity, InstructorObject course, boolean forceEdit) {
        boolean isNewObj = course == null || course.isNew();

        MainActivity mainActivity = activity instanceof MainActivity ? (MainActivity) activity : null;

        // Only a MainActivity can supply an activated editor, and new objects skip the lookup, so
        // editor stays null for them.
        DBObjectUIPresenter.DBObjectEditor editor = mainActivity != null && !isNewObj ? mainActivity.getActivatedEditorForObject(course) : null;
        if (editor != null) {
            editor.editDBObject(course);
        }
        else {
            Bundle args = new Bundle();
            // The instructor travels in the intent extras rather than by reference, so the started
            // activity must rebuild it from the bundle.
            DBObjectUIPresenter.putObjectToBundle(course, args);
            Intent intent = new Intent(activity, isNewObj || forceEdit ? InstructorDetailsEditActivity.class : InstructorDetailsActivity.class);
            intent.putExtras(args);
            activity.startActivity(intent);
        }
    }

    public static InstructorDetailsFragment newInstance(InstructorObject instructor) {
        InstructorDetailsFragment fragment = new InstructorDetailsFragment();
        // The instructor is set before the fragment is attached, so onCreateView can fill the
        // tablet header at once.
        fragment.setInstructor(instructor);
        return fragment;
    }

    public InstructorDetailsFragment() {
        // The database dependency mask is set in the constructor, so it is in place before any
        // lifecycle callback runs.
        setDBDependencies( Database.getMaskForEntityTypes(7, 3) );
    }

    @Override
    protected BaseContactItemsContainer createItemsContainer(Bundle args) {
        return new ContactItemsContainer();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The base class inflates getLayoutId(). The header views are looked up only on tablets,
        // so on phones they stay null and updateHeaderInfo does nothing.
        View rootView = super.onCreateView(inflater, container, savedInstanceState);
        if( App.getIsPad() ) {
            mInstructorImage = (ImageView) rootView.findViewById(R.id.instructor_photo);
            mInstructorName = (TextView) rootView.findViewById(R.id.instructor_name);
            mInstructorTitle = (TextView) rootView.findViewById(R.id.instructor_title);
            mInstructorDep = (TextView) rootView.findViewById(R.id.instructor_dep);
            mInstructorCompany = (TextView) rootView.findViewById(R.id.instructor_company);

            // The header is filled here only when an instructor was already set; otherwise
            // editDBObject or onDBEntitiesChanged fill it later.
            if( mInstructor != null ) {
                updateHeaderInfo();
            }
        }
        return rootView;
    }

    @Override
    public void onDestroyView() {
        if( mInstructorImage != null ) {
            // Clearing the drawable drops the view's reference to the instructor bitmap when the
            // view is torn down.
            mInstructorImage.setImageDrawable(null);
        }
        super.onDestroyView();
    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_instructor_details;
    }

    /**
     * The arrays stay null until preEvaluate runs with an instructor. The count methods report 0
     * for null, but the getAt methods index directly, so callers must keep the index below the
     * matching count.
     */
    class ContactItemsContainer extends BaseContactFragment.BaseContactItemsContainer {
        ContactInfoItem[] mPhones;
        ContactInfoItem[] mEmails;
        ContactInfoItem[] mPages;

        ContactItemsContainer() {
        }

        @Override
        int getEmailsCount() {
            return mEmails != null ? mEmails.length : 0;
        }

        @Override
        ContactInfoItem getEmailAtIndex(int index) {
            return mEmails[index];
        }

        @Override
        int getPhonesCount() {
            return mPhones != null ? mPhones.length : 0;
        }

        @Override
        ContactInfoItem getPhoneAtIndex(int index) {
            return mPhones[index];
        }

        @Override
        int getPagesCount() {
            return mPages != null ? mPages.length : 0;
        }

        @Override
        ContactInfoItem getPageAtIndex(int index) {
            return mPages[index];
        }

        @Override
        boolean hasNotesForString(String s) {
            // Only non-null, non-empty strings count as having notes; both null and "" give false.
            return s != null && s.length() > 0;
        }

        @Override
        protected void preEvaluate() {
            // With no instructor the arrays keep their previous contents, which are null the first
            // time.
            if( mInstructor != null ) {
                // Item types: 2 = e-mail, 3 = phone, 4 = web page
                mEmails = ContactInfoItem.itemsOfType(2, mInstructor.getEmails());
                mPhones = ContactInfoItem.itemsOfType(3, mInstructor.getPhones());
                mPages = ContactInfoItem.itemsOfType(4, mInstructor.getWebPages());
            }
        }
    }

    /**
     * Serves both contact layouts, so each of them must contain a TextView with id contact_value.
     */
    class ContactItemHolder extends ContactItemBaseHolder
    {
        TextView mValueField;

        public ContactItemHolder(View itemView) {
            super(itemView);
            mValueField = (TextView) itemView.findViewById(R.id.contact_value);
        }

        @Override
        public void adjust(Object data) {
            super.adjust(data);
            // data must be a ContactInfoItem, or the cast throws.
            ContactInfoItem item  = (ContactInfoItem)data;
            mValueField.setText( item.text );
        }
    }

    @Override
    public int getLayoutForItem(Object context, Object data, int groupNumber, int indexInGroup) {
        // The type comes from the container by indexInGroup alone. Example: type 5 maps to
        // listitem_contact_value2, while 2, 3, 4 and any other value map to
        // listitem_contact_value.
        int type = mItemsContainer.getItemType(indexInGroup);

        switch( type ) {
            case 2:
                return R.layout.listitem_contact_value;
            case 3:
                return R.layout.listitem_contact_value;
            case 4:
                return R.layout.listitem_contact_value;
            case 5:
                return R.layout.listitem_contact_value2;
            default: {
                return R.layout.listitem_contact_value;
            }
        }
    }

    @Override
    public RecyclerViewAdapter.BaseViewHolder createViewHolder(Object context, View itemView, int viewType) {
        // viewType is the layout id returned by getLayoutForItem, so both contact layouts get a
        // ContactItemHolder and any other id goes to the base class.
        switch( viewType ) {
            case R.layout.listitem_contact_value:
            case R.layout.listitem_contact_value2: {
                return new ContactItemHolder(itemView);
            }
            default: return super.createViewHolder(context, itemView, viewType);
        }
    }

    @Override
    public void onRecyclerViewItemClicked(Object context, Object data, int groupNumber, int indexInGroup) {
        ContactInfoItem item  = (ContactInfoItem)data;
        // E-mail rows open a message with two empty strings after the address, phone rows place a
        // call and page rows open the URL; any other type, such as 5, ignores the tap.
        switch( item.type ) {
            case 2:
                ExtActivities.sendEmail(item.text, "", "", getActivity());
                break;
            case 3:
                ExtActivities.callPhone( item.text, getActivity() );
                break;
            case 4:
                ExtActivities.openURL( item.text, getActivity() );
                break;
        }
    }

    protected void updateHeaderInfo() {
        // Both null checks make this a no-op before onCreateView, on phones and when no instructor
        // is set.
        if( mInstructorImage != null && mInstructor != null ) {
            Bitmap image = mInstructor.getImageBitmap();
            if( image == null ) mInstructorImage.setImageResource(R.drawable.instructor_image_placeholder);
            else mInstructorImage.setImageBitmap(image);

            mInstructorName.setText(mInstructor.getDisplayName());
            mInstructorTitle.setText(mInstructor.getTitle());
            mInstructorCompany.setText(mInstructor.getCompany());
            mInstructorDep.setText(mInstructor.getDepartment());

            // Hide if no text
            mInstructorTitle.setVisibility(mInstructorTitle.getText().length() == 0 ? View.GONE : View.VISIBLE);
            mInstructorCompany.setVisibility(mInstructorCompany.getText().length() == 0 ? View.GONE : View.VISIBLE);
            mInstructorDep.setVisibility(mInstructorDep.getText().length() == 0 ? View.GONE : View.VISIBLE);
        }
    }

    @Override
    public void editDBObject(DBObjectProxy obj) {
        // The header is refreshed only after the base class has handled the new object.
        super.editDBObject(obj);
        updateHeaderInfo();
    }

    @Override
    public boolean onValidateMenuItem(MenuItem item) {
        // The edit action is shown only while an instructor is present. Returning true marks the
        // item as handled; every other case defers to the base class.
        if (item.getItemId() == R.id.action_edit && getInstructor() != null) {
            item.setVisible(true);
            return true;
        }
        return super.onValidateMenuItem(item);
    }

    @Override
    public void onDBEntitiesChanged(Database db) {
        // The list is invalidated first so it is rebuilt from current data. The header refresh
        // then goes to an InstructorDetailsActivity host, or on tablets to this fragment's own
        // header.
        invalidateContainer();

        FragmentActivity activity = getActivity();
        if (activity instanceof InstructorDetailsActivity) {
            ((InstructorDetailsActivity) activity).updateHeaderInfo();
        } else if(App.getIsPad()) {
            updateHeaderInfo();
        }
    }

    /**
     * Header views, assigned only on tablets in onCreateView.
     */
    TextView mInstructorName;
    ImageView mInstructorImage;
    TextView mInstructorTitle;
    TextView mInstructorCompany;
    TextView mInstructorDep;
}
