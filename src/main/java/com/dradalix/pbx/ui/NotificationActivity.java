/*
 * Shows no layout: on creation it logs, sets the shared ActivityHelper.activityTransition flag and
 * finishes itself at once.
 */
package com.dradalix.pbx.ui;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;

import com.dradalix.pbx.ui.util.ActivityHelper;

public class NotificationActivity extends AppCompatActivity {
    private static final String TAG = "NotificationActivity";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d(TAG, "NotificationActivity");
        ActivityHelper.activityTransition = true;
        finish();
    }
}
