package com.dradalix.pbx.util;

import org.pjsip.pjsua2.Buddy;
import org.pjsip.pjsua2.BuddyConfig;
import org.pjsip.pjsua2.BuddyInfo;
import org.pjsip.pjsua2.pjsua_buddy_status;

/**
 * A contact's SIP address whose presence the account watches.
 */
public class MyBuddy extends Buddy {
    public BuddyConfig cfg;

    public MyBuddy(BuddyConfig config) {
        super();
        cfg = config;
    }

    /**
     * The presence text when online ("Online" when it has none), else "Offline" or "Unknown"; "?"
     * when the buddy cannot be read.
     */
    public String getStatusText() {
        BuddyInfo bi;
        try {
            bi = getInfo();
        } catch (Exception e) {
            return "?";
        }

        if (bi.getPresStatus().getStatus() == pjsua_buddy_status.PJSUA_BUDDY_STATUS_ONLINE) {
            String status = bi.getPresStatus().getStatusText();
            return (status == null || status.length() == 0) ? "Online" : status;
        } else if (bi.getPresStatus().getStatus() == pjsua_buddy_status.PJSUA_BUDDY_STATUS_OFFLINE) {
            return "Offline";
        }
        return "Unknown";
    }

    @Override
    public void onBuddyState() {
        MyApp.observer.notifyBuddyState(this);
    }
}
