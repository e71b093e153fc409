package io.cordova.SleekFitness.push;

import android.app.job.JobParameters;
import android.app.job.JobService;

/**
 * The worker. Runs the inbox check off the main thread (a JobService runs on
 * the app's main thread) and reports the job finished when the check is done.
 * Returning true from onStartJob tells the system the work continues on our
 * own thread.
 */
public class SFJobService extends JobService {

    @Override
    public boolean onStartJob(final JobParameters params) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    SFNotify.check(getApplicationContext());
                } finally {
                    // This is in finally so the system learns the job ended even when check
                    // throws. False means no retry, because the periodic job already brings the
                    // next run.
                    jobFinished(params, false);
                }
            }
        }, "sf-check").start();
        return true; // work continues on our thread
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        return true; // reschedule if the system cuts us off early
    }
}
