/*
 * Tracks SIP calls as a static list of MyCall objects next to Pjsua2Manager's currentCall and
 * answers questions across both, such as the call count, conference state and lookup by id. It
 * hands hold, unhold and hangup of every call to Pjsua2Manager. It resolves caller names from the
 * remote SIP URI by trying device contacts, then DeviceIdsDBClass, then the URI's display part. It
 * also posts ongoing and missed call notifications, writes device call log rows and computes
 * durations from elapsed-realtime stamps.
 */
package com.dradalix.pbx.util;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.SystemClock;
import android.provider.BaseColumns;
import android.provider.ContactsContract;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.dradalix.pbx.R;
import com.dradalix.pbx.database.DeviceIdsDBClass;
import com.dradalix.pbx.ui.CallActivity;
import com.dradalix.pbx.ui.MainActivity;
import com.dradalix.pbx.ui.tabs.CallLogFragment;
import com.dradalix.pbx.ui.util.ActivityHelper;

import java.util.ArrayList;

import org.pjsip.pjsua2.CallInfo;

public class CallManager {
    private static final String TAG = "CallManager";
    /**
     * Used as a stack: getLastCall reads the last entry and popCallList removes it. currentCall
     * may or may not also be in it, which is why the counting and full-list helpers check
     * membership.
     */
    private static ArrayList<MyCall> callList = new ArrayList<>();
    public static String CALL_ID = "call_id";
    public static Long conferenceStartTime;
    /**
     * Returns the live shared list, so changes made by callers alter CallManager's state.
     */
    public static ArrayList<MyCall> getCallList() {
        return callList;
    }

    public static void popCallList() {
        final int size = callList.size();
        if (size > 0){
            callList.remove(size - 1);
        }
    }

    public static MyCall getLastCall(){
        if(callList.size() != 0){
            return callList.get(callList.size()-1); //Get last call in the queue
        }else{
            return null;
        }
    }

    /**
     * The size check looks only at callList, so with callList empty it returns false even when
     * currentCall exists. Otherwise it is true if any call in the full list is outside a
     * conference.
     */
    public static boolean hasCallsToMerge() {
        int size = getCallList().size();
        if (size == 0){
            return false;
        }

        boolean hasCallsToMerge = false;

        for (MyCall call : getFullCallList()) {
            if (!call.isInConference) {
                hasCallsToMerge = true;
            }
        }

        return  hasCallsToMerge;
    }

    /**
     * Uses the same early exit as hasCallsToMerge and returns true at the first call found in a
     * conference.
     */
    public static boolean conferenceStarted(){
        int size = getCallList().size();
        if (size == 0){
            return false;
        }

        for (MyCall call : getFullCallList()) {
            if (call.isInConference) {
                return true;
            }
        }

        return  false;
    }

    /**
     * Loops over a fresh copy from getFullCallList, so changes to callList during these calls do
     * not affect the iteration; the same holds for unhold and hangup.
     */
    public static void holdAllCalls(){
        for (MyCall call : getFullCallList()) {
            Pjsua2Manager.getInstance().holdCall(call);
        }
    }

    public static void unholdAllCalls(){
        for (MyCall call : getFullCallList()) {
            Pjsua2Manager.getInstance().unHoldCall(call);
        }
    }

    public static void hangupAllCalls(){
        for (MyCall call : getFullCallList()) {
            Pjsua2Manager.getInstance().hangupCall(call);
        }
    }

    /**
     * currentCall adds one only when it is not already in callList: two listed calls plus a
     * separate currentCall give 3, and 2 if currentCall is one of them.
     */
    public static int numberOfCalls(){
        int callsInProgress = 0;
        if (Pjsua2Manager.getInstance().currentCall != null && !callList.contains(Pjsua2Manager.getInstance().currentCall)) {
            callsInProgress = 1;
        }
        return callsInProgress + callList.size();
    }

    // get the contact display name from contact number if match
    public static String getContactDisplayNameByNumber(String number, Context context) {
        // The phone lookup matches the encoded number against device contacts; the result stays an
        // empty string when the cursor is null or has no rows.
        Uri uri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(number));
        String name = "";

