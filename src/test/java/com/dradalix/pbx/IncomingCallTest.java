/*
 * Tests a call that extension 1002 places to the app through FarEnd. ring() starts the call and
 * returns the call screen the app opens, and ringAndGiveUp() then has the caller hang up before
 * anyone answers. The first test checks reject and accept. The second checks the missed-call
 * notification, its call-log row, and that a dismissed notification comes back for the next missed
 * call.
 */
package com.dradalix.pbx;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.provider.CallLog;
import android.view.View;
import android.widget.TextView;

import com.dradalix.pbx.ui.CallActivity;
import com.dradalix.pbx.ui.MainActivity;
import com.dradalix.pbx.ui.tabs.CallLogFragment;
import com.dradalix.pbx.util.MyCall;
import com.dradalix.pbx.util.Pjsua2Manager;

import org.junit.Test;
import org.pjsip.pjsua2.FarEnd;
import org.pjsip.pjsua2.pjsip_inv_state;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job 8: an incoming call rings; accept, reject, and a caller who gives up leaves a missed call. */
public class IncomingCallTest extends AppTestBase {

    private CallActivity ring() {
        FarEnd.callApp("1002");
        idle();
        return follow(CallActivity.class);
    }

    private void ringAndGiveUp() {
        ring();
        // The caller ends the app's current call by its id while it is still unanswered, which
        // makes it a missed call.
        FarEnd.hangup(Pjsua2Manager.getInstance().currentCall.getId());
        idle();
    }

    private Notification missedCallNotification() {
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Returns null when nothing is posted under the call log's notification id.
        return shadowOf(notifications).getNotification(CallLogFragment.CALL_LOG_NOTIF_ID);
    }

    @Test
    public void ringsWithAcceptAndRejectAndEachDoesItsPart() throws Exception {
        signIn();
        CallActivity screen = ring();
        MyCall call = Pjsua2Manager.getInstance().currentCall;
        assertEquals("Incoming call..", ((TextView) screen.findViewById(R.id.status_field)).getText().toString());
        screen.findViewById(R.id.hangup_button).performClick();
        idle();
        assertFalse(call.isActive());
        assertTrue(screen.isFinishing());
        // A call the user rejects is not a missed call, so no notification may be posted.
        assertNull(missedCallNotification());

        screen = ring();
        screen.findViewById(R.id.accept_button).performClick();
        idle();
        assertEquals(pjsip_inv_state.PJSIP_INV_STATE_CONFIRMED, Pjsua2Manager.getInstance().currentCall.getInfo().getState());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.timer_field).getVisibility());
        // Once the call is accepted, the accept button is gone from the layout, so looking it up
        // returns null.
        assertNull(screen.findViewById(R.id.accept_button));
    }

    @Test
    public void aCallerWhoGivesUpLeavesAMissedCallUntilDismissed() throws Exception {
        // The call-log provider is installed before sign-in so that the missed call can be read
        // back from CallLog.Calls below.
        DeviceProviders.callLog();
        signIn();
        ringAndGiveUp();
        Notification missed = missedCallNotification();
        assertEquals("Missed call from Bob Brown", shadowOf(missed).getContentTitle().toString());
        Intent open = shadowOf(missed.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), open.getComponent().getClassName());
        // Tab 1 is the call log tab, as MainScreenTest also expects.
        assertEquals(1, open.getIntExtra(MainActivity.SELECTED_TAB, -1));
        Cursor log = app.getContentResolver().query(CallLog.Calls.CONTENT_URI, new String[] {"number", "type"}, null, null, null);
        assertTrue(log.moveToFirst());
        // Type 3 is CallLog.Calls.MISSED_TYPE, so the row must hold number 1002 and the missed
        // type.
        assertEquals("1002 3", log.getString(0) + " " + log.getInt(1));

        // Sending the delete intent acts as the user swiping the notification away; the next
        // caller who gives up must still get a notification.
        missed.deleteIntent.send();
        idle();
        ringAndGiveUp();
        assertEquals("Missed call from Bob Brown", shadowOf(missedCallNotification()).getContentTitle().toString());
    }
}
