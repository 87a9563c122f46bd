/*
 * Lets the user pick a company contact for chat and returns that contact's id to the caller as the
 * "result" extra with RESULT_OK. Contacts are read from the local company contacts database into a
 * list that the adapter shares. Only when that read yields nothing are they fetched from the
 * server, after which the database is read again. Each row pairs a contact's name with its first
 * four-digit number.
 */
package com.dradalix.pbx.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.dradalix.pbx.AppController;
import com.dradalix.pbx.R;
import com.dradalix.pbx.database.CompanyContactsDBClass;
import com.dradalix.pbx.interfaces.VolleyStringCallBack;
import com.dradalix.pbx.ui.adapter.ChatContactAdapter;
import com.dradalix.pbx.ui.util.ActivityHelper;
import com.dradalix.pbx.ui.util.Model.Contact;
import com.dradalix.pbx.ui.util.Model.SimpleContact;
import com.dradalix.pbx.ui.util.RequestHandler;

import java.util.ArrayList;
import java.util.HashMap;

public class ChatContactListActivity extends AppCompatActivity {
    private static final String TAG = "ChatContactListActivity";

    ListView listView;
    ChatContactAdapter contactAdapter;
    ArrayList<SimpleContact> contactsList = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_chat_contact_list);

        listView = (ListView) findViewById(R.id.contacts_list);

        contactAdapter = new ChatContactAdapter(this, contactsList);
        listView.setAdapter(contactAdapter);
        contactAdapter.notifyDataSetChanged();

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {
                Intent returnIntent = new Intent();
                // The id comes from the SimpleContact at the clicked position, which matches the
                // row because the adapter displays contactsList itself.
                returnIntent.putExtra("result", contactsList.get(position).id);
                setResult(Activity.RESULT_OK, returnIntent);
                ActivityHelper.activityTransition = true;
                finish();
            }
        });

        fetchContactsFromDB();
        // The server is asked only when the database gave no usable contacts, and a successful
        // fetch fills the list again through fetchContactsFromDB.
        if (contactsList.size() == 0) {
            fetchContactsFromServer();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        AppController.getInstance().setCurrentActivity(this);
    }

    void fetchContactsFromDB() {
        contactsList.clear();

        CompanyContactsDBClass ccdbc = new CompanyContactsDBClass(this);
        ArrayList<Contact> contacts = ccdbc.getAllContacts();
        ccdbc.closeDB();

        for (Contact contact : contacts) {
            // Name parts are joined with a space, so "Ann" and "Lee" give "Ann Lee".
            String name = contact.firstName + (contact.lastName != null && contact.lastName != "" ? " " + contact.lastName : "");
            SimpleContact simpleContact = new SimpleContact();

            for (HashMap<String, String> phoneData : contact.phones) {
                simpleContact.name = name;
                simpleContact.id = contact.id;

                // matches requires the whole number to be exactly four digits: "1234" qualifies
                // and ends the search, while "12345" or "+1234" do not. If none qualifies, name
                // and id are still set but number is not assigned here.
                if (phoneData.get("phoneNumber").matches("[0-9]{4}")) {
                    simpleContact.number = phoneData.get("phoneNumber");
                    break;
                }
            }

            // Contacts without any phone are skipped, since name and id are only filled inside the
            // phone loop.
            if (contact.phones.size() > 0) {
                contactsList.add(simpleContact);
            }
        }

        contactAdapter.notifyDataSetChanged();
    }

    void fetchContactsFromServer() {
        RequestHandler.fetchCompanyContactsFromServer(this, new VolleyStringCallBack() {
            @Override
            public void completion(boolean success, String message) {
                if (success) {
                    fetchContactsFromDB();
                } else {
                    // On failure the list stays as it was read, and the dialog offers only an OK
                    // button that takes no further action.
                    new AlertDialog.Builder(ChatContactListActivity.this, R.style.AlertDialogTheme)
                            .setTitle("Error")
                            .setMessage("Error Fetching Company Contacts")
                            .setIcon(android.R.drawable.ic_dialog_alert)
                            .setPositiveButton(R.string.ok_button, null).show();
                }
            }
        });
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        ActivityHelper.activityTransition = true;
    }
}
