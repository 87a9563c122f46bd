// Stand-in for the PJSIP library's Java binding, used to build and test the app here: not the real library.
package org.pjsip.pjsua2;

import java.util.ArrayList;

public class Endpoint {
    private pjsua_state state = pjsua_state.PJSUA_STATE_NULL;
    private final AudDevManager audDevManager = new AudDevManager();
    private int transports = 0;

    public void libCreate() throws Exception {
        state = pjsua_state.PJSUA_STATE_CREATED;
    }

    public void libInit(EpConfig prm) throws Exception {
        state = pjsua_state.PJSUA_STATE_INIT;
    }

    public int transportCreate(pjsip_transport_type_e type, TransportConfig cfg) throws Exception {
        return transports++;
    }

    public void libStart() throws Exception {
        state = pjsua_state.PJSUA_STATE_RUNNING;
    }

    public pjsua_state libGetState() {
        return state;
    }

    public AudDevManager audDevManager() {
        return audDevManager;
    }

    /** Ends every call and deletes every account, with no callbacks, as the library does on shutdown. */
    public void libDestroy() throws Exception {
        Call.endAll();
        for (Account acc : new ArrayList<Account>(Account.live)) {
            acc.delete();
        }
        state = pjsua_state.PJSUA_STATE_NULL;
    }

    public void delete() {
    }
}
