// Stand-in for the PJSIP library's Java binding, used to build and test the app here: not the real library.
// The registrar's answer is decided by the PBX directory and arrives later on the calling thread's looper.
package org.pjsip.pjsua2;

import java.util.ArrayList;
import java.util.List;

public class Account {
    static final List<Account> live = new ArrayList<Account>();

    private boolean valid = false;
    private String registrar = "";
    private List<AuthCredInfo> creds = new ArrayList<AuthCredInfo>();
    // The SIP user name the registrar accepted; null while not registered.
    private String regUser;
    private int regSeq = 0;
    private PresenceStatus onlineStatus = new PresenceStatus();

    public void create(AccountConfig cfg) throws Exception {
        valid = true;
        live.add(this);
        apply(cfg);
    }

    public void modify(AccountConfig cfg) throws Exception {
        checkValid();
        apply(cfg);
    }

    /** The library keeps its own copy of the config; an account with no registrar does not register. */
    private void apply(AccountConfig cfg) {
        registrar = cfg.getRegConfig().getRegistrarUri();
        creds = new ArrayList<AuthCredInfo>(cfg.getSipConfig().getAuthCreds());
        if (registrar.length() == 0) {
            regSeq++;
            regUser = null;
        } else {
            register(true);
        }
    }

    public void setRegistration(boolean renew) throws Exception {
        checkValid();
        if (registrar.length() == 0) throw new Exception("PJ_EINVALIDOP: the account has no registrar");
        register(renew);
    }

    /**
     * 200 for a device SIP user name at the registrar's realm with its password, 403 for a wrong
     * password or an unknown user, 401 with no credentials for the realm, 502 when the realm is not
     * known. Only the latest request is answered.
     */
    private void register(final boolean renew) {
        final int seq = ++regSeq;
        String realm = Pbx.host(registrar);
        pjsip_status_code code;
        String user = null;
        if (!renew) {
            code = pjsip_status_code.PJSIP_SC_OK;
        } else if (!Pbx.hasRealm(realm)) {
            code = pjsip_status_code.PJSIP_SC_BAD_GATEWAY;
        } else {
            AuthCredInfo cred = null;
            for (AuthCredInfo c : creds) {
                if (c.getRealm().equals("*") || c.getRealm().equals(realm)) {
                    cred = c;
                    break;
                }
            }
            if (cred == null) {
                code = pjsip_status_code.PJSIP_SC_UNAUTHORIZED;
            } else if (Pbx.deviceLogin(realm, cred.getUsername(), cred.getData())) {
                code = pjsip_status_code.PJSIP_SC_OK;
                user = cred.getUsername();
            } else {
                code = pjsip_status_code.PJSIP_SC_FORBIDDEN;
            }
        }
        final String reason = code == pjsip_status_code.PJSIP_SC_BAD_GATEWAY
                ? "gethostbyname() has returned error (PJ_ERESOLVE)" : code.text;
        final pjsip_status_code finalCode = code;
        final String finalUser = user;
        Pbx.later(new Runnable() {
            @Override
            public void run() {
                if (!valid || seq != regSeq) return;
                regUser = finalUser;
                onRegState(new OnRegStateParam(finalCode, reason, renew ? 300 : 0));
            }
        });
    }

    public AccountInfo getInfo() throws Exception {
        checkValid();
        return new AccountInfo(regUser != null);
    }

    public void setOnlineStatus(PresenceStatus pres_st) throws Exception {
        checkValid();
        onlineStatus = pres_st;
    }

    public boolean isValid() {
        return valid;
    }

    /** Unregisters and removes the account and its buddies. */
    public void delete() {
        if (!valid) return;
        valid = false;
        regUser = null;
        live.remove(this);
        Buddy.deleteAll(this);
    }

    private void checkValid() throws Exception {
        if (!valid) throw new Exception("PJ_EINVAL: the account is not valid");
    }

    public void onRegState(OnRegStateParam prm) {
    }

    public void onIncomingCall(OnIncomingCallParam prm) {
    }

    public void onInstantMessage(OnInstantMessageParam prm) {
    }

    public void onMwiInfo(OnMwiInfoParam prm) {
    }

    String realm() {
        return Pbx.host(registrar);
    }

    String regUser() {
        return regUser;
    }

    /** The first account the registrar has accepted, or null. */
    static Account registered() {
        for (Account acc : live) {
            if (acc.regUser != null) return acc;
        }
        return null;
    }
}
