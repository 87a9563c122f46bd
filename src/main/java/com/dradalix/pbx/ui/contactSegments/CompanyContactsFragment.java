package com.dradalix.pbx.ui.contactSegments;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.TextAppearanceSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.dradalix.pbx.R;
import com.dradalix.pbx.database.CompanyContactsDBClass;
import com.dradalix.pbx.interfaces.VolleyStringCallBack;
import com.dradalix.pbx.ui.ContactDetailsActivity;
import com.dradalix.pbx.ui.util.ActivityHelper;
import com.dradalix.pbx.ui.util.Model.BuddyContact;
import com.dradalix.pbx.ui.util.Model.Contact;
import com.dradalix.pbx.ui.util.RequestHandler;
import com.dradalix.pbx.util.Pjsua2Manager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;

import org.pjsip.pjsua2.Buddy;
import org.pjsip.pjsua2.BuddyInfo;
import org.pjsip.pjsua2.pjsua_buddy_status;

/**
 * Shows company contacts from the local database with live presence per row. fetchedContacts holds
 * the unfiltered list. The adapter reads filteredContacts, which is always refilled from
 * fetchedContacts.
 */
public class CompanyContactsFragment extends Fragment implements AdapterView.OnItemClickListener,
        SwipeRefreshLayout.OnRefreshListener {

    private static final String TAG = "CompanyContactsFragment";
    SwipeRefreshLayout swipeRefreshLayout;
    private String mSearchTerm;
    ListView mContactsList;

    ContactsAdapter adapter;

    private ArrayList<BuddyContact> fetchedContacts = new ArrayList<>();
    private ArrayList<BuddyContact> filteredContacts = new ArrayList<>();
    public static final String CONTACT_OBJECT = "contact_object";


    public static CompanyContactsFragment newInstance() {
        CompanyContactsFragment fragment = new CompanyContactsFragment();

        return fragment;
    }

    public CompanyContactsFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_company_contacts, container, false);

        return view;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Setup the Swipe Refresh
        swipeRefreshLayout = (SwipeRefreshLayout ) view.findViewById(R.id.swiperefresh);
        swipeRefreshLayout.setOnRefreshListener(this);


        mContactsList = (ListView) view.findViewById(R.id.company_contacts);
        mContactsList.setOnItemClickListener(this);

        // Register to listen for Contact State Changes
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mBuddyStateChanged, new IntentFilter(ActivityHelper.BUDDY_PRESENCE_CHANGED));

    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Fetch the contacts from the DB
        fetchContactsFromDB();

        // The server is asked only when the database gave nothing; otherwise a swipe refresh is
        // the only path to the server. A successful download reloads from the database, so the
        // list always shows stored rows.
        if(fetchedContacts.size() == 0){
            // If we have no Contacts, attempt to fetch them from the server
            fetchContactsFromServer();
        }
    }

    @Override
    public void onDestroyView() {
        // Paired with the registration in onViewCreated, so broadcasts stop with the view.
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mBuddyStateChanged);

        super.onDestroyView();
    }

    /**
     * Function Fetches all the Company Contacts from the Server
     */
    void fetchContactsFromServer(){

        RequestHandler.fetchCompanyContactsFromServer(getActivity(), new VolleyStringCallBack() {
            @Override
            public void completion(boolean success, String message) {

                // The user may have left the screen before the answer came.
                if (getActivity() == null) {
                    return;
                }

                // Remove the loader from the Swipe Refresh
                if(swipeRefreshLayout.isRefreshing()){
                    swipeRefreshLayout.setRefreshing(false);
                }

                if(success){
                    // Show the list of contacts is db
                    fetchContactsFromDB();
                } else {
                    // Create an alert message for error
                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.AlertDialogTheme);
                    builder.setTitle("Error");
                    builder.setMessage("Error Fetching Company Contacts");
                    builder.setIcon(android.R.drawable.ic_dialog_alert);
                    builder.setPositiveButton(R.string.ok_button, null);
                    builder.show();
                }

            }
        });
    }

    /**
     * Function Fetches all the Company Contacts from the Database.
     */
    void fetchContactsFromDB(){

        CompanyContactsDBClass ccdbc = new CompanyContactsDBClass(getActivity());
        ArrayList<Contact> contacts = ccdbc.getAllContacts();
        ccdbc.closeDB();

        // Create a BuddyContact object for each Contact
        createBuddyContacts(contacts);
    }


    /**
     * Callback received when a list item is clicked.
     *
     * @param parent The AdapterView where the click happened
     * @param view The view within the AdapterView that was clicked (this
     *            will be a view provided by the adapter)
     * @param position The position of the view in the list
     * @param id The row id of the item that was clicked
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

        // Positions refer to filteredContacts, the adapter's list, so a click maps to the row
        // shown even while filtered.
        BuddyContact contact = (BuddyContact ) mContactsList.getAdapter().getItem(position);
        // Show the Contact Details

        Contact c = new Contact();
        // Only the plain fields are copied into a new Contact, and buddyList stays behind. The
        // details screen reads this object back as a Serializable extra under CONTACT_OBJECT.
        c.id = contact.id;
        c.firstName = contact.firstName;
        c.lastName = contact.lastName;
        c.lastUpdated = contact.lastUpdated;
        c.phones = contact.phones;
        c.devices = contact.devices;

        Intent intent = new Intent(getActivity(), ContactDetailsActivity.class);
        intent.putExtra(CONTACT_OBJECT, c);
        ActivityHelper.startActivity(getActivity(), intent);
    }

    /**
     * Set the search term for filtering the search result and refreshes the list.
     * @param query Term to use for filtering the Contacts list
     */
    public void refreshSearch(String query) {
        // fetchedContacts is non-empty only after createBuddyContacts has run, and that method
        // also creates the adapter, so this return also keeps adapter from being used while null.
        // A query sent before contacts load is dropped, not stored.
        if(fetchedContacts.size() ==  0) {
            // There are currently no contacts so there is no point in doing the following.
            return;
        }

        mSearchTerm = query;
        filterContacts();
        adapter.notifyDataSetChanged();
    }

    /**
     * Filter the fetched contacts list by mSearchTerm.
     */
    private void filterContacts() {
        filteredContacts.clear();

        if("".equals(mSearchTerm) || mSearchTerm == null) {
            // If the search term not provided, simply return full contacts list.

            filteredContacts.addAll(fetchedContacts);
            return;
        }

        // Perform the actual search.
        for(BuddyContact fetchedContact : fetchedContacts) {
            // Matching is a case-insensitive prefix test on "first last", so "jo" keeps "John
            // Smith" but not "Mary Jones". The space is always inserted here, even when the last
            // name is empty.
            String fullName = fetchedContact.firstName + " " + fetchedContact.lastName;

            if(fullName.toLowerCase().startsWith(mSearchTerm.toLowerCase())) {
                filteredContacts.add(fetchedContact);
            }
        }
    }

    /**
     * Creates corresponding BuddyContact objects from the contacts parameter. Used by PJSIP Presence Management code to determine
     * The presence of each buddy
     * @param contacts The contacts to create BuddyContact objects for
     */
    void createBuddyContacts(ArrayList<Contact>contacts){

        fetchedContacts.clear();

        // Process the Contacts
        Iterator<Contact> it = contacts.iterator();
        while (it.hasNext()) {

            Contact contact = it.next();

            ArrayList<Buddy>buddies = new ArrayList<>();

            // Create the buddy from the Contact object
            BuddyContact c = new BuddyContact();

            // Create a Buddy from the devices. If devices are empty then use the phone numbers
            if(contact.devices.size() > 0){
                // Use the devices to create the BuddyContact objects
                for(String userId : contact.devices){

                    // Each device id becomes "sip:<id>@<domain>", e.g. id 201 gives "sip:201@"
                    // followed by the domain. Devices win over phones: phone numbers are used only
                    // when the device list is empty. A contact with neither keeps an empty
                    // buddyList and gets no presence colour.
                    Buddy buddy = Pjsua2Manager.getInstance().getBuddyWithUri("sip:" + userId + "@" + ActivityHelper.getDomain());

                    // Add the buddy to the list
                    buddies.add(buddy);
                }

            } else if(contact.phones.size() > 0){
                // Use the phones to create the BuddyContact objects

                for (HashMap<String, String> phone : contact.phones) {

                    String userId = phone.get("phoneNumber");

                    Buddy buddy = Pjsua2Manager.getInstance().getBuddyWithUri("sip:" + userId + "@" + ActivityHelper.getDomain());

                    // Add the buddy to the list
                    buddies.add(buddy);
                }
            }

            c.id = contact.id;
            c.firstName = contact.firstName;
            c.lastName = contact.lastName;
            c.lastUpdated = contact.lastUpdated;
            c.phones = contact.phones;
            c.devices = contact.devices;
            c.buddyList = buddies;

            fetchedContacts.add(c);
        }

        // Setup the adapter, keeping the search term in force
        filterContacts();

        adapter = new ContactsAdapter(getActivity(), filteredContacts);
        mContactsList.setAdapter(adapter);
    }

    /**
     * Handler to process Swipe Refresh loads
     */
    @Override
    public void onRefresh() {
        fetchContactsFromServer();
    }

    // Class Listen for Change and Issue UI Notifications
    BroadcastReceiver mBuddyStateChanged = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            // Reload the Contacts List
            if(adapter != null){
                adapter.notifyDataSetChanged();
            }
        }
    };

    /**
     * Adapter that provides list items for Contacts List.
     */
    private class ContactsAdapter extends BaseAdapter {
        private final Activity activity;
        private final ArrayList<BuddyContact> contacts;
        private LayoutInflater inflater;
        private TextAppearanceSpan highlightTextSpan;

        /**
         * Constructor.
         *
         * @param activity The containing {@link Activity}.
         */
        public ContactsAdapter(Activity activity, ArrayList<BuddyContact> users) {
            super();
            this.activity = activity;
            this.contacts = users;
            highlightTextSpan = new TextAppearanceSpan(getActivity(), R.style.searchTextHiglight);
        }

        @Override
        public int getCount() {
            return contacts.size();
        }

        @Override
        public Object getItem(int position) {
            return contacts.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            TextView text;

            if (inflater == null) {
                inflater = (LayoutInflater) activity
                        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            }

            // Inflate the View for the List Item
            convertView = inflater.inflate(R.layout.company_contacts_list_item,
                    parent, false);

            // Setup the Subviews
            text = (TextView) convertView.findViewById(R.id.text_view);
            View presenceIndicator = convertView.findViewById(R.id.presence_indicator);

            BuddyContact contact = contacts.get(position);

            String fullName = contact.firstName + (contact.lastName != null && !contact.lastName.isEmpty() ? " " + contact.lastName : "");
            int start = indexOfSearchQuery(fullName);
            if (start == -1) {
                // We found no match, or there is no filter text, so we remove the previous
                // SpannableString to clear off any lingering effects.
                text.setText(fullName);
            } else {
                // Start and end refer to the points where the first instance of the
                // search term is found in the name.
                // The highlight covers the first case-insensitive occurrence of the term: for
                // "John Smith" and "sm", start is 5 and end is 7. One span object is shared by all
                // rows.
                int end = start + mSearchTerm.length();

                // Highlight the matching part of the name.
                SpannableString linkText = new SpannableString(fullName);
                linkText.setSpan(highlightTextSpan, start, end, 0);
                text.setText(linkText);
            }

            // Only the first buddy decides the colour. Unknown and offline show gray. Online shows
            // red when the status text is exactly "Busy", otherwise green. Any other status leaves
            // the layout's default.
            if(contact.buddyList.size() > 0) {
                try {
                    BuddyInfo bi = contact.buddyList.get(0).getInfo();
                    if (bi.getPresStatus().getStatus() == pjsua_buddy_status.PJSUA_BUDDY_STATUS_UNKNOWN) {
                        presenceIndicator.setBackgroundColor(Color.GRAY);
                    } else if (bi.getPresStatus().getStatus() == pjsua_buddy_status.PJSUA_BUDDY_STATUS_ONLINE) {

                        if("Busy".equals(bi.getPresStatus().getStatusText())){
                            presenceIndicator.setBackgroundColor(Color.RED);
                        } else {
                            presenceIndicator.setBackgroundColor(Color.GREEN);
                        }
                    } else if (bi.getPresStatus().getStatus() == pjsua_buddy_status.PJSUA_BUDDY_STATUS_OFFLINE) {
                        presenceIndicator.setBackgroundColor(Color.GRAY);
                    }
                } catch (Exception e){
                    e.printStackTrace();
                }
            }

            return convertView;
        }

        /**
         * @param name The full name or phone number to search in. Must not be null.
         * @return The starting position of mSearchTerm in name. If mSearchTerm is null or empty,
         * or if mSearchTerm is not contained in name, then return -1.
         */
        private int indexOfSearchQuery(String name) {
            // Without a term this returns -1, so rows show plain text. Both strings are lowercased
            // with the default locale.
            if (!TextUtils.isEmpty(mSearchTerm)) {
                return name.toLowerCase(Locale.getDefault()).indexOf(
                        mSearchTerm.toLowerCase(Locale.getDefault()));
            }
            return -1;
        }
    }
}
