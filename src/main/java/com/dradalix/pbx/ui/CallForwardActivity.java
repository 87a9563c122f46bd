/*
 * Shows and changes the call forwarding setting: a switch turns forwarding on or off, and a
 * tappable row shows the forward number only while forwarding is on. Each change goes through
 * forwardCall(Boolean), which first fetches a fresh auth token and then sends the forward request.
 * The switch stays disabled and the spinner stays shown until a reply arrives. The forwarding flag
 * in ActivityHelper is updated only after the server accepts the change, and the public
 * forwardCall(String) is the way in for a newly chosen number.
 */
package com.dradalix.pbx.ui;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.SwitchCompat;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.dradalix.pbx.R;
import com.dradalix.pbx.interfaces.VolleyHashMapCallBack;
import com.dradalix.pbx.interfaces.VolleyStringCallBack;
import com.dradalix.pbx.ui.util.ActivityHelper;
import com.dradalix.pbx.ui.util.CustomDialogueClass;
import com.dradalix.pbx.ui.util.RequestHandler;

import java.util.HashMap;

public class CallForwardActivity extends AppCompatActivity implements CompoundButton.OnCheckedChangeListener, View.OnClickListener {
    public static final String TAG = "CallForwardActivity";

    TextView numberField;
    LinearLayout numberCell;
    SwitchCompat callForwardSwitch;
    private ProgressBar spinner; // spinner

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_call_forward);

        // progress spinner
        spinner = (ProgressBar) findViewById(R.id.progressBar);

        callForwardSwitch = (SwitchCompat) findViewById(R.id.call_forward_switch);
        numberCell = (LinearLayout) findViewById(R.id.number_cell);
        numberField = (TextView) findViewById(R.id.number_field);

        // Set Initial State of Switch
        callForwardSwitch.setChecked(ActivityHelper.isCallForwarding());
        // The listener is attached after setChecked, so setting the initial state does not send a
        // forward request.
        callForwardSwitch.setOnCheckedChangeListener(this);
        numberCell.setOnClickListener(this);

        // Set Visibility of Number Cell
        numberCell.setVisibility(ActivityHelper.isCallForwarding() ? View.VISIBLE : View.INVISIBLE);

        // Set Initial Number
        numberField.setText(ActivityHelper.getCallForwardNumber());
    }

    @Override
    public void onBackPressed() {
        // Leaving is refused while the stored flag says forwarding is on but the stored number is
        // empty; otherwise back navigation proceeds and the transition flag is set.
        if ("".equals(ActivityHelper.getCallForwardNumber()) && ActivityHelper.isCallForwarding()) {
            ActivityHelper.showAlert(this, getString(R.string.app_name), "Please enter number to forward");
        } else {
            super.onBackPressed();
            ActivityHelper.activityTransition = true;
        }
    }

    // Call Forward Switch Value Changed
    @Override
    public void onCheckedChanged(CompoundButton buttonView, final boolean isChecked) {
        if (buttonView.getId() == R.id.call_forward_switch) {
            // Set Visibility of Number Cell
            numberCell.setVisibility(isChecked ? View.VISIBLE : View.INVISIBLE);
            // Forward Call
            if ("".equals(ActivityHelper.getCallForwardNumber()) && !ActivityHelper.isCallForwarding()) {
                return;
            }

            forwardCall(isChecked);
        }
    }

    private void forwardCall(final Boolean status) {
        spinner.setVisibility(View.VISIBLE);
        // The switch stays disabled until one of the three completion paths below enables it
        // again, so a second request cannot start while one is pending.
        callForwardSwitch.setEnabled(false);

        RequestHandler.generateAuthToken(new VolleyHashMapCallBack() {
            @Override
            public void completion(boolean success, HashMap completionResponse) {
                if (success) {
                    // The account id and auth token from the token reply are saved before the
                    // forward request is made, because that request is only issued inside this
                    // success branch.
                    ActivityHelper.setAccountId((String) completionResponse.get("account_id"));
                    ActivityHelper.setAuthToken((String) completionResponse.get("auth_token"));

                    // The number sent is the text shown in numberField, which forwardCall(String)
                    // keeps equal to the stored number.
                    RequestHandler.forwardCall(CallForwardActivity.this, ActivityHelper.getUserName(), numberField.getText().toString(), status, new VolleyStringCallBack() {
                        @Override
                        public void completion(boolean success, String message) {
                            spinner.setVisibility(View.INVISIBLE);
                            callForwardSwitch.setEnabled(true);

                            if (success) {
                                // The stored flag changes only when the server reports success, so
                                // it keeps the last state the server accepted.
                                ActivityHelper.setCallForwarding(status);
                            } else {
                                ActivityHelper.showAlert(CallForwardActivity.this, getString(R.string.app_name), message);
                            }
                        }
                    });

                } else {
                    spinner.setVisibility(View.INVISIBLE);
                    callForwardSwitch.setEnabled(true);
                    ActivityHelper.showAlert(CallForwardActivity.this, getString(R.string.app_name), "Call forwarding failed");
                }
            }
        });
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.number_cell) {
            CustomDialogueClass cdc = new CustomDialogueClass(this);
            cdc.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            cdc.show();
        }
    }

    /**
     * Stores and shows the chosen number. An empty number is saved but sends nothing, while any
     * other number turns forwarding on; for example "1234" leads to forwardCall(true).
     */
    public void forwardCall(String number) {
        ActivityHelper.setCallForwardNumber(number);
        numberField.setText(number);
        if (!"".equals(number)) {
            forwardCall(true);
        }
    }
}
