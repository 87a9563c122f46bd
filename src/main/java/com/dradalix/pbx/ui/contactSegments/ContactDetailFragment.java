package com.dradalix.pbx.ui.contactSegments;

import android.annotation.SuppressLint;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dradalix.pbx.R;
import com.dradalix.pbx.ui.ChatBoxActivity;
import com.dradalix.pbx.ui.ContactDetailsActivity;
import com.dradalix.pbx.ui.MainActivity;
import com.dradalix.pbx.ui.util.ActivityHelper;
import com.dradalix.pbx.ui.util.ImageLoader;
import com.dradalix.pbx.ui.util.Model.Contact;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.HashMap;

/**
 * Shows one contact in one of two modes. A device contact is read by URI through two Contacts
 * provider loaders; a company contact arrives as a Serializable Contact.
 */
public class ContactDetailFragment extends Fragment implements LoaderManager.LoaderCallbacks<Cursor> {

    private static final String TAG = "ContactDetailFragment";

    public static final String EXTRA_CONTACT_URI = "com.example.android.contactslist.ui.EXTRA_CONTACT_URI";
    public static final String CONTACT_NUMBER = "contact_number";

    private Uri mContactUri;
    private Contact contact;
    private TextView mContactName;
    private LinearLayout mDetailsLayout;
    private TextView mEmptyView;
    private MenuItem mEditContactMenuItem;

    /**
     * The mode this instance was made in, read from its arguments in onCreate, so a restored
     * instance keeps it too. It decides which argument key is read, which state key is saved,
     * which header text is shown and whether the IM button appears.
     */
    private boolean fromPhone;

    public interface ContactDetailQuery {
        /**
         * QUERY_ID values 1 and 2 must differ because both loaders run in the same LoaderManager.
         */
        final static int QUERY_ID = 1;

        @SuppressLint("InlinedApi")
        final static String[] PROJECTION = {
                ContactsContract.Contacts._ID,
                ContactsContract.Contacts.DISPLAY_NAME,
                ContactsContract.Contacts.PHOTO_THUMBNAIL_URI,
        };
        /**
         * Column indices follow PROJECTION order; change both together.
         */
        final static int ID = 0;
        final static int DISPLAY_NAME = 1;
    }

    /**
     * This interface defines constants used by the phone number query to selectively query the content
     * provider.
     *
     */
    public interface ContactNumberQuery {
        final static int QUERY_ID = 2;

        // The selection clause for the query
        final static String SELECTION =
                ContactsContract.Data.MIMETYPE + "=" +
                        "'" + ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE + "'";

        // The projection for the CursorLoader query
        final static String[] PROJECTION = {
                ContactsContract.CommonDataKinds.Phone._ID,
                ContactsContract.CommonDataKinds.Phone.NUMBER,
                ContactsContract.CommonDataKinds.Phone.LABEL,
                ContactsContract.CommonDataKinds.Phone.TYPE
        };

        // The column index for the _ID column
        final static int ID = 0;
        // The column index for the NUMBER column
        final static int NUMBER = 1;
        // The column index for the LABEL column
        final static int LABEL = 2;
        // The column index for the TYPE column
        final static int TYPE = 3;
    }

    /**
     * Factory method to generate a new instance of the fragment given a contact Uri. An arguments Bundle is created that
     * includes a single key-value pair which represents the Contact URI.
     *
     * @param contactUri The contact URI to attach to the arguments
     * @return A new instance of ContactDetailFragment
     */
    public static ContactDetailFragment newInstance(Uri contactUri) {
        final ContactDetailFragment fragment = new ContactDetailFragment();

        // Create the arguments and add the URI
        final Bundle args = new Bundle();
        args.putParcelable(EXTRA_CONTACT_URI, contactUri);
        fragment.setArguments(args);

        return fragment;
    }

    /**
     * Factory method to generate a new instance of the fragment given a contact. An arguments Bundle is created that
     * includes a single key-value pair which represents the Contact object.
     *
     * @param contact The contact object to attach to the arguments
     * @return A new instance of ContactDetailFragment
     */
    public static ContactDetailFragment newInstance(Contact contact) {
        final ContactDetailFragment fragment = new ContactDetailFragment();

        // Create the arguments and add the contact
        final Bundle args = new Bundle();
        args.putSerializable(CompanyContactsFragment.CONTACT_OBJECT, contact);
        fragment.setArguments(args);

        return fragment;
    }

