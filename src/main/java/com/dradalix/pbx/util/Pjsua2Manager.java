/*
 * Keeps one shared SIP controller that owns the pjsua2 app, its account and the newest call, and
 * turns library callbacks into messages for whichever screen is open. The notify methods post to
 * this object's Handler, and handleMessage forwards each message to the first screen handler that
 * is not null, in a fixed order per message type. init must run before login, calls or messaging,
 * because it builds the app and account and registers the connectivity receiver whose events can
 * lead to autoLogin, which tears the library down and logs in again. Call bookkeeping is shared
 * with CallManager: currentCall holds the latest placed or accepted call until some call
 * disconnects, when it is moved into CallManager's call list. That list drives merging, muting and
 * restoring the saved audio mode.
 */
package com.dradalix.pbx.util;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.CallLog;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.dradalix.pbx.AppController;
import com.dradalix.pbx.database.ChatMessageDBClass;
import com.dradalix.pbx.database.DeviceIdsDBClass;
import com.dradalix.pbx.interfaces.MergeCallsCallback;
import com.dradalix.pbx.interfaces.Pjsua2Observer;
import com.dradalix.pbx.interfaces.VolleyStringCallBack;
import com.dradalix.pbx.ui.CallActivity;
import com.dradalix.pbx.ui.ConferenceListActivity;
import com.dradalix.pbx.ui.LoginActivity;
import com.dradalix.pbx.ui.MainActivity;
import com.dradalix.pbx.ui.SplashScreen;
import com.dradalix.pbx.ui.util.ActivityHelper;
import com.dradalix.pbx.ui.util.Model.ChatMessage;
import com.dradalix.pbx.ui.util.RequestHandler;
import com.dradalix.pbx.ui.util.VoifinityLifecycleHandler;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.pjsip.pjsua2.AccountConfig;
import org.pjsip.pjsua2.AudDevManager;
import org.pjsip.pjsua2.AudioMedia;
import org.pjsip.pjsua2.AuthCredInfo;
import org.pjsip.pjsua2.AuthCredInfoVector;
import org.pjsip.pjsua2.BuddyConfig;
import org.pjsip.pjsua2.BuddyInfo;
import org.pjsip.pjsua2.CallInfo;
import org.pjsip.pjsua2.CallMediaInfo;
import org.pjsip.pjsua2.CallOpParam;
import org.pjsip.pjsua2.Media;
import org.pjsip.pjsua2.OnInstantMessageParam;
import org.pjsip.pjsua2.OnMwiInfoParam;
import org.pjsip.pjsua2.PresenceStatus;
import org.pjsip.pjsua2.SendInstantMessageParam;
import org.pjsip.pjsua2.StringVector;
import org.pjsip.pjsua2.pjmedia_srtp_use;
import org.pjsip.pjsua2.pjmedia_type;
import org.pjsip.pjsua2.pjsip_inv_state;
import org.pjsip.pjsua2.pjsip_status_code;
import org.pjsip.pjsua2.pjsua_buddy_status;
import org.pjsip.pjsua2.pjsua_call_media_status;
import org.pjsip.pjsua2.pjsua_state;

/**
 * Serves as the Handler.Callback for its own handler, so posted messages arrive in handleMessage,
 * and as the Pjsua2Observer that receives library events through the notify methods.
 */
public class Pjsua2Manager implements Handler.Callback, Pjsua2Observer {


    /**
     * Set by init and used for system services, receivers, databases and broadcasts, so it is null
     * until init has run.
     */
    private Context context;
    /**
     * Volatile so that the double-checked locking in getInstance sees a fully built instance.
     */
    private static volatile Pjsua2Manager instance = null;

    /**
     * autoLogin sets this to null after deinit, and the next init builds a fresh MyApp only
     * because it is null.
     */
    public MyApp app = null;
    /**
     * While this is non-null, makeCall does nothing and handleMessage deletes any further incoming
     * call.
     */
    public MyCall currentCall = null;
    public MyAccount account = null;
    public AccountConfig accCfg = null;
    /**
     * Created without a looper argument, so it binds to the looper of the thread that first builds
     * the singleton, and every message posted to it runs handleMessage on that thread.
     */
    private final Handler handler = new Handler(this);
    public String lastRegStatus = "";
    /**
     * Snapshot of the account's buddies as uri/status maps, rebuilt on each init from putData.
     */
    ArrayList<Map<String, String>> buddyList;

    public String domain;
    /**
     * autoLogin compares this with the current local IP and re-logs in only when they differ; it
     * starts null, so the first check passes whenever the current IP is non-null.
     */
    public String lastIpAddress;

    /**
     * While true, incomingCallToMainActivity keeps retrying; notifyRegState clears it after
     * starting MainActivity.
     */
    public volatile Boolean wakingUpFromDead = false;
    /**
     * sipLogin sets this to true, and notifyRegState sets it back to false on the next
     * registration result.
     */
    public volatile Boolean attemptingSipLogin = false;
    /**
     * Becomes true once any registration result has arrived.
     */
    public volatile Boolean sipLoginAttempted = false;

