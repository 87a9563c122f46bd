/*
 * Counts activity lifecycle callbacks in static counters, so the static queries can tell whether
 * any activity is started, resumed or not yet destroyed. The resumed-versus-paused result then
 * switches SIP registration of Pjsua2Manager's account. On resume and on pause, unless
 * ActivityHelper.activityTransition is set, work is posted to the main looper. Resume first
 * compares the stored IP with the current one and calls autoLogin when it has changed; otherwise
 * both paths call accountRegistrationHandler.
 */
package com.dradalix.pbx.ui.util;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.dradalix.pbx.ui.LoginActivity;
import com.dradalix.pbx.ui.SplashScreen;
import com.dradalix.pbx.util.CallManager;
import com.dradalix.pbx.util.Pjsua2Manager;

import java.util.Timer;

public class VoifinityLifecycleHandler implements Application.ActivityLifecycleCallbacks {

    private static final String TAG = "VoifinityLifecycleHandl";
    /**
     * The counters only grow and are compared in pairs: after two resumes and one pause, 2 > 1
     * reports foreground. Fields without an initialiser default to 0.
     */
    private static int resumed = 0;
    private static int paused;
    private static int started = 0;
    private static int stopped;
    private static int created = 0;
    private static int destroyed;
    private static Timer timer;

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        Log.d(TAG, "App created");
        created++;
    }

    @Override
    public void onActivityStarted(Activity activity) {
        started++;
    }

    @Override
    public void onActivityResumed(final Activity activity) {
        ++resumed;
        Log.w(TAG, "application is in foreground: " + (resumed > paused));

        // A set flag skips this check once and is cleared here, so the next resume without a
        // transition checks again.
        if (!ActivityHelper.activityTransition){
            Handler h = new Handler(Looper.getMainLooper());
            h.post(new Runnable() {
                public void run() {
                    // A null lastIpAddress never counts as a change, so that case goes to the
                    // registration branch.
                    if(Pjsua2Manager.getInstance().lastIpAddress != null && !Pjsua2Manager.getInstance().lastIpAddress.equals(ActivityHelper.getLocalIpAddress(activity))){ // ip address has changed; log in again unless on splash or login screen
                        if(!(activity instanceof SplashScreen) && !(activity instanceof LoginActivity)){
                            Pjsua2Manager.getInstance().autoLogin();
                        }
                    }else{
                        accountRegistrationHandler();
                    }

                }
            });
        }else{
            ActivityHelper.activityTransition = false;
        }
    }

    @Override
    public void onActivityPaused(Activity activity) {
        ++paused;
        Log.w(TAG, "application is in foreground: " + (resumed > paused));

        // The flag is only read here, not cleared, so a pause during a transition leaves it for
        // the following resume to reset.
        if (!ActivityHelper.activityTransition){
            Handler h = new Handler(Looper.getMainLooper());
            h.post(new Runnable() {
                public void run() {
                    accountRegistrationHandler();
                }
            });

        }
    }

    @Override
    public void onActivityStopped(Activity activity) {
        ++stopped;
        Log.w(TAG, "application is visible: " + (started > stopped));
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {

    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        Log.d(TAG, "App destroyed");
        destroyed++;
    }

    public static boolean isApplicationVisible() {
        return started > stopped;
    }

    public static boolean isApplicationInForeground() {
        return resumed > paused;
    }

    public static boolean isApplicationAlive() { return created > destroyed;}

    /**
     * Unregisters only when no activity is resumed, the account exists and is valid, and
     * numberOfCalls is 0, so a call in progress keeps the account registered in the background. It
     * registers again once the app is in the foreground. Exceptions from setRegistration are only
     * logged.
     */
    public void accountRegistrationHandler() {
        Log.d(TAG, "Registration function");
        if ( !isApplicationInForeground() && Pjsua2Manager.getInstance().account != null && Pjsua2Manager.getInstance().account.isValid() && CallManager.numberOfCalls() == 0) {
            try{
                Pjsua2Manager.getInstance().account.setRegistration(false);
                Log.d(TAG, "Application unregistered");
            }catch(Exception e){
                Log.d(TAG, "Error :" + e.getLocalizedMessage());
            }
        }else if(isApplicationInForeground() && Pjsua2Manager.getInstance().account != null && Pjsua2Manager.getInstance().account.isValid()){
            try {
                Pjsua2Manager.getInstance().account.setRegistration(true);
                Log.d(TAG, "Application registered");
            }catch(Exception e){
                Log.d(TAG, "Error :" + e.getLocalizedMessage());
            }
        }
    }

}
