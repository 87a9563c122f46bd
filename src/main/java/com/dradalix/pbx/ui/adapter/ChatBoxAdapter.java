/*
 * Shows chat messages as bubbles, using one layout for remote messages and another for the user's
 * own. A message's isRemote flag picks the layout. The class of the view holder in a row's tag
 * records which layout that row holds, so a recycled row is reused only for a message from the
 * same side. Both binders put the message text and the formatted time into the same two view ids.
 */
package com.dradalix.pbx.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.dradalix.pbx.R;
import com.dradalix.pbx.ui.util.ActivityHelper;
import com.dradalix.pbx.ui.util.Model.ChatMessage;

import java.util.ArrayList;

public class ChatBoxAdapter extends BaseAdapter {
    private static final String TAG = "ChatBoxAdapter";
    Context context;
    ArrayList<ChatMessage> chatMessages;
    private LayoutInflater inflater;


    public ChatBoxAdapter(Context context, ArrayList<ChatMessage> chatMessages) {
        this.context = context;
        this.chatMessages = chatMessages;
    }

    @Override
    public int getCount() {
        return chatMessages.size();
    }

    @Override
    public Object getItem(int i) {
        return chatMessages.get(i);
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(int i, View convertView, ViewGroup viewGroup) {
        // The inflater is created on the first row and reused after that.
        if (inflater == null) {
            inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        // Remote messages get the left-hand layout and local messages the right-hand one.
        if (chatMessages.get(i).isRemote) {
            // A recycled view holding the other side's layout fails this tag check and is
            // replaced, so a bubble never shows in the wrong layout.
            if (convertView == null || !(convertView.getTag() instanceof ChatFromViewHolder)) {
                convertView = inflater.inflate(R.layout.chat_item_left, viewGroup, false);
                convertView.setTag(new ChatFromViewHolder(convertView));
            }
            prepareFromChatView(convertView, chatMessages.get(i));
        } else {
            if (convertView == null || !(convertView.getTag() instanceof ChatSelfViewHolder)) {
                convertView = inflater.inflate(R.layout.chat_item_right, viewGroup, false);
                convertView.setTag(new ChatSelfViewHolder(convertView));
            }
            prepareSelfChatView(convertView, chatMessages.get(i));
        }

        return convertView;

    }

    /**
     * The timestamp goes through ActivityHelper.getDateForChatListItem, the same formatter the
     * chat list uses.
     */
    private void prepareFromChatView(View convertView, ChatMessage chatMessage) {
        TextView message = (TextView) convertView.findViewById(R.id.txtMsg);
        TextView time = (TextView) convertView.findViewById(R.id.time_field);

        message.setText(chatMessage.message);
        time.setText(ActivityHelper.getDateForChatListItem(chatMessage.date));
    }

    private void prepareSelfChatView(View convertView, ChatMessage chatMessage) {
        TextView message = (TextView) convertView.findViewById(R.id.txtMsg);
        TextView time = (TextView) convertView.findViewById(R.id.time_field);


        message.setText(chatMessage.message);
        time.setText(ActivityHelper.getDateForChatListItem(chatMessage.date));
    }

    /**
     * The two holder classes differ only in type, and that difference is what tells the two
     * layouts apart when rows are recycled.
     */
    public static class ChatFromViewHolder {
        public View view;

        public ChatFromViewHolder() {

        }

        public ChatFromViewHolder(View view) {
            this.view = view;
        }
    }

    public static class ChatSelfViewHolder {
        public View view;
        public ChatSelfViewHolder() {

        }

        public ChatSelfViewHolder(View view) {
            this.view = view;
        }
    }
}
