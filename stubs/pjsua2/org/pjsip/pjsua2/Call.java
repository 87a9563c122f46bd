// Stand-in for the PJSIP library's Java binding, used to build and test the app here: not the real library.
// The app's own actions change the call and fire its callbacks at once; the far end's progress on an outgoing
// call (ringing, the voicemail answering, 404) arrives later on the calling thread's looper, and FarEnd plays
// the rest of the far end.
package org.pjsip.pjsua2;

import java.util.HashMap;
import java.util.Map;

public class Call {
    private static final String[] STATE_TEXT =
            {"NULL", "CALLING", "INCOMING", "EARLY", "CONNECTING", "CONFIRMED", "DISCONNCTD"};

    static final Map<Integer, Call> calls = new HashMap<Integer, Call>();
    private static final Map<Integer, String> ringing = new HashMap<Integer, String>();
    private static int nextId = 0;

    private int id = -1;
    private pjsip_role_e role = pjsip_role_e.PJSIP_ROLE_UAC;
    private pjsip_inv_state state = pjsip_inv_state.PJSIP_INV_STATE_NULL;
    private String remoteUri = "";
    private String lastReason = "";
    // Null until the call has had media.
    private pjsua_call_media_status mediaStatus;
    private AudioMedia media;
    // Set once the library has let go of the call: after its DISCONNECTED callback, or on delete.
    private boolean freed = false;
    final StringBuilder dtmf = new StringBuilder();

    /** call_id -1 makes a call for makeCall; the id of an incoming call takes that call. */
    public Call(Account acc, int call_id) {
        if (ringing.containsKey(call_id)) {
            id = call_id;
            role = pjsip_role_e.PJSIP_ROLE_UAS;
            state = pjsip_inv_state.PJSIP_INV_STATE_INCOMING;
            remoteUri = ringing.get(call_id);
            calls.put(id, this);
        }
    }

    /** The PBX offers acc a call from number; the app takes it in onIncomingCall. */
    static int ring(Account acc, String number) {
        int callId = nextId++;
        ringing.put(callId, Pbx.remoteUri(number, acc.realm()));
        acc.onIncomingCall(new OnIncomingCallParam(callId));
        ringing.remove(callId);
        return callId;
    }

    /**
     * CALLING at once; then EARLY when the PBX knows the number at that realm, CONFIRMED when it is
     * the voicemail *98, else DISCONNECTED with 404.
     */
    public void makeCall(String dst_uri, CallOpParam prm) throws Exception {
        final String number = Pbx.user(dst_uri);
        final String realm = Pbx.host(dst_uri);
        id = nextId++;
        role = pjsip_role_e.PJSIP_ROLE_UAC;
        remoteUri = Pbx.remoteUri(number, realm);
        calls.put(id, this);
        change(pjsip_inv_state.PJSIP_INV_STATE_CALLING, "");
        Pbx.later(new Runnable() {
            @Override
            public void run() {
                if (state != pjsip_inv_state.PJSIP_INV_STATE_CALLING) return;
                if (Pbx.person(realm, number) != null) {
                    change(pjsip_inv_state.PJSIP_INV_STATE_EARLY, pjsip_status_code.PJSIP_SC_RINGING.text);
                } else if (number.equals("*98") && Pbx.hasRealm(realm)) {
                    confirm();
                } else {
                    end(pjsip_status_code.PJSIP_SC_NOT_FOUND.text, true);
                }
            }
        });
    }

    /** For an incoming call: a 1xx makes it EARLY, a 2xx CONFIRMED, anything else ends it. */
    public void answer(CallOpParam prm) throws Exception {
        if (role != pjsip_role_e.PJSIP_ROLE_UAS || (state != pjsip_inv_state.PJSIP_INV_STATE_INCOMING
                && state != pjsip_inv_state.PJSIP_INV_STATE_EARLY)) {
            throw new Exception("PJSIP_ESESSIONSTATE: the call cannot be answered");
        }
        int code = prm.getStatusCode().swigValue();
        if (code < 200) {
            if (state != pjsip_inv_state.PJSIP_INV_STATE_EARLY) {
                change(pjsip_inv_state.PJSIP_INV_STATE_EARLY, prm.getStatusCode().text);
            }
        } else if (code < 300) {
            confirm();
        } else {
            end(prm.getStatusCode().text, true);
        }
    }

    public void hangup(CallOpParam prm) throws Exception {
        if (!isActive()) throw new Exception("PJ_EINVAL: the call has ended");
        if (state == pjsip_inv_state.PJSIP_INV_STATE_CONFIRMED) {
            end("Normal call clearing", true);
        } else if (role == pjsip_role_e.PJSIP_ROLE_UAS) {
            // An unanswered incoming call is declined with the given code, 603 by default.
            pjsip_status_code code = prm.getStatusCode() != null ? prm.getStatusCode() : pjsip_status_code.PJSIP_SC_DECLINE;
            end(code.text, true);
        } else {
            end(pjsip_status_code.PJSIP_SC_REQUEST_TERMINATED.text, true);
        }
    }

    public void setHold(CallOpParam prm) throws Exception {
        checkConfirmed();
        mediaStatus = pjsua_call_media_status.PJSUA_CALL_MEDIA_LOCAL_HOLD;
        onCallMediaState(new OnCallMediaStateParam());
    }

