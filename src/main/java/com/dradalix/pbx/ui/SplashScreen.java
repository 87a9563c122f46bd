/*
 * Shows a spinner while Pjsua2Manager is initialised and then reacts to messages to decide which
 * screen comes next. A NETWORK_CHANGE message runs tryAutoLogin. The REG_STATE message that
 * follows opens MainActivity, opens LoginActivity after clearing the stored credentials, or shows
 * a network alert. Both navigations wait SPLASH_TIME_OUT milliseconds and clear the task.
 */
package com.dradalix.pbx.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.ProgressBar;

import com.dradalix.pbx.AppController;
import com.dradalix.pbx.R;
import com.dradalix.pbx.ui.util.ActivityHelper;
import com.dradalix.pbx.util.Pjsua2Manager;

public class SplashScreen extends AppCompatActivity
        implements Handler.Callback {
    private static final String TAG = "SplashScreen";
    /**
     * Public and mutable. It is the delay in milliseconds before either navigation runs, so 2000
     * means two seconds.
     */
    public static int SPLASH_TIME_OUT = 2000;

    private final Handler handler = new Handler(this);

    /**
     * Published in onCreate and onResume and cleared in onPause, so messages reach this screen
     * only while it is in the foreground.
     */
    public static Handler handler_ = null;
    /**
     * Built on first use and then reused by showAlert.
     */
    AlertDialog alertDialog;

    private ProgressBar spinner;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash_screen);

        handler_ = handler;

        Log.d(TAG, "Splash time : " + SPLASH_TIME_OUT);

        AppController.getInstance().setCurrentActivity(this);

        spinner=(ProgressBar)findViewById(R.id.progressBar);

        Pjsua2Manager.getInstance().init(getApplicationContext());
        // When no call-forwarding value is stored, or it is empty, forwarding is turned off and
        // background calls are turned on. Otherwise both stay as stored.
        String isFwdToMobile = AppController.getInstance().readFromSecureStorage(ActivityHelper.CALL_FORWARDING);
        if (isFwdToMobile == null || "".equals(AppController.getInstance().readFromSecureStorage(ActivityHelper.CALL_FORWARDING))) {
            ActivityHelper.setCallForwarding(false);
            ActivityHelper.setBackgroundCalls(true);
        }
    }

    /**
     * An already registered account goes straight to main. Stored credentials start a login whose
     * result arrives as a REG_STATE message. Otherwise the login screen opens.
     */
    private void tryAutoLogin() {
        if (AppController.getInstance().isNetworkAvailable()) {
            if (Pjsua2Manager.getInstance().account != null) {
                try {
                    if (Pjsua2Manager.getInstance().account.getInfo().getRegIsActive()) {
                        gotoMainActivity();
                        return;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            String usernameVar = ActivityHelper.getUserName();
            String passwordVar = ActivityHelper.getPassword();
            String domainVar = ActivityHelper.getDomain();

            if (!"".equals(usernameVar) && !"".equals(passwordVar) && !"".equals(domainVar)) {
                Pjsua2Manager.getInstance().sipLogin(domainVar, usernameVar, passwordVar);
                spinner.setVisibility(View.VISIBLE);
            } else {
                gotoLoginActivity();
            }
        } else {
            spinner.setVisibility(View.GONE);
            showAlert(this, getString(R.string.app_name),
                    "Network not available. Check your network connection");
        }
    }

    /**
     * An alert that is already showing is left as it is, so a second call is dropped rather than
     * stacked. Title and message are set only when the dialog is hidden.
     */
    void showAlert(Context context, String title, String message) {
        if (alertDialog == null) {
            alertDialog = new AlertDialog.Builder(context, R.style.AlertDialogTheme)
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .setPositiveButton(R.string.alert_ok, null)
                    .create();
        }

        if (!alertDialog.isShowing()) {
            alertDialog.setTitle(title);
            alertDialog.setMessage(message);
            alertDialog.show();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        handler_ = handler;
    }

    @Override
    protected void onPause() {
        super.onPause();
        handler_ = null;
    }

    @Override
    public boolean handleMessage(Message m) {
        if (m.what == Pjsua2Manager.MSG_TYPE.REG_STATE) {
            String msg_str = (String) m.obj;
            if (msg_str.contains(" : ")) {
                Pjsua2Manager.getInstance().lastRegStatus = msg_str.split(" : ")[0];
            } else {
                Pjsua2Manager.getInstance().lastRegStatus = msg_str;
            }
            if ("Registrationsuccessful".equals(msg_str)) {
                gotoMainActivity();
            } else if (!msg_str.contains("Unregistration")) {
                // Credentials are cleared and the login screen opened only when the network is up,
                // the error is not the hostname-resolution failure and the server is reachable.
                // Any other failure is treated as a network problem and keeps the credentials. The
                // company name is not cleared here.
                if (AppController.getInstance().isNetworkAvailable() && !msg_str.contains("gethostbyname() has returned error (PJ_ERESOLVE)")
                        && AppController.getInstance().isServerReachable(this)) {
                    ActivityHelper.setDomain(null);
                    ActivityHelper.setUserName(null);
                    ActivityHelper.setPassword(null);
                    gotoLoginActivity();
                } else {
                    showAlert(this, getString(R.string.app_name),
                            "Network not available. Check your network connection");
                }
            }
        } else if (m.what == Pjsua2Manager.MSG_TYPE.NETWORK_CHANGE) {
            // Runs tryAutoLogin through the main looper instead of inside this message's handling.
            new Handler(getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    tryAutoLogin();
                }
            });
        } else {
            return false;
        }
        return true;
    }

    /**
     * The Handler is bound to the calling thread's looper, and the launch waits SPLASH_TIME_OUT.
     * CLEAR_TASK keeps the splash out of the back stack.
     */
    private void gotoLoginActivity() {
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                Intent i = new Intent(SplashScreen.this, LoginActivity.class);
                i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                ActivityHelper.startActivity(SplashScreen.this, i);
            }
        }, SPLASH_TIME_OUT);
    }

    private void gotoMainActivity() {
        // Same delay and flags as gotoLoginActivity, but the target is MainActivity.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                Intent i = new Intent(SplashScreen.this, MainActivity.class);
                i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                ActivityHelper.startActivity(SplashScreen.this, i);
            }
        }, SPLASH_TIME_OUT);
    }
}
