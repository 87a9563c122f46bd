/*
 * Static helpers shared by the app's screens, with all state held in static fields. It keeps one
 * shared progress dialog and an activity-transition flag, shows alerts, toggles mute and speaker
 * or Bluetooth audio routing, and parks existing calls before a new one starts. Most remaining
 * methods are getter and setter pairs over AppController's secure storage, each tied to a string
 * key field. Boolean settings are written as "1" or "0" and read back as true only for "1". It
 * also maps dial pad positions to characters and drawables, finds a local IPv4 address and formats
 * message timestamps.
 */
package com.dradalix.pbx.ui.util;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.text.format.DateFormat;
import android.util.Log;
import android.widget.ImageButton;

import com.dradalix.pbx.AppController;
import com.dradalix.pbx.R;
import com.dradalix.pbx.util.CallManager;
import com.dradalix.pbx.util.MyCall;
import com.dradalix.pbx.util.Pjsua2Manager;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Calendar;
import java.util.Enumeration;

public class ActivityHelper {

    /**
     * The single progress dialog shared by every caller; showLoading replaces it and endLoading
     * dismisses it, so these methods keep at most one loading dialog on screen.
     */
    public static ProgressDialog pDialog;
    /**
     * Set to true by startActivity; no method here sets it back to false, so whoever reads it must
     * clear it.
     */
    public static boolean activityTransition = false;

    /**
     * The flag is set before startActivity because the launch is asynchronous, so it is already
     * true when the current activity starts pausing.
     */
    public static void startActivity(Context activityContext, Intent intent) {
        activityTransition = true;
        activityContext.startActivity(intent);
    }

    /**
     * Any dialog still showing is dismissed and dropped before a new one is built for c, so
     * repeated calls never stack dialogs.
     */
    public static void showLoading(Context c) {

        if (pDialog != null && pDialog.isShowing()) {
            pDialog.dismiss();
            pDialog = null;
        }

        pDialog = new ProgressDialog(c);
        pDialog.setMessage("Loading...");
        pDialog.show();
    }

    /**
     * Dismisses only a showing dialog and keeps the reference, so a later showLoading finds it not
     * showing and simply replaces it.
     */
    public static void endLoading() {
        if (pDialog != null && pDialog.isShowing())
            pDialog.dismiss();
    }

    /**
     * The OK button has no listener, so pressing it only closes the dialog.
     */
    public static void showAlert(Context context, String title, String message) {
        new AlertDialog.Builder(context, R.style.AlertDialogTheme)
                .setTitle(title)
                .setMessage(message)
                .setIcon(android.R.drawable.ic_dialog_alert)
                .setPositiveButton(R.string.alert_ok, null)
                .show();
    }

    /**
     * The button's state is flipped first and that new state becomes the mute state, so the
     * selection is the only record here of whether all calls are muted.
     */
    public static void muteButtonClicked(ImageButton muteButton) {
        muteButton.setSelected(!muteButton.isSelected());

        if (muteButton.isSelected()) {
            Pjsua2Manager.getInstance().muteAllCalls(true);
        } else {
            Pjsua2Manager.getInstance().muteAllCalls(false);
        }
    }

    /**
     * Same toggle pattern as muteButtonClicked, with the new selected state passed to
     * setSpeakerOn.
     */
    public static void speakerButtonClicked(ImageButton speakerButton, Context context) {
        speakerButton.setSelected(!speakerButton.isSelected());

        if (speakerButton.isSelected()) {
            setSpeakerOn(context, true);
        } else {
            setSpeakerOn(context, false);
        }
    }

    public static void setSpeakerOn(Context context, boolean on) {
        AudioManager audioManager = (AudioManager)
                context.getSystemService(Context.AUDIO_SERVICE);
        // Communication mode is set whether the speaker is turned on or off, before the
        // speakerphone flag is changed.
        audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
        audioManager.setSpeakerphoneOn(on);
    }

