package com.dradalix.pbx;

import android.app.Activity;
import android.content.Intent;
import android.media.RingtoneManager;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.widget.ListView;
import android.widget.TextView;

import com.dradalix.pbx.ui.CallActivity;
import com.dradalix.pbx.ui.ConferenceListActivity;
import com.dradalix.pbx.ui.ContactsActivity;
import com.dradalix.pbx.ui.LoginActivity;
import com.dradalix.pbx.ui.MainActivity;
import com.dradalix.pbx.ui.SplashScreen;
import com.dradalix.pbx.ui.util.ActivityHelper;
import com.dradalix.pbx.ui.util.VoifinityLifecycleHandler;
import com.dradalix.pbx.util.CallManager;
import com.dradalix.pbx.util.Pjsua2Manager;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.pjsip.pjsua2.FarEnd;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.lang.reflect.Field;
import java.nio.file.Paths;
import java.util.function.BooleanSupplier;

import pbxserver.PbxServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Runs each test against the provisioning server stand-in on this machine, with the app's server
 * setting pointed at it, and plays Android's part where Robolectric does not: it starts the activity
 * the app asked for. The app keeps its state in statics, which Robolectric keeps between tests, so
 * they are cleared after each one, as a new process would start.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    protected static PbxServer server;
    protected AppController app;

    @Before
    public void pointAppAtServer() throws Exception {
        if (server == null) {
            server = PbxServer.start(0, Paths.get(System.getProperty("pbx.directory")));
        }
        app = AppController.getInstance();
        app.saveToSecureStorage(ActivityHelper.SERVER_URL, server.url());
        // The call screen asks for the headset profile: that needs BLUETOOTH (target SDK 28) and BLUETOOTH_CONNECT.
        shadowOf(app).grantPermissions(android.Manifest.permission.BLUETOOTH, android.Manifest.permission.BLUETOOTH_CONNECT);
        // The phone's default ringtone, which the call screen plays for an incoming call.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE)),
                new ShadowMediaPlayer.MediaInfo(1000, 0));
    }

    @After
    public void forgetStaticState() throws Exception {
        FarEnd.reset();
        setStatic(Pjsua2Manager.class, "instance", null);
        CallManager.getCallList().clear();
        CallManager.conferenceStartTime = null;
        MainActivity.handler_ = null;
        LoginActivity.handler_ = null;
        SplashScreen.handler_ = null;
        CallActivity.handler_ = null;
        ConferenceListActivity.handler_ = null;
        for (String counter : new String[] {"resumed", "paused", "started", "stopped", "created", "destroyed"}) {
            setStatic(VoifinityLifecycleHandler.class, counter, 0);
        }
        ActivityHelper.activityTransition = false;
    }

    private static void setStatic(Class<?> owner, String name, Object value) throws Exception {
        Field field = owner.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until done holds, while the server and Volley's threads answer. */
    protected static void waitFor(BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            idle();
            if (done.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) fail("timed out");
            Thread.sleep(10);
        }
    }

    /** The last activity the app asked Android to start, started as Android would. */
    protected <T extends Activity> T follow(Class<T> expected) {
        // Robolectric hands out the newest first; earlier ones are dropped.
        Intent intent = shadowOf(app).getNextStartedActivity();
        shadowOf(app).clearNextStartedActivities();
        assertNotNull("no activity was started", intent);
        assertEquals(expected.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(expected, intent).setup().get();
    }

    /** Opens the login screen, fills in its fields and taps sign in. */
    protected static ActivityController<LoginActivity> submitLogin(String user, String password, String company) {
        ActivityController<LoginActivity> controller = Robolectric.buildActivity(LoginActivity.class).setup();
        LoginActivity login = controller.get();
        ((TextView) login.findViewById(R.id.username)).setText(user);
        ((TextView) login.findViewById(R.id.password)).setText(password);
        ((TextView) login.findViewById(R.id.company)).setText(company);
        login.findViewById(R.id.signin).performClick();
        return controller;
    }

    /** Signs in on the login screen as a user does; returns the main screen that opens. */
    protected MainActivity signIn(String user, String password, String company) throws Exception {
        ActivityController<LoginActivity> controller = submitLogin(user, password, company);
        waitFor(() -> user.equals(ActivityHelper.getUserName()));
        // The main screen opens in a new task, which clears the login screen.
        controller.pause().stop().destroy();
        return follow(MainActivity.class);
    }

    protected MainActivity signIn() throws Exception {
        return signIn("alice-mobile", "alice-secret", "Acme");
    }

    /** Taps the main screen's bottom tab itemId; returns the fragment that the container then shows. */
    protected static Fragment tab(MainActivity main, int itemId) {
        main.findViewById(itemId).performClick();
        idle();
        return main.getSupportFragmentManager().findFragmentById(R.id.container);
    }

    /** The far end calls the app from number; the user accepts on the call screen that opens. */
    protected CallActivity answerCallFrom(String number) {
        FarEnd.callApp(number);
        idle();
        CallActivity screen = follow(CallActivity.class);
        screen.findViewById(R.id.accept_button).performClick();
        idle();
        return screen;
    }

    /** Opens the contacts screen with the keypad's contacts button. */
    protected ContactsActivity contacts(MainActivity main) {
        main.findViewById(R.id.contact_button).performClick();
        return follow(ContactsActivity.class);
    }

    /** Signs in and opens the company contacts tab once it lists the company's four people. */
    protected ListView companyContacts() throws Exception {
        ListView list = contacts(signIn()).findViewById(R.id.company_contacts);
        waitFor(() -> list.getChildCount() == 4);
        return list;
    }

    /** Types query into the contacts screen's search box. */
    protected static void search(ContactsActivity contacts, String query) {
        Toolbar toolbar = contacts.findViewById(R.id.toolbar);
        ((SearchView) toolbar.getMenu().findItem(R.id.search).getActionView()).setQuery(query, false);
        idle();
    }
}
