/*
 * Turns a list of call records into list rows and offers two contacts-provider lookups. getView
 * reuses a recycled row when its tag marks it as a call-log row, and otherwise inflates a new one.
 * prepareLogView then fills the number, the name, a date line with an optional duration, and a
 * call-type icon. fetchContactIdFromPhoneNumber resolves a phone number to a contact id string
 * through the phone lookup table. getPhotoUri checks that a photo data row exists for a contact id
 * before building that contact's photo URI.
 */
package com.dradalix.pbx.ui.adapter;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.CallLog;
import android.provider.ContactsContract;
import android.support.v4.content.ContextCompat;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.dradalix.pbx.R;
import com.dradalix.pbx.ui.util.Model.CallDetail;

import java.util.ArrayList;
import java.util.Date;
import java.util.concurrent.TimeUnit;

public class CallLogAdapter extends BaseAdapter {

    private static final String TAG = "CallLogAdapter";
    Context context;
    ArrayList<CallDetail> callDetails;
    private LayoutInflater inflater;


    public CallLogAdapter(Context context, ArrayList<CallDetail> callDetails) {
        this.context = context;
        this.callDetails = callDetails;
    }

    @Override
    public int getCount() {
        return callDetails.size();
    }

    @Override
    public Object getItem(int i) {
        return callDetails.get(i);
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(int i, View convertView, ViewGroup viewGroup) {
        // The inflater is fetched from the context on the first getView call and kept for every
        // later row.
        if (inflater == null) {
            inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        // A recycled view is reused only if its tag is a LogViewHolder; any other view is dropped
        // and a fresh row is inflated and tagged. The holder keeps no child views, so the children
        // are looked up again on every bind.
        if (convertView == null || !(convertView.getTag() instanceof LogViewHolder)) {
            convertView = inflater.inflate(R.layout.call_log_item, viewGroup, false);
            convertView.setTag(new LogViewHolder(convertView));
        }

        prepareLogView(convertView, callDetails.get(i));

        return convertView;
    }

    /**
     * Looks up the four child views by id on each call and overwrites all text, so a reused row
     * carries no stale text.
     */
    private void prepareLogView(View convertView, CallDetail callDetail) {
        TextView number = (TextView) convertView.findViewById(R.id.number_field);
        TextView name = (TextView) convertView.findViewById(R.id.name_field);
        TextView dateTime = (TextView) convertView.findViewById(R.id.time_field);
        ImageView callType = (ImageView) convertView.findViewById(R.id.call_type);

        number.setText(callDetail.phNumber);

        name.setText(callDetail.name);

        // callDuration is parsed as whole seconds, and parseInt throws on text that is not a
        // number. For 75 seconds the line ends with ", 01:15"; a zero duration adds nothing,
        // because formatDuration returns "0" for it.
        String dur = "";
        if ("0" != (formatDuration(Integer.parseInt(callDetail.callDuration))))
            dur = ", " + formatDuration(Integer.parseInt(callDetail.callDuration));
        dateTime.setText(formatDate(callDetail.callDayTime) + dur);


        // Only the incoming, outgoing and missed types set an icon. Any other type leaves the
        // ImageView showing whatever drawable it already had.
        switch (callDetail.callType) {
            case CallLog.Calls.INCOMING_TYPE:
                callType.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.icon_incoming));
                break;
            case CallLog.Calls.OUTGOING_TYPE:
                callType.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.icon_outgoing));
                break;

            case CallLog.Calls.MISSED_TYPE:
                callType.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.icon_missedcall));
                break;
        }
    }

    /**
     * Builds a month name, two-digit day and four-digit year, then " at ", then the 12-hour time
     * with an AM/PM marker. It uses the static format of android.text.format.DateFormat through an
     * instance.
     */
    private String formatDate(Date d) {

        DateFormat date = new DateFormat();
        return date.format("MMMM dd, yyyy", d) + " at " + date.format("hh:mm a", d);
    }

    /**
     * Converts seconds to milliseconds, then takes whole hours and whole minutes off in turn. For
     * 3725 seconds this gives 3725000 ms, which is 1 hour with 125000 left, then 2 minutes with
     * 5000 left, then 5 seconds, so the result is "01:02:05".
     */
    private String formatDuration(int duration) {
        duration = duration * 1000;
        long hours = TimeUnit.MILLISECONDS.toHours(duration);
        duration -= TimeUnit.HOURS.toMillis(hours);

        long mins = TimeUnit.MILLISECONDS.toMinutes(duration);
        duration -= TimeUnit.MINUTES.toMillis(mins);

        long secs = TimeUnit.MILLISECONDS.toSeconds(duration);

        // Under an hour the hours part is dropped, so 75 seconds becomes "01:15". Zero seconds
        // gives "0", which the caller treats as no duration.
        if (hours == 0 && (mins != 0 || secs != 0)) {
            return String.format("%02d", mins) + ":" + String.format("%02d", secs);
        }
        else if(hours == 0 && mins == 0 && secs == 0)
        {
            return "0";
        }
        else {
            return String.format("%02d", hours) + ":" + String.format("%02d", mins) + ":" + String.format("%02d", secs);
        }
    }

    /**
     * Returns null when no photo row exists, when the query returns a null cursor, or when the
     * query throws. Otherwise it returns the contact's URI with the photo directory path appended.
     */
    public Uri getPhotoUri(long contactId) {
        ContentResolver contentResolver = context.getContentResolver();

        try {
            // The numeric id is concatenated straight into the selection, together with a filter
            // on the photo MIME type. The cursor is only tested for a first row and is never read.
            Cursor cursor = contentResolver
                    .query(ContactsContract.Data.CONTENT_URI,
                            null,
                            ContactsContract.Data.CONTACT_ID
                                    + "="
                                    + contactId
                                    + " AND "
                                    + ContactsContract.Data.MIMETYPE
                                    + "='"
                                    + ContactsContract.CommonDataKinds.Photo.CONTENT_ITEM_TYPE
                                    + "'", null, null);

            if (cursor != null) {
                if (!cursor.moveToFirst()) {
                    cursor.close();
                    return null; // no photo
                }
                cursor.close();
            } else {
                return null; // error in cursor process
            }

        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }

        Uri person = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, contactId);
        return Uri.withAppendedPath(person, ContactsContract.Contacts.Photo.CONTENT_DIRECTORY);

    }

    /**
     * Queries the phone-lookup filter URI with the URI-encoded number and walks every matching
     * row. The id of the last row wins, and "" is returned when nothing matches or the cursor is
     * null.
     */
    public String fetchContactIdFromPhoneNumber(String phoneNumber) {
        String contactId = "";
        Uri uri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI,
                Uri.encode(phoneNumber));
        ContentResolver contentResolver = context.getContentResolver();
        Cursor cursor =
                contentResolver.query(
                        uri,
                        new String[]{ContactsContract.Data.DISPLAY_NAME,
                                ContactsContract.Contacts._ID},
                        null, null, null);
        if (cursor != null && cursor.moveToFirst()) {
            do {
                contactId = cursor
                        .getString(cursor.getColumnIndex(ContactsContract.Contacts._ID));
            } while (cursor.moveToNext());
        }
        if (cursor != null) {
            cursor.close();
        }
        return contactId;
    }

    /**
     * Serves only as a tag marking a view as a call-log row, so getView knows it can reuse it.
     */
    private static class LogViewHolder {
        public View view;

        public LogViewHolder() {
        }

        public LogViewHolder(View view) {
            this.view = view;
        }
    }


}