    public static void setBluetoothDeviceOn(Context context, boolean on) {
        AudioManager audioManager = (AudioManager)
                context.getSystemService(Context.AUDIO_SERVICE);
        // Turning on sets communication mode, starts the SCO link and then routes audio to it;
        // turning off undoes the routing and the link in reverse order and leaves the mode
        // unchanged.
        if (on) {
            audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
            audioManager.startBluetoothSco();
            audioManager.setBluetoothScoOn(true);
        } else {
            audioManager.setBluetoothScoOn(false);
            audioManager.stopBluetoothSco();
        }
    }

    /**
     * Runs before a new call is added and does nothing when there is no current call and the list
     * is empty. Example: current call A is not listed and the list holds B in a conference; A is
     * added and held, B is muted, and currentCall becomes null so the new call can take its place.
     */
    public static void handleOldCallsOnNewCallAdd() {
        if ((Pjsua2Manager.getInstance().currentCall != null) || (CallManager.getCallList().size() != 0)) {
            if (Pjsua2Manager.getInstance().currentCall != null) {
                // The contains check keeps the current call from appearing twice in the list, so
                // it is held or muted only once.
                if (!CallManager.getCallList().contains(Pjsua2Manager.getInstance().currentCall)) {
                    CallManager.getCallList().add(Pjsua2Manager.getInstance().currentCall);
                }
            }

            for (final MyCall call : CallManager.getCallList()) {
                // Conference members are muted instead of held.
                if (call.isInConference)
                    Pjsua2Manager.getInstance().setMuteOfCall(call, true);
                else {
                    Pjsua2Manager.getInstance().holdCall(call);
                }
            }

            Pjsua2Manager.getInstance().currentCall = null;
        }
    }

    /**
     * Each private key field below names one secure-storage entry, read and written by its
     * matching getter and setter.
     */
    private static String USERNAME = "USERNAME";

    private static String PASSWORD = "PASSWORD";

    private static String DOMAIN = "domain";

    private static String CALL_FORWARD_NUMBER = "call_forward_number";

    private static String DEVICE_TOKEN = "device_token";

    /**
     * Maps the 12 dial pad positions, 0 to 11, in row order: 0 to 8 give "1" to "9" by adding one,
     * and 9, 10 and 11 give "*", "0" and "#". Example: index 4 returns "5". Any other index also
     * falls through to index plus one, so 12 gives "13".
     */
    public static class DialPad {
        public static String getCharAt(int index) {
            switch (index) {
                case 9:
                    return "*";
                case 10:
                    return "0";
                case 11:
                    return "#";
            }

            return String.valueOf(index + 1);
        }

        /**
         * Two drawables per key, default then hover, in getCharAt's order, so position i uses
         * entries 2*i and 2*i+1; for example "*" at position 9 uses entries 18 and 19.
         */
        public static Integer[] images = {R.drawable.numpad_1_default, R.drawable.numpad_1_hover,
                R.drawable.numpad_2_default, R.drawable.numpad_2_hover,
                R.drawable.numpad_3_default, R.drawable.numpad_3_hover,
                R.drawable.numpad_4_default, R.drawable.numpad_4_hover,
                R.drawable.numpad_5_default, R.drawable.numpad_5_hover,
                R.drawable.numpad_6_default, R.drawable.numpad_6_hover,
                R.drawable.numpad_7_default, R.drawable.numpad_7_hover,
                R.drawable.numpad_8_default, R.drawable.numpad_8_hover,
                R.drawable.numpad_9_default, R.drawable.numpad_9_hover,
                R.drawable.numpad_star_default, R.drawable.numpad_star_hover,
                R.drawable.numpad_0_default, R.drawable.numpad_0_hover,
                R.drawable.numpad_hash_default, R.drawable.numpad_hash_hover};
    }

    public static String getPassword() {
        return AppController.getInstance().readFromSecureStorage(PASSWORD);
    }

    public static void setPassword(String password) {
        AppController.getInstance().saveToSecureStorage(PASSWORD, password);
    }

    public static String getUserName() {
        return AppController.getInstance().readFromSecureStorage(USERNAME);
    }

    public static void setUserName(String userName) {
        AppController.getInstance().saveToSecureStorage(USERNAME, userName);
    }

    public static String getDomain() {
        return AppController.getInstance().readFromSecureStorage(DOMAIN);
    }

