package com.dradalix.pbx.util;

import org.pjsip.pjsua2.AudDevManager;
import org.pjsip.pjsua2.AudioMedia;
import org.pjsip.pjsua2.Call;
import org.pjsip.pjsua2.CallInfo;
import org.pjsip.pjsua2.CallMediaInfo;
import org.pjsip.pjsua2.Media;
import org.pjsip.pjsua2.OnCallMediaStateParam;
import org.pjsip.pjsua2.OnCallStateParam;
import org.pjsip.pjsua2.VideoWindow;
import org.pjsip.pjsua2.pjmedia_type;
import org.pjsip.pjsua2.pjsua_call_media_status;

/**
 * A call with the app's own state. callType follows the device call log types (1 incoming, 2
 * outgoing, 3 missed; 3 also marks an incoming call still ringing). startTime is the
 * SystemClock.elapsedRealtime at which the call was answered.
 */
public class MyCall extends Call {
    public VideoWindow vidWin = null;
    public int callType;
    public Long startTime;
    public boolean isMuted = false;
    public boolean isOnHold = false;
    public boolean isInConference = false;
    public boolean hungUp = false;

    /**
     * callId -1 makes a new outgoing call.
     */
    public MyCall(MyAccount acc, int callId) {
        super(acc, callId);
    }

    @Override
    public void onCallState(OnCallStateParam prm) {
        MyApp.observer.notifyCallState(this);
    }

    /**
     * Connects each active or remotely held audio stream to the microphone and the speaker before
     * telling the observer.
     */
    @Override
    public void onCallMediaState(OnCallMediaStateParam prm) {
        CallInfo ci;
        try {
            ci = getInfo();
        } catch (Exception e) {
            return;
        }

        for (int i = 0; i < ci.getMedia().size(); i++) {
            Media m = getMedia(i);
            CallMediaInfo cmi = ci.getMedia().get(i);

            if (cmi.getType() == pjmedia_type.PJMEDIA_TYPE_AUDIO && m != null &&
                    (cmi.getStatus() == pjsua_call_media_status.PJSUA_CALL_MEDIA_ACTIVE || cmi.getStatus() == pjsua_call_media_status.PJSUA_CALL_MEDIA_REMOTE_HOLD)) {
                AudioMedia am = AudioMedia.typecastFromMedia(m);
                try {
                    AudDevManager mgr = MyApp.ep.audDevManager();
                    mgr.getCaptureDevMedia().startTransmit(am);
                    am.startTransmit(mgr.getPlaybackDevMedia());
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        MyApp.observer.notifyCallMediaState(this);
    }
}
