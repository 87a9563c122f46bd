/*
 * Tests how registration follows the app's lifecycle and network changes. Screens are paused,
 * resumed and destroyed through the instrumentation. networkChangesTo() sets the Wi-Fi connection
 * to a new address and broadcasts a connectivity change with connectivity present. Going to the
 * background must unregister unless a call is up, and a network change must register again, even
 * after the main screen was destroyed.
 */
package com.dradalix.pbx;

import android.app.Activity;
import android.app.Instrumentation;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import com.dradalix.pbx.ui.AboutActivity;
import com.dradalix.pbx.ui.CallActivity;
import com.dradalix.pbx.ui.MainActivity;
import com.dradalix.pbx.util.MyAccount;
import com.dradalix.pbx.util.Pjsua2Manager;

import org.junit.Test;
import org.pjsip.pjsua2.FarEnd;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowWifiInfo;

import java.net.InetAddress;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job 20: a connectivity change registers again; the background unregisters unless a call is up. */
public class NetworkAndBackgroundTest extends AppTestBase {
    // Android drives the screens' lifecycle through the instrumentation.
    private final Instrumentation android = ShadowInstrumentation.getInstrumentation();

    private void toBackground(Activity... screens) {
        // Pauses the screens in the order given, then lets queued work run once.
        for (Activity screen : screens) {
            android.callActivityOnPause(screen);
        }
        idle();
    }

    private void networkChangesTo(String ip) throws Exception {
        WifiInfo wifi = ShadowWifiInfo.newInstance();
        // A literal IP address is parsed without a DNS lookup.
        shadowOf(wifi).setInetAddress(InetAddress.getByName(ip));
        shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(wifi);
        // EXTRA_NO_CONNECTIVITY false marks the broadcast as a change to a connected network.
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION).putExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, false));
        idle();
    }

    @Test
    public void theBackgroundUnregistersUnlessACallIsUp() throws Exception {
        MainActivity main = signIn();
        toBackground(main);
        assertFalse(FarEnd.isRegistered("alice-mobile"));
        // Coming back to the front must register again.
        android.callActivityOnResume(main);
        idle();
        assertTrue(FarEnd.isRegistered("alice-mobile"));

        CallActivity call = answerCallFrom("1002");
        // With an answered call, pausing both screens must keep the registration.
        toBackground(main, call);
        assertTrue(FarEnd.isRegistered("alice-mobile"));
    }

    @Test
    public void aNetworkChangeRegistersAgain() throws Exception {
        MainActivity main = signIn();
        toBackground(main);
        // Even in the background, a network change registers again.
        networkChangesTo("203.0.113.5");
        assertTrue(FarEnd.isRegistered("alice-mobile"));

        // Without the main screen (Android reclaimed it behind About) the app logs in anew.
        android.callActivityOnResume(main);
        // Opens About from the settings tab so the main screen can be paused and destroyed behind
        // it.
        tab(main, R.id.menu_settings).getView().findViewById(R.id.about_button).performClick();
        follow(AboutActivity.class);
        toBackground(main);
        android.callActivityOnDestroy(main);
        MyAccount before = Pjsua2Manager.getInstance().account;
        networkChangesTo("203.0.113.9");
        // The new login shows a "Connecting..." progress dialog, which must be closed once the
        // work has run.
        ProgressDialog connecting = (ProgressDialog) ShadowDialog.getLatestDialog();
        assertEquals("Connecting...", shadowOf(connecting).getTitle());
        assertFalse(connecting.isShowing());
        // A new account object shows that the app logged in anew instead of reusing the old
        // account.
        assertNotSame(before, Pjsua2Manager.getInstance().account);
        assertTrue(FarEnd.isRegistered("alice-mobile"));
    }
}