    /**
     * With a URI, hides the empty view and restarts both loaders, so results for a previous URI
     * are replaced. With null, clears the rows and the name and hides the edit item. The menu may
     * not exist yet, hence the null checks; onCreateOptionsMenu later sets visibility from
     * mContactUri.
     */
    public void setContact(Uri contactUri) {
        mContactUri = contactUri;
        if (mContactUri != null) {

            mEmptyView.setVisibility(View.GONE);
            if (mEditContactMenuItem != null) {
                mEditContactMenuItem.setVisible(true);
            }
            getLoaderManager().restartLoader(ContactDetailQuery.QUERY_ID, null, this);
            getLoaderManager().restartLoader(ContactNumberQuery.QUERY_ID, null, this);
        } else {
            // Create an empty list with a "No contact selected" message
            mEmptyView.setVisibility(View.VISIBLE);
            mDetailsLayout.removeAllViews();
            if (mContactName != null) {
                mContactName.setText("");
            }
            if (mEditContactMenuItem != null) {
                mEditContactMenuItem.setVisible(false);
            }
        }
    }

    /**
     * Fills the view directly without loaders. Phone rows are read from the "phoneType" and
     * "phoneNumber" map keys.
     */
    public void setContact(Contact contact) {

        this.contact = contact;

        // Add the Contact Name
        String fullName = contact.firstName + (contact.lastName != null && !contact.lastName.isEmpty() ? " " + contact.lastName : "");
        mContactName.setText(fullName);
        ((ContactDetailsActivity) getActivity()).getSupportActionBar().setTitle(fullName);

        LinearLayout.LayoutParams itemLayoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        // Clear all the previously added views
        mDetailsLayout.removeAllViews();

        // Add all the Phone Numbers
        if(contact.phones.size() > 0){

            for (HashMap<String, String> phone : contact.phones) {

                String label = phone.get("phoneType");
                String number = phone.get("phoneNumber");

                // Builds the layout for each number
                LinearLayout numberLayout = buildNumberLayout(1, label, number);

                // Add the layout to the list
                mDetailsLayout.addView(numberLayout, itemLayoutParams);
            }

        } else {

            // Builds the layout for an empty phone number
            final LinearLayout numberLayout = buildEmptyNumberLayout();
            // Add the number layout to the details layout. Set the layout so that it expands to the width
            // of the LinearLayout
            mDetailsLayout.addView(numberLayout, itemLayoutParams);
        }

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        fromPhone = getArguments().containsKey(EXTRA_CONTACT_URI);
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View detailView = inflater.inflate(R.layout.fragment_contact_detail, container, false);

        mDetailsLayout = (LinearLayout) detailView.findViewById(R.id.contact_details_layout);
        mEmptyView = (TextView) detailView.findViewById(android.R.id.empty);
        mContactName = (TextView) detailView.findViewById(R.id.contact_name);

        return detailView;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // A fresh start reads the arguments, while recreation reads saved state. Both use the key
        // chosen by fromPhone, which matches what onSaveInstanceState writes.
        if (savedInstanceState == null) {
            if(fromPhone){
                setContact(getArguments() != null ? (Uri) getArguments().getParcelable(EXTRA_CONTACT_URI) : null);
            } else {
                setContact(getArguments() != null ? (Contact) getArguments().getSerializable(CompanyContactsFragment.CONTACT_OBJECT) : null);
            }
        } else {
            if(fromPhone){
                setContact((Uri) savedInstanceState.getParcelable(EXTRA_CONTACT_URI));
            } else {
                setContact((Contact) savedInstanceState.getSerializable(CompanyContactsFragment.CONTACT_OBJECT));
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Only the value for the current mode is saved.
        if(fromPhone) {
            outState.putParcelable(EXTRA_CONTACT_URI, mContactUri);
        } else {
            outState.putSerializable(CompanyContactsFragment.CONTACT_OBJECT, contact);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.menu_edit_contact:
                // Edit targets mContactUri, which is why the item is visible only while a URI is
                // set.
                final Intent intent = new Intent(Intent.ACTION_EDIT, mContactUri);
                // Sets the special extended data for navigation
                intent.putExtra("finishActivityOnSaveCompleted", true);
                ActivityHelper.startActivity(getActivity(), intent);
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.contact_detail_menu, menu);
        mEditContactMenuItem = menu.findItem(R.id.menu_edit_contact);

        mEditContactMenuItem.setVisible(mContactUri != null);
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
    }

    @Override
    public Loader<Cursor> onCreateLoader(int loaderId, Bundle bundle) {
        switch (loaderId) {
            case ContactDetailQuery.QUERY_ID:
                return new CursorLoader(getActivity(), mContactUri,
                        ContactDetailQuery.PROJECTION,
                        null,
                        null,
                        null);
            case ContactNumberQuery.QUERY_ID:
                // Numbers come from the Data sub-directory appended to the contact URI.
                Uri contactNumberUri = Uri.withAppendedPath(mContactUri,
                        ContactsContract.Contacts.Data.CONTENT_DIRECTORY);
                return new CursorLoader(getActivity(), contactNumberUri,
                        ContactNumberQuery.PROJECTION,
                        ContactNumberQuery.SELECTION,
                        null,
                        null);
        }
        // Unknown loader ids get no loader.
        return null;
    }

    @Override
    public void onLoadFinished(Loader<Cursor> cursorLoader, Cursor data) {
        // Results that arrive after setContact(null) are ignored.
        if (mContactUri == null) {
            return;
        }

        switch (cursorLoader.getId()) {
            case ContactDetailQuery.QUERY_ID:
                // Moves to the first row in the Cursor
                if (data.moveToFirst()) {

                    // Retrieves the contact's display name and displays it
                    final String name = data.getString(ContactDetailQuery.DISPLAY_NAME);

                    mContactName.setText(name);
                    ((ContactDetailsActivity) getActivity()).getSupportActionBar().setTitle(name);
                }
                break;
            case ContactNumberQuery.QUERY_ID:
                LinearLayout.LayoutParams itemLayoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

                // Clear all the previously added views
                mDetailsLayout.removeAllViews();

                // Add all the Phone Numbers
                if (data.moveToFirst()) {

                    // Extracts the main content from the Cursor
                    do {
                        // Gets the phone type
                        final int phoneType = data.getInt(ContactNumberQuery.TYPE);

                        // Gets the phone label
                        final String label = data.getString(ContactNumberQuery.LABEL);

                        // Gets the phone number string
                        final String number = data.getString(ContactNumberQuery.NUMBER);

                        // Builds the layout for each number
                        LinearLayout numberLayout = buildNumberLayout(phoneType, label, number);

                        // Add the layout to the list
                        mDetailsLayout.addView(numberLayout, itemLayoutParams);
                    } while (data.moveToNext());

                } else {

                    // Builds the layout for an empty phone number
                    final LinearLayout numberLayout = buildEmptyNumberLayout();
                    // Add the number layout to the details layout. Set the layout so that it expands to the width
                    // of the LinearLayout
                    mDetailsLayout.addView(numberLayout, itemLayoutParams);
                }

                break;
        }
    }

    /**
     * Creates the layout for an empty phone number, containing an empty phone type and empty number
     *
     * @return The new layout
     */
    private LinearLayout buildEmptyNumberLayout() {
        // Type 0 with a null label is the marker buildNumberLayout treats as "no number".
        return buildNumberLayout(0, null, null);
    }

    /**
     * Creates the phone number layout for a particular contact. This layout is inflated from a resource file.
     *
     * @param phoneType One of the integer constants defined in {@link android.provider.ContactsContract.CommonDataKinds.Phone}.
     * If the user has created a custom type for the number, this field is 0
     * @param label A string representing the label for the type.
     * @param number The phone number
     * @return The phone number layout, configured for the contact, ready to insert into the parent view.
     */
    private LinearLayout buildNumberLayout(final int phoneType, String label, final String number) {

        LinearLayout layout = (LinearLayout) LayoutInflater.from(getActivity()).inflate(R.layout.contact_detail_item, mDetailsLayout, false);

        TextView header = (TextView) layout.findViewById(R.id.contact_detail_header);
        TextView item = (TextView) layout.findViewById(R.id.contact_detail_item);
        View contactDetail = layout.findViewById(R.id.contact_detail);
        ImageButton imButton = (ImageButton) layout.findViewById(R.id.button_send_im);
        if (fromPhone) {
            //Hide Image Button
            imButton.setVisibility(View.GONE);
        } else {
            //Show Image Button
            imButton.setVisibility(View.VISIBLE);
        }

        // The header and IM button are hidden and no click handlers are attached, so tapping this
        // row does nothing.
        if (label == null && phoneType == 0) {
            // Hide the header
            header.setVisibility(View.GONE);
            imButton.setVisibility(View.GONE);
            item.setText("No Number");

        } else {
            // For type 0 (custom) the supplied label is shown; otherwise the standard name for the
            // type is shown.
            CharSequence phoneLabel =
                    ContactsContract.CommonDataKinds.Phone.getTypeLabel(
                            getResources(),
                            phoneType,
                            label);

            // Set the header text
            if (fromPhone) {
                header.setText(phoneLabel);
            } else {
                header.setText("Extension");
            }

            item.setText(number);
            contactDetail.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(getActivity(), MainActivity.class);
                    intent.putExtra(CONTACT_NUMBER, number);
                    // NEW_TASK with CLEAR_TASK clears the existing task, so MainActivity starts as
                    // its only activity and receives the number under CONTACT_NUMBER.
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    ActivityHelper.startActivity(getActivity(), intent);
                }
            });

            imButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {
                    Intent intent = new Intent(getActivity(), ChatBoxActivity.class);
                    // Sends the company Contact. In device mode this field is unset, but the
                    // button is hidden there.
                    intent.putExtra(CompanyContactsFragment.CONTACT_OBJECT, contact);
                    ActivityHelper.startActivity(getActivity(), intent);

                }

            });
        }
        return layout;
    }

    /**
     * For a 1080 by 1920 display this returns 1920.
     */
    private int getLargestScreenDimension() {
        DisplayMetrics dm = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(dm);
        int height = dm.heightPixels;
        int width = dm.widthPixels;
        return height > width ? height : width;
    }

    /**
     * Attempts to load the contact photo. This function does not provide a
     * default fallback avatar.
     *
     * @param contactPhotoUri The URI for the contact photo to query.
     * @param targetSize The maximum width and height of the photo (not strictly
     * enforced).
     * @return The loaded contact photo, or null if an error was encountered.
     */
    private Bitmap loadContactPhoto(Uri contactPhotoUri, int targetSize) {
        // Needs an attached activity for the ContentResolver; returns null otherwise.
        if (!isAdded() || getActivity() == null) {
            return null;
        }
        AssetFileDescriptor afd = null;
        ContentResolver cr = getActivity().getContentResolver();
        try {
            // Load the display photo
            Uri displayPhotoUri =
                    Uri.withAppendedPath(contactPhotoUri,
                            ContactsContract.Contacts.Photo.DISPLAY_PHOTO);
            // Tries the full-size display photo first. A FileNotFoundException falls through to
            // the thumbnail in the Photo directory.
            afd = cr.openAssetFileDescriptor(displayPhotoUri, "r");
            if (afd != null) {
                return ImageLoader.decodeSampledBitmapFromDescriptor(
                        afd.getFileDescriptor(), targetSize, targetSize);
            }
        } catch (FileNotFoundException e) {
            // Fall back to the photo below
        } finally {
            // Each descriptor is closed in its own finally. Close errors are ignored because the
            // decode has already finished or failed.
            if (afd != null) {
                try {
                    afd.close();
                } catch (IOException e) {
                }
            }
        }
        // Reset so the second finally never closes the first descriptor again if the second open
        // throws.
        afd = null;
        try {
            // If the display photo was not found, try the photo
            Uri photoUri =
                    Uri.withAppendedPath(contactPhotoUri,
                            ContactsContract.Contacts.Photo.CONTENT_DIRECTORY);
            afd = cr.openAssetFileDescriptor(photoUri, "r");
            if (afd != null) {
                return ImageLoader.decodeSampledBitmapFromDescriptor(
                        afd.getFileDescriptor(), targetSize, targetSize);
            }
            return null;
        } catch (FileNotFoundException e) {
            return null;
        } finally {
            if (afd != null) {
                try {
                    afd.close();
                } catch (IOException e) {
                }
            }

        }
    }
}
