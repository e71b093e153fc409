package io.cordova.SleekFitness.push;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receives the "mark as read" action and other broadcasts. onReceive runs on
 * the main thread and must return fast, so the POST goes through goAsync onto
 * our own thread after the shown notification is cancelled. Any other
 * broadcast re-schedules the periodic check when configured.
 */
public class SFReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if (SFNotify.ACTION_READ.equals(intent.getAction())) {
            // Only the SFReadReceiver subclass acts on the read action; a plain SFReceiver given
            // it does nothing.
            if (this instanceof SFReadReceiver) {
                final int id = intent.getIntExtra("id", 0);
                // The entry is cancelled first, so it disappears at once whether or not the POST
                // succeeds.
                SFNotify.cancelShown(context, id);
                // goAsync keeps the broadcast alive until pr.finish(), which the finally
                // guarantees even when markRead throws.
                final PendingResult pr = goAsync();
                new Thread(new Runnable() {
                    @Override public void run() {
                        try { SFNotify.markRead(context.getApplicationContext(), id); }
                        finally { pr.finish(); }
                    }
                }, "sf-read").start();
            }
            return;
        }
        // any other broadcast (e.g. boot): make sure the periodic job exists
        if (SFNotify.configured(context)) SFNotify.schedule(context);
    }
}
