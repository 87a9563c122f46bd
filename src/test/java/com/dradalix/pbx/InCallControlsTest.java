/*
 * Exercises the call screen's controls on an answered call from extension 1002. Each test first
 * runs confirmedCall, which fills the shared screen, call id and audio manager fields the checks
 * use; press clicks a control and then calls idle. Mute and hold are checked by whether the far
 * end still hears the app. Speaker and routing are checked through AudioManager state, and the
 * dialpad through the DTMF digits the far end receives.
 */
package com.dradalix.pbx;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.media.AudioManager;
import android.view.Menu;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import com.dradalix.pbx.ui.CallActivity;
import com.dradalix.pbx.ui.ContactsActivity;
import com.dradalix.pbx.util.Pjsua2Manager;

import org.junit.Test;
import org.pjsip.pjsua2.FarEnd;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowPopupMenu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job 9: the call screen's mute, hold, speaker, audio route menu, dialpad (DTMF) and contacts buttons. */
public class InCallControlsTest extends AppTestBase {
    /**
     * Set by confirmedCall; null until it has run.
     */
    private CallActivity screen;
    private int callId;
    private AudioManager audio;

    private void confirmedCall() throws Exception {
        signIn();
        screen = answerCallFrom("1002");
        callId = Pjsua2Manager.getInstance().currentCall.getId();
        audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        // The call must carry audio before any control is tried, so the mute and hold checks start
        // from a known state.
        assertTrue(FarEnd.hearsApp(callId));
    }

    private void press(int id) {
        screen.findViewById(id).performClick();
        idle();
    }

    @Test
    public void muteHoldSpeakerDialpadAndContacts() throws Exception {
        confirmedCall();
        press(R.id.mute_button);
        // Mute and hold are each pressed twice, and audio must come back after the second press.
        assertFalse(FarEnd.hearsApp(callId));
        press(R.id.mute_button);
        assertTrue(FarEnd.hearsApp(callId));
        press(R.id.hold_button);
        assertFalse(FarEnd.hearsApp(callId));
        press(R.id.hold_button);
        assertTrue(FarEnd.hearsApp(callId));

        press(R.id.speaker_button);
        assertTrue(audio.isSpeakerphoneOn());
        press(R.id.speaker_button);
        assertFalse(audio.isSpeakerphoneOn());

        press(R.id.dialpad_button);
        GridView keys = (GridView) screen.findViewById(R.id.gridview);
        for (char key : "5#".toCharArray()) {
            keys.getChildAt("123456789*0#".indexOf(key)).performClick();
        }
        // Each key press sends one DTMF digit and also shows in the text box.
        assertEquals("5#", FarEnd.dtmfReceived(callId));
        assertEquals("5#", ((TextView) screen.findViewById(R.id.text_box)).getText().toString());
        // Back closes the dialpad and shows the control buttons again rather than leaving the
        // screen.
        screen.onBackPressed();
        assertEquals(View.VISIBLE, screen.findViewById(R.id.button_holder).getVisibility());

        press(R.id.contacts_button);
        assertEquals(ContactsActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    private Menu audioMenu() {
        press(R.id.audio_button);
        // The popup is opened anew each time, so its checked item shows the route that the
        // previous choice set.
        return ShadowPopupMenu.getLatestPopupMenu().getMenu();
    }

    @Test
    public void aHeadsetBringsTheAudioRouteMenu() throws Exception {
        BluetoothHeadset headset = Shadow.newInstanceOf(BluetoothHeadset.class);
        // The headset proxy is set before the call screen exists, so the screen finds a headset
        // when it builds its controls.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setProfileProxy(BluetoothProfile.HEADSET, headset);
        confirmedCall();
        assertEquals(View.VISIBLE, screen.findViewById(R.id.audio_button).getVisibility());
        // With a headset, the audio route button takes the speaker button's place.
        assertEquals(View.INVISIBLE, screen.findViewById(R.id.speaker_button).getVisibility());

        Menu menu = audioMenu();
        // Bluetooth is the starting route when a headset is present.
        assertTrue(menu.findItem(R.id.bluetooth).isChecked());
        menu.performIdentifierAction(R.id.device_speaker, 0);
        assertTrue(audio.isSpeakerphoneOn());
        // Choosing the speaker turns speakerphone on and Bluetooth SCO off.
        assertFalse(audio.isBluetoothScoOn());

        menu = audioMenu();
        assertTrue(menu.findItem(R.id.device_speaker).isChecked());
        menu.performIdentifierAction(R.id.ear_piece, 0);
        assertFalse(audio.isSpeakerphoneOn());

        menu = audioMenu();
        assertTrue(menu.findItem(R.id.ear_piece).isChecked());
        menu.performIdentifierAction(R.id.bluetooth, 0);
        assertTrue(audio.isBluetoothScoOn());
    }
}
