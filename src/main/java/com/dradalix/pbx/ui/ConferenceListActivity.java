/*
 * Lists the calls of a conference and keeps that list in step with call state changes.
 * fullCallList starts from CallManager's full call list. It is later refilled from CallManager's
 * call list whenever a CALL_STATE message arrives on the handler, which is published as handler_
 * while the activity is resumed. The activity finishes once no calls remain, either after
 * hangupCall or after a state message.
 */
package com.dradalix.pbx.ui;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AppCompatActivity;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.dradalix.pbx.AppController;
import com.dradalix.pbx.R;
import com.dradalix.pbx.ui.adapter.ConferenceCallsAdapter;
import com.dradalix.pbx.ui.util.ActivityHelper;
import com.dradalix.pbx.util.CallManager;
import com.dradalix.pbx.util.MyCall;
import com.dradalix.pbx.util.Pjsua2Manager;

import java.util.ArrayList;

public class ConferenceListActivity extends AppCompatActivity implements Handler.Callback {
    private final Handler handler = new Handler(this);
    /**
     * Static so other classes can reach the visible instance's handler. It is reassigned in
     * onResume and cleared in onDestroy.
     */
    public static Handler handler_;

    ListView callList;
    ImageView contactsButton;
    ConferenceCallsAdapter callsAdapter;
    ArrayList<MyCall> fullCallList;
    ImageButton rejectButton, muteButton, speakerButton;
    Button addCallButton;
    TextView numberField;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_conference_list);

        callList = (ListView) findViewById(R.id.call_list);

        fullCallList = CallManager.getFullCallList();

        callsAdapter = new ConferenceCallsAdapter(this, fullCallList);
        callList.setAdapter(callsAdapter);
        callsAdapter.notifyDataSetChanged();
    }

    @Override
    protected void onResume() {
        super.onResume();
        AppController.getInstance().setCurrentActivity(this);

        // Assign handler
        handler_ = handler;
    }

    public void hangupCall(MyCall call) {
        // The call is removed from both lists, because the adapter shows fullCallList while
        // CallManager's list drives later refills.
        fullCallList.remove(call);
        CallManager.getCallList().remove(call);

        if (call == Pjsua2Manager.getInstance().currentCall) {
            // currentCall is moved to the last remaining call before the hangup, so it stops
            // pointing at the call being ended.
            Pjsua2Manager.getInstance().currentCall = CallManager.getLastCall();
        }

        Pjsua2Manager.getInstance().hangupCall(call);

        if (fullCallList.size() == 0) {
            ActivityHelper.activityTransition = true;
            finish();
        } else {
            callsAdapter.notifyDataSetChanged();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Clearing handler_ drops the static reference to this activity's handler once the
        // activity is gone.
        handler_ = null;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        ActivityHelper.activityTransition = true;
    }

    @Override
    public boolean handleMessage(Message msg) {
        if (msg.what == Pjsua2Manager.MSG_TYPE.CALL_STATE) {
            if (CallManager.getCallList().size() == 0) {
                ActivityHelper.activityTransition = true;
                finish();
            } else {
                // The list is refilled in place, because the adapter holds this same list object.
                fullCallList.clear();
                fullCallList.addAll(CallManager.getCallList());
                callsAdapter.notifyDataSetChanged();
            }
            return true;
        }

        return false;
    }
}
