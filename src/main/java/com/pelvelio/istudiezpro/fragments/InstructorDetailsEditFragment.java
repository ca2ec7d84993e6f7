/*
 * Edits an instructor's contact details in a RecyclerView: a header row with the photo and four
 * text fields, followed by groups of email, phone and web-page rows. ContactItemsEditContainer
 * copies the instructor's values into three lists, and each list ends with a blank row. Text
 * callbacks from TextViewDefferredSignalHelper append a new blank row when the last row gets text,
 * and remove a row when it is emptied. Either change marks the container dirty.
 * storeFiledsIntoInstructor writes the non-empty values back when the view is destroyed or
 * saveDBObject runs. A picked photo is shrunk to at most MAX_PHOTO_SIZE pixels, rotated by its
 * MediaStore orientation and compressed toward MAX_PHOTO_DATA_SIZE bytes before it is set on the
 * instructor.
 */
package com.pelvelio.istudiezpro.fragments;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v7.widget.RecyclerView;
import android.text.InputType;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.pelvelio.istudiezpro.App;
import com.pelvelio.istudiezpro.R;
import com.pelvelio.istudiezpro.binding.PropertiesContainer;
import com.pelvelio.istudiezpro.binding.StringObservableProperty;
import com.pelvelio.istudiezpro.binding.TextViewBinding;
import com.pelvelio.istudiezpro.bridge.Global;
import com.pelvelio.istudiezpro.model.InstructorObject;
import com.pelvelio.istudiezpro.utils.AndroidUtils;
import com.pelvelio.istudiezpro.utils.IntRange;
import com.pelvelio.istudiezpro.utils.TextViewDefferredSignalHelper;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

public class InstructorDetailsEditFragment extends BaseContactFragment implements TextViewDefferredSignalHelper.HelperTextChangedListener {

    /**
     * Sets the instructor on the fragment before it is attached, so preEvaluate and the header
     * holder find mInstructor already filled in.
     */
    public static InstructorDetailsEditFragment newInstance(InstructorObject instructor) {
        InstructorDetailsEditFragment fragment = new InstructorDetailsEditFragment();
        fragment.setInstructor(instructor);
        return fragment;
    }

    /**
     * Holds the editable email, phone and web-page rows as three lists whose positions in the
     * adapter come from the base class ranges. Adding or removing a row sets mIsDirty, recomputes
     * the ranges and notifies the adapter.
     */
    class ContactItemsEditContainer extends BaseContactItemsContainer {
        /**
         * Set by row insertion, row removal and onTextChanged. Edits to the header fields go
         * through the property container and never touch this flag.
         */
        boolean mIsDirty = false;


        ArrayList<ContactInfoItem> mEmails = new ArrayList<>();
        ArrayList<ContactInfoItem> mPhones = new ArrayList<>();
        ArrayList<ContactInfoItem> mPages = new ArrayList<>();


        ContactInfoItem getOccurrenceAtIndex(int index) {
            return null;
        }

        int getOccurrencesCount() {
            return 0;
        }

        @Override
        boolean hasNotesForString(String string) {
            return true;
        }


        @Override
        int getEmailsCount() {
            return (mEmails != null) ? mEmails.size() : 0;
        }

        @Override
        ContactInfoItem getEmailAtIndex(int index) {
            return mEmails.get(index);
        }

        @Override
        int getPhonesCount() {
            return (mPhones != null) ? mPhones.size() : 0;
        }

        @Override
        ContactInfoItem getPhoneAtIndex(int index) {
            return mPhones.get(index);
        }

        @Override
        int getPagesCount() {
            return (mPages != null) ? mPages.size() : 0;
        }

        @Override
        ContactInfoItem getPageAtIndex(int index) {
            return mPages.get(index);
        }



        public void loadState(Bundle bundle) {
        }

        public void saveState(Bundle bundle) {
        }

