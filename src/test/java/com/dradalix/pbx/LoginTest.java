/*
 * Tests the login screen: a good login, a blank field, a bad company or password, and a login
 * already stored when the screen opens. A good login must store the domain derived from the
 * company, the company name and the password, and leave the extension registered on FarEnd. A
 * failed login must leave nothing stored and open no new screen.
 */
package com.dradalix.pbx;

import android.app.AlertDialog;
import android.view.View;

import com.dradalix.pbx.ui.LoginActivity;
import com.dradalix.pbx.ui.util.ActivityHelper;
import com.dradalix.pbx.util.Pjsua2Manager;

import org.junit.Test;
import org.pjsip.pjsua2.FarEnd;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job 2: log in with extension, password and company. */
public class LoginTest extends AppTestBase {

    private static AlertDialog alert() throws Exception {
        // Polls until some alert dialog exists, then returns the latest one, so each call sees the
        // newest dialog.
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    @Test
    public void signInRegistersAndStoresTheLogin() throws Exception {
        signIn("bob-desk", "bob-secret", "acme");

        // The company "acme" becomes the domain "acme.pbx.test".
        assertEquals("acme.pbx.test", ActivityHelper.getDomain());
        assertEquals("acme", ActivityHelper.getCompanyName());
        assertEquals("bob-secret", ActivityHelper.getPassword());
        assertTrue(FarEnd.isRegistered("bob-desk"));
    }

    @Test
    public void aBlankFieldDoesNothing() {
        // A company made only of spaces counts as blank, so nothing starts: no spinner, no alert
        // and no next screen.
        LoginActivity login = submitLogin("alice-mobile", "alice-secret", "   ").get();
        idle();

        assertEquals(View.INVISIBLE, login.findViewById(R.id.progressBar).getVisibility());
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void anUnknownCompanyOrAWrongPasswordShowsLoginFailed() throws Exception {
        submitLogin("alice-mobile", "alice-secret", "Initech");
        assertEquals("Login failed", shadowOf(alert()).getTitle().toString());
        assertEquals("Unknown company: Initech", shadowOf(alert()).getMessage().toString());

        // Clears the remembered dialog; otherwise alert() would at once return the first failure's
        // dialog instead of waiting for the second one.
        ShadowAlertDialog.reset();
        submitLogin("alice-mobile", "wrong", "Acme");
        assertEquals("Login failed. Check credentials and try again.", shadowOf(alert()).getMessage().toString());
        // After a wrong password the stored user name and domain stay empty strings.
        assertEquals("", ActivityHelper.getUserName());
        assertEquals("", ActivityHelper.getDomain());
        assertFalse(FarEnd.isRegistered("alice-mobile"));
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void openedWithAStoredLoginItSignsInAgainAndKeepsTheLogin() throws Exception {
        // Pre-stores all four login fields, as a previous session would have.
        ActivityHelper.setDomain("acme.pbx.test");
        ActivityHelper.setCompanyName("acme");
        ActivityHelper.setUserName("bob-desk");
        ActivityHelper.setPassword("bob-secret");

        Robolectric.buildActivity(LoginActivity.class).setup();
        // It signs in 100 ms after it opens.
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        // Waits for the exact status text "Registrationsuccessful" (no space); then the stored
        // login must be unchanged.
        waitFor(() -> "Registrationsuccessful".equals(Pjsua2Manager.getInstance().lastRegStatus));
        assertEquals("bob-desk", ActivityHelper.getUserName());
        assertEquals("bob-secret", ActivityHelper.getPassword());
        assertEquals("acme", ActivityHelper.getCompanyName());
    }
}
