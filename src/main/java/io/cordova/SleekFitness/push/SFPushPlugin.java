/*
 * Exposes push setup to JavaScript through Cordova's execute, dispatching on the action name.
 * configure and clear write or remove the server, token and cursor in SFNotify's preferences and
 * start or stop polling. checkNow, onResume and a changed configure run SFNotify.check on
 * Cordova's thread pool because it does network I/O. takePending hands over the page stored by
 * SFOpenActivity, and the open actions launch system settings screens with an app-info fallback.
 * The two permission requests keep their callback in a field until onRequestPermissionResult
 * answers it, and unknown actions return false.
 */
package io.cordova.SleekFitness.push;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The JS-facing bridge: configures the server and token for inbox polling,
 * reports notification status, opens settings screens and asks for camera
 * and microphone permissions.
 */
public class SFPushPlugin extends CordovaPlugin {

    // requestCode is part of onRequestPermissionResult's contract; the result
    // itself rides a callback captured in execute
    private static final int REQ_CAMERA = 7201;

    /**
     * Only one pending camera request is tracked. A second request before the result arrives
     * replaces this callback.
     */
    private CallbackContext cameraCallback;
    private static final int REQ_MEDIA = 7202;
    private CallbackContext mediaCallback;

    @Override
    public boolean execute(String action, JSONArray args, final CallbackContext cb) throws JSONException {
        // The application context is passed to SFNotify work that may outlive the activity, such
        // as threads and scheduled jobs.
        final Context ctx = cordova.getActivity().getApplicationContext();

        if ("configure".equals(action)) {
            String server = args.optString(0, "");
            String token  = args.optString(1, "");
            // Only the scheme is checked here. The token is stored whatever its value, including
            // empty, which leaves configured false.
            if (!server.startsWith("https://") && !server.startsWith("http://")) {
                cb.error("bad server"); return true;
            }
            SFNotify.ensureChannel(ctx);
            SharedPreferences p = SFNotify.prefs(ctx);
            // Comparing against the stored values keeps a repeated configure with the same account
            // from resetting the cursor or triggering an extra poll.
            boolean sameToken = token.equals(p.getString("token", ""));
            boolean sameServer = server.equals(p.getString("server", ""));
            // switching server or account resets the cursor
            if (!sameToken || !sameServer) {
                // Setting last_id to -1 makes the next check record the server's current max_id
                // without showing anything already in the inbox.
                p.edit().putString("server", server).putString("token", token)
                        .putLong("last_id", -1).apply();
            }
            // Runs on every configure. schedule returns early when the periodic job already
            // exists, so this is cheap.
            SFNotify.schedule(ctx);
            if (!sameToken || !sameServer) {
                cordova.getThreadPool().execute(new Runnable() {
                    @Override public void run() { SFNotify.check(ctx); }
                });
            }
            // The status is sent immediately and does not wait for the background check started
            // above.
            cb.success(status(ctx));
            return true;
        }

        if ("clear".equals(action)) {
            // The jobs are cancelled synchronously so no poll starts while the unregister request
            // is in flight.
            SFNotify.cancel(ctx);
            // best-effort server-side unregister, then forget locally
            cordova.getThreadPool().execute(new Runnable() {
                @Override public void run() {
                    try {
                        JSONObject b = new JSONObject();
                        b.put("action", "unregister");
                        b.put("device", SFNotify.deviceId(ctx));
                        // This must run before the token is removed, because post returns null
                        // without sending anything once the token is empty.
                        SFNotify.post(ctx, "app_inbox.php", b);
                    } catch (Exception ignored) {}
                    // server and device are kept, so configured becomes false only because the
                    // token is gone. A later configure with the same server still counts as a
                    // change and resets the cursor.
                    SFNotify.prefs(ctx).edit().remove("token").remove("last_id")
                            .remove("pending_url").apply();
                    // Reports success after the local cleanup whether or not the server call
                    // worked.
                    cb.success();
                }
            });
            return true;
        }

        if ("status".equals(action)) {
            cb.success(status(ctx));
            return true;
        }

        if ("checkNow".equals(action)) {
            cordova.getThreadPool().execute(new Runnable() {
                // The callback receives the number of notifications shown, or -1 when the poll
                // failed or is not configured.
                @Override public void run() { cb.success(SFNotify.check(ctx)); }
            });
            return true;
        }

        if ("takePending".equals(action)) {
            SharedPreferences p = SFNotify.prefs(ctx);
            JSONObject out = new JSONObject();
            String u = p.getString("pending_url", null);
            // older than 10 min is stale, not a command
            if (u != null && System.currentTimeMillis() - p.getLong("pending_at", 0) < 10 * 60 * 1000L) {
                out.put("url", u);
                out.put("id", p.getInt("pending_id", 0));
            }
            // The pending values are removed whether or not they were returned, so each
            // notification tap is handed over at most once.
            p.edit().remove("pending_url").remove("pending_id").remove("pending_at").apply();
            cb.success(out);
            return true;
        }

        if ("openSettings".equals(action)) {
            Intent i;
            // From Android 8 the notification screen can be opened for just this app. Older
            // versions get the app info page.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                i = new Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS);
                i.putExtra(Settings.EXTRA_APP_PACKAGE, ctx.getPackageName());
            } else {
                i = appDetails(ctx);
            }
            start(i, cb);
            return true;
        }