    /**
     * -3 is the sentinel for "nothing saved": saveExternalAudioMode overwrites it and
     * setSavedAudioMode restores audio only when it differs, then resets it.
     */
    private long oldAudioMode = -3L;
    private Boolean wasSpeakerOn;

    /**
     * Shown by autoLogin through makeProgressDialogue and dismissed by notifyRegState after a
     * successful registration while the library is running.
     */
    public ProgressDialog progressDialog;

    private ConnectivityChangeReceiver connectivityChangeReceiver;


    private final static String TAG = "Pjsua2Manager";

    /**
     * The strings are joined with no separator, so "Registration" plus "successful" gives
     * "Registrationsuccessful", the exact text notifyRegState compares against.
     */
    public class REG_STATE {
        public final static String REGISTER = "Registration";
        public final static String UNREGISTER = "Unregistration";

        public final static String SUCCESS = "successful";
        public final static String FAILED = "failed";
    }

    /**
     * The same what codes are reused when forwarding to the screen handlers, so those screens must
     * switch on these values.
     */
    public class MSG_TYPE {
        public final static int INCOMING_CALL = 1;
        public final static int CALL_STATE = 2;
        public final static int REG_STATE = 3;
        public final static int BUDDY_STATE = 4;
        public final static int CALL_MEDIA_STATE = 5;

        public final static int NETWORK_CHANGE = 6;
    }

    private HashMap<String, String> putData(String uri, String status) {

        HashMap<String, String> item = new HashMap<String, String>();
        item.put("uri", uri);
        item.put("status", status);
        return item;
    }

    /**
     * Returns true for every handled code and false for unknown ones, which lets the Handler fall
     * back to its own handleMessage.
     */
    @Override
    public boolean handleMessage(Message m) {


        if (m.what == MSG_TYPE.CALL_STATE) {
            CallInfo callInfo = (CallInfo)m.obj;
            // CallActivity takes priority, and ConferenceListActivity gets the state only when no
            // CallActivity handler exists; with neither, the message is dropped.
            if (CallActivity.handler_ != null) {
                Message.obtain(CallActivity.handler_, MSG_TYPE.CALL_STATE, callInfo).sendToTarget();
            } else if (ConferenceListActivity.handler_ != null) {
                Message.obtain(ConferenceListActivity.handler_, MSG_TYPE.CALL_STATE, callInfo).sendToTarget();
            }
        }
        else if (m.what == MSG_TYPE.REG_STATE)
        {
            String msg_str = (String)m.obj;

            // Registration results go to MainActivity, then LoginActivity, then SplashScreen,
            // whichever is found first.
            if (MainActivity.handler_ != null) {
                Message.obtain(MainActivity.handler_, MSG_TYPE.REG_STATE, msg_str).sendToTarget();
            } else if (LoginActivity.handler_ != null){
                Message.obtain(LoginActivity.handler_, MSG_TYPE.REG_STATE, msg_str).sendToTarget();
            } else if (SplashScreen.handler_ != null) {
                Message.obtain(SplashScreen.handler_, MSG_TYPE.REG_STATE, msg_str).sendToTarget();
            }

        }
        else if (m.what == MSG_TYPE.CALL_MEDIA_STATE)
        {
            MyCall call = (MyCall)m.obj;

            // A call flagged as muted is muted again on every media change, so its audio stream
            // stays cut off from the capture device.
            if (call.isMuted) {
                setMuteOfCall(call, true);
            }

            if (CallActivity.handler_ != null) {
                Message.obtain(CallActivity.handler_, MSG_TYPE.CALL_MEDIA_STATE, null).sendToTarget();
            }

        }
        else if (m.what == MSG_TYPE.INCOMING_CALL)
        {
            /* Incoming call */
            final MyCall call = (MyCall)m.obj;
            // The parameter is built before the busy check but only used when the call is kept.
            CallOpParam prm = new CallOpParam();

            // Only one call may be in setup at a time, so a second incoming call is deleted here
            // without being answered.
            if (currentCall != null) {
                call.delete();
                return true;
            }

            // Answering with 180 Ringing only signals that the phone is ringing; the call is not
            // accepted at this point.
            prm.setStatusCode(pjsip_status_code.PJSIP_SC_RINGING);

            try {

                call.answer(prm);



                Log.d(TAG, "Call answered");

            } catch (Exception e) {
            }

            // MISSED_TYPE marks an incoming call that is still ringing; makeCall sets OUTGOING_TYPE.
            // hangupCall turns MISSED_TYPE into INCOMING_TYPE, so only calls that disconnect while
            // still MISSED_TYPE are counted as missed.
            call.callType = CallLog.Calls.MISSED_TYPE;

            currentCall = call;



            Log.d(TAG, "MainActivity handler : " + (MainActivity.handler_ != null ? "not null" : "null"));

            // A delay of 0 tries at once; incomingCallToMainActivity then retries on its own.
            incomingCallToMainActivity(0);


        } else if (m.what == MSG_TYPE.NETWORK_CHANGE) {

            // The order is MainActivity, then SplashScreen; with neither open and no login screen
            // either, autoLogin runs directly, but only while the app is alive.
            if (MainActivity.handler_ != null) {

                // Where the network might have changed - recheck if account needs a reregister

                Message.obtain(MainActivity.handler_, MSG_TYPE.NETWORK_CHANGE, "").sendToTarget();

            } else if (SplashScreen.handler_ != null) {

                // Wakeup main application that is currently on splash activity

                Message.obtain(SplashScreen.handler_, MSG_TYPE.NETWORK_CHANGE, "").sendToTarget();

            } else if (LoginActivity.handler_ == null){

                // No login screen is open: log in again silently while the app is alive

                    if (VoifinityLifecycleHandler.isApplicationAlive())
                    {

                        autoLogin();

                    }



            }
        } else {
            return false;
        }

        return true;
    }

