/*
 * Exercises the pieces Android itself starts (the posted notification, its tap and read action,
 * the periodic job and the boot receiver) against a live InboxServer on loopback. Each test gets
 * its own Host and server, and start configures the "member-7" account before the test body runs.
 * deliver is the shared path: it adds an entry on the server, triggers checkNow through the plugin
 * and finds the posted notification by the entry's id. tap replays that notification's content
 * intent and builds the activity it started. Effects are read from the shadowed notification
 * manager, job scheduler and started-activity queue, with the main looper idled where a broadcast
 * or pending intent runs on it.
 */
package io.cordova.SleekFitness.push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.service.notification.StatusBarNotification;

import gym.InboxServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowApplication;

/** The parts Android starts: the notification, its tap and read action, the job and the boot receiver. */
@RunWith(RobolectricTestRunner.class)
public class SFComponentsTest {

    InboxServer gym;
    /**
     * JUnit makes a new test instance per test, so every test has its own activity, plugin and
     * context.
     */
    Host host = new Host();
    Context ctx = host.ctx;
    /**
     * This shadow records activities started through the application; tap and the tap test take
     * them off in start order with getNextStartedActivity.
     */
    ShadowApplication app = shadowOf(host.activity.getApplication());

    @Before public void start() throws Exception {
        gym = new InboxServer();
        gym.account("member-7");
        // Host.configure returns only once the first sync has stored a cursor or dropped the
        // token, so entries a test adds afterwards count as new.
        host.configure(gym.url(), "member-7");
    }

    @After public void stop() { gym.stop(); }

    /** The gym adds an entry and the app checks its inbox; returns what the drawer shows. */
    StatusBarNotification deliver(String url, String kind) throws Exception {
        // The server's entry id doubles as the notification id looked up below; the test expects
        // checkNow to answer "1" for this one new entry.
        int id = gym.add("member-7", "Renewal", "Your plan ends Friday.", url, kind);
        assertEquals("1", host.exec("checkNow").getMessage());
        // Matching on id, not just taking the first active notification, makes a wrong id fail
        // here with the id in the message.
        for (StatusBarNotification s : host.drawer().getActiveNotifications()) if (s.getId() == id) return s;
        throw new AssertionError("not shown: " + id);
    }

    @Test public void notificationShowsTheEntry() throws Exception {
        StatusBarNotification s = deliver("renew.html", "reminder");
        Notification n = s.getNotification();
        assertEquals("sf", s.getTag());
        assertEquals("Renewal", n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("Your plan ends Friday.", n.extras.getCharSequence(Notification.EXTRA_BIG_TEXT).toString());
        assertEquals(Notification.CATEGORY_REMINDER, n.category);
        assertEquals("Mark as read", n.actions[0].title.toString());
        // The small icon is expected to be the app's own launcher icon resource.
        assertEquals(ctx.getApplicationInfo().icon, n.getSmallIcon().getResId());
        // Checked on its own, apart from the delivered entry: parseTime must turn this text into
        // exactly this epoch-millisecond value.
        assertEquals(1766061000000L, SFNotify.parseTime("2025-12-18 18:00:00"));
    }

    @Test public void entryWithoutIdOrTitleGetsDefaultsAndNoReadAction() throws Exception {
        // An entry with only a body: the test expects it under tag "sf" and id 0, with the default
        // title, the message category and no actions array at all.
        assertTrue(SFNotify.show(ctx, new JSONObject().put("body", "Gym closed Sunday")));
        Notification n = host.drawer().getNotification("sf", 0);
        assertEquals("Sleek Fitness", n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals(Notification.CATEGORY_MESSAGE, n.category);
        assertNull(n.actions);
    }

    /** Sends the notification's content intent and opens SFOpenActivity as Android would. */
    void tap(StatusBarNotification s) throws Exception {
        // Robolectric records the activity a sent intent starts but does not run it, so the
        // started intent is taken and SFOpenActivity is built and created with it by hand.
        s.getNotification().contentIntent.send();
        Intent open = app.getNextStartedActivity();
        Robolectric.buildActivity(SFOpenActivity.class, open).create();
    }

    @Test public void tapHandsThePageOverOnceAndBringsUpTheApp() throws Exception {
        StatusBarNotification s = deliver("renew.html", "message");
        tap(s);
        // tap already took the first started intent; the next one is expected to bring up the
        // Cordova main activity.
        Intent launch = app.getNextStartedActivity();
        assertEquals("org.apache.cordova.CordovaActivity", launch.getComponent().getClassName());
        JSONObject pending = new JSONObject(host.exec("takePending").getMessage());
        assertEquals("renew.html", pending.getString("url"));
        assertEquals(s.getId(), pending.getInt("id"));
        // A second takePending answers "{}", so the pending page is handed over only once.
        assertEquals("{}", host.exec("takePending").getMessage());
    }

    @Test public void unsafePageBecomesTheInboxAndStaleTapsAreDropped() throws Exception {
        // A javascript: url is expected to be stored as the inbox page, notifications.html.
        tap(deliver("javascript:alert(1)", "message"));
        assertEquals("notifications.html", SFNotify.prefs(ctx).getString("pending_url", null));
        long at = SFNotify.prefs(ctx).getLong("pending_at", 0);
        // Moves pending_at back 11 × 60 × 1000 = 660000 ms, so takePending is expected to treat it
        // as stale, answer "{}" and delete pending_url.
        SFNotify.prefs(ctx).edit().putLong("pending_at", at - 11 * 60 * 1000L).apply();
        assertEquals("{}", host.exec("takePending").getMessage());
        assertNull(SFNotify.prefs(ctx).getString("pending_url", null));
    }

    @Test public void markAsReadCancelsAndTellsTheServer() throws Exception {
        StatusBarNotification s = deliver("renew.html", "message");
        s.getNotification().actions[0].actionIntent.send();
        // Idling the main looper lets whatever the action intent starts run before the drawer is
        // counted; the server's read record arrives later, hence the await on isRead.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, host.drawer().size());
        Host.await(() -> gym.isRead(s.getId()));
        assertTrue(gym.isRead(s.getId()));
    }

    @Test public void periodicJobChecksOffTheMainThreadAndFinishes() throws Exception {
        gym.add("member-7", "Workout", "Leg day", "w.html", "message");
        SFJobService service = Robolectric.buildService(SFJobService.class).create().get();
        // Returning true is expected, meaning the work goes on after onStartJob returns;
        // Host.await polls up to 2000 × 10 ms, about 20 s, and then returns without failing, so
        // the assertion below reports a job that never finished.
        assertTrue(service.onStartJob(null));
        Host.await(() -> shadowOf(service).getIsJobFinished());
        assertTrue(shadowOf(service).getIsJobFinished());
        assertEquals(1, host.drawer().size());
    }

    @Test public void bootReschedulesOnlyWhenConfigured() throws Exception {
        // Cancelling first removes the job configure scheduled, so any job found after the boot
        // broadcast comes from the boot receiver.
        SFNotify.cancel(ctx);
        ctx.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(SFNotify.JOB_PERIODIC, host.jobs().getAllPendingJobs().get(0).getId());

        SFNotify.cancel(ctx);
        // clear leaves the plugin unconfigured, and the same boot broadcast is then expected to
        // schedule nothing.
        host.exec("clear");
        ctx.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(host.jobs().getAllPendingJobs().isEmpty());
    }
}
