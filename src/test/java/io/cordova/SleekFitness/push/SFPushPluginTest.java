/*
 * Calls each plugin action as a page's cordova.exec reaches it, through Host, with an InboxServer
 * that holds one "member-7" account per test; unlike the components test, each test configures the
 * plugin itself or not at all. The configure helper waits for the first background sync, after
 * which tests read the stored preferences (last_id cursor, token, pending_url, server), the
 * shadowed job list and notification count, and the server's device and read records. Permission
 * tests use send rather than exec, so the answer is taken only after the test feeds a permission
 * result back through CordovaInterfaceImpl.
 */
package io.cordova.SleekFitness.push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.provider.Settings;

import gym.InboxServer;

import org.apache.cordova.PluginResult;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowApplication;

/** The plugin's actions, called as a page's cordova.exec reaches them. */
@RunWith(RobolectricTestRunner.class)
public class SFPushPluginTest {

    InboxServer gym;
    Host host = new Host();
    Context ctx = host.ctx;

    @Before public void start() throws Exception {
        gym = new InboxServer();
        gym.account("member-7");
    }

    @After public void stop() { gym.stop(); }

    JSONObject configure(String token) throws Exception {
        return host.configure(gym.url(), token);
    }

    int drawer() {
        return host.drawer().size();
    }

    @Test public void configureSyncsQuietlyThenCheckNowShowsOnlyNewEntries() throws Exception {
        // Added before configure, so the first sync is expected to move the cursor to this id
        // while showing nothing.
        int old = gym.add("member-7", "Old", "seen before", "a.html", "message");
        JSONObject status = configure("member-7");
        assertTrue(status.getBoolean("configured"));
        assertEquals(old, SFNotify.prefs(ctx).getLong("last_id", -1));
        assertEquals(0, drawer());
        assertEquals(SFNotify.JOB_PERIODIC, host.jobs().getAllPendingJobs().get(0).getId());
        assertEquals(1, host.jobs().getAllPendingJobs().size());
        // One periodic job with a 15 × 60 × 1000 = 900000 ms interval.
        assertEquals(15 * 60 * 1000L, host.jobs().getAllPendingJobs().get(0).getIntervalMillis());

        int fresh = gym.add("member-7", "New", "just now", "b.html", "message");
        assertEquals("1", host.exec("checkNow").getMessage());
        assertEquals(1, drawer());
        assertEquals(fresh, SFNotify.prefs(ctx).getLong("last_id", -1));
        // The server records the device id carried by each poll, so finding the plugin's deviceId
        // there shows the poll sent it.
        assertTrue(gym.devices("member-7").contains(SFNotify.deviceId(ctx)));
    }

    @Test public void badServerIsRefused() throws Exception {
        PluginResult r = host.exec("configure", "ftp://gym", "member-7");
        assertEquals(PluginResult.Status.ERROR.ordinal(), r.getStatus());
        // The error message comes back JSON-encoded as a string, hence the quotes inside it.
        assertEquals("\"bad server\"", r.getMessage());
    }

    @Test public void switchingAccountResetsTheCursorAndReplaysNothing() throws Exception {
        gym.add("member-7", "A", "", "a.html", "message");
        configure("member-7");
        gym.account("member-8");
        // InboxServer numbers entries across all accounts, so A got id 1 and B gets 2; after
        // configuring member-8 the cursor is expected to be 2 with nothing shown.
        int other = gym.add("member-8", "B", "", "b.html", "message");
        configure("member-8");
        assertEquals(other, SFNotify.prefs(ctx).getLong("last_id", -1));
        assertEquals(0, drawer());
    }

    @Test public void statusAndUnknownAction() throws Exception {
        JSONObject s = new JSONObject(host.exec("status").getMessage());
        assertTrue(s.getBoolean("native"));
        assertTrue(s.getBoolean("enabled"));
        assertEquals(false, s.getBoolean("configured"));
        assertEquals(35, s.getInt("sdk"));
        assertEquals(2, s.getInt("version"));
        // An unknown action makes execute return false, which Host.exec turns into null.
        assertNull(host.exec("subscribe"));
    }

    @Test public void checkNowFailsUnconfiguredAndKeepsTheCursorWhenTheServerIsDown() throws Exception {
        // "-1" is the expected answer both before configure and, below, with the server stopped.
        assertEquals("-1", host.exec("checkNow").getMessage());
        configure("member-7");
        long cursor = SFNotify.prefs(ctx).getLong("last_id", -1);
        gym.stop();
        assertEquals("-1", host.exec("checkNow").getMessage());
        // The cursor is read with a different default (-2) than above, so a deleted key cannot
        // pass as unchanged.
        assertEquals(cursor, SFNotify.prefs(ctx).getLong("last_id", -2));
    }

