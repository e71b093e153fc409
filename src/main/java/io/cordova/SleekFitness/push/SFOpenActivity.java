package io.cordova.SleekFitness.push;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/**
 * Opened from a tapped notification. Stores the target page in prefs for the
 * plugin's takePending call, then launches the app's ordinary launch activity.
 */
public class SFOpenActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent in = getIntent();
        int id = in.getIntExtra("id", 0);
        String url = in.getStringExtra("url");
        // only ever launch same-origin relative page paths
        if (url == null || !url.matches("[A-Za-z0-9_.\\-?=&%]{1,200}")) {
            url = "notifications.html";
        }

        // pending_at lets takePending drop a tap older than 10 minutes. apply() writes to disk
        // later, but reads in this process see the values at once.
        SFNotify.prefs(this).edit()
            .putString("pending_url", url)
            .putInt("pending_id", id)
            .putLong("pending_at", System.currentTimeMillis())
            .apply();

        Intent launch = getPackageManager().getLaunchIntentForPackage(getPackageName());
        if (launch != null) {
            // CLEAR_TOP with SINGLE_TOP brings an existing app task forward instead of stacking a
            // second copy of the launch activity.
            launch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                          | Intent.FLAG_ACTIVITY_CLEAR_TOP
                          | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            startActivity(launch);
        }
        finish();
    }
}
