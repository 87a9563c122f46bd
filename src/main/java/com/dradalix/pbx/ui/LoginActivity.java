/*
 * Collects a user name, password and company, typed in or read from a scanned QR code, turns the
 * company into a realm through RequestHandler, and then asks Pjsua2Manager for a SIP login against
 * that realm. The result comes back later as a REG_STATE message on the handler published in
 * handler_. There, handleMessage either saves the entered login through ActivityHelper and opens
 * MainActivity, or clears the stored login and shows an alert. The fields usernameVar, passwordVar
 * and companyVar are shared: setupAccount fills them once the realm is known, and handleMessage
 * saves them. A global-layout listener on the root view works out whether the soft keyboard is
 * open, scrolls the form and broadcasts the change locally.
 */
package com.dradalix.pbx.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import com.dradalix.pbx.AppController;
import com.dradalix.pbx.R;
import com.dradalix.pbx.interfaces.VolleyStringCallBack;
import com.dradalix.pbx.ui.util.ActivityHelper;
import com.dradalix.pbx.ui.util.RequestHandler;
import com.dradalix.pbx.util.Pjsua2Manager;

import java.util.HashMap;

/**
 * Login screen. When stored credentials exist it also starts MainActivity and retries SIP login
 * itself. Registration results arrive as REG_STATE messages on handler_.
 */
