/*
 * Hosts four tabs behind a bottom navigation bar (keypad, call log, chats and settings) and swaps
 * one fragment into the container for each selection, while showing the SIP registration state. It
 * reads and writes shared Pjsua2Manager state: handleRegisterUI turns account, attemptingSipLogin
 * and sipLoginAttempted into a spinner and an offline banner, and loginCall either re-enables
 * registration on the existing account or starts a fresh login with the stored credentials.
 * Messages on handler_ drive this: an incoming call opens CallActivity, a registration change
 * refreshes the banner, and a network change can trigger a new login. The first tab comes from the
 * intent's tab index, then the saved item id, then the first item.
 */
package com.dradalix.pbx.ui;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.design.widget.BottomNavigationView;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.dradalix.pbx.AppController;
import com.dradalix.pbx.R;
import com.dradalix.pbx.ui.tabs.CallLogFragment;
import com.dradalix.pbx.ui.tabs.ChatListFragment;
import com.dradalix.pbx.ui.tabs.KeyPadFragment;
import com.dradalix.pbx.ui.tabs.SettingsFragment;
import com.dradalix.pbx.ui.util.ActivityHelper;
import com.dradalix.pbx.util.CallManager;
import com.dradalix.pbx.util.Pjsua2Manager;

public class MainActivity extends AppCompatActivity implements Handler.Callback,
        KeyPadFragment.OnFragmentInteractionListener {
    private static final String TAG = "MainActivity";
    /**
     * Bundle key for the selected menu item id.
     */
    private static final String SELECTED_ITEM = "arg_selected_item";
    /**
     * Intent extra holding a tab position. Missing is read as -1.
     */
    public static final String SELECTED_TAB = "selected_tab";
    /**
     * Holds a menu item id, not a position. onBackPressed compares it with the first item's id.
     */
    private int mSelectedItem;

    private final Handler handler = new Handler(this);
    /**
     * Set in onCreate and again in every onStart, and cleared in onDestroy.
     */
    public static Handler handler_ = null;

    private BottomNavigationView mBottomNav;
    private ImageButton retryButton;
    private LinearLayout alertView;
    private TextView alertText;
    private ProgressBar progressBar;
    
    /**
     * Passed to KeyPadFragment each time the keypad is selected. A non-empty value makes onCreate
     * ignore the saved tab.
     */
    String contactNumber;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        getSupportActionBar().setShowHideAnimationEnabled(false);

        handler_ = handler;

        mBottomNav = (BottomNavigationView) findViewById(R.id.navigation);
        alertView = (LinearLayout) findViewById(R.id.alertView);
        retryButton = (ImageButton) findViewById(R.id.retryButton);
        alertText = (TextView) findViewById(R.id.alertText);
        progressBar = (ProgressBar) findViewById(R.id.progressBar);
        mBottomNav.setOnNavigationItemSelectedListener(new BottomNavigationView.OnNavigationItemSelectedListener() {
            @Override
            public boolean onNavigationItemSelected(@NonNull MenuItem item) {
                selectFragment(item);
                return true;
            }
        });

        // Tries to log in again, then refreshes the spinner and banner straight away.
        retryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                loginCall();
                handleRegisterUI();
            }
        });
        
        contactNumber = getIntent().getStringExtra("contact_number");
        int tabIndex = getIntent().getIntExtra(SELECTED_TAB, -1);

        MenuItem selectedItem;

        if (tabIndex != -1) {
            // Here the extra is a position in the menu, while the saved-state branch uses an item
            // id.
            selectedItem = mBottomNav.getMenu().getItem(tabIndex);
        } else if (savedInstanceState != null && (contactNumber == null || "".equals(contactNumber))) {
            // The saved value is the selected item's id, not its index.
            mSelectedItem = savedInstanceState.getInt(SELECTED_ITEM, R.id.menu_keypad);
            selectedItem = mBottomNav.getMenu().findItem(mSelectedItem);
            mBottomNav.getMenu().findItem(mSelectedItem).setChecked(true);
        } else {
            selectedItem = mBottomNav.getMenu().getItem(0);
        }

        selectFragment(selectedItem);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Re-published on each start, so handler_ points at this instance again whenever it
        // becomes visible.
        handler_ = handler;
    }

    @Override
    protected void onNewIntent(Intent intent) {
        // The switch is posted to the main looper and made through performClick on the item's
        // view, so it follows the same listener path as a tap.
        final int selectedTab = intent.getIntExtra(SELECTED_TAB, -1);
        if (selectedTab != -1) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    MenuItem selectedItem = mBottomNav.getMenu().getItem(selectedTab);
                    mBottomNav.findViewById(selectedItem.getItemId()).performClick();
                }
            });
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        AppController.getInstance().setCurrentActivity(this);
        // Resetting this on every resume keeps the offline banner hidden until a new login attempt
        // is recorded.
        Pjsua2Manager.getInstance().sipLoginAttempted = false;
        handleRegisterUI();
    }

    /**
     * A null account, or an exception from getInfo, counts as offline. The spinner shows while a
     * login is in progress. The banner shows only when the app is offline, not currently
     * attempting a login, and a login has been attempted.
     */
    void handleRegisterUI() {
        Boolean isOffline = true;
        progressBar.setVisibility(View.GONE);
        if (Pjsua2Manager.getInstance().account != null) {
            try {
                isOffline = !Pjsua2Manager.getInstance().account.getInfo().getRegIsActive();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        if (Pjsua2Manager.getInstance().attemptingSipLogin) {
            progressBar.setVisibility(View.VISIBLE);
        }

        if (isOffline && !Pjsua2Manager.getInstance().attemptingSipLogin &&
                Pjsua2Manager.getInstance().sipLoginAttempted) {
            alertView.setVisibility(View.VISIBLE);
        } else {
            alertView.setVisibility(View.GONE);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Saves the item id, which onCreate reads back with findItem.
        outState.putInt(SELECTED_ITEM, mSelectedItem);
        super.onSaveInstanceState(outState);
    }

    /**
     * Off the first tab, back returns to it. On the first tab, back opens the home screen instead
     * of finishing this activity.
     */
    @Override
    public void onBackPressed() {
        MenuItem homeItem = mBottomNav.getMenu().getItem(0);
        if (mSelectedItem != homeItem.getItemId()) {
            // select home item
            selectFragment(homeItem);
        } else {
            Intent intent = new Intent(Intent.ACTION_MAIN);
            intent.addCategory(Intent.CATEGORY_HOME);
            startActivity(intent);
        }
    }

    /**
     * A null item is ignored. An id outside the four cases leaves frag null, so the selection is
     * recorded and the bar restyled, but the container keeps its fragment.
     */
    private void selectFragment(MenuItem item) {
        if (item == null) {
            return;
        }

        Fragment frag = null;
        switch (item.getItemId()) {
            case R.id.menu_keypad:
                frag = KeyPadFragment.newInstance(contactNumber);
                break;
            case R.id.menu_call_log:
                frag = CallLogFragment.newInstance();
                break;
            case R.id.menu_settings:
                frag = SettingsFragment.newInstance();
                break;
            case R.id.menu_chats:
                frag = ChatListFragment.newInstance();
                break;
        }

        mSelectedItem = item.getItemId();

        // The selected item is checked by hand, so it also matches when the selection is made in
        // code. The items are exclusive: setChecked, even with false, checks that item alone.
        for (int i = mBottomNav.getMenu().size() - 1; i >= 0; i--) {
            MenuItem menuItem = mBottomNav.getMenu().getItem(i);
            if (menuItem.getItemId() == item.getItemId()) menuItem.setChecked(true);
        }

        // Only the keypad branch changes the navigation bar's colours. Other tabs show the action
        // bar with the item's title.
        if (mSelectedItem == R.id.menu_keypad) {
            getSupportActionBar().hide();
            mBottomNav.setBackgroundResource(R.color.colorPrimary);
            mBottomNav.setItemBackgroundResource(R.color.colorPrimary);
            mBottomNav.setItemIconTintList(ContextCompat.getColorStateList(this, R.color.bottom_nav_black));
            mBottomNav.setItemTextColor(ContextCompat.getColorStateList(this, R.color.bottom_nav_black));
        } else {
            getSupportActionBar().show();
            updateToolbarText(item.getTitle());
        }

        if (frag != null) {
            FragmentManager fm = getSupportFragmentManager();
            FragmentTransaction fragmentTransaction = fm.beginTransaction();
            // Replace removes the previous tab's fragment. The commit is applied asynchronously.
            fragmentTransaction.replace(R.id.container, frag);
            fragmentTransaction.commit();
        }
    }

    private void updateToolbarText(CharSequence text) {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(text);
        }
    }

    /**
     * Required by KeyPadFragment.OnFragmentInteractionListener and does nothing here.
     */
    @Override
    public void onFragmentInteraction(Uri uri) {

    }

    // This helper function start CallActivity when there is an on going call
    public void showCallActivity() {
        Intent intent = new Intent(MainActivity.this, CallActivity.class);
        // CLEAR_TOP makes an existing CallActivity higher in the stack come to the top instead of
        // adding another copy.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        ActivityHelper.startActivity(this, intent);
    }

    /**
     * Handles INCOMING_CALL, REG_STATE and NETWORK_CHANGE and returns false for anything else.
     * REG_STATE stores the text before " : " as lastRegStatus and refreshes the UI.
     */
    @Override
    public boolean handleMessage(Message m) {
        if (m.what == Pjsua2Manager.MSG_TYPE.INCOMING_CALL) {
            Log.d("Pjsua2Manager", "Incoming call reached Main Activity");
            showCallActivity();
        } else if (m.what == Pjsua2Manager.MSG_TYPE.REG_STATE) {
            String msg_str = (String) m.obj;
            if (msg_str.contains(" : ")) {
                Pjsua2Manager.getInstance().lastRegStatus = msg_str.split(" : ")[0];
            } else {
                Pjsua2Manager.getInstance().lastRegStatus = msg_str;
            }
            handleRegisterUI();
        } else if (m.what == Pjsua2Manager.MSG_TYPE.NETWORK_CHANGE) {
            if (AppController.getInstance().isNetworkAvailable() == false || (AppController.getInstance().isNetworkAvailable() == true &&
                    !ActivityHelper.getLocalIpAddress(this).equals(Pjsua2Manager.getInstance().lastIpAddress))) {
                // Stores the current IP, or "" while offline, so the next change is compared with
                // it.
                Pjsua2Manager.getInstance().lastIpAddress = AppController.getInstance().isNetworkAvailable() ? ActivityHelper.getLocalIpAddress(this) : "";
                loginCall();
                handleRegisterUI();
            }
        } else {
            return false;
        }
        return true;
    }

    /**
     * An existing, valid but unregistered account is first re-registered, but only when no calls
     * are active. That counts as online, so no new login starts. Otherwise, if the server is
     * reachable and the app is still offline, sipLogin runs with the stored credentials when none
     * of them is empty.
     */
    private void loginCall() {
        Boolean isOffline = true;
        if (Pjsua2Manager.getInstance().account != null) {
            try {
                isOffline = !Pjsua2Manager.getInstance().account.getInfo().getRegIsActive();
                if (isOffline && Pjsua2Manager.getInstance().account.isValid() && CallManager.numberOfCalls() == 0) {
                    Pjsua2Manager.getInstance().account.setRegistration(true);
                    isOffline = false;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        if (AppController.getInstance().isServerReachable(this) && isOffline) {

            String usernameVar = ActivityHelper.getUserName();
            String passwordVar = ActivityHelper.getPassword();
            String domainVar = ActivityHelper.getDomain();

            if (!"".equals(usernameVar) && !"".equals(passwordVar) && !"".equals(domainVar)) {
                Pjsua2Manager.getInstance().sipLogin(domainVar, usernameVar, passwordVar);
            }
        }
    }

    @Override
    protected void onDestroy() {
        // Clears the handle so messages posted afterwards are not handled by a destroyed instance.
        super.onDestroy();
        handler_ = null;
    }
}
