package com.dradalix.pbx.ui.contactSegments;

import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.widget.SimpleCursorAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.dradalix.pbx.R;
import com.dradalix.pbx.ui.ContactDetailsActivity;
import com.dradalix.pbx.ui.util.ActivityHelper;

/**
 * Shows the device's contacts that have a phone number, loaded through a CursorLoader. A search
 * term restarts the loader with a name filter; a tap opens the contact's details by lookup URI.
 */
public class PhoneContactsFragment extends Fragment implements AdapterView.OnItemClickListener,
        LoaderManager.LoaderCallbacks<Cursor> {

    private static final String TAG = "PhoneContactsFragment";
    private String mSearchTerm;
    ListView mContactsList;

    SimpleCursorAdapter adapter;

    public interface ContactsQuery {
        final static int QUERY_ID = 1;

        final static Uri CONTENT_URI = ContactsContract.Contacts.CONTENT_URI;

        final static String SELECTION = ContactsContract.Contacts.HAS_PHONE_NUMBER + "=1";

        /**
         * Added to SELECTION while a search term is set; its argument is the term wrapped in %.
         */
        final static String SEARCH_SELECTION = " AND " + ContactsContract.Contacts.DISPLAY_NAME + " LIKE ?";

        final static String SORT_ORDER = ContactsContract.Contacts.DISPLAY_NAME + " ASC";

        final static String[] PROJECTION = {
                ContactsContract.Contacts._ID,
                ContactsContract.Contacts.LOOKUP_KEY,
                ContactsContract.Contacts.DISPLAY_NAME,
        };

        /**
         * Column indices follow PROJECTION order; change both together.
         */
        final static int ID = 0;
        final static int LOOKUP_KEY = 1;
        final static int DISPLAY_NAME = 2;
    }

    public static PhoneContactsFragment newInstance() {
        PhoneContactsFragment fragment = new PhoneContactsFragment();

        return fragment;
    }

    public PhoneContactsFragment() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_phone_contacts, container, false);

        return view;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        adapter = new SimpleCursorAdapter(getActivity(), android.R.layout.simple_list_item_1, null,
                new String[]{ContactsContract.Contacts.DISPLAY_NAME},
                new int[]{android.R.id.text1}, 0);

        mContactsList = (ListView) view.findViewById(R.id.phone_contacts);
        mContactsList.setAdapter(adapter);
        mContactsList.setOnItemClickListener(this);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        getLoaderManager().initLoader(ContactsQuery.QUERY_ID, null, this);
    }

    /**
     * Set the search term for filtering the contacts and reloads the list. Null means no filter.
     * @param query Term to use for filtering the Contacts list
     */
    public void refreshSearch(String query) {
        // Nothing to reload when the term has not changed.
        if (mSearchTerm == null && query == null) {
            return;
        }
        if (mSearchTerm != null && mSearchTerm.equals(query)) {
            return;
        }

        mSearchTerm = query;
        getLoaderManager().restartLoader(ContactsQuery.QUERY_ID, null, this);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        final Cursor cursor = adapter.getCursor();
        cursor.moveToPosition(position);

        // The lookup URI stays valid even if the contact's row id changes.
        final Uri uri = ContactsContract.Contacts.getLookupUri(
                cursor.getLong(ContactsQuery.ID),
                cursor.getString(ContactsQuery.LOOKUP_KEY));

        Intent intent = new Intent(getActivity(), ContactDetailsActivity.class);
        intent.setData(uri);
        ActivityHelper.startActivity(getActivity(), intent);
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        if (id == ContactsQuery.QUERY_ID) {
            if (mSearchTerm == null) {
                return new CursorLoader(getActivity(),
                        ContactsQuery.CONTENT_URI,
                        ContactsQuery.PROJECTION,
                        ContactsQuery.SELECTION,
                        null,
                        ContactsQuery.SORT_ORDER);
            }

            return new CursorLoader(getActivity(),
                    ContactsQuery.CONTENT_URI,
                    ContactsQuery.PROJECTION,
                    ContactsQuery.SELECTION + ContactsQuery.SEARCH_SELECTION,
                    new String[]{"%" + mSearchTerm + "%"},
                    ContactsQuery.SORT_ORDER);
        }

        // Unknown loader ids get no loader.
        return null;
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        if (loader.getId() == ContactsQuery.QUERY_ID) {
            adapter.swapCursor(data);
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        if (loader.getId() == ContactsQuery.QUERY_ID) {
            // The loader's cursor is about to be closed, so the adapter must let go of it.
            adapter.swapCursor(null);
        }
    }
}
