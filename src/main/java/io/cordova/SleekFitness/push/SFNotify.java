/*
 * Polls a server inbox over HTTP and turns new entries into Android drawer notifications. Shared
 * preferences hold the server, token, device id and the last_id cursor; check reads the cursor,
 * sends a poll through post, renders each returned entry with show, then advances the cursor, all
 * under one lock. schedule and checkSoon register JobScheduler jobs that run SFJobService, which
 * calls check; cancel removes both jobs, and post also calls it when the server answers 401.
 * Tapped entries go to SFOpenActivity, and their action button goes to SFReadReceiver, which uses
 * cancelShown and markRead.
 */
package io.cordova.SleekFitness.push;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.TimeZone;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

/** The whole Android drawer push system in one place. */
public final class SFNotify {

    static final String PREFS = "sf_push";          // token, server, device, last_id, pending
    static final String CHANNEL = "sf_updates";
    static final String TAG = "SFNotify";
    static final String ACTION_READ = "io.cordova.SleekFitness.push.MARK_READ";

    /**
     * Job ids for JobScheduler. schedule looks for JOB_PERIODIC to avoid registering it twice, and
     * cancel removes both ids. Keeping them distinct stops a one-off check from replacing the
     * periodic job.
     */
    static final int JOB_PERIODIC = 7101;
    static final int JOB_NOW      = 7102;

    // One lock for every code path that reads last_id and posts — the periodic
    // job, check-now and the plugin all serialise here.
    private static final Object LOCK = new Object();

    /**
     * Holds only static helpers, so it is never instantiated.
     */
    private SFNotify() {}

    static SharedPreferences prefs(Context c) {
        return c.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /** Random id generated once on this device and reported to the server;
     *  never a security boundary */
    static String deviceId(Context c) {
        // Lazily creates the id on first use and reuses the stored value afterwards. Removing the
        // dashes from a UUID leaves 32 hex characters.
        SharedPreferences p = prefs(c);
        String d = p.getString("device", null);
        if (d == null) {
            d = UUID.randomUUID().toString().replace("-", "");
            p.edit().putString("device", d).apply();
        }
        return d;
    }

    /**
     * Both values must be non-empty. post blanks the token on a 401, which makes this false until
     * configure runs again.
     */
    static boolean configured(Context c) {
        SharedPreferences p = prefs(c);
        return p.getString("token", "").length() > 0
            && p.getString("server", "").length() > 0;
    }

    // ── channel ───────────────────────────────────────────────────────────

    static void ensureChannel(Context c) {
        // Channels only exist on Android 8+. Earlier versions take their sound and priority per
        // notification in show.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
        NotificationManager nm =
            (NotificationManager) c.getSystemService(Context.NOTIFICATION_SERVICE);
        if (nm == null) return;
        // An existing channel is left untouched. Changes to the name, importance or vibration
        // below only reach devices that have not created the channel yet.
        if (nm.getNotificationChannel(CHANNEL) != null) return;
        NotificationChannel ch = new NotificationChannel(
            CHANNEL, "Gym updates", NotificationManager.IMPORTANCE_HIGH);
        ch.setDescription("Renewal reminders, bills, workouts and gym news");
        ch.enableVibration(true);
        // The pattern alternates off and on in milliseconds: no delay, a 120 ms buzz, a 60 ms
        // pause, then another 120 ms buzz.
        ch.setVibrationPattern(new long[] { 0, 120, 60, 120 });
        ch.setShowBadge(true);
        nm.createNotificationChannel(ch);
    }

    /** True only when the OS will actually show what we post. On 7+ the app-wide
     *  switch counts; on 8+ a per-channel user override also counts. */
    static boolean enabled(Context c) {
        NotificationManager nm =
            (NotificationManager) c.getSystemService(Context.NOTIFICATION_SERVICE);
        if (nm == null) return false;
        // The app-wide switch can only be queried on 7+. On older versions this check is skipped
        // and the result is true.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N && !nm.areNotificationsEnabled()) return false;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel ch = nm.getNotificationChannel(CHANNEL);
            // A channel that has not been created yet counts as enabled, because ensureChannel
            // creates it before anything is posted.
            if (ch != null && ch.getImportance() == NotificationManager.IMPORTANCE_NONE) return false;
        }
        return true;
    }

    // ── scheduling ────────────────────────────────────────────────────────

