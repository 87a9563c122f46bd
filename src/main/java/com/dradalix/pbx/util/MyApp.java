package com.dradalix.pbx.util;

import android.util.Log;

import com.dradalix.pbx.interfaces.Pjsua2Observer;

import java.util.ArrayList;

import org.pjsip.pjsua2.AccountConfig;
import org.pjsip.pjsua2.Endpoint;
import org.pjsip.pjsua2.EpConfig;
import org.pjsip.pjsua2.TransportConfig;
import org.pjsip.pjsua2.pjsip_transport_type_e;

/**
 * Owns the SIP library's endpoint and the accounts. The library's callbacks reach the app through
 * the static observer.
 */
public class MyApp {

    private static final String TAG = "MyApp";

    public static Endpoint ep = null;
    public static Pjsua2Observer observer;
    public ArrayList<MyAccount> accList = new ArrayList<MyAccount>();

    /**
     * Creates, initialises and starts the library with a UDP transport. A failure is logged and
     * leaves the library where it stopped.
     */
    public void init(Pjsua2Observer obs, String appDir) {
        observer = obs;

        ep = new Endpoint();
        try {
            ep.libCreate();
            ep.libInit(new EpConfig());
            ep.transportCreate(pjsip_transport_type_e.PJSIP_TRANSPORT_UDP, new TransportConfig());
            ep.libStart();
        } catch (Exception e) {
            Log.d(TAG, "Library start failed : " + e);
        }
    }

    /**
     * Returns null when the library refuses the account.
     */
    public MyAccount addAcc(AccountConfig cfg) {
        MyAccount acc = new MyAccount(cfg);
        try {
            acc.create(cfg);
        } catch (Exception e) {
            Log.d(TAG, "Account creation failed : " + e);
            return null;
        }

        accList.add(acc);
        return acc;
    }

    public void delAcc(MyAccount acc) {
        accList.remove(acc);
    }

    /**
     * Shuts the library down; init must run again before it is used.
     */
    public void deinit() {
        try {
            ep.libDestroy();
        } catch (Exception e) {
            Log.d(TAG, "Library shutdown failed : " + e);
        }

        ep.delete();
        ep = null;
    }
}
