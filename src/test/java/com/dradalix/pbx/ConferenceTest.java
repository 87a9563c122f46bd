/*
 * Exercises conferencing from the call screen. The conference button sends the user to the keypad
 * with no number filled in, and the second call is placed from there. Once that call is answered,
 * the same button merges both calls into one conference, whose members the conference list shows
 * and can end one by one. The second test checks the call timer after the user switches back to
 * the first call through its notification while the second is still ringing.
 */
package com.dradalix.pbx;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.view.View;
import android.widget.Chronometer;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.dradalix.pbx.ui.CallActivity;
import com.dradalix.pbx.ui.ConferenceListActivity;
import com.dradalix.pbx.ui.MainActivity;
import com.dradalix.pbx.util.MyCall;
import com.dradalix.pbx.util.Pjsua2Manager;

import org.junit.Test;
import org.pjsip.pjsua2.FarEnd;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job 10: the conference button adds a call from the keypad, then merges; the conference list hangs up one call. */
public class ConferenceTest extends AppTestBase {

    private static String text(View field) {
        return ((TextView) field).getText().toString();
    }

    @Test
    public void aSecondCallIsAddedMergedAndEndedFromTheConferenceList() throws Exception {
        signIn();
        CallActivity screen = answerCallFrom("1002");
        MyCall first = Pjsua2Manager.getInstance().currentCall;
        screen.findViewById(R.id.conference_button).performClick();
        // The keypad is opened with an empty "contact_number" extra, so no number is prefilled.
        assertEquals("", shadowOf(app).peekNextStartedActivity().getStringExtra("contact_number"));
        MainActivity main = follow(MainActivity.class);
        idle();
        GridView keys = (GridView) main.findViewById(R.id.gridview);
        for (char key : "1004".toCharArray()) {
            // Each digit's key is found by its place in the keypad layout "123456789*0#", so '1'
            // is child 0, '4' child 3 and '0' child 10.
            keys.getChildAt("123456789*0#".indexOf(key)).performClick();
        }
        main.findViewById(R.id.call_button).performClick();
        // Placing the second call stops the far end of the first from hearing the app.
        assertFalse(FarEnd.hearsApp(first.getId()));
        screen = follow(CallActivity.class);
        idle();
        MyCall second = Pjsua2Manager.getInstance().currentCall;
        FarEnd.answer(second.getId());
        idle();

        ImageButton conference = (ImageButton) screen.findViewById(R.id.conference_button);
        // With two calls up but not yet merged, the button shows the merge drawable; after merging
        // it switches to the conference drawable.
        assertEquals(R.drawable.toggle_merge_button, shadowOf(conference.getDrawable()).getCreatedFromResId());
        conference.performClick();
        idle();
        assertTrue(first.isInConference && second.isInConference);
        assertTrue(FarEnd.hearsApp(first.getId()) && FarEnd.hearsApp(second.getId()));
        assertEquals("Conference Call", text(screen.findViewById(R.id.name_field)));
        assertEquals("2 People", text(screen.findViewById(R.id.number_field)));
        assertEquals(R.drawable.toggle_conference_button, shadowOf(conference.getDrawable()).getCreatedFromResId());

        screen.findViewById(R.id.conference_list).performClick();
        ConferenceListActivity list = follow(ConferenceListActivity.class);
        ListView calls = (ListView) list.findViewById(R.id.call_list);
        assertEquals(2, calls.getAdapter().getCount());
        // Rows are built straight from the adapter with no convert view, so they can be read
        // without the list being laid out; row 0 is the first call, 1002.
        View row = calls.getAdapter().getView(0, null, calls);
        assertEquals("1002", text(row.findViewById(R.id.number_field)));
        assertEquals("1004", text(calls.getAdapter().getView(1, null, calls).findViewById(R.id.number_field)));
        row.findViewById(R.id.end_call).performClick();
        idle();
        // Ending 1002 from its row leaves one call, and 1004 still hears the app.
        assertFalse(first.isActive());
        assertEquals(1, calls.getAdapter().getCount());
        assertTrue(FarEnd.hearsApp(second.getId()));
    }

    @Test
    public void theTimerShowsTheCallThatWasJustAnswered() throws Exception {
        signIn();
        CallActivity screen = answerCallFrom("1002");
        MyCall first = Pjsua2Manager.getInstance().currentCall;
        // Moving the clock on a minute after the first call was answered puts that call's start
        // 60000 ms before the current time, so the timer check below can tell the two calls apart.
        ShadowSystemClock.advanceBy(Duration.ofMinutes(1));
        screen.findViewById(R.id.conference_button).performClick();
        MainActivity main = follow(MainActivity.class);
        ((TextView) main.findViewById(R.id.text_box)).setText("1004");
        main.findViewById(R.id.call_button).performClick();
        screen = follow(CallActivity.class);
        idle();
        MyCall second = Pjsua2Manager.getInstance().currentCall;

        // While the second call rings, the user goes back to the first from its notification.
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // The first call's notification is posted under its call id; its saved intent is delivered
        // as a new intent to the open call screen.
        Intent toFirst = shadowOf(shadowOf(notifications).getNotification(first.getId()).contentIntent).getSavedIntent();
        ShadowInstrumentation.getInstrumentation().callActivityOnNewIntent(screen, toFirst);
        assertEquals(first, Pjsua2Manager.getInstance().currentCall);
        FarEnd.answer(second.getId());
        idle();
        // After the second call is answered, the timer base equals the current elapsed time, the
        // moment of answering, and not a base one minute earlier.
        assertEquals(SystemClock.elapsedRealtime(), ((Chronometer) screen.findViewById(R.id.timer_field)).getBase());
    }
}
