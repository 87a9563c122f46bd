/*
 * Renders the chat list: each row shows the contact's full name, a last-updated time, the latest
 * message and an unread-count badge. Rows are recycled when their tag is a ChatItemViewHolder.
 * Every bind resets the badge's visibility before deciding whether to show it, so a recycled row
 * never keeps an earlier row's state.
 */
package com.dradalix.pbx.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.dradalix.pbx.R;
import com.dradalix.pbx.ui.util.ActivityHelper;
import com.dradalix.pbx.ui.util.Model.ChatListDetail;

import java.util.ArrayList;

public class ChatListAdapter extends BaseAdapter {

    private static final String TAG = "ChatListAdapter";
    Context context;
    ArrayList<ChatListDetail> chatDetails;
    private LayoutInflater inflater;


    public ChatListAdapter(Context context, ArrayList<ChatListDetail> chatDetails) {
        this.context = context;
        this.chatDetails = chatDetails;
    }

    @Override
    public int getCount() {
        return chatDetails.size();
    }

    @Override
    public Object getItem(int position) {
        return chatDetails.get(position);
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup viewGroup) {
        if (inflater == null) {
            inflater =
                    (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }
        if (convertView == null || !(convertView.getTag() instanceof ChatItemViewHolder)) {
            convertView = inflater.inflate(R.layout.chat_list_item, viewGroup, false);
            convertView.setTag(new ChatItemViewHolder(convertView));
        }


        prepareChatItemView(convertView, chatDetails.get(position));

        return convertView;
    }

    private void prepareChatItemView(View convertView, ChatListDetail chatDetail) {
        TextView name = (TextView) convertView.findViewById(R.id.contact_name);
        TextView lastUpdated = (TextView) convertView.findViewById(R.id.time_field);
        TextView message = (TextView) convertView.findViewById(R.id.message_field);
        FrameLayout indicator_view_layout =
                (FrameLayout) convertView.findViewById(R.id.indicator_view_layout);
        View indicator_view = convertView.findViewById(R.id.indicator_view);
        TextView count_label = (TextView) convertView.findViewById(R.id.count_label);

        // The last name is appended after a space only when it is non-null and not the same object
        // as the empty literal.
        name.setText(
                chatDetail.firstName +
                        ((chatDetail.lastName != null && chatDetail.lastName != "") ? " " + chatDetail.lastName : ""));
        // A lastUpdated of 0 shows no time at all; any other value is formatted by ActivityHelper.
        lastUpdated.setText(((chatDetail.lastUpdated != 0) ? (ActivityHelper.getDateForChatListItem(chatDetail.lastUpdated)) : ""));
        message.setText(chatDetail.message);

        // Both indicator views are made visible first, because a recycled row may have had its
        // badge hidden during an earlier bind.
        indicator_view.setVisibility(View.VISIBLE);
        indicator_view_layout.setVisibility(View.VISIBLE);

        // Counts from 1 to 999 are shown as they are, and 1000 or more shows "999+", so 1500
        // becomes "999+". Zero or a negative count makes the badge layout INVISIBLE, which keeps
        // its space in the row, and sets the label to "0".
        if (chatDetail.unReadCount > 0 && chatDetail.unReadCount < 1000) {
            count_label.setText(String.valueOf(chatDetail.unReadCount));
        } else if (chatDetail.unReadCount >= 1000) {
            count_label.setText("999+");
        } else {
            indicator_view_layout.setVisibility(View.INVISIBLE);
            count_label.setText("0");
        }
    }

    private static class ChatItemViewHolder {


        public View view;

        public ChatItemViewHolder() {

        }

        public ChatItemViewHolder(View view) {
            this.view = view;
        }
    }
}