    /** Best-effort periodic check every 15 min; Android batches further under
     *  Doze. */
    static void schedule(Context c) {
        JobScheduler js = (JobScheduler) c.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        if (js == null) return;
        // Scheduling again under the same id would replace the pending job and restart its period.
        // Returning early keeps repeated calls, such as every configure or broadcast, from
        // delaying the next run.
        for (JobInfo j : js.getAllPendingJobs()) {
            if (j.getId() == JOB_PERIODIC) return; // already scheduled
        }
        JobInfo.Builder b = new JobInfo.Builder(JOB_PERIODIC, new ComponentName(c, SFJobService.class))
            .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
            .setPersisted(true); // survive reboot
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            // 5-minute flex window
            b.setPeriodic(15 * 60 * 1000L, 5 * 60 * 1000L);
        } else {
            b.setPeriodic(15 * 60 * 1000L);
        }
        js.schedule(b.build());
    }

    /** One-off check that runs within 10 s once a network is available. */
    static void checkSoon(Context c) {
        // Reuses one id, so calling this again while a check is still pending replaces it rather
        // than queueing a second one. The override deadline lets JobScheduler run the job at 10 s
        // even if the network constraint is unmet; in that case post fails and check returns -1.
        JobScheduler js = (JobScheduler) c.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        if (js == null) return;
        JobInfo.Builder b = new JobInfo.Builder(JOB_NOW, new ComponentName(c, SFJobService.class))
            .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
            .setOverrideDeadline(10 * 1000L);
        js.schedule(b.build());
    }

    static void cancel(Context c) {
        JobScheduler js = (JobScheduler) c.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        if (js == null) return;
        js.cancel(JOB_PERIODIC);
        js.cancel(JOB_NOW);
    }

    // ── network core ──────────────────────────────────────────────────────

    /** POSTs a JSON object to server + path. Must be called off the main
     *  thread (job thread or the plugin's threadpool). */
    static JSONObject post(Context c, String path, JSONObject body) {
        SharedPreferences p = prefs(c);
        String server = p.getString("server", "");
        String token  = p.getString("token", "");
        // A null return is treated as failure by every caller, so an unconfigured state never
        // reaches the network.
        if (server.length() == 0 || token.length() == 0) return null;

        HttpURLConnection con = null;
        try {
            // The path is appended directly to the stored server. For "app_inbox.php" to join
            // correctly, the server value must end with a slash.
            URL url = new URL(server + path);
            con = (HttpURLConnection) url.openConnection();
            con.setConnectTimeout(15000);
            con.setReadTimeout(20000);
            con.setRequestMethod("POST");
            con.setDoOutput(true);
            con.setRequestProperty("Content-Type", "application/json");
            con.setRequestProperty("X-Requested-With", "XMLHttpRequest");
            con.setRequestProperty("X-Auth-Token", token);

            byte[] data = body.toString().getBytes("UTF-8");
            // The body length is known in advance, so the request is sent with a Content-Length
            // header and not chunked.
            con.setFixedLengthStreamingMode(data.length);
            OutputStream os = con.getOutputStream();
            os.write(data);
            os.close();

            int code = con.getResponseCode();
            // Clearing the token makes configured false. This stops the job service, onResume and
            // the receiver from polling or rescheduling until the web layer supplies a new token.
            if (code == HttpURLConnection.HTTP_UNAUTHORIZED) {
                // token rejected — stop polling until the web layer
                // configures us again with a fresh one
                p.edit().putString("token", "").apply();
                cancel(c);
                return null;
            }
            // Every other non-200 status yields null without reading the body.
            if (code != HttpURLConnection.HTTP_OK) return null;

            InputStream is = con.getInputStream();
            ByteArrayOutputStream buf = new ByteArrayOutputStream();
            byte[] chunk = new byte[4096];
            int n;
            while ((n = is.read(chunk)) > 0) buf.write(chunk, 0, n);
            is.close();
            // A body that is not a JSON object throws here. The catch below logs it and returns
            // null.
            return new JSONObject(buf.toString("UTF-8"));
        } catch (Exception e) {
            Log.w(TAG, "request failed: " + e);
            return null;
        } finally {
            // Runs on every path, including the early 401 and non-200 returns, so the connection
            // is always released.
            if (con != null) con.disconnect();
        }
    }

    /** One inbox check. Returns number of notifications shown, -1 on failure. */
    static int check(Context c) {
        // Reading last_id, showing entries and writing the new cursor must happen as one unit.
        // Otherwise two overlapping checks could both post the same entries.
        synchronized (LOCK) {
            if (!configured(c)) return -1;
            SharedPreferences p = prefs(c);
            long since = p.getLong("last_id", -1);

            JSONObject body = new JSONObject();
            try {
                body.put("action", "poll");
                body.put("since", since);
                body.put("device", deviceId(c));
                body.put("model", Build.MANUFACTURER + " " + Build.MODEL + " Android " + Build.VERSION.RELEASE);
            } catch (Exception ignored) {}

            JSONObject res = post(c, "app_inbox.php", body);
            // Both a failed request and a reply whose success field is not 1 leave last_id
            // unchanged, so the next check asks for the same range again.
            if (res == null || res.optInt("success") != 1) return -1;

            long maxId = res.optLong("max_id", since);
            JSONArray details = res.optJSONArray("details");
            int shown = 0;
            // A cursor of -1 skips rendering entirely. For example, after configure resets it, a
            // reply with max_id 42 and five details shows nothing and stores 42; the next poll
            // then sends since=42.
            if (since >= 0 && details != null) {
                ensureChannel(c);
                for (int i = 0; i < details.length(); i++) {
                    JSONObject d = details.optJSONObject(i);
                    if (d != null && show(c, d)) shown++;
                }
            }
            // last_id=-1 means "never synced" — remember where we are without
            // replaying history as if it were news
            p.edit().putLong("last_id", Math.max(maxId, since)).apply();
            return shown;
        }
    }

    // ── rendering ─────────────────────────────────────────────────────────

    /** Builds and posts one drawer entry. */
    static boolean show(Context c, JSONObject n) {
        NotificationManager nm =
            (NotificationManager) c.getSystemService(Context.NOTIFICATION_SERVICE);
        if (nm == null) return false;

        // A missing id becomes 0. That value is also the PendingIntent request code and the
        // notification id below, so all id-less entries share one drawer slot.
        int id       = n.optInt("id");
        String title = n.optString("title", "Sleek Fitness");
        String body  = n.optString("body", "");
        String url   = n.optString("url", "notifications.html");
        String kind  = n.optString("kind", "");

        Intent open = new Intent(c, SFOpenActivity.class);
        open.putExtra("id", id);
        open.putExtra("url", url);
        open.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK); // launching from outside any activity
        int opts = PendingIntent.FLAG_UPDATE_CURRENT;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) opts |= PendingIntent.FLAG_IMMUTABLE;
        // Using the entry id as the request code keeps one PendingIntent per entry. With
        // FLAG_UPDATE_CURRENT, a later entry with the same id overwrites the url extra instead of
        // reusing a stale one.
        PendingIntent contentIntent = PendingIntent.getActivity(c, id, open, opts);

        Intent read = new Intent(c, SFReadReceiver.class);
        read.setAction(ACTION_READ);
        read.putExtra("id", id);
        // Shares the request code with the content intent but targets a broadcast receiver, so the
        // two PendingIntents stay separate.
        PendingIntent readIntent = PendingIntent.getBroadcast(c, id, read, opts);

        Notification.Builder b;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            b = new Notification.Builder(c, CHANNEL);
        } else {
            //noinspection deprecation
            b = new Notification.Builder(c);
        }

        // small icon: a dedicated monochrome drawable when the app bundles one,
        // else the launcher icon
        int small = c.getResources().getIdentifier("sf_notif", "drawable", c.getPackageName());
        // getIdentifier returns 0 when the app has no sf_notif drawable, which triggers the
        // launcher icon fallback.
        if (small == 0) small = c.getApplicationInfo().icon;

        b.setSmallIcon(small)
         .setContentTitle(title)
         .setContentText(body)
         .setStyle(new Notification.BigTextStyle().bigText(body))
         .setContentIntent(contentIntent)
         .setAutoCancel(true)
         .setShowWhen(true)
         .setWhen(parseTime(n.optString("created_at", "")))
         .setColor(0xFF281ED7)
         .setCategory("reminder".equals(kind) ? Notification.CATEGORY_REMINDER
                                              : Notification.CATEGORY_MESSAGE);

        // On 8+ the channel's importance and vibration settings apply. Setting priority and
        // defaults here would duplicate them.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            // channels carry all of this on 8+; pre-8 needs it per notification
            //noinspection deprecation
            b.setPriority(Notification.PRIORITY_HIGH)
             .setDefaults(Notification.DEFAULT_ALL);
        }

        // The large icon is optional. A missing resource or a failed decode just leaves it off.
        int largeId = c.getResources().getIdentifier("sf_large", "drawable", c.getPackageName());
        if (largeId != 0) {
            Bitmap large = BitmapFactory.decodeResource(c.getResources(), largeId);
            if (large != null) b.setLargeIcon(large);
        }

        // markRead sends this id to the server, so entries without a positive id get no action
        // button.
        if (id > 0) {
            // "mark as read" syncs the seen state without opening the app
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                // From API 23 the Action.Builder takes an Icon, and null here means the button has
                // no icon.
                b.addAction(new Notification.Action.Builder(
                    null, "Mark as read", readIntent).build());
            } else {
                //noinspection deprecation
                b.addAction(0, "Mark as read", readIntent);
            }
        }

        // The "sf" tag plus id identify the entry. Posting the same id again replaces it, and
        // cancelShown removes it with the same pair.
        nm.notify("sf", id, b.build());
        return true;
    }

    /** server sends "Y-m-d H:i:s" in Asia/Kolkata */
    static long parseTime(String s) {
        try {
            // A new formatter is built on every call because SimpleDateFormat is not thread-safe,
            // and check and show can run on different threads.
            SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
            f.setTimeZone(TimeZone.getTimeZone("Asia/Kolkata"));
            return f.parse(s).getTime();
        } catch (Exception e) {
            // An empty or malformed created_at, which makes parse throw, falls back to the current
            // time. The entry still shows a timestamp.
            return System.currentTimeMillis();
        }
    }

    /** called by the read receiver off the main thread */
    static void markRead(Context c, int id) {
        // The reply is ignored, so a failed mark-read is not retried. A 401 here still clears the
        // token through post.
        try {
            JSONObject body = new JSONObject();
            body.put("action", "read");
            body.put("id", id);
            post(c, "app_inbox.php", body);
        } catch (Exception ignored) {}
    }

    static void cancelShown(Context c, int id) {
        NotificationManager nm =
            (NotificationManager) c.getSystemService(Context.NOTIFICATION_SERVICE);
        if (nm != null) nm.cancel("sf", id);
    }
}
