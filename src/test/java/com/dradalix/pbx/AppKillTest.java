/*
 * Signs in, answers a call from 1002, then has the kill-handler service see the app's task
 * removed. It checks that the call ends, its notification goes and the account stays registered.
 * After the settings tab's background-call switch is tapped, a second removal leaves the account
 * unregistered.
 */
package com.dradalix.pbx;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.dradalix.pbx.services.AppKillHandlerService;
import com.dradalix.pbx.ui.MainActivity;
import com.dradalix.pbx.util.MyCall;
import com.dradalix.pbx.util.Pjsua2Manager;

import org.junit.Test;
import org.pjsip.pjsua2.FarEnd;
import org.robolectric.Robolectric;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job 21: removing the app from recents ends the calls, and unregisters unless background calls are allowed. */
public class AppKillTest extends AppTestBase {

    private void removeFromRecents() {
        // The service as AppController started it; the removed task's root is the launcher activity.
        Intent started = shadowOf(app).peekNextStartedService();
        AppKillHandlerService service = Robolectric.buildService(AppKillHandlerService.class, started).create().startCommand(0, 1).get();
        // Passes the launch intent as the removed task's root, then idles so that work the service
        // posts to the main looper runs before the asserts.
        service.onTaskRemoved(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
        idle();
    }

    @Test
    public void callsEndAndTheAccountStaysRegisteredOnlyWithBackgroundCalls() throws Exception {
        MainActivity main = signIn();
        answerCallFrom("1002");
        MyCall call = Pjsua2Manager.getInstance().currentCall;
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals(1, shadowOf(notifications).size());

        removeFromRecents();
        assertFalse(call.isActive());
        assertEquals(0, shadowOf(notifications).size());
        assertTrue(FarEnd.isRegistered("alice-mobile"));

        tab(main, R.id.menu_settings).getView().findViewById(R.id.background_call_switch).performClick();
        removeFromRecents();
        assertFalse(FarEnd.isRegistered("alice-mobile"));
    }
}
