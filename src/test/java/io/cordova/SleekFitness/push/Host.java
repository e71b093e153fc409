package io.cordova.SleekFitness.push;

import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.app.job.JobScheduler;
import android.content.Context;

import androidx.appcompat.app.AppCompatActivity;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterfaceImpl;
import org.apache.cordova.CordovaPreferences;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowNotificationManager;

/** The Cordova host's part: the plugin on the real CordovaInterfaceImpl, and a page's exec calls. */
class Host {
    final AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).get();
    final CordovaInterfaceImpl cordova = new CordovaInterfaceImpl(activity);
    final SFPushPlugin plugin = new SFPushPlugin();
    final Context ctx = activity.getApplicationContext();

    Host() {
        plugin.privateInitialize("SFPush", cordova, null, new CordovaPreferences());
    }

    /** cordova.exec(ok, fail, "SFPush", action, args); null when execute returned false. */
    PluginResult exec(String action, Object... args) throws Exception {
        Answer cb = send(action, args);
        return cb == null ? null : cb.take();
    }

    /** The same call, leaving the answer to come later; null when execute returned false. */
    Answer send(String action, Object... args) throws Exception {
        Answer cb = new Answer();
        return plugin.execute(action, new JSONArray(args), cb) ? cb : null;
    }

    /** configure, then waits for its first sync: the cursor stored, or the token refused. */
    JSONObject configure(String server, String token) throws Exception {
        PluginResult r = exec("configure", server, token);
        await(() -> SFNotify.prefs(ctx).getLong("last_id", -1) >= 0
                 || !SFNotify.prefs(ctx).getString("token", "").equals(token));
        return new JSONObject(r.getMessage());
    }

    ShadowNotificationManager drawer() {
        return shadowOf((NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE));
    }

    JobScheduler jobs() {
        return (JobScheduler) ctx.getSystemService(Context.JOB_SCHEDULER_SERVICE);
    }

    /** A callback whose answer may come later, from Cordova's thread pool. */
    static final class Answer extends CallbackContext {
        final BlockingQueue<PluginResult> results = new LinkedBlockingQueue<>();

        Answer() { super("SFPush0", null); }

        @Override public void sendPluginResult(PluginResult r) { results.add(r); }

        PluginResult take() throws InterruptedException { return results.poll(20, TimeUnit.SECONDS); }
    }

    /** Waits until a background step shows its effect. */
    static void await(java.util.function.BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 2000 && !done.getAsBoolean(); i++) Thread.sleep(10);
    }
}
