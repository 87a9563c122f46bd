package com.dradalix.pbx.util;

import android.util.Log;

import java.util.ArrayList;

import org.pjsip.pjsua2.Account;
import org.pjsip.pjsua2.AccountConfig;
import org.pjsip.pjsua2.BuddyConfig;
import org.pjsip.pjsua2.OnIncomingCallParam;
import org.pjsip.pjsua2.OnInstantMessageParam;
import org.pjsip.pjsua2.OnMwiInfoParam;
import org.pjsip.pjsua2.OnRegStateParam;

/**
 * The app's SIP account. cfg is the config it was created with, which Pjsua2Manager edits and
 * passes to modify.
 */
public class MyAccount extends Account {

    private static final String TAG = "MyAccount";

    public ArrayList<MyBuddy> buddyList = new ArrayList<MyBuddy>();
    public AccountConfig cfg;

    public MyAccount(AccountConfig config) {
        super();
        cfg = config;
    }

    /**
     * Creates the buddy and subscribes to its presence. Returns null when the library refuses the
     * buddy; a failed subscription still keeps it.
     */
    public MyBuddy addBuddy(BuddyConfig budCfg) {
        MyBuddy buddy = new MyBuddy(budCfg);
        try {
            buddy.create(this, budCfg);
        } catch (Exception e) {
            Log.d(TAG, "Buddy creation failed : " + e);
            buddy.delete();
            return null;
        }

        buddyList.add(buddy);
        try {
            buddy.subscribePresence(true);
        } catch (Exception e) {
            Log.d(TAG, "Presence subscription failed : " + e);
        }

        return buddy;
    }

    @Override
    public void onRegState(OnRegStateParam prm) {
        MyApp.observer.notifyRegState(prm.getCode(), prm.getReason(), (int) prm.getExpiration());
    }

    @Override
    public void onIncomingCall(OnIncomingCallParam prm) {
        MyCall call = new MyCall(this, prm.getCallId());
        MyApp.observer.notifyIncomingCall(call);
    }

    @Override
    public void onInstantMessage(OnInstantMessageParam prm) {
        MyApp.observer.notifyInstantMessage(prm);
    }

    @Override
    public void onMwiInfo(OnMwiInfoParam prm) {
        MyApp.observer.notifyMWIMessage(prm);
    }
}
