/*
 * Tests the settings tab and logout. The first test signs in as bob-mobile and waits for the
 * user's extension to be known. It then checks the user and extension labels, that the
 * background-calls switch turns off when clicked, and the About screen. The second test logs out
 * during a call and expects the call ended, the account dropped, the extension unregistered and
 * the stored login cleared.
 */
package com.dradalix.pbx;

import android.view.View;
import android.widget.TextView;

import com.dradalix.pbx.ui.AboutActivity;
import com.dradalix.pbx.ui.LoginActivity;
import com.dradalix.pbx.ui.MainActivity;
import com.dradalix.pbx.ui.util.ActivityHelper;
import com.dradalix.pbx.util.MyCall;
import com.dradalix.pbx.util.Pjsua2Manager;

import org.junit.Test;
import org.pjsip.pjsua2.FarEnd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** Job 18: the settings tab. */
public class SettingsTest extends AppTestBase {

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    @Test
    public void showsTheUserStoresBackgroundCallsAndOpensAbout() throws Exception {
        MainActivity main = signIn("bob-mobile", "bob-secret2", "Acme");
        // The contacts fetch that follows registration finds the user's extension.
        waitFor(() -> !"".equals(ActivityHelper.getUserExtension()));
        View settings = tab(main, R.id.menu_settings).getView();
        assertEquals("User : bob-mobile", text(settings, R.id.username));
        assertEquals("Extension : 1002", text(settings, R.id.user_extension));

        // Background calls start on (StartTest checks this), so one click turns them off.
        settings.findViewById(R.id.background_call_switch).performClick();
        assertFalse(ActivityHelper.getBackgroundCalls());

        settings.findViewById(R.id.about_button).performClick();
        View about = follow(AboutActivity.class).getWindow().getDecorView();
        assertEquals("PBX Phone", text(about, R.id.app_name_field));
        assertEquals("Version 1.0", text(about, R.id.version_field));
    }

    @Test
    public void logoutEndsCallsUnregistersAndForgetsTheLogin() throws Exception {
        MainActivity main = signIn();
        // Places a call to the app so logout has an active call to end.
        FarEnd.callApp("1002");
        idle();
        MyCall call = Pjsua2Manager.getInstance().currentCall;
        assertTrue(call.isActive());

        tab(main, R.id.menu_settings).getView().findViewById(R.id.logout_button).performClick();
        idle();
        assertFalse(call.isActive());
        // After logout no account is left, and the stored login fields read as empty strings.
        assertNull(Pjsua2Manager.getInstance().account);
        assertFalse(FarEnd.isRegistered("alice-mobile"));
        assertEquals("", ActivityHelper.getUserName());
        assertEquals("", ActivityHelper.getPassword());
        assertEquals("", ActivityHelper.getDomain());
        follow(LoginActivity.class);
    }
}
