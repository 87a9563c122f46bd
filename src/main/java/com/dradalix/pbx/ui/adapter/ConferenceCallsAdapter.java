/*
 * Lists the calls in a conference, each row showing the caller's number and an end-call button.
 * The button hands its row's call back to the hosting activity's hangupCall, so the Activity
 * passed in must be a ConferenceListActivity. Otherwise the cast fails when the button is clicked.
 */
package com.dradalix.pbx.ui.adapter;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.dradalix.pbx.R;
import com.dradalix.pbx.ui.ConferenceListActivity;
import com.dradalix.pbx.util.CallManager;
import com.dradalix.pbx.util.MyCall;

import java.util.ArrayList;

public class ConferenceCallsAdapter extends BaseAdapter {
    Activity activity;
    ArrayList<MyCall> callList;
    private LayoutInflater inflater;

    public ConferenceCallsAdapter(Activity activity, ArrayList<MyCall> callList){
        this.activity = activity;
        this.callList = callList;
    }

    @Override
    public int getCount() {
        return callList.size();
    }

    @Override
    public Object getItem(int i) {
        return callList.get(i);
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(int i, View convertView, ViewGroup viewGroup) {
        if(inflater == null)
            inflater = (LayoutInflater)activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        CallViewHolder viewHolder;

        View callView;

        if(convertView == null || !(convertView.getTag() instanceof  CallViewHolder)) {

            callView = inflater.inflate(R.layout.conference_list_row, viewGroup, false);
            viewHolder = new CallViewHolder(callView);

            callView.setTag(viewHolder);
        }
        else {
            // Unlike the other adapters, a reused row is taken from the holder's stored view
            // rather than from convertView itself.
            viewHolder = (CallViewHolder)convertView.getTag();
            callView = viewHolder.view;
        }

        final MyCall call = callList.get(i);

        prepareCallView(callView,call);

        return callView;
    }


    /**
     * The caller number is read from the call's info through CallManager each time the row is
     * bound.
     */
    private void prepareCallView(View callView, final MyCall call) {
        TextView number = (TextView) callView.findViewById(R.id.number_field);

        ImageView endCallButton = (ImageView) callView.findViewById(R.id.end_call);

        try {
            // If reading the caller number throws, the error is printed and the row is still
            // bound, hang-up button included, with no number shown.
            number.setText((CallManager.getCallerNumber(call.getInfo())));
        } catch (Exception e) {
            e.printStackTrace();
            number.setText("");
        }

        // A new listener is set on every bind, so a recycled row always hangs up the call it
        // currently shows, not one it showed earlier.
        endCallButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ((ConferenceListActivity) activity).hangupCall(call);
            }
        });
    }

    private static class CallViewHolder{
        public View view;

        public CallViewHolder(){

        }

        public CallViewHolder(View view){
            this.view = view;
        }
    }
}