        /**
         * Fills the lists in the order the rows are shown. Each group gets the instructor's
         * existing values plus one trailing empty item, so every group always has a blank row to
         * type a new value into. With no instructor, all three lists stay empty.
         */
        @Override
        protected void preEvaluate() {

            mHasHeader = true;

            if(mInstructor != null)
            {
                // item types: 2 = email, 3 = phone, 4 = web page
                final ContactInfoItem emailsArray[] = ContactInfoItem.itemsOfType(2, mInstructor.getEmails());
                if(emailsArray != null)
                {
                    for(ContactInfoItem itemAtIndex : emailsArray)
                    {
                        mEmails.add(itemAtIndex);
                    }

                }

                mEmails.add(new ContactInfoItem(2, null)); //put a new empty email into the array

                final ContactInfoItem phonesArray[] = ContactInfoItem.itemsOfType(3, mInstructor.getPhones());
                if(phonesArray != null)
                {
                    for(ContactInfoItem itemAtIndex : phonesArray)
                    {
                        mPhones.add(itemAtIndex);
                    }
                }

                mPhones.add(new ContactInfoItem(3, null));

                final ContactInfoItem pagesArray[] = ContactInfoItem.itemsOfType(4, mInstructor.getWebPages());
                if(pagesArray != null)
                {
                    for(ContactInfoItem itemAtIndex : pagesArray)
                    {
                        mPages.add(itemAtIndex);
                    }
                }

                mPages.add(new ContactInfoItem(4, null));

            }


        }

        /**
         * Adds an empty row of the given type at the end of its group. The target position is
         * computed before reloadIndices, so location plus length is the slot just past the old
         * group. For example, emails at location 1 with length 2 put the new row at position 3.
         */
        protected void appendNewItemOfType(int typeItem)
        {
            int lastItemPosition = -1;

            switch (typeItem)
            {
                case 2:
                    mEmails.add(new ContactInfoItem(2, null)); //put a new empty email into the array
                    lastItemPosition = mEmailsRange.location + mEmailsRange.length;
                    break;
                case 3:
                    mPhones.add(new ContactInfoItem(3, null));
                    lastItemPosition = mPhonesRange.location + mPhonesRange.length;
                    break;
                case 4:
                    mPages.add(new ContactInfoItem(4, null));
                    lastItemPosition = mPagesRange.location + mPagesRange.length;
                    break;
            }

            // lastItemPosition stays -1 when the type is not 2, 3 or 4, so nothing is marked dirty
            // or notified for other types.
            if(lastItemPosition > 0)
            {
                mIsDirty = true;
                // The ranges must be recomputed before the adapter is told about the insert,
                // because the later groups have shifted down by one.
                reloadIndices();

                // The adapter caches are cleared so rows after the insert are not served stale
                // data for their old positions.
                mAdapter.clearCaches();
                mAdapter.notifyItemInserted(lastItemPosition);
            }

        }

        /**
         * Converts the adapter position into an index within its own list by subtracting the
         * group's start. For example, phones starting at position 4 and a tap on position 6 remove
         * mPhones[2]. Types other than 2, 3 or 4 leave currRange null, and nothing is changed.
         */
        protected void removeItemAtPosition(int indexPath) {
            final int theType = getItemType(indexPath);

            IntRange currRange = null;

            switch (theType)
            {
                case 2:
                    mEmails.remove(indexPath - mEmailsRange.location);
                    currRange = mEmailsRange;
                    break;
                case 3:
                    mPhones.remove(indexPath - mPhonesRange.location);
                    currRange = mPhonesRange;
                    break;
                case 4:
                    mPages.remove(indexPath - mPagesRange.location);
                    currRange = mPagesRange;
                    break;
            }

            if(currRange != null)
            {
                mIsDirty = true;
                reloadIndices();

                mAdapter.clearCaches();
                mAdapter.notifyItemRemoved(indexPath);
                mAdapter.notifyItemChanged(indexPath);
            }
        }

        public boolean isDirty() {
            return mIsDirty;
        }
    }