    public static void setDomain(String domain) {
        AppController.getInstance().saveToSecureStorage(DOMAIN, domain);
    }

    public static String getDeviceToken() {
        return AppController.getInstance().readFromSecureStorage(DEVICE_TOKEN);
    }

    public static void setDeviceToken(String deviceToken) {
        AppController.getInstance().saveToSecureStorage(DEVICE_TOKEN, deviceToken);
    }

    /**
     * True only when the stored value is exactly "1"; any other value, or no value, gives false.
     */
    public static Boolean isCallForwarding() {
        if ("1".equals(AppController.getInstance().readFromSecureStorage(CALL_FORWARDING)))
            return true;
        return false;
    }

    /**
     * The Boolean is unboxed, so a null argument throws NullPointerException.
     */
    public static void setCallForwarding(Boolean isCallForwarding) {
        AppController.getInstance().saveToSecureStorage(CALL_FORWARDING, isCallForwarding ? "1" : "0");
    }

    private static String VOICE_MAIL_NOTIF = "voice_mail_notif";

    public static Boolean hasVoiceMail() {
        if ("1".equals(AppController.getInstance().readFromSecureStorage(VOICE_MAIL_NOTIF)))
            return true;
        return false;
    }

    public static void setVoiceMailStatus(Boolean voiceMailNotif) {
        AppController.getInstance().saveToSecureStorage(VOICE_MAIL_NOTIF, voiceMailNotif ? "1" : "0");
    }

    public static String getCallForwardNumber() {
        return AppController.getInstance().readFromSecureStorage(CALL_FORWARD_NUMBER);
    }

    public static void setCallForwardNumber(String callForwardNumber) {
        AppController.getInstance().saveToSecureStorage(CALL_FORWARD_NUMBER, callForwardNumber);
    }

    private static String API_KEY = "api_key";

    private static String ACCOUNT_ID = "account_id";

    private static String AUTH_TOKEN = "auth_token";

    public static String getApiKey() {
        return AppController.getInstance().readFromSecureStorage(API_KEY);
    }

    public static void setApiKey(String apiKey) {
        AppController.getInstance().saveToSecureStorage(API_KEY, apiKey);
    }

    public static String getAccountId() {
        return AppController.getInstance().readFromSecureStorage(ACCOUNT_ID);
    }

    public static void setAccountId(String accountId) {
        AppController.getInstance().saveToSecureStorage(ACCOUNT_ID, accountId);
    }

    public static String getAuthToken() {
        return AppController.getInstance().readFromSecureStorage(AUTH_TOKEN);
    }

    public static void setAuthToken(String authToken) {
        AppController.getInstance().saveToSecureStorage(AUTH_TOKEN, authToken);
    }

    /**
     * Public, unlike the private key fields; this is the storage key name, and the URL itself
     * lives in secure storage under it.
     */
    public static String SERVER_URL = "server_url";

    /**
     * Base URL of the PBX's provisioning web API; https://server.example until one is stored.
     */
    public static String getServerUrl() {
        String serverUrl = AppController.getInstance().readFromSecureStorage(SERVER_URL);
        // Only an empty stored value falls back to the default; any other stored value is returned
        // unchanged.
        return "".equals(serverUrl) ? "https://server.example" : serverUrl;
    }

    /**
     * Public key for the background-calls flag, read and written as "1" or "0".
     */
    public static String BACKGROUND_CALLS = "background_calls";

    public static Boolean getBackgroundCalls() {
        if ("1".equals(AppController.getInstance().readFromSecureStorage(BACKGROUND_CALLS)))
            return true;
        return false;
    }

    public static void setBackgroundCalls(Boolean backgroundCalls) {
        AppController.getInstance().saveToSecureStorage(BACKGROUND_CALLS, backgroundCalls ? "1" : "0");
    }

    private static String COMPANY_NAME = "company_name";

    public static String getCompanyName() {
        return AppController.getInstance().readFromSecureStorage(COMPANY_NAME);
    }

    public static void setCompanyName(String companyName) {
        AppController.getInstance().saveToSecureStorage(COMPANY_NAME, companyName);
    }

    private static String USER_EXTENSION = "user_extension";

