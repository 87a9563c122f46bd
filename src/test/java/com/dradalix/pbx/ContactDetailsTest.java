package com.dradalix.pbx;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.dradalix.pbx.ui.ChatBoxActivity;
import com.dradalix.pbx.ui.ContactDetailsActivity;

import org.junit.Test;

import static org.junit.Assert.assertEquals;

/** Job 14: a company contact's details show its extension; the IM button opens a chat with that contact. */
public class ContactDetailsTest extends AppTestBase {

    @Test
    public void companyContactShowsItsExtensionAndChatsFromTheImButton() throws Exception {
        ListView list = companyContacts();
        list.performItemClick(list.getChildAt(1), 1, 1);
        ContactDetailsActivity details = follow(ContactDetailsActivity.class);
        LinearLayout numbers = details.findViewById(R.id.contact_details_layout);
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
}
