package com.dradalix.pbx.interfaces;

import com.dradalix.pbx.util.MyBuddy;
import com.dradalix.pbx.util.MyCall;

import org.pjsip.pjsua2.OnInstantMessageParam;
import org.pjsip.pjsua2.OnMwiInfoParam;
import org.pjsip.pjsua2.pjsip_status_code;

/**
 * Receives the SIP library's callbacks from MyAccount, MyCall and MyBuddy, on the thread the library
 * calls them on.
 */
public interface Pjsua2Observer {
    void notifyRegState(pjsip_status_code code, String reason, int expiration);

    void notifyIncomingCall(MyCall call);

    void notifyCallState(MyCall call);

    void notifyCallMediaState(MyCall call);

    void notifyBuddyState(MyBuddy buddy);

    void notifyInstantMessage(OnInstantMessageParam prm);

    void notifyMWIMessage(OnMwiInfoParam prm);
}
