/*
 * Runs the plugin end to end and prints what a page and the drawer would see. configure against a
 * fresh InboxServer, two entries added after the first sync, then checkNow and status, then one
 * line per active notification with its tag, id, title, text and actions. It asserts nothing; the
 * printed lines are its result.
 */
package io.cordova.SleekFitness.push;

import android.app.Notification;
import android.service.notification.StatusBarNotification;

import gym.InboxServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The start: a page configures the plugin against the stand-in server and checks the inbox. */
@RunWith(RobolectricTestRunner.class)
public class SFPushExample {

    @Test
    public void run() throws Exception {
        InboxServer gym = new InboxServer();
        gym.account("member-7");
        Host host = new Host();

        System.out.println("configure -> " + host.configure(gym.url(), "member-7")); // first sync: cursor only
        gym.add("member-7", "Membership renewal", "Your plan ends on Friday.", "renew.html", "reminder");
        gym.add("member-7", "New workout", "Leg day is in your plan.", "workouts.html", "message");
        System.out.println("checkNow -> " + host.exec("checkNow").getMessage());
        System.out.println("status -> " + host.exec("status").getMessage());

        for (StatusBarNotification s : host.drawer().getActiveNotifications()) {
            Notification n = s.getNotification();
            System.out.println("drawer: [" + s.getTag() + " " + s.getId() + "] "
                + n.extras.getCharSequence(Notification.EXTRA_TITLE) + " | "
                + n.extras.getCharSequence(Notification.EXTRA_TEXT) + " | actions: "
                + (n.actions == null ? 0 : n.actions.length + " (" + n.actions[0].title + ")"));
        }
        gym.stop();
    }
}
