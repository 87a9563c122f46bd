/*
 * Shows one contact's details by adding a ContactDetailFragment as the whole content view. A
 * contact from the device is identified by the intent's data Uri. Without a Uri, the contact
 * object is read from the "contact_object" extra instead.
 */
package com.dradalix.pbx.ui;

import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;

import com.dradalix.pbx.AppController;
import com.dradalix.pbx.ui.contactSegments.ContactDetailFragment;
import com.dradalix.pbx.ui.util.ActivityHelper;
import com.dradalix.pbx.ui.util.Model.Contact;

public class ContactDetailsActivity extends AppCompatActivity {
    private static final String TAG = "ContactDetailsActivity";
    private Boolean fromPhone = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Check Intent has data
        if (getIntent() != null) {
            Uri lookupUri = getIntent().getData();
            Contact contact = null;

            // Without a Uri the contact object is passed as an extra
            if (lookupUri == null) {
                fromPhone = false;
                contact = (Contact) getIntent().getSerializableExtra("contact_object");
            }

            // Check if fragment already created
            if (getSupportFragmentManager().findFragmentByTag("ContactDetailsActivity") == null) {
                FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();

                if (fromPhone) {
                    transaction.add(android.R.id.content, ContactDetailFragment.newInstance(lookupUri), "ContactDetailsActivity");
                } else {
                    transaction.add(android.R.id.content, ContactDetailFragment.newInstance(contact), "ContactDetailsActivity");
                }

                transaction.commit();
            }
        } else {
            // Without an intent there is nothing to show, so the activity closes and sets the
            // transition flag.
            ActivityHelper.activityTransition = true;
            finish();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Registers this activity as the current one with AppController each time it comes to the
        // front.
        AppController.getInstance().setCurrentActivity(this);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        ActivityHelper.activityTransition = true;
    }
}
