/*
 * Lists chat contacts, showing each contact's name and extension number in a row inflated from the
 * chat-contact layout. A recycled view is reused when its tag is a ChatContactViewHolder.
 * Otherwise a new row is inflated and tagged. The row's two text fields are then looked up by id
 * and filled from the contact at that position.
 */
package com.dradalix.pbx.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.dradalix.pbx.R;
import com.dradalix.pbx.ui.util.Model.SimpleContact;

import java.util.ArrayList;

public class ChatContactAdapter extends BaseAdapter {

    private static final String TAG = "ChatContactAdapter";
    /**
     * The empty list from the initializer is replaced by the constructor's argument, so the
     * adapter reads the caller's list.
     */
    ArrayList<SimpleContact> contactsList = new ArrayList<>();
    Context context;
    LayoutInflater inflater;

    public ChatContactAdapter(Context context, ArrayList<SimpleContact> contactsList) {
        this.context = context;
        this.contactsList = contactsList;
    }

    @Override
    public int getCount() {
        return contactsList.size();
    }

    @Override
    public Object getItem(int position) {
        return contactsList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup viewGroup) {
        if (inflater == null) {
            inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        // The holder is only created and stored in the tag for new rows. It is not read back, so
        // binding looks the views up again.
        ChatContactViewHolder viewHolder;
        if (convertView == null || !(convertView.getTag() instanceof ChatContactViewHolder)) {
            convertView = inflater.inflate(R.layout.chat_contact_item, viewGroup, false);
            viewHolder = new ChatContactViewHolder(convertView);
            convertView.setTag(viewHolder);
        }

        prepareChatContactItem(convertView, contactsList.get(position));

        return convertView;
    }

    /**
     * The contact's number field is shown in the view with the extension id.
     */
    private void prepareChatContactItem(View chatContactItem, SimpleContact contact) {
        TextView name = (TextView) chatContactItem.findViewById(R.id.contact_name);
        TextView number = (TextView) chatContactItem.findViewById(R.id.extension);

        name.setText(contact.name);
        number.setText(contact.number);

    }

    private static class ChatContactViewHolder {
        public View view;

        public ChatContactViewHolder() {
        }

        public ChatContactViewHolder(View view) {
            this.view = view;
        }
    }
}