    @Test public void clearUnregistersAndForgets() throws Exception {
        configure("member-7");
        // Setting a pending page before clear lets the "{}" from takePending show that clear
        // dropped it, while the server address is expected to stay stored.
        SFNotify.prefs(ctx).edit().putString("pending_url", "a.html").apply();
        assertEquals(PluginResult.Status.OK.ordinal(), host.exec("clear").getStatus());
        assertTrue(gym.devices("member-7").isEmpty());
        assertTrue(host.jobs().getAllPendingJobs().isEmpty());
        assertEquals(false, SFNotify.configured(ctx));
        assertEquals("{}", host.exec("takePending").getMessage());
        assertEquals(gym.url(), SFNotify.prefs(ctx).getString("server", null));
    }

    @Test public void unauthorisedTokenStopsPollingUntilConfiguredAgain() throws Exception {
        // "stranger" has no account, so the server answers 401; configure's wait ends once the
        // stored token no longer equals it, and the job's removal is awaited apart from that.
        configure("stranger");
        Host.await(() -> host.jobs().getAllPendingJobs().isEmpty());
        assertEquals(false, new JSONObject(host.exec("status").getMessage()).getBoolean("configured"));
        assertEquals("", SFNotify.prefs(ctx).getString("token", null));
        assertTrue(host.jobs().getAllPendingJobs().isEmpty());

        gym.add("member-7", "Hi", "", "a.html", "message");
        host.plugin.onResume(false);
        // With the token cleared, neither resuming nor checkNow is expected to poll, so the new
        // entry stays unshown and checkNow answers "-1".
        assertEquals("-1", host.exec("checkNow").getMessage());
        configure("member-7");
        assertEquals(1, host.jobs().getAllPendingJobs().size());
    }

    @Test public void resumePollsTheInbox() throws Exception {
        configure("member-7");
        gym.add("member-7", "Hi", "back again", "a.html", "message");
        host.plugin.onResume(false);
        // Resume is expected to poll in the background, so the drawer count is awaited rather than
        // checked at once.
        Host.await(() -> drawer() == 1);
        assertEquals(1, drawer());
    }

    @Test public void settingsScreensFallBackToAppInfo() throws Exception {
        ShadowApplication app = shadowOf(host.activity.getApplication());
        host.exec("openSettings");
        assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, app.getNextStartedActivity().getAction());
        host.exec("openBatterySettings");
        assertEquals(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS, app.getNextStartedActivity().getAction());

        // From here Robolectric starts only activities some registered component resolves, which
        // none do yet, so openSettings is expected to fail with "no settings screen".
        app.checkActivities(true);
        assertEquals("\"no settings screen\"", host.exec("openSettings").getMessage());
        ComponentName info = new ComponentName("com.android.settings", "AppInfo");
        IntentFilter f = new IntentFilter(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        f.addDataScheme("package");
        f.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(ctx.getPackageManager()).addActivityIfNotPresent(info);
        // Registers an app-details screen that accepts package: data, so the fallback intent can
        // resolve.
        shadowOf(ctx.getPackageManager()).addIntentFilterForActivity(info, f);
        assertEquals(PluginResult.Status.OK.ordinal(), host.exec("openBatterySettings").getStatus());
        Intent shown = app.getNextStartedActivity();
        assertEquals("package:" + ctx.getPackageName(), shown.getDataString());
        assertEquals(PluginResult.Status.OK.ordinal(), host.exec("openAppSettings").getStatus());
    }

    @Test public void cameraIsAskedForAndDenialResolvesFalse() throws Exception {
        ShadowActivity activity = shadowOf(host.activity);
        // send keeps the callback open; the request code recorded by the shadow activity is fed
        // back through CordovaInterfaceImpl as Android would.
        Host.Answer cb = host.send("requestCamera");
        ShadowActivity.PermissionsRequest asked = activity.getLastRequestedPermission();
        host.cordova.onRequestPermissionResult(asked.requestCode, asked.requestedPermissions,
            new int[] { PackageManager.PERMISSION_DENIED });
        assertEquals("false", cb.take().getMessage());

        cb = host.send("requestCamera");
        asked = activity.getLastRequestedPermission();
        // An empty result array, as from a cancelled request, is also expected to answer false.
        host.cordova.onRequestPermissionResult(asked.requestCode, asked.requestedPermissions, new int[0]);
        assertEquals("false", cb.take().getMessage());

        shadowOf(host.activity.getApplication()).grantPermissions(android.Manifest.permission.CAMERA);
        // Once the permission is already granted, exec gets "true" without a request to answer.
        assertEquals("true", host.exec("requestCamera").getMessage());
    }

    @Test public void mediaAnswersBothPermissions() throws Exception {
        Host.Answer cb = host.send("requestMedia");
        ShadowActivity.PermissionsRequest asked = shadowOf(host.activity).getLastRequestedPermission();
        // Two permissions are requested in one call; the results given below grant the first and
        // deny the second, and the answer is expected as {"camera": true, "mic": false}.
        assertEquals(2, asked.requestedPermissions.length);
        shadowOf(host.activity.getApplication()).grantPermissions(android.Manifest.permission.CAMERA);
        host.cordova.onRequestPermissionResult(asked.requestCode, asked.requestedPermissions,
            new int[] { PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED });
        JSONObject r = new JSONObject(cb.take().getMessage());
        assertTrue(r.getBoolean("camera"));
        assertEquals(false, r.getBoolean("mic"));
    }
}