        if ("openAppSettings".equals(action)) {
            start(appDetails(ctx), cb);
            return true;
        }

        if ("openBatterySettings".equals(action)) {
            // opens the system's battery optimisation list
            start(new Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS), cb);
            return true;
        }

        if ("requestCamera".equals(action)) {
            // resolves to a plain boolean
            if (cordova.hasPermission(android.Manifest.permission.CAMERA)) {
                cb.sendPluginResult(new PluginResult(PluginResult.Status.OK, true));
            } else {
                cameraCallback = cb;
                cordova.requestPermission(this, REQ_CAMERA, android.Manifest.permission.CAMERA);
            }
            return true;
        }

        if ("requestMedia".equals(action)) {
            // camera and microphone together
            boolean cam = cordova.hasPermission(android.Manifest.permission.CAMERA);
            boolean mic = cordova.hasPermission(android.Manifest.permission.RECORD_AUDIO);
            if (cam && mic) {
                // Both permissions are already held, so the callback is answered at once without
                // showing a prompt.
                cb.sendPluginResult(new PluginResult(PluginResult.Status.OK, mediaResult(true, true)));
            } else {
                mediaCallback = cb;
                cordova.requestPermissions(this, REQ_MEDIA,
                    new String[] { android.Manifest.permission.CAMERA,
                                   android.Manifest.permission.RECORD_AUDIO });
            }
            return true;
        }

        return false;
    }

    /**
     * Builds the object sent to the media callback, with camera and mic booleans.
     */
    private static JSONObject mediaResult(boolean cam, boolean mic) {
        JSONObject o = new JSONObject();
        try { o.put("camera", cam); o.put("mic", mic); } catch (JSONException ignored) {}
        return o;
    }

    @Override
    public void onRequestPermissionResult(
            int requestCode, String[] permissions, int[] grantResults) throws JSONException {
        if (requestCode == REQ_CAMERA && cameraCallback != null) {
            // A cancelled request can arrive with an empty grantResults, which is reported as not
            // granted.
            boolean granted = grantResults.length > 0
                && grantResults[0] == android.content.pm.PackageManager.PERMISSION_GRANTED;
            cameraCallback.sendPluginResult(new PluginResult(PluginResult.Status.OK, granted));
            cameraCallback = null;
        }
        if (requestCode == REQ_MEDIA && mediaCallback != null) {
            // answer with both results, not just the one asked about — the
            // caller shouldn't have to guess which half got denied
            boolean cam = cordova.hasPermission(android.Manifest.permission.CAMERA);
            boolean mic = cordova.hasPermission(android.Manifest.permission.RECORD_AUDIO);
            mediaCallback.sendPluginResult(
                new PluginResult(PluginResult.Status.OK, mediaResult(cam, mic)));
            mediaCallback = null;
        }
    }

    @Override
    public void onResume(boolean multitasking) {
        // check the inbox whenever the app comes back to the foreground
        final Context ctx = cordova.getActivity().getApplicationContext();
        // Polls only when a server and token are stored. The check runs off the main thread
        // because post does network I/O.
        if (SFNotify.configured(ctx)) {
            cordova.getThreadPool().execute(new Runnable() {
                @Override public void run() { SFNotify.check(ctx); }
            });
        }
    }

    private static Intent appDetails(Context ctx) {
        // the app info page, used as the fallback settings screen
        Intent i = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        // The "package:" URI tells the app info screen which app to show.
        i.setData(Uri.parse("package:" + ctx.getPackageName()));
        return i;
    }

    /**
     * Launches a system screen and answers the callback exactly once, with success or an error.
     */
    private void start(Intent i, CallbackContext cb) {
        try {
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            cordova.getActivity().startActivity(i);
            cb.success();
        } catch (Exception e) {
            // never leave the JS promise hanging: fall back to the app info
            // page, and report an error only if that fails too
            try {
                cordova.getActivity().startActivity(
                    appDetails(cordova.getActivity()).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                cb.success();
            } catch (Exception e2) {
                cb.error("no settings screen");
            }
        }
    }

    /**
     * Builds the object returned by configure and status: whether notifications will show, whether
     * polling is configured, and the SDK level. native and version are fixed values.
     */
    private static JSONObject status(Context ctx) {
        JSONObject o = new JSONObject();
        try {
            o.put("native", true);
            o.put("enabled", SFNotify.enabled(ctx));
            o.put("configured", SFNotify.configured(ctx));
            o.put("sdk", Build.VERSION.SDK_INT);
            o.put("version", 2);
        } catch (JSONException ignored) {}
        return o;
    }
}