    /**
     * Posts to the calling thread's looper and retries every 100 ms, with no limit, until
     * wakingUpFromDead is false and MainActivity's handler exists.
     */
    private void incomingCallToMainActivity(int delay) {

        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (wakingUpFromDead == false)
                {
                    if (MainActivity.handler_ != null)
                    {
                        Message.obtain(MainActivity.handler_, MSG_TYPE.INCOMING_CALL, "").sendToTarget();
                        Log.d(TAG, "INCOMING_CALL sent to MainActivity");
                    } else {
                        incomingCallToMainActivity(100);
                    }
                } else {
                    incomingCallToMainActivity(100);
                }
            }
        }, delay);

    }

    /**
     * Double-checked locking: the lock is taken only while instance is still null, and the second
     * check stops two threads from both creating one.
     */
    public static Pjsua2Manager getInstance() {

        if (instance == null) {

            synchronized(Pjsua2Manager.class) {
                if (instance == null) {
                    instance = new Pjsua2Manager();
                }
            }
        }

        return instance;
    }

    /**
     * Can be called again: an existing app is kept, the account is looked up again and buddyList
     * is rebuilt from it.
     */
    public void init(Context parentContext) {

        context = parentContext;

        if (app == null) {
            app = new MyApp();
            // Passes this object as the observer so library callbacks reach the notify methods,
            // along with the app's files directory.
            app.init(this, context.getFilesDir().getAbsolutePath());
        }

        createBaseAccount();

        if (account != null) {
            buddyList = new ArrayList<Map<String, String>>();
            for (int i=0 ; i<account.buddyList.size() ; i++)
            {
                buddyList.add(putData(account.buddyList.get(i).cfg.getUri(), account.buddyList.get(i).getStatusText()  ));
            }

        }

        // Only the newest receiver stays registered, so a new init does not add another.
        if (connectivityChangeReceiver != null) {
            context.unregisterReceiver(connectivityChangeReceiver);
        }
        connectivityChangeReceiver = new ConnectivityChangeReceiver();

        context.registerReceiver(connectivityChangeReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));


    }

    /**
     * Reuses the first existing account if there is one; otherwise it adds a placeholder account
     * with id sip:localhost and ICE off, which modifyAccount later fills in.
     */
    private void createBaseAccount() {

        if (app.accList.size() == 0)
        {

            accCfg = new AccountConfig();
            accCfg.setIdUri("sip:localhost");

            accCfg.getNatConfig().setIceEnabled(false);
            accCfg.getVideoConfig().setAutoTransmitOutgoing(true);
            accCfg.getVideoConfig().setAutoShowIncoming(true);

            account = app.addAcc(accCfg);

        } else {
            account = app.accList.get(0);
            accCfg = account.cfg;
        }

    }

    /**
     * Builds URIs from the domain field, so sipLogin sets domain first; for example, extension 201
     * with domain d gives id <sip:201@d> and registrar sip:d.
     */
    public void modifyAccount(String extNumber, String extPassword) {

        if (account == null)
        {
            createBaseAccount();
        }

        String sipServer = "sip:" + domain;

        accCfg.setIdUri("<sip:" + extNumber + "@" + domain + ">");
        accCfg.getRegConfig().setRegistrarUri(sipServer);

        // Auth
        AuthCredInfoVector creds = accCfg.getSipConfig().getAuthCreds();
        creds.clear();
        // An empty extension leaves the credential list empty, so no digest login is offered.
        if (extNumber.length() != 0) {
            String scheme = "Digest";
            // A realm of "*" lets this credential answer a challenge from any realm.
            String realm = "*";
            String username = extNumber;
            int data_type = 0;// PJSIP_CRED_DATA_PLAIN_PASSWD
            String data = extPassword;

            AuthCredInfo cred = new AuthCredInfo(scheme, realm,username,data_type, data);

            creds.add(cred);
        }

        // Any old proxies are cleared so that only the single proxy set below remains.
        accCfg.getSipConfig().getProxies().clear();

        try {
            // The push token is URL-encoded because it goes into SIP contact parameters, where
            // reserved characters would break parsing.
            String deviceToken = URLEncoder.encode(ActivityHelper.getDeviceToken(), "UTF-8");
            accCfg.getSipConfig().setContactParams(";app-id=YOUR_APP_ID;pn-type=fcm;pn-tok=" + deviceToken);

        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        // Enable ICE
        accCfg.getMediaConfig().setSrtpUse(pjmedia_srtp_use.PJMEDIA_SRTP_DISABLED);
        accCfg.getNatConfig().setIceEnabled(true);

        StringVector proxies = new StringVector();
        proxies.add("sip:sip-proxy.example:7001;hide;transport=tls");
        accCfg.getSipConfig().setProxies(proxies);

        // Clears the previous registration text before a new attempt.
        lastRegStatus = "";

        try {
            // Applying the config starts a new registration whose result arrives in
            // notifyRegState; if modify throws, screens get "Registrationfailed" through the
            // handler instead.
            account.modify (accCfg);
        } catch (Exception ex) {
            ex.printStackTrace();
            Log.d(TAG, "Error : " + ex);
            Message.obtain(handler, MSG_TYPE.REG_STATE, REG_STATE.REGISTER+REG_STATE.FAILED).sendToTarget();
        }

        // Online presence is published even when modify failed, and any error is only logged.
        PresenceStatus status = new PresenceStatus();
        status.setStatus(pjsua_buddy_status.PJSUA_BUDDY_STATUS_ONLINE);
        try {
            Pjsua2Manager.getInstance().account.setOnlineStatus(status);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Acts only when the network is up and the local IP has changed; the new IP is stored before
     * the foreground and credential checks, so a change first seen in the background, or with
     * credentials missing, is not handled again for the same IP.
     */
    public void autoLogin() {
        Log.d(TAG, "Autologin reached");
        Log.d(TAG, "Last ip: " + lastIpAddress);
        Log.d(TAG, "New ip: " + ActivityHelper.getLocalIpAddress(context));
        Log.d(TAG, "IPs printed");
        if (AppController.getInstance().isNetworkAvailable() && (!ActivityHelper.getLocalIpAddress(context).equals(lastIpAddress)))
        {


            lastIpAddress = ActivityHelper.getLocalIpAddress(context);

            if (VoifinityLifecycleHandler.isApplicationInForeground())
            {
                final String extNumber = ActivityHelper.getUserName();
                final String extPassword = ActivityHelper.getPassword();
                final String sipDomain = ActivityHelper.getDomain();

                if ("".equals(extNumber) || "".equals(extPassword) || "".equals(sipDomain))
                {
                    return;
                }

                // Any dialog that is still open is dismissed and replaced, so at most one is
                // tracked.
                if (getInstance().progressDialog != null)
                {
                    if (getInstance().progressDialog.isShowing()) {
                        getInstance().progressDialog.dismiss();
                    }

                    getInstance().progressDialog = null;
                }


                makeProgressDialogue();


                // The teardown runs on the main looper in a set order: hang up and clear calls, go
                // offline, unregister, remove and delete the account, deinit, null the fields so
                // init builds a new app, then init and log in again.
                new Handler(context.getMainLooper()).post(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        CallManager.hangupAllCalls();
                        CallManager.getCallList().clear();

                        PresenceStatus status = new PresenceStatus();
                        status.setStatus(pjsua_buddy_status.PJSUA_BUDDY_STATUS_OFFLINE);
                        try {
                            Pjsua2Manager.getInstance().account.setOnlineStatus(status);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        try {
                            Pjsua2Manager.getInstance().account.setRegistration(false);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        Pjsua2Manager.getInstance().app.delAcc(Pjsua2Manager.getInstance().account);
                        Pjsua2Manager.getInstance().account.delete();
                        Pjsua2Manager.getInstance().app.deinit();

                        Pjsua2Manager.getInstance().app = null;
                        Pjsua2Manager.getInstance().account = null;
                        Pjsua2Manager.getInstance().accCfg = null;
                        Pjsua2Manager.getInstance().currentCall = null;

                        getInstance().init(context);
                        getInstance().sipLogin(sipDomain, extNumber, extPassword);
                    }
                });
                Log.d(TAG, "Auto login from global class");



            }

        }
    }
    /**
     * Saves only when the call list is empty, so the stored state is the one from before any call;
     * the speaker is then turned off for the call.
     */
    public void saveExternalAudioMode() {
        if (CallManager.getCallList().size() > 0) return;

        AudioManager am = (AudioManager)context.getSystemService(Context.AUDIO_SERVICE);
        oldAudioMode = am.getMode();
        wasSpeakerOn = am.isSpeakerphoneOn();
        ActivityHelper.setSpeakerOn(context.getApplicationContext(), false);
    }

    /**
     * Puts the mode back to normal and restores the saved speaker setting, and does nothing if
     * nothing was saved.
     */
    public void setSavedAudioMode() {
        if (oldAudioMode == -3L) return;
        AudioManager am = (AudioManager)context.getSystemService(Context.AUDIO_SERVICE);
        am.setMode(AudioManager.MODE_NORMAL);
        am.setSpeakerphoneOn(wasSpeakerOn);
        oldAudioMode = -3L;
    }


    /**
     * Needs AppController's current activity as its window and cannot be dismissed by the user.
     */
    public void makeProgressDialogue() {

        progressDialog = new ProgressDialog(AppController.getInstance().getCurrentActivity());
        progressDialog.setTitle("Connecting...");
        progressDialog.setMessage("Please wait while app configures with new network.");
        progressDialog.setCancelable(false);
        progressDialog.show();
    }

    /**
     * The destination is combined with the logged-in domain, for example 305 with domain d gives
     * sip:305@d; id -1 creates a new call.
     */
    public void makeCall(String dest) {
        // Do some checks

        if (currentCall != null) return;

        saveExternalAudioMode();


        String toUri = "sip:" + dest + "@" + domain;
        MyCall call = new MyCall(account, -1);
        CallOpParam prm = new CallOpParam(true);
        try {
            call.makeCall(toUri, prm);
        } catch (Exception ex) {
            call.delete();
            // No call was placed, so the audio state saved above is put back.
            if (CallManager.getCallList().size() == 0) {
                setSavedAudioMode();
            }

            return;
        }

        // Marks the call as outgoing for the call log written on disconnect.
        call.callType = CallLog.Calls.OUTGOING_TYPE;

        currentCall = call;
    }

    public void hangupCall() {
        hangupCall(currentCall);
    }

    /**
     * Declines with 603; the notification is cancelled first, and hungUp is set only if neither
     * cancel nor hangup throws.
     */
    public void hangupCall(MyCall call) {
        if (call != null) {
            // A ringing call that the user rejects becomes INCOMING_TYPE, so it is not counted as
            // missed.
            if (call.callType == CallLog.Calls.MISSED_TYPE) {
                call.callType = CallLog.Calls.INCOMING_TYPE;
            }
            CallOpParam prm = new CallOpParam();
            prm.setStatusCode(pjsip_status_code.PJSIP_SC_DECLINE);
            try {


                AppController.getInstance().notificationManager.cancel(call.getId());
                call.hangup(prm);
                call.hungUp = true;

            } catch (Exception ex) {
                Log.d("CallActivity", "Hang up error : " + ex);
                System.out.println(ex);
            }
        }
    }


    public void holdCall() {
        holdCall(getInstance().currentCall);
    }

    /**
     * Failures are logged and isOnHold keeps its old value.
     */
    public void holdCall(MyCall call) {
        CallOpParam prm = new CallOpParam(true);
        try {
            call.setHold(prm);
            call.isOnHold = true;
        } catch (Exception e) {
            Log.d(TAG, "Call hold failed : " + e);
            e.printStackTrace();
        }
    }

    public void unHoldCall() {
        unHoldCall(getInstance().currentCall);
    }

    /**
     * Uses a re-INVITE with the flag set, and clears isOnHold only if the re-INVITE succeeds.
     */
    public void unHoldCall(MyCall call) {
        Log.d(TAG, "UnHold call. Call active : " + call.isActive());
        CallOpParam prm = new CallOpParam(true);
        prm.getOpt().setFlag(1L); // unhold flag

        try {
            call.reinvite(prm);
            call.isOnHold = false;
        } catch (Exception e) {
            e.printStackTrace();
            Log.d(TAG, "Unhold call error : " + e);
        }
    }

    /**
     * Links every pair of calls both ways, so each call hears all the others; with calls A, B and
     * C the pairs are (A,B), (A,C) and (B,C). It stops at the first failure and reports false, and
     * links made before that stay in place.
     */
    public void mergecalls(MergeCallsCallback callback) {

        ArrayList<MyCall> callsForMerge = new ArrayList<MyCall>();
        callsForMerge.addAll(CallManager.getCallList());


        // The empty check runs before currentCall is added, so a lone currentCall with an empty
        // list is not merged.
        if (callsForMerge.size() == 0 ) {
            callback.completion(false);
            return;
        }

        if ( currentCall != null && (! CallManager.getCallList().contains(currentCall)) )
        {
            callsForMerge.add(currentCall);
        }


        for (int i = 0; i < callsForMerge.size(); ++i) {

            for (int j = i + 1; j < callsForMerge.size(); j++) {

                Log.d(TAG, "(" + i + "," + j + ")");
                Log.d(TAG, "call1 id : " + callsForMerge.get(i).getId());

                AudioMedia am = getCallAudioMedia( callsForMerge.get(i) );
                if (am == null) Log.d(TAG, "am null");
                Log.d(TAG, "call2 id : " + callsForMerge.get(j).getId());

                AudioMedia am2 =  getCallAudioMedia( callsForMerge.get(j) );
                if (am2 == null) Log.d(TAG, "am2 null");

                if (am != null && am2 != null) {
                    try
                    {
                        am.startTransmit( am2 );
                        am2.startTransmit( am );
                    } catch (Exception e) {
                        Log.d(TAG, "Merge failed : " + e);
                        e.printStackTrace();
                        callback.completion(false);
                        return;
                    }
                } else {
                    Log.d(TAG, "Merge failed");
                    callback.completion(false);
                    return;
                }

            }

            // Set after a call's inner loop, so the last call is marked on its own outer pass with
            // no pairs left.
            callsForMerge.get(i).isInConference = true;

        }

        callback.completion(true);

    }

    /**
     * Media info index i matches getMedia(i); null is returned when the info cannot be read or no
     * audio stream qualifies.
     */
    public AudioMedia getCallAudioMedia(MyCall call) {
        // Return the first active or remotely held audio stream of the call.
        CallInfo ci;
        try {
            ci = call.getInfo();
        } catch (Exception e) {
            Log.d(TAG, "AudioMedia null returned : " + e);
            return null;
        }

        for (int i=0; i<ci.getMedia().size(); ++i) {
            Media m = call.getMedia(i);
            CallMediaInfo cmi = ci.getMedia().get(i);

            if ( cmi.getType() == pjmedia_type.PJMEDIA_TYPE_AUDIO && m != null &&
                    (cmi.getStatus() == pjsua_call_media_status.PJSUA_CALL_MEDIA_ACTIVE || cmi.getStatus() == pjsua_call_media_status.PJSUA_CALL_MEDIA_REMOTE_HOLD )) {
                AudioMedia am = AudioMedia.typecastFromMedia(m);

                Log.d(TAG, "AudioMedia returned");
                return am;
            }
        }
        Log.d(TAG, "AudioMedia null returned : out of loop");
        return null;
    }


    public void muteAllCalls(boolean isMute) {

        for (MyCall call : CallManager.getFullCallList()) {

            setMuteOfCall(call, isMute);
        }
    }

    /**
     * Unlike getCallAudioMedia, this looks only at active streams, so a remotely held call keeps
     * its isMuted flag; errors leave the flag unchanged.
     */
    public void setMuteOfCall(MyCall call, boolean isMute) {
        CallInfo ci;
        try {
            ci = call.getInfo();
        } catch (Exception e) {
            return;
        }

        for (int i=0; i<ci.getMedia().size(); ++i) {
            Media m = call.getMedia(i);
            CallMediaInfo cmi = ci.getMedia().get(i);

            if ( cmi.getType() == pjmedia_type.PJMEDIA_TYPE_AUDIO && m != null &&
                    cmi.getStatus() == pjsua_call_media_status.PJSUA_CALL_MEDIA_ACTIVE) {
                AudioMedia am = AudioMedia.typecastFromMedia(m);
                try {
                    AudDevManager mgr = MyApp.ep.audDevManager();
                    if (isMute) {
                        mgr.getCaptureDevMedia().stopTransmit(am);
                        call.isMuted = true;
                    } else {
                        mgr.getCaptureDevMedia().startTransmit(am);
                        call.isMuted = false;
                    }
                } catch (Exception e) {}
            }
        }

    }

    /**
     * A stored company name wins; otherwise the second-to-last domain label is used, for example
     * voice.example.org gives example, and a domain with one label gives Company.
     */
    public String getCompanyName() {
        if (!"".equals(ActivityHelper.getCompanyName())) {
            return ActivityHelper.getCompanyName();
        } else if (domain == null || "".equals(domain)) {
            return "Company";
        } else {
            String[] arr = domain.split("\\.");

            if (arr.length < 2) {
                return "Company";
            }

            return arr[arr.length - 2];
        }
    }

    /**
     * Sets domain before modifyAccount because modifyAccount builds the id and registrar URIs from
     * it.
     */
    public void sipLogin(String domain, String extension, String password) {
        attemptingSipLogin = true;
        getInstance().domain = domain;
        getInstance().modifyAccount(extension, password);
    }

    /**
     * Treats four or more calls in CallManager's full list as the limit.
     */
    public boolean maxCallsReached() {
        return (CallManager.getFullCallList().size() >= 4);
    }

    /**
     * Presence is subscribed again for each buddy whose URI matches, and the last match is
     * returned; a new buddy is added only when none matches, and it is not subscribed here.
     */
    public MyBuddy getBuddyWithUri(final String uri) {
        if (account == null) return null;

        MyBuddy buddy = null;

        for (MyBuddy b : account.buddyList) {
            if (uri.equals(b.cfg.getUri()) ) {
                buddy = b;
                try {
                    buddy.subscribePresence(true);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        if (buddy == null)
        {
            BuddyConfig buddyCfg = new BuddyConfig();
            buddyCfg.setUri(uri);
            buddy = account.addBuddy(buddyCfg);
            return buddy;
        }


        return buddy;
    }

    /**
     * A zero expiration means unregistration, and any 2xx code means success; for example 200 with
     * expiration 300 gives "Registrationsuccessful", while 401 gives "Registrationfailed : "
     * followed by the reason.
     */
    @Override
    public void notifyRegState(pjsip_status_code code, String reason, int expiration) {

        /* Log the reason. */
        attemptingSipLogin = false;
        sipLoginAttempted = true;
        String state_str = "";
        if (expiration == 0)
            state_str += REG_STATE.UNREGISTER;
        else
            state_str += REG_STATE.REGISTER;

        int status_code = code.swigValue();
        String status = "";
        if (status_code/100 == 2) {
            status += state_str + REG_STATE.SUCCESS;
        } else {
            status += state_str + REG_STATE.FAILED + " : " + reason;
        }


        Log.d(TAG, "Registration: " + status);

        Log.d(TAG, String.valueOf(MyApp.ep.libGetState()));

        // Only a successful registration fetches contacts, and then it either dismisses the
        // reconnect dialog or starts MainActivity when the app is not alive.
        if (status.equals("Registrationsuccessful")) {
            RequestHandler.fetchCompanyContactsFromServer(context, new VolleyStringCallBack(){
                @Override
                public void completion(boolean isSuccess, String data) {

                }
            });
            if (MyApp.ep.libGetState() == pjsua_state.PJSUA_STATE_RUNNING && progressDialog != null
                    && progressDialog.isShowing()) {
                progressDialog.dismiss();
                progressDialog = null;
            } else if (VoifinityLifecycleHandler.isApplicationAlive() == false) {
                Log.d(TAG, "Waking up from dead");
                Intent intent = new Intent(context, MainActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                ActivityHelper.startActivity(context, intent);
                wakingUpFromDead = false;
            }


        }


        // Every result, success or failure, is sent to the screens.
        Message.obtain(handler, MSG_TYPE.REG_STATE, status ).sendToTarget();




    }



    /**
     * Drops a new call whose caller number matches the current call's, and drops it silently if
     * either call's info cannot be read.
     */
    @Override
    public void notifyIncomingCall(MyCall call) {

        if (currentCall != null) {
            CallInfo ciOld;
            CallInfo ciNew;

            try {
                ciOld = currentCall.getInfo();
                ciNew = call.getInfo();
            } catch (Exception e) {
                return;
            }

            if (CallManager.getCallerNumber(ciOld).equals(CallManager.getCallerNumber(ciNew))) {
                return;
            }
        }
        Log.d(TAG, "******************* New Call *********************");
        // Call related message
        Message.obtain(handler, MSG_TYPE.INCOMING_CALL, call).sendToTarget();


    }

    @Override
    public void notifyCallState(MyCall call) {
        CallInfo ci = null;

        try {
            ci = call.getInfo();
        } catch (Exception e) {
        }

        if (ci != null) {
            // On disconnect the call is logged, notifications are updated, currentCall moves into
            // the call list, and the ended call leaves that list.
            if (ci.getState() == pjsip_inv_state.PJSIP_INV_STATE_DISCONNECTED) {// If call has been hung up
                String callerName = "Unknown";
                if (!"".equals(CallManager.getCallerName(ci, context))) {
                    callerName = CallManager.getCallerName(ci, context);
                }



                // Calls still MISSED_TYPE at disconnect were never answered or rejected. The message
                // shows a count once more than one call is missed.
                if (call.callType == CallLog.Calls.MISSED_TYPE)  { // Missed call
                    // The message shows a count from the second missed call on, for example "You
                    // have 2 missed calls".
                    int missedCalls = ActivityHelper.getMissedCallCount() + 1;
                    ActivityHelper.setMissedCallCount(missedCalls);
                    String message = missedCalls > 1 ? "You have "+missedCalls+" missed calls" : "Missed call from "+callerName;
                    CallManager.makeMissedCallNotification(context.getApplicationContext(), message);

                }

                // Insert into the device call log.
                CallManager.insertCallToDeviceCallList(
                        context.getContentResolver() ,
                        callerName,
                        CallManager.getCallerNumber(ci),
                        (call.startTime == null ?  0 : CallManager.durationOfCallInSeconds(call.startTime) )  ,
                        call.callType);


                // The call's notification id is its call id, as in hangupCall.
                AppController.getInstance().notificationManager.cancel(call.getId());

                // currentCall is added even when another call ended; if it is the call that ended,
                // the remove below takes it out again.
                if (currentCall != null && ! CallManager.getCallList().contains(currentCall) )
                    CallManager.getCallList().add(currentCall);

                currentCall = null;

                CallManager.getCallList().remove(call);


                // A single remaining call cannot be in a conference, so its flag is cleared; if it
                // was in one, the conference notification (id -1) is replaced by a normal
                // ongoing-call notification.
                if (CallManager.getCallList().size() == 1) {
                    if (CallManager.getLastCall().isInConference) {
                        AppController.getInstance().notificationManager.cancel(-1);
                        CallManager.conferenceStartTime = null;
                        CallManager.makeOngoingCallNotification(context, CallManager.getLastCall());
                    }
                    CallManager.getLastCall().isInConference = false;
                }

                // The pre-call audio state is restored once no calls remain.
                if (CallManager.getCallList().size() == 0) {
                    setSavedAudioMode();
                }

            }
            // Screens get the call info, or null when it could not be read.
            Message.obtain(handler, MSG_TYPE.CALL_STATE, ci).sendToTarget();
        } else {
            Message.obtain(handler, MSG_TYPE.CALL_STATE, null).sendToTarget();
        }
    }

    @Override
    public void notifyCallMediaState(MyCall call) {
        Message.obtain(handler, MSG_TYPE.CALL_MEDIA_STATE, call).sendToTarget();
    }

    /**
     * The broadcast goes out before the info is read, so listeners are told even if getInfo fails;
     * the status branches below only log.
     */
    @Override
    public void notifyBuddyState(MyBuddy buddy) {
        Intent broadcastIntent = new Intent(ActivityHelper.BUDDY_PRESENCE_CHANGED);
        LocalBroadcastManager.getInstance(context).sendBroadcast(broadcastIntent);
        BuddyInfo info;
        try {
            info = buddy.getInfo();
            Log.d(TAG, " Buddy : " + info.getUri() + " is " + info.getPresStatus().getStatusText() );
            if (info.getPresStatus().getStatus() == pjsua_buddy_status.PJSUA_BUDDY_STATUS_UNKNOWN) {
                Log.d(TAG, " Buddy : Status unknown");
            } else if (info.getPresStatus().getStatus() == pjsua_buddy_status.PJSUA_BUDDY_STATUS_ONLINE) {
                Log.d(TAG, " Buddy : Status online");
            } else if (info.getPresStatus().getStatus() == pjsua_buddy_status.PJSUA_BUDDY_STATUS_OFFLINE) {
                Log.d(TAG, " Buddy : Status offline");
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Incoming messages are stored as unread and remote, linked to the contact whose phone matches
     * the sender's user part, and the contact id is broadcast.
     */
    @Override
    public void notifyInstantMessage(OnInstantMessageParam prm) {
        ChatMessage chatMessage = new ChatMessage();
        chatMessage.isRemote = true;
        chatMessage.isRead = false;
        chatMessage.message = prm.getMsgBody();
        chatMessage.date = System.currentTimeMillis();
        String phone = userPartOfUri(prm.getFromUri());
        String contact = new DeviceIdsDBClass(context).getContactIdOfPhone(phone);
        chatMessage.contactId = contact;

        ChatMessageDBClass cmdbc = new ChatMessageDBClass(context);
        cmdbc.saveChatMessage(chatMessage);
        cmdbc.closeDB();

        Intent broadcastIntent = new Intent(ActivityHelper.MESSAGE_RECEIVED);
        broadcastIntent.putExtra("contactId", contact);
        LocalBroadcastManager.getInstance(context).sendBroadcast(broadcastIntent);
    }

    /**
     * Takes the text after "sip:" up to '@'; for example "<sip:205@host>" splits into "<" and
     * "205@host>", which gives 205. Without "sip:" the whole URI is cut at '@'.
     */
    private static String userPartOfUri(String uri) {
        String[] parts = uri.split("sip:");
        String user = parts.length > 1 ? parts[1] : uri;
        int at = user.indexOf('@');
        return at < 0 ? user : user.substring(0, at);
    }

    /**
     * Reads the raw message text and checks for "yes" between "Messages-Waiting:" and
     * "Message-Account:"; a "no" leaves the stored voicemail status unchanged.
     */
    @Override
    public void notifyMWIMessage(OnMwiInfoParam prm) {
        String[] msgs = prm.getRdata().getWholeMsg().split("Messages-Waiting:");

        if (msgs.length<2) return;

        if (msgs[1].split("Message-Account:")[0].contains("yes")) {
            ActivityHelper.setVoiceMailStatus(true);
            Intent intent = new Intent(ActivityHelper.MWI_MESSAGE_RECEIVED);
            LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
        }
    }

    public void sendInstantMessage(String contact, String number, String message) {
        // The domain comes from ActivityHelper rather than the domain field, and getBuddyWithUri
        // adds the buddy if it is new.
        MyBuddy buddy = getBuddyWithUri("sip:" + number + "@" + ActivityHelper.getDomain());


        SendInstantMessageParam prms = new SendInstantMessageParam();
        prms.setContent(message);

        try {
            buddy.sendInstantMessage(prms);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // The outgoing message is saved as read and local even when sending threw.
        ChatMessage chatMessage = new ChatMessage();
        chatMessage.isRemote = false;
        chatMessage.isRead = true;
        chatMessage.message = message;
        chatMessage.date = System.currentTimeMillis();
        chatMessage.contactId = contact;

        ChatMessageDBClass cmdbc = new ChatMessageDBClass(context);
        cmdbc.saveChatMessage(chatMessage);
        cmdbc.closeDB();
    }

    /**
     * An inner class, so it posts through the outer object's handler.
     */
    public class ConnectivityChangeReceiver extends BroadcastReceiver {

        private final static String TAG = "ConnectivityChangeRecei";

        @Override
        public void onReceive(Context context, Intent intent) {
            handleConnectivityIntent(intent);
        }

        /**
         * Keys and values of the extras are only logged.
         */
        private void handleConnectivityIntent(Intent intent) {
            Log.v(TAG, "action: " + intent.getAction());
            Log.v(TAG, "component: " + intent.getComponent());
            Bundle extras = intent.getExtras();
            if (extras != null) {

                // Any connectivity broadcast that carries extras raises NETWORK_CHANGE. autoLogin
                // later drops events where the local IP is unchanged.
                Message.obtain(handler, MSG_TYPE.NETWORK_CHANGE, null).sendToTarget();

                for (String key : extras.keySet()) {
                    Log.v(TAG, "key [" + key + "]: " +
                            extras.get(key));
                }
            }
        }
    }


}
