/*
 * Tests the main screen: which fragment the bottom navigation and the start extras show, the
 * offline banner, and the server reachability check. open() builds and fully sets up MainActivity
 * with a given intent, and shown() returns whatever fragment currently sits in the container. The
 * reachability test runs against a local socket that accepts connections but never replies.
 */
package com.dradalix.pbx;

import android.content.Intent;
import android.support.design.widget.BottomNavigationView;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.TextView;

import com.dradalix.pbx.ui.MainActivity;
import com.dradalix.pbx.ui.tabs.CallLogFragment;
import com.dradalix.pbx.ui.tabs.ChatListFragment;
import com.dradalix.pbx.ui.tabs.KeyPadFragment;
import com.dradalix.pbx.ui.tabs.SettingsFragment;
import com.dradalix.pbx.ui.util.ActivityHelper;
import com.dradalix.pbx.util.Pjsua2Manager;

import org.junit.Test;
import org.pjsip.pjsua2.FarEnd;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.net.ServerSocket;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** Job 4: the main screen's tabs, its extras and the offline banner. */
public class MainScreenTest extends AppTestBase {

    private MainActivity open(Intent intent) {
        return Robolectric.buildActivity(MainActivity.class, intent).setup().get();
    }

    private static Fragment shown(MainActivity main) {
        return main.getSupportFragmentManager().findFragmentById(R.id.container);
    }

    @Test
    public void tabsAndExtrasChooseTheFragment() {
        MainActivity main = open(null);
        // With no extras, the keypad is shown first.
        assertTrue(shown(main) instanceof KeyPadFragment);
        assertTrue(tab(main, R.id.menu_call_log) instanceof CallLogFragment);
        assertTrue(tab(main, R.id.menu_settings) instanceof SettingsFragment);
        assertTrue(tab(main, R.id.menu_chats) instanceof ChatListFragment);
        assertTrue(tab(main, R.id.menu_keypad) instanceof KeyPadFragment);

        // SELECTED_TAB 1 opens the call log and also selects its item in the navigation bar.
        main = open(new Intent(app, MainActivity.class).putExtra(MainActivity.SELECTED_TAB, 1));
        assertTrue(shown(main) instanceof CallLogFragment);
        assertEquals(R.id.menu_call_log, ((BottomNavigationView) main.findViewById(R.id.navigation)).getSelectedItemId());

        // A "contact_number" extra lands in the keypad's text box.
        main = open(new Intent(app, MainActivity.class).putExtra("contact_number", "1002"));
        assertEquals("1002", ((TextView) shown(main).getView().findViewById(R.id.text_box)).getText().toString());

        ActivityController<MainActivity> rotated = Robolectric.buildActivity(MainActivity.class).setup();
        tab(rotated.get(), R.id.menu_settings);
        // recreate() rebuilds the activity as a configuration change does; the chosen settings tab
        // must survive it.
        assertTrue(shown(rotated.recreate().get()) instanceof SettingsFragment);
    }

    @Test
    public void theBannerShowsWhenRegistrationIsLostAndRetryRegistersAgain() throws Exception {
        MainActivity main = signIn();
        View banner = main.findViewById(R.id.alertView);
        assertEquals(View.GONE, banner.getVisibility());

        // Turning off registration on the account makes the app lose registration, which must show
        // the banner.
        Pjsua2Manager.getInstance().account.setRegistration(false);
        idle();
        assertEquals(View.VISIBLE, banner.getVisibility());
        assertFalse(FarEnd.isRegistered("alice-mobile"));

        // Retry must register again and hide the banner.
        main.findViewById(R.id.retryButton).performClick();
        idle();
        assertTrue(FarEnd.isRegistered("alice-mobile"));
        assertEquals(View.GONE, banner.getVisibility());
    }

    @Test
    public void aServerThatAcceptsButNeverAnswersCountsAsUnreachable() throws Exception {
        // Port 0 lets the system pick a free port; the socket is never accepted or answered, so a
        // request to it only hangs.
        try (ServerSocket silent = new ServerSocket(0)) {
            app.saveToSecureStorage(ActivityHelper.SERVER_URL, "http://127.0.0.1:" + silent.getLocalPort());
            // A one-element array, because a lambda can only write to captured state through an
            // object; it starts true so a false proves the check ran and failed.
            boolean[] reachable = {true};
            Thread check = new Thread(() -> reachable[0] = app.isServerReachable(app));
            // A daemon thread cannot keep the test JVM alive if the check never returns.
            check.setDaemon(true);
            check.start();
            check.join(10000);
            // join(10000) waits at most 10 seconds; the thread being finished shows the check gave
            // up within that time instead of hanging.
            assertFalse(check.isAlive());
            assertFalse(reachable[0]);
        }
    }
}
