/*
 * Fills two labels once in onCreate: the app label from the application info, and the version name
 * placed into the about_version string. If the package manager cannot find the app's own package,
 * the version label keeps whatever the layout gave it. Each resume registers this screen with
 * AppController as the current activity, and leaving with Back sets
 * ActivityHelper.activityTransition.
 */
package com.dradalix.pbx.ui;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.TextView;

import com.dradalix.pbx.AppController;
import com.dradalix.pbx.R;
import com.dradalix.pbx.ui.util.ActivityHelper;

/**
 * Shows the app's name and version as the package manager reports them.
 */
public class AboutActivity extends AppCompatActivity {
    private static final String TAG = "AboutActivity";

    TextView appNameField;
    TextView versionField;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);

        appNameField = (TextView) findViewById(R.id.app_name_field);
        versionField = (TextView) findViewById(R.id.version_field);

        PackageManager pm = getPackageManager();
        appNameField.setText(getApplicationInfo().loadLabel(pm));

        try {
            PackageInfo packageInfo = pm.getPackageInfo(getPackageName(), 0);
            // about_version takes the version name as its one format argument.
            versionField.setText(getString(R.string.about_version, packageInfo.versionName));
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Done on every resume, not once, so coming back from another screen makes this the
        // current activity again.
        AppController.getInstance().setCurrentActivity(this);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        ActivityHelper.activityTransition = true;
    }
}
