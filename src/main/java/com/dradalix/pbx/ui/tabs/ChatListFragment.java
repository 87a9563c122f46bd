/*
 * Builds the conversation list by reading every company contact from CompanyContactsDBClass and
 * keeping those with a nonzero update time. Each kept contact is paired with its last message and
 * unread count from ChatMessageDBClass. The list is rebuilt on every resume and on every local
 * MESSAGE_RECEIVED broadcast, and the receiver is registered from onViewCreated until
 * onDestroyView. Tapping a row or choosing a contact in ChatContactListActivity both end in
 * openChat, which starts ChatBoxActivity with the contact as an extra.
 */
package com.dradalix.pbx.ui.tabs;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.dradalix.pbx.R;
import com.dradalix.pbx.database.ChatMessageDBClass;
import com.dradalix.pbx.database.CompanyContactsDBClass;
import com.dradalix.pbx.ui.ChatBoxActivity;
import com.dradalix.pbx.ui.ChatContactListActivity;
import com.dradalix.pbx.ui.adapter.ChatListAdapter;
import com.dradalix.pbx.ui.contactSegments.CompanyContactsFragment;
import com.dradalix.pbx.ui.util.ActivityHelper;
import com.dradalix.pbx.ui.util.Model.ChatListDetail;
import com.dradalix.pbx.ui.util.Model.ChatMessage;
import com.dradalix.pbx.ui.util.Model.Contact;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

/**
 * Lists the conversations with company contacts, newest first. A contact has a conversation once
 * its update time is set, which saveChatMessage does with each message's date.
 */
public class ChatListFragment extends Fragment {
    private static final String TAG = "ChatListFragment";
    /**
     * Request code for the contact picker; onActivityResult ignores results that carry any other
     * code.
     */
    private static final int NEW_CHAT_REQUEST = 1;

    ListView chatList;
    View newChatButton;
    ChatListAdapter chatListAdapter;
    ArrayList<ChatListDetail> chatDetails = new ArrayList<>();

    public ChatListFragment() {
        // Required empty public constructor
    }

    public static ChatListFragment newInstance() {
        ChatListFragment fragment = new ChatListFragment();
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_chat_list, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        chatList = (ListView) view.findViewById(R.id.chat_list);
        newChatButton = view.findViewById(R.id.new_chat_button);

        chatListAdapter = new ChatListAdapter(getActivity(), chatDetails);
        chatList.setAdapter(chatListAdapter);

        chatList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The row itself is the contact; ChatListDetail extends Contact.
                openChat(chatDetails.get(position));
            }
        });

        newChatButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), ChatContactListActivity.class);
                ActivityHelper.activityTransition = true;
                // Started through the fragment's own startActivityForResult, so the result returns
                // to this fragment's onActivityResult with NEW_CHAT_REQUEST.
                startActivityForResult(intent, NEW_CHAT_REQUEST);
            }
        });

        // Paired with the unregistration in onDestroyView.
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mMessageReceiver, new IntentFilter(ActivityHelper.MESSAGE_RECEIVED));
    }

    @Override
    public void onResume() {
        super.onResume();
        fetchChatsFromDB();
    }

    @Override
    public void onDestroyView() {
        // Unregistered with the same receiver object and activity that were used to register it,
        // so after this no broadcast triggers a reload.
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mMessageReceiver);
        super.onDestroyView();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // The picker returns the chosen contact's id; the full Contact comes from the database.
        if (requestCode == NEW_CHAT_REQUEST && resultCode == Activity.RESULT_OK) {
            // The picker's RESULT_OK intent carries the chosen contact's id as the string extra
            // "result".
            String contactId = data.getStringExtra("result");

            CompanyContactsDBClass ccdbc = new CompanyContactsDBClass(getActivity());
            ArrayList<Contact> contacts = ccdbc.getAllContacts();
            ccdbc.closeDB();

            // This is a linear scan over all stored contacts. If no stored contact has the
            // returned id, no chat is opened.
            for (Contact contact : contacts) {
                if (contact.id.equals(contactId)) {
                    openChat(contact);
                    break;
                }
            }
        }
    }

    void openChat(Contact contact) {
        Intent intent = new Intent(getActivity(), ChatBoxActivity.class);
        // The whole Contact goes into the intent, so a ChatListDetail row is passed the same way
        // as a plain Contact from the picker.
        intent.putExtra(CompanyContactsFragment.CONTACT_OBJECT, contact);
        ActivityHelper.startActivity(getActivity(), intent);
    }

    /**
     * Refills chatDetails in place, since the adapter holds the same list.
     */
    void fetchChatsFromDB() {
        chatDetails.clear();

        CompanyContactsDBClass ccdbc = new CompanyContactsDBClass(getActivity());
        ArrayList<Contact> contacts = ccdbc.getAllContacts();
        ccdbc.closeDB();

        // One message database is opened for the whole loop and closed only after it, instead of
        // once per contact.
        ChatMessageDBClass cmdbc = new ChatMessageDBClass(getActivity());
        for (Contact contact : contacts) {
            // An update time of 0 means no message was ever stored for this contact.
            if (contact.lastUpdated == 0) {
                continue;
            }

            // The update time is the last message's date, which finds that message.
            ChatMessage lastMessage = cmdbc.getMessageOf(contact.id, contact.lastUpdated);

            ChatListDetail chatDetail = new ChatListDetail();
            chatDetail.id = contact.id;
            chatDetail.firstName = contact.firstName;
            chatDetail.lastName = contact.lastName;
            chatDetail.phones = contact.phones;
            chatDetail.devices = contact.devices;
            chatDetail.lastUpdated = contact.lastUpdated;
            chatDetail.message = lastMessage.message;
            // Counted with its own query, one per contact, apart from the last-message lookup.
            chatDetail.unReadCount = cmdbc.getUnreadCountForContact(contact.id);
            chatDetails.add(chatDetail);
        }
        cmdbc.closeDB();

        // Newest conversation first
        Collections.sort(chatDetails, new Comparator<ChatListDetail>() {
            @Override
            public int compare(ChatListDetail a, ChatListDetail b) {
                // Comparing b to a gives descending order; update times 100, 300 and 200 sort as
                // 300, 200, 100.
                return b.lastUpdated.compareTo(a.lastUpdated);
            }
        });

        // Needed because the list was changed in place; without it the ListView keeps showing the
        // old rows.
        chatListAdapter.notifyDataSetChanged();
    }

    // Handler for received Intents for the "message received" event
    private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Each broadcast reloads everything from both databases instead of adding only the new
            // message to the list.
            fetchChatsFromDB();
        }
    };
}
