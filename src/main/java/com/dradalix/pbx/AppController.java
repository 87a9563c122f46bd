/*
 * Application-wide singleton that sets up the app at process start and hands shared services to
 * the rest of the code. onCreate registers the activity lifecycle handler, publishes the instance
 * through getInstance, starts the kill-handler service and then runs the one-time setup. That
 * setup reads preferences through getInstance, so the instance must be published first. Beyond
 * that the class owns a lazily built Volley request queue, string reads and writes to the default
 * shared preferences, two connectivity checks, and a reference to the activity last reported as
 * current.
 */
package com.dradalix.pbx;

import android.app.Activity;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.StrictMode;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;
import com.dradalix.pbx.services.AppKillHandlerService;
import com.dradalix.pbx.ui.util.ActivityHelper;
import com.dradalix.pbx.ui.util.VoifinityLifecycleHandler;
import com.dradalix.pbx.util.Pjsua2Manager;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

public class AppController extends Application{

    public static final String TAG = AppController.class.getSimpleName();
    /**
     * Set in onCreate; getInstance returns null before that runs.
     */
    private static AppController mInstance;

    public NotificationManager notificationManager;
    private Activity currentActivity;
    @Override
    public void onCreate() {
        super.onCreate();
        // Initializing lifecycle manager
        registerActivityLifecycleCallbacks(new VoifinityLifecycleHandler());
        mInstance = this;
        startService(new Intent(this, AppKillHandlerService.class));
        // Getting the notification manager
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // Runs after mInstance is assigned because the setup calls getInstance() to read
        // preferences.
        makeInitialAppSetup();

    }
    /**
     * Initialises the PJSUA2 manager, then seeds call settings: readFromSecureStorage returns ""
     * for a key never written, so when no call-forwarding value is stored, forwarding is set off
     * and background calls on; once a non-empty value exists these defaults are skipped.
     */
    private void makeInitialAppSetup(){
        // Making Initial App setup

        // STEP 1: Starting PJSUA2 app setup
        Pjsua2Manager.getInstance().init(getApplicationContext());

        // STEP 2: Setting up app for making the call forwarding default to be turned off
        if(AppController.getInstance().readFromSecureStorage(ActivityHelper.CALL_FORWARDING)==null || "".equals(AppController.getInstance().readFromSecureStorage(ActivityHelper.CALL_FORWARDING))){
            ActivityHelper.setCallForwarding(false);
            ActivityHelper.setBackgroundCalls(true);
        }

    }
    public static synchronized AppController getInstance() {
        return mInstance;
    }

    /**
     * Creates the queue on first use from the application context, so it lives as long as the
     * process; later calls return the same queue.
     */
    public RequestQueue getRequestQueue() {
        if (mRequestQueue == null) {
            mRequestQueue = Volley.newRequestQueue(getApplicationContext());
        }

        return mRequestQueue;
    }

    /**
     * A null or empty tag is replaced by TAG, so cancelPendingRequests(TAG) also cancels requests
     * that were added without a tag.
     */
    public <T> void addToRequestQueue(Request<T> req, String tag) {
        req.setTag(TextUtils.isEmpty(tag) ? TAG : tag);
        getRequestQueue().add(req);
    }

    /**
     * Does nothing if no request has ever been queued, since only getRequestQueue creates the
     * queue.
     */
    public void cancelPendingRequests(Object tag) {
        if (mRequestQueue != null) {
            mRequestQueue.cancelAll(tag);
        }
    }
    private RequestQueue mRequestQueue;


    /**
     * Reads from the default shared preferences; a key never written yields "" rather than null.
     */
    public String readFromSecureStorage(String key){
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        String value = sharedPreferences.getString(key, "");
        return value;
    }
    /**
     * commit() writes to disk on the calling thread before returning.
     */
    public void saveToSecureStorage(String key,String value){
        SharedPreferences.Editor defaultPrefsEditor = PreferenceManager.getDefaultSharedPreferences(this).edit();
        defaultPrefsEditor.putString(key,value);
        defaultPrefsEditor.commit();
    }

    /**
     * True only when there is an active network that reports itself connected; no request is sent.
     */
    public boolean isNetworkAvailable(){
        ConnectivityManager conMgr =  (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = conMgr.getActiveNetworkInfo();
        return (activeNetwork != null && activeNetwork.isConnected());
    }
    /**
     * Unlike isNetworkAvailable, this sends a real HTTP request to the server URL and returns true
     * only for a 200 response. Any other status, a malformed URL or an I/O failure such as a
     * timeout gives false, as does having no connected network, in which case no request is made.
     */
    public boolean isServerReachable(Context context) {
        // Allow the network check on the calling thread
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        // The relaxed policy stays in effect on the calling thread after this method returns.
        StrictMode.setThreadPolicy(policy);
        // Actually checking that the server is up and running
        boolean isReachable = false;
        ConnectivityManager conMgr =  (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = conMgr.getActiveNetworkInfo();
        if(activeNetwork != null && activeNetwork.isConnected()){
            try{
                URL url = new URL(ActivityHelper.getServerUrl());
                HttpURLConnection urlc = (HttpURLConnection)url.openConnection();
                // Connecting, and waiting for the answer, each give up after 2000 ms.
                urlc.setConnectTimeout(2000);
                urlc.setReadTimeout(2000);
                urlc.connect();
                int status = urlc.getResponseCode();
                urlc.disconnect();
                if(status == HttpURLConnection.HTTP_OK){
                    isReachable = true;
                } else {
                    isReachable = false;
                }
            }catch(MalformedURLException e1){
                isReachable = false;
            }catch(IOException e2){
                isReachable = false;
            }
        }
        return isReachable;
    }
    /**
     * Besides recording the activity, calls makeProgressDialogue when a progress dialog exists but
     * is not currently showing; when there is no dialog at all, nothing is recreated.
     */
    public void setCurrentActivity(Activity currentActivity) {
        this.currentActivity = currentActivity;
        // Regenerate progressDialogue if it's closed
        if(Pjsua2Manager.getInstance().progressDialog!=null && !Pjsua2Manager.getInstance().progressDialog.isShowing()){
            Pjsua2Manager.getInstance().makeProgressDialogue();
        }
    }

    public Activity getCurrentActivity() {
        return this.currentActivity;
    }
}
