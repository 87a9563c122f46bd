/*
 * A settings tab showing the stored user name and extension, a switch for background calls, and
 * buttons that open call forwarding, about and logout. Values are read from ActivityHelper once,
 * when the view is created. Logout tears SIP state down in a fixed order: hang up and forget all
 * calls, publish offline presence, unregister, remove and delete the account, blank the stored
 * credentials, and finally start the login screen as a fresh task with the back stack cleared.
 */
package com.dradalix.pbx.ui.tabs;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.SwitchCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.dradalix.pbx.R;
import com.dradalix.pbx.ui.AboutActivity;
import com.dradalix.pbx.ui.CallForwardActivity;
import com.dradalix.pbx.ui.LoginActivity;
import com.dradalix.pbx.ui.util.ActivityHelper;
import com.dradalix.pbx.util.CallManager;
import com.dradalix.pbx.util.Pjsua2Manager;

import org.pjsip.pjsua2.PresenceStatus;
import org.pjsip.pjsua2.pjsua_buddy_status;

/**
 * A simple {@link Fragment} subclass.
 */
public class SettingsFragment extends Fragment {

    public SettingsFragment() {
        // Required empty public constructor
    }

    /**
     * Takes no arguments, so it is equivalent to calling the empty constructor.
     */
    public static SettingsFragment newInstance() {
        SettingsFragment fragment = new SettingsFragment();
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_settings, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        final TextView userName = (TextView) view.findViewById(R.id.username);
        final TextView userExtension = (TextView) view.findViewById(R.id.user_extension);
        final TextView logoutButton = (TextView) view.findViewById(R.id.logout_button);
        final TextView aboutButton = (TextView) view.findViewById(R.id.about_button);
        final TextView callForwardButton = (TextView) view.findViewById(R.id.call_forward_button);
        final SwitchCompat backgroundCallSwitch = (SwitchCompat) view.findViewById(R.id.background_call_switch);

        // The prefix is concatenated directly, so a null name shows as "null".
        String nameStr = "User : " + ActivityHelper.getUserName();
        userName.setText(nameStr);

        String extStr = "Extension : " + ActivityHelper.getUserExtension();
        userExtension.setText(extStr);

        // Set before the change listener is attached below, so the initial state is not written
        // back as a user toggle.
        backgroundCallSwitch.setChecked(ActivityHelper.getBackgroundCalls());

        logoutButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Calls are hung up and the list emptied before the account they belong to is
                // removed.
                CallManager.hangupAllCalls();
                CallManager.getCallList().clear();

                PresenceStatus status = new PresenceStatus();
                status.setStatus(pjsua_buddy_status.PJSUA_BUDDY_STATUS_OFFLINE);
                // Presence and unregistration each have their own try, so a failure in one is
                // logged and the other still runs, followed by the account removal.
                try {
                    Pjsua2Manager.getInstance().account.setOnlineStatus(status);
                } catch (Exception e) {
                    e.printStackTrace();
                }

                try {
                    Pjsua2Manager.getInstance().account.setRegistration(false);
                } catch (Exception e) {
                    e.printStackTrace();
                }

                // Removes the account from the app first, then frees the native object; nulling
                // the field lets code that checks account for null see that none is active.
                Pjsua2Manager.getInstance().app.delAcc(Pjsua2Manager.getInstance().account);
                Pjsua2Manager.getInstance().account.delete();
                Pjsua2Manager.getInstance().account = null;

                // Stored credentials are overwritten with empty strings.
                ActivityHelper.setDomain("");
                ActivityHelper.setPassword("");
                ActivityHelper.setUserName("");

                Intent intent = new Intent(getActivity(), LoginActivity.class);
                // CLEAR_TASK with NEW_TASK discards every activity in the task, so Back from the
                // login screen cannot return to the signed-in screens.
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);
                ActivityHelper.startActivity(getActivity(), intent);
            }
        });

        aboutButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(getActivity(), AboutActivity.class);
                ActivityHelper.startActivity(getActivity(), intent);
            }
        });

        callForwardButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(getActivity(), CallForwardActivity.class);
                ActivityHelper.startActivity(getActivity(), intent);
            }
        });

        backgroundCallSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Saves each toggle immediately; reading the switch gives the same value as the
                // isChecked parameter.
                ActivityHelper.setBackgroundCalls(backgroundCallSwitch.isChecked());
            }
        });
    }
}
