/*
 * Drives the chats tab from end to end: a conversation started from the contact picker, a message
 * received while the tab is showing, and an unread badge cleared by opening that conversation. The
 * picker's result is handed to the main screen by hand. Each return from a chat screen is played
 * as a pause and resume of the main activity before the rows are read.
 */
package com.dradalix.pbx;

import android.app.Instrumentation;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.dradalix.pbx.ui.ChatBoxActivity;
import com.dradalix.pbx.ui.ChatContactListActivity;
import com.dradalix.pbx.ui.MainActivity;

import org.junit.Test;
import org.pjsip.pjsua2.FarEnd;
import org.robolectric.shadows.ShadowInstrumentation;

import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** Job 16: the chats tab lists conversations newest first with their last message and unread count; new chat by picker. */
public class ChatListTest extends AppTestBase {
    @Test
    public void conversationsNewestFirstWithUnreadCountsAndANewChatFromThePicker() throws Exception {
        MainActivity main = signIn();
        tab(main, R.id.menu_chats);
        ListView chats = main.findViewById(R.id.chat_list);
        main.findViewById(R.id.new_chat_button).performClick();
        ChatContactListActivity picker = follow(ChatContactListActivity.class);
        ListView people = picker.findViewById(R.id.contacts_list);
        // The picker fills its list asynchronously, so the click waits until all four contacts are
        // shown; row 2 is the contact whose extension, 1003, the sent message is checked against.
        waitFor(() -> people.getChildCount() == 4);
        people.performItemClick(people.getChildAt(2), 2, 2);
        // Robolectric does not deliver an activity result on its own; receiveResult passes the
        // picker's result code and intent to the main screen's onActivityResult.
        shadowOf(main).receiveResult(picker.getIntent(), shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        ChatBoxActivity chat = follow(ChatBoxActivity.class);
        ((TextView) chat.findViewById(R.id.text_box)).setText("Lunch at one?");
        chat.findViewById(R.id.send_button).performClick();
        assertEquals(Arrays.asList("Lunch at one?"), FarEnd.messagesTo("1003"));
        backTo(main);
        // A message the user sent counts as read, so Carol's row shows no badge.
        assertRow(chats, 0, "Carol Clark", "Lunch at one?", 0);

        FarEnd.sendMessage("1002", "Call me back");
        idle();
        assertEquals(2, chats.getChildCount());
        // The received message moves Bob above Carol and gives him one unread message.
        assertRow(chats, 0, "Bob Brown", "Call me back", 1);
        assertRow(chats, 1, "Carol Clark", "Lunch at one?", 0);

        chats.performItemClick(chats.getChildAt(0), 0, 0);
        follow(ChatBoxActivity.class);
        backTo(main);
        // Opening Bob's chat and coming back clears his count, which hides the badge.
        assertRow(chats, 0, "Bob Brown", "Call me back", 0);
    }

    /** The user comes back to the main screen from the one opened over it. */
    private static void backTo(MainActivity main) {
        Instrumentation android = ShadowInstrumentation.getInstrumentation();
        // Pausing and then resuming the main screen runs the callbacks it gets when the screen
        // above it closes, and idle lets the work they post finish before the rows are read.
        android.callActivityOnPause(main);
        android.callActivityOnResume(main);
        idle();
    }

    private static void assertRow(ListView chats, int i, String name, String message, int unread) {
        View row = chats.getChildAt(i);
        assertEquals(name, ((TextView) row.findViewById(R.id.contact_name)).getText().toString());
        assertEquals(message, ((TextView) row.findViewById(R.id.message_field)).getText().toString());
        boolean badge = row.findViewById(R.id.indicator_view_layout).getVisibility() == View.VISIBLE;
        assertEquals(unread > 0, badge);
        // The count label is read only when the badge shows; with no unread messages, only the
        // badge's hidden state is checked.
        if (badge) assertEquals(String.valueOf(unread), ((TextView) row.findViewById(R.id.count_label)).getText().toString());
    }
}
