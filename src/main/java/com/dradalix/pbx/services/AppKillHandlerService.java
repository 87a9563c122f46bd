package com.dradalix.pbx.services;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import com.dradalix.pbx.AppController;
import com.dradalix.pbx.ui.util.ActivityHelper;
import com.dradalix.pbx.util.CallManager;
import com.dradalix.pbx.util.Pjsua2Manager;

/**
 * Started by AppController. When the app is removed from recents it ends the calls, clears their
 * notifications and, unless background calls are allowed, unregisters the account.
 */
public class AppKillHandlerService extends Service {

    private static final String TAG = "AppKillHandlerService";

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
        Log.d(TAG, "Task removed");

        // hangupCall cancels each call's notification; -1 is the conference notification.
        CallManager.hangupAllCalls();
        CallManager.getCallList().clear();
        AppController.getInstance().notificationManager.cancel(-1);

        if (!ActivityHelper.getBackgroundCalls()) {
            try {
                Pjsua2Manager.getInstance().account.setRegistration(false);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        stopSelf();
    }
}
