/*
 * Drives a cold start: the splash screen is set up from the launcher intent, a connectivity
 * broadcast reports a network, and the main looper's clock is moved past the splash delay. The
 * activity the app then asked for is built, and its visible text is dumped to standard output.
 */
package com.dradalix.pbx;

import android.app.Activity;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.dradalix.pbx.ui.SplashScreen;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start command (see README): not a test. Robolectric is the host: it has created AppController
 * from the manifest; this launches the launcher activity, sends the connectivity broadcast Android
 * sends, lets the splash delay pass and prints the screen that opens.
 */
public class AppStart extends AppTestBase {

    @Test
    public void start() throws Exception {
        System.out.println("Provisioning server stand-in at " + server.url());
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Robolectric.buildActivity(SplashScreen.class, launcher).setup();
        // EXTRA_NO_CONNECTIVITY set to false tells receivers the network is up.
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION).putExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, false));
        idle();
        ShadowLooper.idleMainLooper(SplashScreen.SPLASH_TIME_OUT, TimeUnit.MILLISECONDS);

        Intent next = null;
        // Drains every queued start request; next keeps the last one handed out.
        for (Intent intent; (intent = shadowOf(app).getNextStartedActivity()) != null; ) {
            next = intent;
        }
        @SuppressWarnings("unchecked")
        Class<? extends Activity> screen = (Class<? extends Activity>) Class.forName(next.getComponent().getClassName());
        Activity activity = Robolectric.buildActivity(screen, next).setup().get();
        idle();
        System.out.println("Screen: " + screen.getSimpleName());
        print(activity.getWindow().getDecorView());
    }

    /**
     * Walks the view tree depth first, skipping hidden views along with their children. An empty
     * EditText shows its hint in brackets, and any other TextView with text shows that text, so a
     * filled EditText lands there. An empty plain TextView prints nothing.
     */
    private static void print(View view) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof EditText && ((EditText) view).getText().length() == 0) {
            System.out.println("  [" + ((EditText) view).getHint() + "]");
        } else if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