    /** With option flag 1 (unhold) the media becomes active again. */
    public void reinvite(CallOpParam prm) throws Exception {
        checkConfirmed();
        if ((prm.getOpt().getFlag() & 1) != 0) {
            mediaStatus = pjsua_call_media_status.PJSUA_CALL_MEDIA_ACTIVE;
        }
        onCallMediaState(new OnCallMediaStateParam());
    }

    public void dialDtmf(String digits) throws Exception {
        checkConfirmed();
        if (!digits.matches("[0-9*#]+")) throw new Exception("PJ_EINVAL: not DTMF digits: " + digits);
        dtmf.append(digits);
    }

    /** The far end takes the transfer and the call ends. */
    public void xfer(String dest, CallOpParam prm) throws Exception {
        checkConfirmed();
        end("Call transferred", true);
    }

    public boolean isActive() {
        return id >= 0 && !freed && state != pjsip_inv_state.PJSIP_INV_STATE_DISCONNECTED;
    }

    public int getId() {
        return id;
    }

    public CallInfo getInfo() throws Exception {
        if (id < 0 || freed) throw new Exception("PJ_EINVAL: there is no such call");
        CallMediaInfoVector mediaInfo = new CallMediaInfoVector();
        if (mediaStatus != null) {
            mediaInfo.add(new CallMediaInfo(pjmedia_type.PJMEDIA_TYPE_AUDIO, mediaStatus));
        }
        return new CallInfo(id, state, STATE_TEXT[state.swigValue()], role, remoteUri, lastReason, mediaInfo);
    }

    /** The call's audio while it is active or held by the far end, else null. */
    public Media getMedia(long med_idx) {
        if (med_idx == 0 && (mediaStatus == pjsua_call_media_status.PJSUA_CALL_MEDIA_ACTIVE
                || mediaStatus == pjsua_call_media_status.PJSUA_CALL_MEDIA_REMOTE_HOLD)) {
            return media;
        }
        return null;
    }

    /** Lets go of the call; one still up is hung up with no callback. */
    public void delete() {
        if (isActive()) end(pjsip_status_code.PJSIP_SC_DECLINE.text, false);
        freed = true;
    }

    public void onCallState(OnCallStateParam prm) {
    }

    public void onCallMediaState(OnCallMediaStateParam prm) {
    }

    private void checkConfirmed() throws Exception {
        if (state != pjsip_inv_state.PJSIP_INV_STATE_CONFIRMED) {
            throw new Exception("PJSIP_ESESSIONSTATE: the call is not confirmed");
        }
    }

    private void change(pjsip_inv_state newState, String reason) {
        state = newState;
        lastReason = reason;
        onCallState(new OnCallStateParam());
    }

    private void confirm() {
        if (media == null) media = new AudioMedia();
        mediaStatus = pjsua_call_media_status.PJSUA_CALL_MEDIA_ACTIVE;
        change(pjsip_inv_state.PJSIP_INV_STATE_CONFIRMED, pjsip_status_code.PJSIP_SC_OK.text);
        onCallMediaState(new OnCallMediaStateParam());
    }

    private void end(String reason, boolean notify) {
        state = pjsip_inv_state.PJSIP_INV_STATE_DISCONNECTED;
        lastReason = reason;
        if (media != null) {
            media.close();
            mediaStatus = pjsua_call_media_status.PJSUA_CALL_MEDIA_NONE;
        }
        if (notify) onCallState(new OnCallStateParam());
        freed = true;
    }

    // The far end's side, for FarEnd.

    static Call find(int callId) {
        Call call = calls.get(callId);
        if (call == null) throw new IllegalArgumentException("No call " + callId);
        return call;
    }

    void farAnswer() {
        if (role != pjsip_role_e.PJSIP_ROLE_UAC || (state != pjsip_inv_state.PJSIP_INV_STATE_CALLING
                && state != pjsip_inv_state.PJSIP_INV_STATE_EARLY)) {
            throw new IllegalStateException("Call " + id + " is not an outgoing call waiting for an answer");
        }
        confirm();
    }

    /** A confirmed call is cleared; an incoming one is cancelled (487); an outgoing one is declined (603). */
    void farHangup() {
        if (!isActive()) throw new IllegalStateException("Call " + id + " has ended");
        if (state == pjsip_inv_state.PJSIP_INV_STATE_CONFIRMED) {
            end("Normal call clearing", true);
        } else if (role == pjsip_role_e.PJSIP_ROLE_UAS) {
            end(pjsip_status_code.PJSIP_SC_REQUEST_TERMINATED.text, true);
        } else {
            end(pjsip_status_code.PJSIP_SC_DECLINE.text, true);
        }
    }

    /** The far end hears the app when the capture device transmits into the call's active audio. */
    boolean hearsApp() {
        return isActive() && mediaStatus == pjsua_call_media_status.PJSUA_CALL_MEDIA_ACTIVE
                && AudioMedia.transmits(0, media.port);
    }

    /** Every call still up ends with no callback. */
    static void endAll() {
        for (Call call : calls.values()) {
            if (call.isActive()) call.end(pjsip_status_code.PJSIP_SC_DECLINE.text, false);
        }
    }
}
