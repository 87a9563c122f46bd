package com.dradalix.pbx;

import android.view.View;
import android.widget.TextView;

import com.dradalix.pbx.ui.CallActivity;
import com.dradalix.pbx.ui.MainActivity;
import com.dradalix.pbx.util.Pjsua2Manager;

import org.junit.Test;
import org.pjsip.pjsua2.FarEnd;
import org.pjsip.pjsua2.pjsip_inv_state;

import static org.junit.Assert.assertEquals;

/** Job 6: a message-waiting notice shows the keypad's voicemail button, which calls the voicemail. */
public class VoicemailTest extends AppTestBase {

    @Test
    public void messageWaitingShowsTheButtonThatCallsTheVoicemail() throws Exception {
        MainActivity main = signIn();
        View voicemail = main.findViewById(R.id.voice_mail_button);
        assertEquals(View.INVISIBLE, voicemail.getVisibility());

        FarEnd.sendMessageWaiting();
        // The notice fires onMwiInfo at once on this thread, and idle() runs before the visibility
        // check.
        idle();
        assertEquals(View.VISIBLE, voicemail.getVisibility());

        voicemail.performClick();
        assertEquals(View.INVISIBLE, voicemail.getVisibility());
        CallActivity screen = follow(CallActivity.class);
        assertEquals(pjsip_inv_state.PJSIP_INV_STATE_CONFIRMED, Pjsua2Manager.getInstance().currentCall.getInfo().getState());
        assertEquals("Voicemail", ((TextView) screen.findViewById(R.id.name_field)).getText().toString());
    }
}
