/*
 * Tests where launching the app leads, with and without a login already stored. launchAndConnect()
 * starts the splash screen from the launcher intent and broadcasts a connected network. Each test
 * then advances fake time by SPLASH_TIME_OUT so the splash screen moves on. Without a login the
 * next screen is login; with one the app registers first and opens the main screen.
 */
package com.dradalix.pbx;

import android.content.Intent;
import android.net.ConnectivityManager;

import com.dradalix.pbx.ui.LoginActivity;
import com.dradalix.pbx.ui.MainActivity;
import com.dradalix.pbx.ui.SplashScreen;
import com.dradalix.pbx.services.AppKillHandlerService;
import com.dradalix.pbx.ui.util.ActivityHelper;
import com.dradalix.pbx.util.Pjsua2Manager;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job 1: the launcher's splash screen goes to the login screen, or with a stored login to the main screen. */
public class StartTest extends AppTestBase {

    private void launchAndConnect() {
        // Uses the package manager's launcher intent so the splash screen starts as it would from
        // the home screen.
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Robolectric.buildActivity(SplashScreen.class, launcher).setup();
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION).putExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, false));
        idle();
    }

    @Test
    public void withoutStoredLoginTheLoginScreenOpens() {
        // Before anything is launched, the app has already started AppKillHandlerService, stored
        // call forwarding as "0" and turned background calls on.
        assertEquals(AppKillHandlerService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        assertEquals("0", app.readFromSecureStorage(ActivityHelper.CALL_FORWARDING));
        assertTrue(ActivityHelper.getBackgroundCalls());

        launchAndConnect();
        ShadowLooper.idleMainLooper(SplashScreen.SPLASH_TIME_OUT, TimeUnit.MILLISECONDS);

        follow(LoginActivity.class);
    }

    @Test
    public void withStoredLoginItRegistersAndTheMainScreenOpens() throws Exception {
        // No company name is stored; a domain, user name and password are enough to register.
        ActivityHelper.setDomain("acme.pbx.test");
        ActivityHelper.setUserName("bob-desk");
        ActivityHelper.setPassword("bob-secret");

        launchAndConnect();
        // Waits for registration before moving past the splash delay, so the main screen opens
        // with the account registered.
        waitFor(() -> "Registrationsuccessful".equals(Pjsua2Manager.getInstance().lastRegStatus));
        ShadowLooper.idleMainLooper(SplashScreen.SPLASH_TIME_OUT, TimeUnit.MILLISECONDS);

        follow(MainActivity.class);
        assertTrue(Pjsua2Manager.getInstance().account.getInfo().getRegIsActive());
    }
}