        ContentResolver contentResolver = context.getContentResolver();
        Cursor contactLookup = contentResolver.query(uri, new String[] {BaseColumns._ID, ContactsContract.PhoneLookup.DISPLAY_NAME}, null, null, null);

        try {
            if (contactLookup != null && contactLookup.getCount() > 0) {
                // From the cursor's start position this moves to the first row, so only the first
                // match is used.
                contactLookup.moveToNext();
                name = contactLookup.getString(contactLookup.getColumnIndex(ContactsContract.Data.DISPLAY_NAME));
            }
        } finally {
            if (contactLookup != null) {
                contactLookup.close();
            }
        }

        return name;
    }

    public static String getCallerName(CallInfo callInfo, Context context){
        String callerNumber = getCallerNumber(callInfo);
        if ("*98".equals(callerNumber)){
            return "Voicemail";
        }

        String name = getContactDisplayNameByNumber(callerNumber, context);
        if("".equals(name)){
            // Falls back to names stored in DeviceIdsDBClass only when device contacts gave none,
            // and closes that database right after the lookup.
            DeviceIdsDBClass ids = new DeviceIdsDBClass(context);
            name = ids.getContactName(callerNumber);
            ids.closeDB();
        }

        if("".equals(name) && callerHasName(callInfo)){ //The remote device has set their caller id details
            // Takes the display name before "sip:", e.g. "\"Reception\" <sip:101@host>" gives
            // Reception, and "<sip:101@host>" gives "".
            return callInfo.getRemoteUri().split("sip:")[0].replace("\"", "").replace("<", "").trim();
        }

        return name;
    }

    /**
     * Takes the text between the first sip: and the following @, e.g. "Reception" <sip:101@host>
     * gives 101. A URI with no sip: makes the index 1 access throw ArrayIndexOutOfBoundsException.
     */
    public static String getCallerNumber(CallInfo callInfo){
        return callInfo.getRemoteUri().split("sip:")[1].split("@")[0];
    }

    /**
     * Any text before sip: counts, including a lone <: <sip:101@host> splits to < and gives true,
     * after which getCallerName strips it to an empty name.
     */
    public static boolean callerHasName(CallInfo callInfo){
        return callInfo.getRemoteUri().split("sip:")[0].length() != 0;
    }

    /**
     * Checks currentCall first, then callList in order, and returns null when no call has that id.
     */
    public static MyCall findCallWithId(int id){

        if(Pjsua2Manager.getInstance().currentCall != null && Pjsua2Manager.getInstance().currentCall.getId() == id){
            return Pjsua2Manager.getInstance().currentCall;
        }

        for (MyCall call : getCallList()) {
            if(call.getId() == id){
                return call;
            }
        }

        return  null;
    }

    public static void makeOngoingCallNotification(Context context, MyCall call){
        CallInfo ci = null;
        // getInfo may throw; the exception is printed and no notification is posted.
        try {
            ci = call.getInfo();
        } catch (Exception e){
            e.printStackTrace();
        }

        if (ci != null){
            String callerNumber = CallManager.getCallerNumber(ci);
            makeOngoingCallNotification(context, call.getId(), callerNumber);
        }
    }

    public static void makeConferenceNotification(Context context){
        // The id -1 serves as notification id, PendingIntent request code and CALL_ID extra, so
        // each conference notification replaces the previous one.
        makeOngoingCallNotification(context, -1, "Conference call");
    }

    /**
     * The call id is both the PendingIntent request code and the notification id, so each call
     * keeps its own notification and a repeat for the same id replaces it. FLAG_UPDATE_CURRENT
     * refreshes the extras of an existing matching PendingIntent.
     */
    public static void  makeOngoingCallNotification(Context context, int id, String callerNumber){
        Intent intent = new Intent(context, CallActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.putExtra(CALL_ID, id);

        PendingIntent pendingIntent = PendingIntent.getActivity(context, id, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        NotificationCompat.Builder builder =
                new NotificationCompat.Builder(context)
                        .setSmallIcon(R.mipmap.ic_launcher)
                        .setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.mipmap.ic_launcher))
                        .setColor(Color.BLUE)
                        .setContentTitle("Ongoing call")
                        .setContentText(callerNumber)
                        .setOngoing(true)
                        .setContentIntent(pendingIntent);


        Notification notification = builder.build();
        NotificationManager mNotificationManager =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        mNotificationManager.notify(id, notification);
    }

    public static void makeMissedCallNotification(Context context, String callerString){
        // Dismissing the notification broadcasts notification_cancelled to
        // NotificationCancelBroadcast, which resets the missed call count.
        Intent deleteIntent = new Intent(context, NotificationCancelBroadcast.class);
        deleteIntent.setAction("notification_cancelled");
        PendingIntent pendingDeleteIntent = PendingIntent.getBroadcast(context, 0, deleteIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        Intent intent = new Intent(context, MainActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.setAction(Long.toString(System.currentTimeMillis())); //unique action keeps each PendingIntent distinct
        intent.putExtra("selected_tab", 1);

        // A fixed request code and notification id mean each new missed call replaces the previous
        // notification instead of adding another.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, CallLogFragment.CALL_LOG_NOTIF_ID, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        NotificationCompat.Builder builder =
                new NotificationCompat.Builder(context)
                        .setSmallIcon(R.mipmap.ic_launcher)
                        .setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.mipmap.ic_launcher))
                        .setColor(Color.BLUE)
                        .setContentTitle(callerString)
                        .setOngoing(false)
                        .setAutoCancel(true)
                        .setContentIntent(pendingIntent)
                        .setDeleteIntent(pendingDeleteIntent);


        Notification notification = builder.build();
        NotificationManager mNotificationManager =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        mNotificationManager.notify(CallLogFragment.CALL_LOG_NOTIF_ID, notification);
    }

    /**
     * Writes one row to the system call log with the current wall-clock time, NEW set to 1 and an
     * empty cached label; the insert needs call log write permission at runtime.
     */
    public static void insertCallToDeviceCallList( ContentResolver cr, String name, String phone, int durationInSeconds, int callType){// callType {1:incoming, 2:outgoing, 3:missed}
        ContentValues values = new ContentValues();
        values.put(android.provider.CallLog.Calls.NUMBER, phone);
        values.put(android.provider.CallLog.Calls.DATE, System.currentTimeMillis());
        values.put(android.provider.CallLog.Calls.DURATION, durationInSeconds);
        values.put(android.provider.CallLog.Calls.TYPE, callType);
        values.put(android.provider.CallLog.Calls.NEW, 1);
        values.put(android.provider.CallLog.Calls.CACHED_NAME, name);
        values.put(android.provider.CallLog.Calls.CACHED_NUMBER_TYPE, 0);
        values.put(android.provider.CallLog.Calls.CACHED_NUMBER_LABEL, "");
        Log.d(TAG, "Inserting call log placeholder for " + phone);
        cr.insert(android.provider.CallLog.Calls.CONTENT_URI, values);
    }

    /**
     * connectTimeStamp must come from SystemClock.elapsedRealtime. For example, connected at
     * 1,000,000 and now 1,065,500 gives 65,500 ms, which rounds down to 65 s. The cast applies to
     * the millisecond difference before dividing, so that difference must fit in an int.
     */
    public static int durationOfCallInSeconds(long connectTimeStamp){
        long currentTimeStamp = SystemClock.elapsedRealtime();
        long callDuration = currentTimeStamp-connectTimeStamp; // returned in milli seconds
        int duration = (int) callDuration/1000; //timestamp for android start at boot
        return duration;
    }

    /**
     * Copies callList and appends currentCall at the end when it is not already present, so
     * currentCall is never listed twice and callers may change the copy freely.
     */
    public static ArrayList<MyCall> getFullCallList() {
        ArrayList<MyCall> returnCalls = new ArrayList<>();
        returnCalls.addAll(CallManager.getCallList());
        if (Pjsua2Manager.getInstance().currentCall != null && !returnCalls.contains(Pjsua2Manager.getInstance().currentCall)) {
            returnCalls.add(Pjsua2Manager.getInstance().currentCall);
        }
        return returnCalls;
    }

    public static class NotificationCancelBroadcast extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Acts only on the action set by makeMissedCallNotification's delete intent, resetting
            // the missed call count to 0.
            if("notification_cancelled".equals(intent.getAction())){
                ActivityHelper.setMissedCallCount(0);
            }
        }
    }
}
