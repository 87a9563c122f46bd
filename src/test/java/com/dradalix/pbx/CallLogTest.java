/*
 * Checks that the call log tab reads the phone's call log through its content provider and lists
 * it newest first. The test registers the call log provider, signs in, inserts two calls the phone
 * logged, and lets the far end ring and hang up on a third. It then opens the missed-call
 * notification and reads the list it lands on: row order, the icon for each call type and the
 * formatted duration are all asserted from that one list.
 */
package com.dradalix.pbx;

import android.app.NotificationManager;
import android.content.ContentValues;
import android.content.Context;
import android.provider.CallLog.Calls;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.dradalix.pbx.ui.MainActivity;
import com.dradalix.pbx.ui.tabs.CallLogFragment;

import org.junit.Test;
import org.pjsip.pjsua2.FarEnd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job 11: the call log tab lists the device call log, newest first; the missed-call notification opens it. */
public class CallLogTest extends AppTestBase {

    @Test
    public void missedCallNotificationOpensTheCallLogWithEachTypeAndDuration() throws Exception {
        // The provider is registered before signing in and before any call is logged, so both the
        // inserts below and the app's reads go to it.
        DeviceProviders.callLog();
        signIn();
        long now = System.currentTimeMillis();
        // These dates put this call two hours back and the next one hour back, so the missed call
        // placed just now sorts first, then Carol, then Bob.
        logCall("Bob Brown", "1002", now - 7200000, 3725, Calls.OUTGOING_TYPE);
        logCall("Carol Clark", "1003", now - 3600000, 125, Calls.INCOMING_TYPE);
        int call = FarEnd.callApp("1004");
        idle();
        // The far end hangs up a call nobody answered, which row 0 then shows as missed.
        FarEnd.hangup(call);
        idle();

        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        shadowOf(notifications).getNotification(CallLogFragment.CALL_LOG_NOTIF_ID).contentIntent.send();
        idle();
        ListView list = follow(MainActivity.class).findViewById(R.id.call_log_list);

        assertEquals(3, list.getCount());
        assertRow(list, 0, "Dave Dunn", "1004", R.drawable.icon_missedcall, "");
        // 125 seconds is 2 minutes 5 seconds, giving ", 02:05"; 3725 seconds is 1 hour, 2 minutes
        // and 5 seconds and gains an hours field, ", 01:02:05". The missed call gets no duration
        // suffix at all.
        assertRow(list, 1, "Carol Clark", "1003", R.drawable.icon_incoming, ", 02:05");
        assertRow(list, 2, "Bob Brown", "1002", R.drawable.icon_outgoing, ", 01:02:05");
    }

    /** A call the phone itself logged. */
    private void logCall(String name, String number, long date, int seconds, int type) {
        ContentValues values = new ContentValues();
        values.put(Calls.CACHED_NAME, name);
        values.put(Calls.NUMBER, number);
        values.put(Calls.DATE, date);
        values.put(Calls.DURATION, seconds);
        values.put(Calls.TYPE, type);
        app.getContentResolver().insert(Calls.CONTENT_URI, values);
    }

    private static void assertRow(ListView list, int i, String name, String number, int icon, String duration) {
        View row = list.getChildAt(i);
        assertEquals(name, ((TextView) row.findViewById(R.id.name_field)).getText().toString());
        assertEquals(number, ((TextView) row.findViewById(R.id.number_field)).getText().toString());
        assertEquals(icon, shadowOf(((ImageView) row.findViewById(R.id.call_type)).getDrawable()).getCreatedFromResId());
        String time = ((TextView) row.findViewById(R.id.time_field)).getText().toString();
        // The time text must end with "at", a two-digit hour and minute, a token without spaces,
        // then the duration suffix; the text is passed as the message so a failed match shows it.
        assertTrue(time, time.matches(".* at \\d\\d:\\d\\d \\S+" + duration));
    }
}
