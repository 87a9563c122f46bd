// Stand-in for the PJSIP library's Java binding, used to build and test the app here: not the real library.
package org.pjsip.pjsua2;

/**
 * A snapshot of a call, taken by Call.getInfo.
 */
public class CallInfo {
    private final int id;
    private final pjsip_inv_state state;
    private final String stateText;
    private final pjsip_role_e role;
    private final String remoteUri;
    private final String lastReason;
    private final CallMediaInfoVector media;

    CallInfo(int id, pjsip_inv_state state, String stateText, pjsip_role_e role, String remoteUri,
             String lastReason, CallMediaInfoVector media) {
        this.id = id;
        this.state = state;
        this.stateText = stateText;
        this.role = role;
        this.remoteUri = remoteUri;
        this.lastReason = lastReason;
        this.media = media;
    }

    public int getId() {
        return id;
    }

    public pjsip_inv_state getState() {
        return state;
    }

    public String getStateText() {
        return stateText;
    }

    public pjsip_role_e getRole() {
        return role;
    }

    public String getRemoteUri() {
        return remoteUri;
    }

    public String getLastReason() {
        return lastReason;
    }

    public CallMediaInfoVector getMedia() {
        return media;
    }
}