    /**
     * Longest side, in pixels, that a picked photo is scaled down to.
     */
    static final int MAX_PHOTO_SIZE = 256;
    /**
     * Byte size that the encoded photo should not exceed; onActivityResult steps through stronger
     * compression until it fits.
     */
    static final int MAX_PHOTO_DATA_SIZE = 49000;


    /**
     * Header row showing the instructor photo and four string fields bound through a
     * PropertiesContainer. Only one instance is kept, in mHeaderHolder.
     */
    class HeaderHolder extends RecyclerViewAdapter.BaseViewHolder {
        ImageView mInstructorImage;
        PropertiesContainer mContainer;

        public HeaderHolder(View view) {
            super(view);

            mInstructorImage = (ImageView) view.findViewById(R.id.instructor_photo);

            AndroidUtils.localizeWidget(view, R.id.instructor_name);
            AndroidUtils.localizeWidget(view, R.id.instructor_title);
            AndroidUtils.localizeWidget(view, R.id.instructor_dep);
            AndroidUtils.localizeWidget(view, R.id.instructor_company);

            // Tapping the photo opens a picker for any image type; the result arrives in
            // onActivityResult under RESULT_PHOTO.
            mInstructorImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent photoPickerIntent = new Intent(Intent.ACTION_PICK);
                    photoPickerIntent.setType("image/*");
                    startActivityForResult(photoPickerIntent, RESULT_PHOTO);

                }
            });

            mContainer = new PropertiesContainer();
            // Changes are accumulated until saveDBObject calls flushChanges on this container,
            // which happens after the contact lists are stored.
            mContainer.startAccumulateChanges();
            mContainer.addPropertyDefinition(new StringObservableProperty(null, 10409), R.id.instructor_name, TextViewBinding.class, this);
            mContainer.addPropertyDefinition(new StringObservableProperty(null, 10405), R.id.instructor_title, TextViewBinding.class, this);
            mContainer.addPropertyDefinition(new StringObservableProperty(null, 10407), R.id.instructor_dep, TextViewBinding.class, this);
            mContainer.addPropertyDefinition(new StringObservableProperty(null, 10406), R.id.instructor_company, TextViewBinding.class, this);
            mContainer.bindToView(view, null);
        }

        /**
         * Shows the instructor's bitmap, or the placeholder drawable when the instructor has none,
         * then points the bindings at the current instructor.
         */
        @Override
        public void adjust(Object object) {
            super.adjust(object);

            if(mInstructor != null)
            {
                final Bitmap imageBitmap = mInstructor.getImageBitmap();
                if(imageBitmap == null)
                {
                    mInstructorImage.setImageResource(R.drawable.instructor_image_placeholder);
                }
                else
                {
                    mInstructorImage.setImageBitmap(imageBitmap);
                }

            }

            mContainer.setObservableObject(mInstructor);
        }


        /**
         * Tears down the bindings and clears the fragment's cached header, so the next
         * createViewHolder call builds a fresh HeaderHolder.
         */
        @Override
        public void invalidate() {
            if(mContainer != null)
            {
                mContainer.destroyBindings();
                mContainer = null;
            }

            mHeaderHolder = null;

            super.invalidate();
        }
    }

    HeaderHolder mHeaderHolder;

    /**
     * Row holder for one contact value, also used for the office-hours layout. Text edits are
     * reported back to the fragment through mSignalHelper.
     */
    class ContactItemEditHolder extends ContactItemBaseHolder implements View.OnClickListener {

        TextView mLabel;
        EditText mValue;
        ImageButton mDeleteButt;

        TextViewDefferredSignalHelper mSignalHelper;

        public ContactItemEditHolder(View view) {
            super(view);

            mLabel = (TextView) view.findViewById(R.id.contact_label);
            mValue = (EditText) view.findViewById(R.id.contact_value);
            mDeleteButt = (ImageButton) view.findViewById(R.id.contact_delete);
            if(mDeleteButt != null) mDeleteButt.setOnClickListener(this);

            // The fragment is the listener and this holder is passed along, so onTextChanged and
            // afterTextChanged receive the holder and can find its adapter position.
            mSignalHelper = new TextViewDefferredSignalHelper(mValue, InstructorDetailsEditFragment.this, this);
        }

        /**
         * The label appears only on the first row of a group. The delete button is INVISIBLE
         * rather than GONE on an empty row, so the row keeps its layout width. The hint and
         * keyboard type are set per item type.
         */
        @Override
        public void adjust(Object object) {
            super.adjust(object);

            ContactInfoItem theItem = (ContactInfoItem) object;

            mValue.setText(theItem.currentText);
            mLabel.setVisibility((isFirstInGroup()) ? View.VISIBLE : View.GONE );
            if(mDeleteButt != null)
            {
                mDeleteButt.setVisibility((theItem.currentText != null && theItem.currentText.length() > 0) ? View.VISIBLE : View.INVISIBLE);
            }

            // item types: 2 = email, 3 = phone, 4 = web page, 5 = office hours
            switch (theItem.type)
            {
                case 2:
                    mLabel.setText(Global.getLocalizedString("email"));
                    mValue.setHint(Global.getLocalizedString("STNewEmailAddressButtonTitle"));
                    mValue.setInputType(InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS | InputType.TYPE_CLASS_TEXT);
                    break;
                case 3:
                    mLabel.setText(Global.getLocalizedString("phone"));
                    mValue.setHint(Global.getLocalizedString("STNewPhoneNumberButtonTitle"));
                    mValue.setInputType(InputType.TYPE_CLASS_PHONE);
                    break;
                case 4:
                    mLabel.setText(Global.getLocalizedString("webpage"));
                    mValue.setHint(Global.getLocalizedString("STNewWebAddressButtonTitle"));
                    mValue.setInputType(InputType.TYPE_TEXT_VARIATION_URI | InputType.TYPE_CLASS_TEXT);
                    break;
                case 5:
                    mLabel.setText(Global.getLocalizedString("Office Hours"));
                    mValue.setHint(Global.getLocalizedString("Office Hours"));
                    break;
            }
        }

        /**
         * Deletes the row unless it is the last row of its group. That last row is the blank entry
         * row and must remain.
         */
        @Override
        public void onClick(View v) {

            if(v == mDeleteButt)
            {
                final int indexPath = getAdapterPosition();
                // A negative position means the holder is no longer bound to an adapter position,
                // for example while a removal is animating, so the tap is ignored.
                if(indexPath < 0) return;

                if(!mItemsContainer.isPositionLastInGroup(indexPath))
                {
                    ((ContactItemsEditContainer)mItemsContainer).removeItemAtPosition(indexPath);
                }
            }

        }
    }


    /**
     * Copies the typed text into the row's ContactInfoItem and marks the container dirty.
     */
    @Override
    public void onTextChanged(TextView textView, Object holder) {

        final ContactItemEditHolder theHolder = (ContactItemEditHolder) holder;
        final int indexPath = getRecyclerView().getChildAdapterPosition(theHolder.itemView);

        if(indexPath < 0) return;

        ContactItemsEditContainer itemsEditContainer = (ContactItemsEditContainer) mItemsContainer;

        ContactInfoItem infoItem = (ContactInfoItem) itemsEditContainer.getItemAtIndex(null, indexPath);

        final CharSequence newString = textView.getText();

        infoItem.currentText = newString.toString();
        itemsEditContainer.mIsDirty = true;

        // Once a row has text, its delete button becomes visible. If the row was the blank last
        // row of its group, a new blank row is appended. For example, typing into the empty email
        // row turns it into a real entry, and a fresh empty email row appears below it.
        if(newString.length() != 0)
        {
            if( (infoItem.type == 2) ||
               (infoItem.type == 3) ||
               (infoItem.type == 4))
            {
                theHolder.mDeleteButt.setVisibility(View.VISIBLE);
            }
            if(mItemsContainer.isPositionLastInGroup(indexPath))
            {
                int theType = itemsEditContainer.getItemType(indexPath);
                itemsEditContainer.appendNewItemOfType(theType);
            }
        }
    }

    /**
     * Runs after an edit. A row that has been emptied is removed, unless it is the last of its
     * group, where an empty value is expected.
     */
    @Override
    public void afterTextChanged(TextView textView, Object holder) {
        final ContactItemEditHolder theHolder = (ContactItemEditHolder) holder;
        final int indexPath = getRecyclerView().getChildAdapterPosition(theHolder.itemView);

        if(indexPath < 0) return;

        ContactItemsEditContainer itemsEditContainer = (ContactItemsEditContainer) mItemsContainer;

        if(textView.getText().length() == 0)
        {
            if(!mItemsContainer.isPositionLastInGroup(indexPath))
            {
                itemsEditContainer.removeItemAtPosition(indexPath);
            }
        }
    }

    /**
     * Assumes mItemsContainer was built by createItemsContainer, so the cast holds.
     */
    public boolean isDirty() {
        return ((ContactItemsEditContainer)mItemsContainer).isDirty();
    }

    static final int RESULT_PHOTO = 100;

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_instructor_details_edit;
    }

    /**
     * Changes can be reverted freely only while no contact row has been added, removed or edited.
     */
    public boolean canRevertChanges() {
        return !isDirty();
    }

    @Override
    protected RecyclerView.ItemDecoration createDecorator(Context context) {
        return null;
    }

    @Override
    protected BaseContactItemsContainer createItemsContainer(Bundle bundle) {
        // The restored bundle is passed to loadState before the container is returned to the base
        // class.
        ContactItemsEditContainer itemsEditContainer = new ContactItemsEditContainer();
        itemsEditContainer.loadState(bundle);

        return itemsEditContainer;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {

        // The container state is saved before calling super, so it goes into the same bundle.
        if(mItemsContainer != null)
        {
            ContactItemsEditContainer editContainer = (ContactItemsEditContainer) mItemsContainer;
            editContainer.saveState(outState);
        }

        super.onSaveInstanceState(outState);

    }

    /**
     * The edited lists are copied into the instructor before the base class tears down the view,
     * so leaving the screen does not lose typed values.
     */
    @Override
    public void onDestroyView() {
        storeFiledsIntoInstructor();

        super.onDestroyView();
    }

    @Override
    public void onRecyclerViewItemClicked(Object context, Object object, int groupNumber, int indexInGroup) {

    }

    /**
     * Maps the container's item type to a row layout: 1 is the header, 2 to 4 use the value
     * layout, and 5 uses the office-hours layout. Any other type falls back to the value layout.
     */
    @Override
    public int getLayoutForItem(Object context, Object object, int groupNumber, int indexInGroup) {

        int itemType = mItemsContainer.getItemType(indexInGroup);

        // item types: 1 = header, 2 = email, 3 = phone, 4 = web page, 5 = office hours
        switch(itemType)
        {
            case 1:
                return R.layout.listitem_instructor_header_edit;
            case 3:
            case 2:
            case 4:
                return R.layout.listitem_contact_value_edit;
            case 5:
                return R.layout.listitem_contact_officehours_edit;
        }

        return R.layout.listitem_contact_value_edit;
    }

    @Override
    public RecyclerViewAdapter.BaseViewHolder createViewHolder(Object context, View view, int layoutId) {

        // Both contact layouts share ContactItemEditHolder; adjust sets the label and input type
        // according to the item's type.
        if(layoutId == R.layout.listitem_contact_value_edit || layoutId == R.layout.listitem_contact_officehours_edit)
        {
            return new ContactItemEditHolder(view);
        }

        if(layoutId == R.layout.listitem_instructor_header_edit)
        {
            // The header holder is created once and then reused. HeaderHolder.invalidate clears
            // mHeaderHolder so a later call builds a new one.
            return (mHeaderHolder != null) ? mHeaderHolder : (mHeaderHolder = new HeaderHolder(view));
        }


        return super.createViewHolder(context, view, layoutId);
    }

    /**
     * Collects the non-empty texts in two passes: first it counts them to size the array, then it
     * copies them. Rows with null or empty text, including the trailing blank row, are skipped.
     * For example, "a", "", null, "b" yield {"a", "b"}. When nothing remains, the result is null
     * instead of an empty array.
     */
    String[] fillStringsArray(ArrayList<ContactInfoItem> arr)
    {
        if(arr == null) return null;

        int validCount = 0;


        for(int i = 0; i < arr.size(); i++)
        {
            final String currentText = arr.get(i).currentText;
            if(currentText != null && currentText.length() != 0) validCount++;
        }

        if(validCount == 0) return null;

        String result[] = new String[validCount];
        int indx = 0;

        for(int i = 0; i < arr.size(); i++)
        {
            final String currentText = arr.get(i).currentText;
            if(currentText != null && currentText.length() != 0) result[indx++] = currentText;
        }

        return result;
    }

    /**
     * Writes the email, phone and web-page lists and the notes text back into the instructor. It
     * is called from onDestroyView and saveDBObject.
     */
    public void storeFiledsIntoInstructor()
    {
        if(mInstructor == null) return;

        ContactItemsEditContainer editContainer = (ContactItemsEditContainer) mItemsContainer;

        if(editContainer != null)
        {
            //store here fields back into instructor object
            String[] emailsResult = fillStringsArray(editContainer.mEmails);
            mInstructor.setEmails(emailsResult, true);

            String[] phonesResult = fillStringsArray(editContainer.mPhones);
            mInstructor.setPhones(phonesResult, true);

            String[] webPagesResult = fillStringsArray(editContainer.mPages);
            mInstructor.setWebPages(webPagesResult, true);

        }

        ContactInfoItem notesItem = mItemsContainer.getNotes();
        if(notesItem != null)
        {
            mInstructor.setNotes(notesItem.currentText);
        }

    }

    /**
     * Order matters here. The focused field's pending text is flushed first so that its row item
     * is up to date. Then the lists are stored, then the header bindings are flushed into the
     * instructor. Only then does storeChanges persist everything.
     */
    public void saveDBObject()
    {
        View currFocused = getActivity().getCurrentFocus();
        if(currFocused != null)
        {
            TextViewDefferredSignalHelper.flushFieldIfNeeded(currFocused);
            AndroidUtils.hideKeyboard(currFocused);
        }

        storeFiledsIntoInstructor();
        if(mHeaderHolder != null && mHeaderHolder.mContainer != null)
        {
            mHeaderHolder.mContainer.flushChanges(null);
        }
        mInstructor.storeChanges(null);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent imageReturnedIntent) {
        super.onActivityResult(requestCode, resultCode, imageReturnedIntent);
        // -1 is the value of Activity.RESULT_OK, so a cancelled pick is ignored.
        if (requestCode == RESULT_PHOTO && resultCode == -1) {
            try {
                Uri imageUri = imageReturnedIntent.getData();

                InputStream imageStream = getActivity().getContentResolver().openInputStream(imageUri);

                final int outputSize = MAX_PHOTO_SIZE;

                Bitmap inputImage;

                // Decoding at full size can run out of memory. The retry uses inSampleSize 2,
                // which halves each dimension and quarters the pixel count. The stream is reopened
                // because the first decode has already consumed it.
                try {
                    inputImage = BitmapFactory.decodeStream(imageStream);
                }
                catch (OutOfMemoryError e)
                {
                    BitmapFactory.Options options = new BitmapFactory.Options();
                    options.inSampleSize = 2;
                    try {
                        imageStream.close();
                        imageStream = getActivity().getContentResolver().openInputStream(imageUri);
                    } catch (IOException e1) {
                        e1.printStackTrace();
                    }
                    inputImage = BitmapFactory.decodeStream(imageStream, null, options);
                }

                try {
                    if (imageStream != null) imageStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }

                if (inputImage != null) {
                    // The image's orientation in degrees is read from MediaStore. If the column is
                    // missing or the query returns nothing, orientation stays 0 and no rotation is
                    // applied.
                    String[] colName = {MediaStore.Images.ImageColumns.ORIENTATION};
                    Cursor cursor = App.getAppContext().getContentResolver().query(imageUri, colName, null, null, null);
                    int orientation = 0;
                    if (cursor != null && cursor.moveToFirst()) {
                        try {
                            orientation = cursor.getInt(cursor.getColumnIndex(colName[0]));
                        } catch (Exception e) {
                            // orientation stays 0
                        }
                    }
                    if (cursor != null) cursor.close();
                    int w = inputImage.getWidth();
                    int h = inputImage.getHeight();

                    int maxInputSize = (w > h) ? w : h;

                    Bitmap outputImage;

                    // A new bitmap is made only when the image must shrink or rotate. The scale
                    // maps the longer side to outputSize; for example, 1024x768 gives scale
                    // 256/1024 = 0.25 and a 256x192 result. Rotation is applied after scaling.
                    if(maxInputSize > outputSize || orientation != 0)
                    {
                        Matrix matrix = new Matrix();

                        //scale ?
                        if(maxInputSize > outputSize)
                        {
                            float scale = (float) outputSize / maxInputSize;
                            matrix.postScale(scale, scale);
                        }

                        //rotate ?
                        if(orientation != 0)
                        {
                            matrix.postRotate(orientation);
                        }

                        outputImage = Bitmap.createBitmap(inputImage, 0, 0, w, h, matrix, false);
                        // The input is recycled only on this branch. In the else branch,
                        // outputImage is the same bitmap and is recycled after compression.
                        inputImage.recycle();
                    }
                    else
                    {
                        outputImage = inputImage;
                    }

                    ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
                    // PNG is tried first; it is lossless and ignores the quality argument. If the
                    // result is over MAX_PHOTO_DATA_SIZE, JPEG at quality 95, 50 and then 20 is
                    // tried. The quality-20 output is kept even if it is still over the limit.
                    outputImage.compress(Bitmap.CompressFormat.PNG, 0, outputStream);
                    if (outputStream.size() > MAX_PHOTO_DATA_SIZE) {
                        outputStream.reset();
                        outputImage.compress(Bitmap.CompressFormat.JPEG, 95, outputStream);
                        if (outputStream.size() > MAX_PHOTO_DATA_SIZE) {
                            outputStream.reset();
                            outputImage.compress(Bitmap.CompressFormat.JPEG, 50, outputStream);
                            if (outputStream.size() > MAX_PHOTO_DATA_SIZE) {
                                outputStream.reset();
                                outputImage.compress(Bitmap.CompressFormat.JPEG, 20, outputStream);
                            }
                        }
                    }

                    outputImage.recycle();

                    byte[] serializationData = outputStream.toByteArray();

                    InstructorObject instructor = getInstructor();
                    if(instructor != null)
                    {
                        // 10401 is the instructor image property
                        instructor.setValueNamed(serializationData, 10401, true);
                    }

                    // Row 0 is the header, so rebinding it makes HeaderHolder.adjust show the new
                    // photo.
                    getAdapter().notifyItemChanged(0);

                }

            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (SecurityException e)
            {
                Toast.makeText(getActivity(), Global.getLocalizedString("STCannotLoadImageErrorMsg"), Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Cancel and save are shown only while an instructor is being edited. Without one, and for all
     * other items, the decision falls through to the base class.
     */
    @Override
    public boolean onValidateMenuItem(MenuItem menuItem) {
        final int theID = menuItem.getItemId();

        switch (theID)
        {

            case R.id.action_cancel:
            case R.id.action_save:
                if(getInstructor() != null)
                {
                    menuItem.setVisible(true);
                    return true;
                }
        }

        return super.onValidateMenuItem(menuItem);
    }
}