public class LoginActivity extends Activity implements View.OnClickListener,
        Handler.Callback {
    /**
     * Used as the log tag and also passed to cancelPendingRequests in onDestroy.
     */
    public static final String TAG = "LoginActivity";
    /**
     * Request code given to startActivityForResult for the scanner and checked again in
     * onActivityResult.
     */
    public static final int QR_CODE_REQUEST = 1;

    /**
     * Delivers messages to this activity's handleMessage on the thread that creates the activity.
     */
    private final Handler handler = new Handler(this);
    /**
     * Static handle that other code can post to. It is set in onCreate and cleared in onDestroy,
     * so null means no login screen is listening.
     */
    public static Handler handler_ = null;

    /**
     * Start as the stored login and are replaced only after a realm lookup succeeds. handleMessage
     * writes them back to storage on a successful registration.
     */
    String usernameVar;
    String passwordVar;
    String companyVar;

    TextView username;
    TextView password;
    TextView company;
    ImageView signinButton;
    private LinearLayout qrCodeButton;
    private ProgressBar spinner;

    ScrollView scrollView;
    private ViewGroup rootLayout;

    /**
     * Runs on every layout pass, so the same keyboard state can be reported many times in a row.
     */
    private ViewTreeObserver.OnGlobalLayoutListener keyboardLayoutListener =
            new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    // The root view height minus the layout height, less a fixed 130, is compared
                    // with the content view's top offset. Example: root 1920, layout 1000, top 72
                    // gives heightDiff 790, which is above 72, so a keyboard height of 718 is
                    // reported.
                    int heightDiff =
                            rootLayout.getRootView().getHeight() - rootLayout.getHeight() - 130;

                    View view = getWindow().findViewById(Window.ID_ANDROID_CONTENT);
                    int contentViewTop = view.getTop();

                    LocalBroadcastManager broadcastManager =
                            LocalBroadcastManager.getInstance(LoginActivity.this);

                    // A difference no larger than the content's top offset counts as the keyboard
                    // being hidden.
                    if (heightDiff <= contentViewTop) {
                        onHideKeyboard();

                        Intent intent = new Intent("KeyboardWillHide");
                        broadcastManager.sendBroadcast(intent);
                    } else {
                        int keyboardHeight = heightDiff - contentViewTop;
                        onShowKeyboard(keyboardHeight);

                        Intent intent = new Intent("KeyboardWillShow");
                        intent.putExtra("KeyboardHeight", keyboardHeight);
                        broadcastManager.sendBroadcast(intent);
                    }
                }
            };

    /**
     * Makes attaching happen only once and tells onDestroy whether there is a listener to remove.
     */
    private boolean keyboardListenersAttached = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The fields hold the stored login, which a successful registration stores again.
        usernameVar = ActivityHelper.getUserName();
        passwordVar = ActivityHelper.getPassword();
        companyVar = ActivityHelper.getCompanyName();
        String domainVar = ActivityHelper.getDomain();

        // All three stored values must be non-empty. In that case MainActivity opens at once and
        // the SIP login is posted to run 100 ms later on this thread's looper. The rest of
        // onCreate still runs, so the layout is set and handler_ is still published.
        if (!"".equals(usernameVar) && !"".equals(passwordVar) && !"".equals(domainVar)) {
            Intent intent = new Intent(LoginActivity.this, MainActivity.class);
            ActivityHelper.startActivity(LoginActivity.this, intent);
            finishActivity(0);

            new Handler().postDelayed(new Runnable() {

                @Override
                public void run() {
                    // This method will be executed once the timer is over
                    Pjsua2Manager.getInstance().sipLogin(domainVar, usernameVar, passwordVar);

                }

            }, 100);

        }

        // Loaded only after the auto-login branch, which does not return early.
        setContentView(R.layout.activity_login);
        handler_ = handler;

        username = (TextView) findViewById(R.id.username);
        password = (TextView) findViewById(R.id.password);
        company = (TextView) findViewById(R.id.company);
        signinButton = (ImageView) findViewById(R.id.signin);
        spinner = (ProgressBar)findViewById(R.id.progressBar);
        qrCodeButton = (LinearLayout) findViewById(R.id.qr_code_button);
        scrollView = (ScrollView) findViewById(R.id.scroll_view);

        // Must come after setContentView, because it looks up R.id.activity_login in the loaded
        // layout.
        attachKeyboardListeners();

        // The Done action on the company field submits the form just like the sign-in button. For
        // other actions it returns false, so the default handling still runs.
        company.setOnEditorActionListener(new TextView.OnEditorActionListener() {

            @Override
            public boolean onEditorAction(TextView v, int actionId,
                                          KeyEvent event) {
                boolean handled = false;
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    setupAccount();
                    handled = true;
                }
                return handled;
            }
        });


        signinButton.setOnClickListener(this);
        qrCodeButton.setOnClickListener(this);
    }
    /**
     * Ids other than the two buttons are ignored.
     */
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.signin:
                setupAccount();
                break;
            case R.id.qr_code_button:
                captureQRCode();
                break;
        }
    }

    // Configure an account
    private void setupAccount() {
        // Inputs are trimmed. If any of the three is empty, the method returns without any message
        // and the spinner is not shown.
        final String usernameText = username.getText().toString().trim();
        final String passwordText = password.getText().toString().trim();
        final String companyText = company.getText().toString().trim();

        if ("".equals(usernameText) || "".equals(passwordText) || "".equals(companyText)) {
            return;
        }

        spinner.setVisibility(View.VISIBLE);
        // On success the callback's message is the realm, which becomes the domain argument of
        // sipLogin.
        RequestHandler.getRealmFromCompany(this, companyText, new VolleyStringCallBack() {
            @Override
            public void completion(boolean success, final String message) {
                spinner.setVisibility(View.INVISIBLE);
                if (success) {
                    Log.d(TAG, message);
                    // The login and the field updates run through the main looper. A failed lookup
                    // therefore leaves the earlier values in the fields.
                    new Handler(getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            Pjsua2Manager.getInstance().sipLogin(message, usernameText, passwordText);
                            usernameVar = usernameText;
                            passwordVar = passwordText;
                            companyVar = companyText;
                        }
                    });
                } else {
                    // Shows the callback's message, or a fallback text when that message is null.
                    new AlertDialog.Builder(LoginActivity.this, R.style.AlertDialogTheme)
                            .setTitle("Login failed")
                            .setMessage(message == null ? "Error fetching realm" : message)
                            .setIcon(android.R.drawable.ic_dialog_alert)
                            .setPositiveButton(R.string.ok_button, null).show();
                }
            }
        });

    }

    private void captureQRCode() {
        Intent qrCodeIntent = new Intent(this, BarcodeCaptureActivity.class);
        // The flag is set before the scanner starts.
        ActivityHelper.activityTransition = true;
        startActivityForResult(qrCodeIntent, QR_CODE_REQUEST);
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    /**
     * Hides the keyboard for the focused view. Removes the layout listener only if it was
     * attached, because rootLayout is set only then. Clears handler_ so posted messages no longer
     * reach this instance, and cancels requests filed under TAG.
     */
    @Override
    protected void onDestroy() {
        View view = getCurrentFocus();
        if (view != null) {
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }

        if (keyboardListenersAttached) {
            rootLayout.getViewTreeObserver().removeGlobalOnLayoutListener(keyboardLayoutListener);
        }

        super.onDestroy();
        handler_ = null;
        AppController.getInstance().cancelPendingRequests(TAG);
    }

    /**
     * Only REG_STATE is handled. lastRegStatus keeps the text before the first " : ", so "A : B"
     * is stored as "A". Only the exact text "Registrationsuccessful" counts as success. Texts
     * containing "Unregistration" update just the status. Any other text clears the stored login
     * and shows an alert. Returning false for other message types leaves them to the Handler.
     */
    @Override
    public boolean handleMessage(Message m) {
        if (m.what == Pjsua2Manager.MSG_TYPE.REG_STATE) {
            spinner.setVisibility(View.GONE);
            String msg_str = (String) m.obj;
            if (msg_str.contains(" : ")) {
                Pjsua2Manager.getInstance().lastRegStatus = msg_str.split(" : ")[0];
            } else {
                Pjsua2Manager.getInstance().lastRegStatus = msg_str;
            }
            if ("Registrationsuccessful".equals(msg_str)) {
                // The domain saved is the one Pjsua2Manager currently holds, not the company text.
                ActivityHelper.setDomain(Pjsua2Manager.getInstance().domain);
                ActivityHelper.setCompanyName(companyVar);
                ActivityHelper.setUserName(usernameVar);
                ActivityHelper.setPassword(passwordVar);

                gotoMainActivity();
            } else if (!msg_str.contains("Unregistration")) {
                ActivityHelper.setDomain(null);
                ActivityHelper.setCompanyName(null);
                ActivityHelper.setUserName(null);
                ActivityHelper.setPassword(null);

                ActivityHelper.showAlert(LoginActivity.this, getString(R.string.app_name),
                        "Login failed. Check credentials and try again.");
            }
            return true;
        }
        return false;
    }


    /**
     * NEW_TASK together with CLEAR_TASK empties the back stack, so pressing back in MainActivity
     * does not return here.
     */
    private void gotoMainActivity() {
        Intent i = new Intent(this, MainActivity.class);
        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        ActivityHelper.startActivity(LoginActivity.this, i);
    }

    @SuppressWarnings("unchecked")
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == QR_CODE_REQUEST && resultCode == RESULT_OK) {
            // Expects the "result" extra to be a HashMap with the keys sipUserName, sipPassword
            // and realm. A missing key leaves its field empty, and setupAccount then stops. The
            // realm goes through the same company lookup as typed input.
            HashMap<String, String> qrCodeDict = (HashMap<String, String>)data.getSerializableExtra("result");
            username.setText(qrCodeDict.get("sipUserName"));
            password.setText(qrCodeDict.get("sipPassword"));
            company.setText(qrCodeDict.get("realm"));
            setupAccount();
        }
    }

    /**
     * Scrolls the form to its bottom whenever the listener reports the keyboard as shown.
     */
    protected void onShowKeyboard(int keyboardHeight) {
        Log.d(TAG, "Keyboard height : " + keyboardHeight);
        scrollView.fullScroll(View.FOCUS_DOWN);
    }

    /**
     * Scrolls the form back to its top when the keyboard is reported hidden.
     */
    protected void onHideKeyboard() {
        Log.d(TAG, "Keyboard hidden");
        scrollView.fullScroll(View.FOCUS_UP);
    }

    /**
     * Safe to call more than once. It also caches rootLayout, which both the listener and
     * onDestroy rely on.
     */
    protected void attachKeyboardListeners() {
        if (keyboardListenersAttached) {
            return;
        }
        rootLayout = (ViewGroup) findViewById(R.id.activity_login);
        rootLayout.getViewTreeObserver().addOnGlobalLayoutListener(keyboardLayoutListener);
        keyboardListenersAttached = true;
    }
}
