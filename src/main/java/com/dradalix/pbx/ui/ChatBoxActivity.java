/*
 * Shows the message history with one contact and sends new messages to that contact's first phone
 * number. Messages are read from the local chat database into messageList, which is the same list
 * object the adapter displays. Each reload therefore clears and refills it in place and then
 * notifies the adapter. Reloads happen at creation, after each send, and whenever a local
 * broadcast reports a message for this contact. The receiver is registered in onCreate and
 * unregistered in onDestroy, and resuming marks the contact's messages read and scrolls to the
 * newest.
 */
package com.dradalix.pbx.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;

import com.dradalix.pbx.R;
import com.dradalix.pbx.database.ChatMessageDBClass;
import com.dradalix.pbx.ui.adapter.ChatBoxAdapter;
import com.dradalix.pbx.ui.util.ActivityHelper;
import com.dradalix.pbx.ui.util.Model.ChatMessage;
import com.dradalix.pbx.ui.util.Model.Contact;
import com.dradalix.pbx.util.Pjsua2Manager;

import java.util.ArrayList;

public class ChatBoxActivity extends AppCompatActivity {
    private static final String TAG = "ChatBoxActivity";

    ListView chatList;
    EditText inputField;
    Button sendButton;

    ChatBoxAdapter chatBoxAdapter;
    ArrayList<ChatMessage> messageList = new ArrayList<>();

    Contact contact = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_chat_box);

        if (getIntent() != null) {
            // The contact comes from the "contact_object" extra, and every later step reads its id
            // and names, so the activity depends on this extra being present.
            contact = (Contact) getIntent().getSerializableExtra("contact_object");
        }

        // Register to receive messages.
        // We are registering an observer (mMessageReceiver) to receive Intents with the action ActivityHelper.MESSAGE_RECEIVED
        LocalBroadcastManager.getInstance(this).registerReceiver(mMessageReceiver, new IntentFilter(ActivityHelper.MESSAGE_RECEIVED));

        chatList = (ListView) findViewById(R.id.chat_list);
        inputField = (EditText) findViewById(R.id.text_box);
        sendButton = (Button) findViewById(R.id.send_button);

        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String message = inputField.getText().toString();

                // Only an empty box is ignored; text made only of spaces is still sent.
                if (message.equals("")) {
                    return;
                }

                // The message goes to the contact's first listed number, then the list is reloaded
                // from the database and the box is cleared.
                Pjsua2Manager.getInstance().sendInstantMessage(contact.id, contact.phones.get(0).get("phoneNumber"), message);
                fetchMessagesFromDB();
                inputField.setText("");
            }
        });

        chatBoxAdapter = new ChatBoxAdapter(this, messageList);
        chatList.setAdapter(chatBoxAdapter);
        chatBoxAdapter.notifyDataSetChanged();

        chatList.setDivider(new ColorDrawable(Color.TRANSPARENT));
        // Rows are separated by a transparent gap 10 pixels high.
        chatList.setDividerHeight(10);

        // The last name follows a space, so "Ann" and "Lee" show as "Ann Lee".
        getSupportActionBar().setTitle(contact.firstName + (contact.lastName != null && contact.lastName != "" ? " " + contact.lastName : ""));

        fetchMessagesFromDB();
    }

    @Override
    protected void onResume() {
        super.onResume();
        updateMessageReadCount();
        scrollToBottom();
    }

    @Override
    protected void onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mMessageReceiver);
        super.onDestroy();
    }

    void fetchMessagesFromDB() {
        // The list is cleared and refilled rather than replaced, because the adapter holds this
        // same list object.
        messageList.clear();

        ChatMessageDBClass cmdbc = new ChatMessageDBClass(this);
        messageList.addAll(cmdbc.getAllMessagesOf(contact.id));
        cmdbc.closeDB();

        chatBoxAdapter.notifyDataSetChanged();
    }

    void updateMessageReadCount() {
        ChatMessageDBClass cmdbc = new ChatMessageDBClass(this);
        cmdbc.updateUnreadCountForContact(contact.id);
        cmdbc.closeDB();
    }

    // Handler for received Intents for the "message received" event
    private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Extract data included in the Intent
            String contactId = intent.getStringExtra("contactId");
            Log.d("receiver", "Got message: " + contactId);

            // Broadcasts for other contacts are ignored, so a message in another conversation does
            // not reload this one.
            if (contact.id.equals(contactId)) {
                fetchMessagesFromDB();
            }
        }
    };

    void scrollToBottom() {
        // Scroll List Down
        chatList.post(new Runnable() {
            @Override
            public void run() {
                // Select the last row so it will scroll into view...
                chatList.setSelection(chatList.getCount() - 1);
            }
        });
    }
}
