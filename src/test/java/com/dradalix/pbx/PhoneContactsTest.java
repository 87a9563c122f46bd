/*
 * Tests the phone contacts tab of the contacts screen. Three device contacts are added, one with
 * no number, and only the two with numbers must be listed, Adam Ant first. The test then searches,
 * opens a contact's details, and taps a number, which must open the keypad with that number filled
 * in. Rows appear later, so each check polls with waitFor.
 */
package com.dradalix.pbx;

import android.support.design.widget.TabLayout;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.dradalix.pbx.ui.ContactDetailsActivity;
import com.dradalix.pbx.ui.ContactsActivity;
import com.dradalix.pbx.ui.MainActivity;

import org.junit.Test;
import org.robolectric.Robolectric;

import static org.junit.Assert.assertEquals;

/** Job 13: the phone contacts tab lists the device's contacts that have a number; details; a number opens the keypad. */
public class PhoneContactsTest extends AppTestBase {

    @Test
    public void contactsWithNumbersListFilterAndOpenTheirNumbers() throws Exception {
        DeviceProviders.ContactsProvider phone = DeviceProviders.contacts();
        phone.addContact("Zoe Young", "+1 555 0100", "555 0101");
        phone.addContact("Adam Ant", "555 0199");
        phone.addContact("Nina Nonumber");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ContactsActivity contacts = contacts(main);
        ((TabLayout) contacts.findViewById(R.id.tabs)).getTabAt(1).select();
        ListView list = contacts.findViewById(R.id.phone_contacts);
        waitFor(() -> list.getChildCount() == 2);
        assertEquals("Adam Ant", text(list.getChildAt(0), android.R.id.text1));

        // The lowercase query "young" must match "Zoe Young", so the search ignores case.
        search(contacts, "young");
        waitFor(() -> list.getChildCount() == 1);
        assertEquals("Zoe Young", text(list.getChildAt(0), android.R.id.text1));

        list.performItemClick(list.getChildAt(0), 0, 0);
        View details = follow(ContactDetailsActivity.class).findViewById(android.R.id.content);
        LinearLayout numbers = details.findViewById(R.id.contact_details_layout);
        // Waits for both numbers and the name, since the details fill in after the screen opens.
        waitFor(() -> numbers.getChildCount() == 2 && text(details, R.id.contact_name).length() > 0);
        assertEquals("Zoe Young", text(details, R.id.contact_name));
        View second = numbers.getChildAt(1);
        assertEquals("Mobile", text(second, R.id.contact_detail_header));
        assertEquals("555 0101", text(second, R.id.contact_detail_item));
        // A phone number row hides its instant-message button.
        assertEquals(View.GONE, second.findViewById(R.id.button_send_im).getVisibility());

        // Tapping the number opens the main screen with the number in the keypad.
        second.findViewById(R.id.contact_detail).performClick();
        View keypad = follow(MainActivity.class).findViewById(android.R.id.content);
        assertEquals("555 0101", text(keypad, R.id.text_box));
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }
}
