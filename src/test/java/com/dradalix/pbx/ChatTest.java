/*
 * Follows one conversation with the contact at extension 1002, reached through the company
 * contacts list and the details screen's IM button. The unread count is read straight from the
 * chat database, so the test sees it drop from one to zero once the chat screen opens. It then
 * sends a reply and receives one more message while the screen stays open.
 */
package com.dradalix.pbx;

import android.widget.ListView;
import android.widget.TextView;

import com.dradalix.pbx.database.ChatMessageDBClass;
import com.dradalix.pbx.ui.ChatBoxActivity;
import com.dradalix.pbx.ui.ContactDetailsActivity;

import org.junit.Test;
import org.pjsip.pjsua2.FarEnd;

import java.util.Arrays;

import static org.junit.Assert.assertEquals;

/** Job 15: a chat with a company contact: messages sent reach the far end, received ones show at once, read on opening. */
public class ChatTest extends AppTestBase {

    @Test
    public void sendReceiveAndMarkRead() throws Exception {
        ListView contacts = companyContacts();
        FarEnd.sendMessage("1002", "Are you in?");
        // A message received before the chat is opened is stored as unread under the contact id
        // "102".
        assertEquals(1, unread("102"));

        contacts.performItemClick(contacts.getChildAt(1), 1, 1);
        follow(ContactDetailsActivity.class).findViewById(R.id.button_send_im).performClick();
        ChatBoxActivity chat = follow(ChatBoxActivity.class);
        ListView messages = chat.findViewById(R.id.chat_list);
        assertEquals(0, unread("102"));
        TextView input = chat.findViewById(R.id.text_box);
        input.setText("Yes, desk 4");
        chat.findViewById(R.id.send_button).performClick();
        assertEquals(Arrays.asList("Yes, desk 4"), FarEnd.messagesTo("1002"));
        // Sending empties the input box.
        assertEquals("", input.getText().toString());

        FarEnd.sendMessage("1002", "On my way");
        idle();
        // The chat list holds the first received message, the sent one and the second received one
        // in the order they happened, three rows in all.
        assertEquals(3, messages.getChildCount());
        assertEquals("Are you in?", message(messages, 0));
        assertEquals("Yes, desk 4", message(messages, 1));
        assertEquals("On my way", message(messages, 2));
    }

    private int unread(String contactId) {
        return new ChatMessageDBClass(app).getUnreadCountForContact(contactId);
    }

    private static String message(ListView messages, int row) {
        return ((TextView) messages.getChildAt(row).findViewById(R.id.txtMsg)).getText().toString();
    }
}