    public static String getUserExtension() {
        return AppController.getInstance().readFromSecureStorage(USER_EXTENSION);
    }

    public static void setUserExtension(String userExtension) {
        AppController.getInstance().saveToSecureStorage(USER_EXTENSION, userExtension);
    }

    /**
     * Returns a dotted IPv4 string, taken from Wi-Fi when the adapter is on and otherwise from the
     * first non-loopback IPv4 address found. It returns null when none is found or listing fails.
     */
    static public String getLocalIpAddress(Context context) {
        WifiManager wifiMgr = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);

        if (wifiMgr.isWifiEnabled()) { // Wi-Fi adapter is ON
            WifiInfo wifiInfo = wifiMgr.getConnectionInfo();
            int address = wifiInfo.getIpAddress();
            // the address int holds the first octet in its lowest byte
            return String.format("%d.%d.%d.%d",
                    (address & 0xff),
                    (address >> 8 & 0xff),
                    (address >> 16 & 0xff),
                    (address >> 24 & 0xff));
        } else {
            try {
                // Interfaces and their addresses are visited in enumeration order and the first
                // match wins; IPv6 and loopback addresses are skipped.
                for (Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces(); en.hasMoreElements(); ) {
                    NetworkInterface intf = en.nextElement();
                    for (Enumeration<InetAddress> enumIpAddr = intf.getInetAddresses(); enumIpAddr.hasMoreElements(); ) {
                        InetAddress inetAddress = enumIpAddr.nextElement();
                        Log.i("", "111 inetAddress.getHostAddress(): " + inetAddress.getHostAddress());
                        if (!inetAddress.isLoopbackAddress() && inetAddress instanceof Inet4Address) {
                            Log.i("", "111 return inetAddress.getHostAddress(): " + inetAddress.getHostAddress());
                            return inetAddress.getHostAddress();
                        }
                    }
                }
            } catch (SocketException ex) {
                // A SocketException from listing interfaces is printed and the method falls
                // through to null.
                ex.printStackTrace();
            }
        }
        return null;
    }

    private static String MISSED_CALL_COUNT = "missed_call_count";

    /**
     * An empty stored value counts as 0, so "" gives 0 and "3" gives 3; any other non-numeric
     * value makes parseInt throw NumberFormatException.
     */
    public static int getMissedCallCount() {
        String missedCallCount = AppController.getInstance().readFromSecureStorage(MISSED_CALL_COUNT);
        return Integer.parseInt("".equals(missedCallCount) ? "0" : missedCallCount);
    }

    public static void setMissedCallCount(int missedCallCount) {
        AppController.getInstance().saveToSecureStorage(MISSED_CALL_COUNT, String.valueOf(missedCallCount));
    }

    /**
     * Compares the timestamp's day of year and year with the current ones in the default time
     * zone. The same calendar day gives a time such as "3:05 PM", and any other day gives a
     * day-month-year date. A message from 23:59 yesterday therefore shows a date even though it is
     * only minutes old.
     */
    public static String getDateForChatListItem(long timeInMs) {
        Calendar calMessage = Calendar.getInstance();
        calMessage.setTimeInMillis(timeInMs);
        int d1 = calMessage.get(Calendar.DAY_OF_YEAR);
        int y1 = calMessage.get(Calendar.YEAR);

        Calendar calToday = Calendar.getInstance();
        int d2 = calToday.get(Calendar.DAY_OF_YEAR);
        int y2 = calToday.get(Calendar.YEAR);

        if (d2 == d1 && y2 == y1)
            return DateFormat.format("h:mm aa", calMessage).toString();
        else
            return DateFormat.format("dd-MM-yyyy", calMessage).toString();
    }

    public static String MESSAGE_RECEIVED = "message_received";
    public static String MWI_MESSAGE_RECEIVED = "mwi_message_received";
    public static String BUDDY_PRESENCE_CHANGED = "buddy_presence_changed";
    /**
     * Storage key for isCallForwarding and setCallForwarding; it is declared last, but static
     * initializers finish when the class loads, before any static method here can run.
     */
    public static String CALL_FORWARDING = "call_forwarding";
}
