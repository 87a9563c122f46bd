/*
 * Drives the main screen's keypad. Long-press 0 types "+", a tap on delete removes the last digit,
 * a long press on it clears the field, and the call button dials what is typed. The first test
 * follows the new call's ongoing notification to the call screen. The second dials a "+" number
 * and checks that a new call replaces one that is still ringing.
 */
package com.dradalix.pbx;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.widget.GridView;
import android.widget.TextView;

import com.dradalix.pbx.ui.CallActivity;
import com.dradalix.pbx.ui.MainActivity;
import com.dradalix.pbx.util.CallManager;
import com.dradalix.pbx.util.MyCall;
import com.dradalix.pbx.util.Pjsua2Manager;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job 5: the keypad's keys, delete and its long press, long-press 0 for +, and the call button. */
public class DialTest extends AppTestBase {

    @Test
    public void keysTypeTheNumberAndTheCallButtonCallsIt() throws Exception {
        MainActivity main = signIn();
        GridView keys = (GridView) main.findViewById(R.id.gridview);
        TextView number = (TextView) main.findViewById(R.id.text_box);

        String layout = "123456789*0#";
        // The keypad grid's children follow the layout string, so '0' is child 10.
        keys.getChildAt(layout.indexOf('0')).performLongClick();
        assertEquals("+", number.getText().toString());
        main.findViewById(R.id.clear_button).performLongClick();
        assertEquals("", number.getText().toString());
        for (char key : "10029".toCharArray()) {
            keys.getChildAt(layout.indexOf(key)).performClick();
        }
        main.findViewById(R.id.clear_button).performClick();
        // Typing "10029" and deleting once leaves "1002".
        assertEquals("1002", number.getText().toString());

        main.findViewById(R.id.call_button).performClick();
        MyCall call = Pjsua2Manager.getInstance().currentCall;
        // The dialed number is sent as a SIP URI at the signed-in domain.
        assertTrue(call.getInfo().getRemoteUri().endsWith("<sip:1002@acme.pbx.test>"));
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification ongoing = shadowOf(notifications).getNotification(call.getId());
        // The notification is posted under the call's id and is ongoing, so the user cannot swipe
        // it away.
        assertTrue((ongoing.flags & Notification.FLAG_ONGOING_EVENT) != 0);
        Intent toCall = shadowOf(ongoing.contentIntent).getSavedIntent();
        assertEquals(CallActivity.class.getName(), toCall.getComponent().getClassName());
        // Its content intent opens the call screen with the call id in the CallManager.CALL_ID
        // extra; the default of -1 makes a missing extra fail the check.
        assertEquals(call.getId(), toCall.getIntExtra(CallManager.CALL_ID, -1));
        CallActivity screen = follow(CallActivity.class);
        assertEquals("1002", ((TextView) screen.findViewById(R.id.number_field)).getText().toString());
    }

    @Test
    public void theLongPressPlusIsDialedAndACallStillRingingGivesWayToTheNext() throws Exception {
        MainActivity main = signIn();
        GridView keys = (GridView) main.findViewById(R.id.gridview);
        TextView number = (TextView) main.findViewById(R.id.text_box);
        keys.getChildAt("123456789*0#".indexOf('0')).performLongClick();
        for (char key : "4930".toCharArray()) {
            keys.getChildAt("123456789*0#".indexOf(key)).performClick();
        }
        main.findViewById(R.id.call_button).performClick();
        // The "+" from the long press is kept in the dialed URI.
        assertTrue(Pjsua2Manager.getInstance().currentCall.getInfo().getRemoteUri().contains("sip:+4930@"));
        idle();

        number.setText("1002");
        main.findViewById(R.id.call_button).performClick();
        idle();
        MyCall ringing = Pjsua2Manager.getInstance().currentCall;
        // The user leaves the call screen while it rings and calls another number.
        number.setText("1003");
        main.findViewById(R.id.call_button).performClick();
        idle();
        // Calling 1003 while the call to 1002 still rings ends that call, and the test expects
        // CallManager's call list to be empty afterwards.
        assertFalse(ringing.isActive());
        assertTrue(Pjsua2Manager.getInstance().currentCall.getInfo().getRemoteUri().endsWith("<sip:1003@acme.pbx.test>"));
        assertEquals(0, CallManager.getCallList().size());
    }
}
