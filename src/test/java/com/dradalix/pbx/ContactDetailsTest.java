/*
 * Checks the details screen for a company contact: a single extension row under an "Extension"
 * header, no empty view, and a visible IM button that opens a chat titled with the contact's name.
 * The second test opens a phone contact's details in another instance. It then recreates the
 * company contact's screen, which must still show the company contact.
 */
package com.dradalix.pbx;

import android.content.Intent;
import android.net.Uri;
import android.provider.ContactsContract;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.dradalix.pbx.ui.ChatBoxActivity;
import com.dradalix.pbx.ui.ContactDetailsActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** Job 14: a company contact's details show its extension; the IM button opens a chat with that contact. */
public class ContactDetailsTest extends AppTestBase {

    @Test
    public void companyContactShowsItsExtensionAndChatsFromTheImButton() throws Exception {
        ListView list = companyContacts();
        list.performItemClick(list.getChildAt(1), 1, 1);
        ContactDetailsActivity details = follow(ContactDetailsActivity.class);
        LinearLayout numbers = details.findViewById(R.id.contact_details_layout);
        // A company contact has only its extension, so the details layout holds one child.
        assertEquals(1, numbers.getChildCount());
        assertEquals("Bob Brown", text(details, R.id.contact_name));
        assertEquals("Extension", text(details, R.id.contact_detail_header));
        assertEquals("1002", text(details, R.id.contact_detail_item));
        assertEquals(View.GONE, details.findViewById(android.R.id.empty).getVisibility());
        View im = details.findViewById(R.id.button_send_im);
        assertEquals(View.VISIBLE, im.getVisibility());

        im.performClick();
        ChatBoxActivity chat = follow(ChatBoxActivity.class);
        assertEquals("Bob Brown", chat.getSupportActionBar().getTitle());
    }

    private static String text(ContactDetailsActivity details, int id) {
        return ((TextView) details.findViewById(id)).getText().toString();
    }

    @Test
    public void aCompanyContactIsStillShownWhenItsScreenIsRecreatedAfterAPhoneContactOpened() throws Exception {
        ListView list = companyContacts();
        list.performItemClick(list.getChildAt(1), 1, 1);
        // The details screen is built from the intent that the list click started, so the
        // controller can recreate it later.
        ActivityController<ContactDetailsActivity> company = Robolectric.buildActivity(ContactDetailsActivity.class, shadowOf(app).getNextStartedActivity()).setup();
        long zoe = DeviceProviders.contacts().addContact("Zoe Young", "555 0100");
        // The lookup URI's path, contacts/lookup/key-Zoe-Young/ID, has four segments and is
        // answered by the provider's single-contact branch; the key matches the one addContact
        // stores.
        Uri phoneContact = Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_LOOKUP_URI, "key-Zoe-Young/" + zoe);
        Robolectric.buildActivity(ContactDetailsActivity.class, new Intent(Intent.ACTION_VIEW, phoneContact)).setup();

        // Recreating the first screen after the phone contact's screen was set up must bring back
        // Bob Brown, the company contact it was opened for.
        assertEquals("Bob Brown", text(company.recreate().get(), R.id.contact_name));
    }
}
