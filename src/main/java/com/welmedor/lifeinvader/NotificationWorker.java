package com.welmedor.lifeinvader;

import android.content.Context;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

/**
 * NotificationWorker - WorkManager worker that makes sure
 * {@link NotificationForegroundService} is running, re-schedules the
 * {@link AlarmReceiver} alarm and runs a notification check directly.
 */
public class NotificationWorker extends Worker {
    private static final String TAG = "LifeInvaderWorker";

    public NotificationWorker(@NonNull Context context, @NonNull WorkerParameters workerParams) {
        super(context, workerParams);
    }

    @NonNull
    @Override
    public Result doWork() {
        Log.d(TAG, "NotificationWorker running background check...");
        try {
            // Ensure the foreground service is running.
            NotificationForegroundService.start(getApplicationContext());

            // Re-schedule the alarm and run a check right away.
            AlarmReceiver.scheduleNext(getApplicationContext());
            // The alarm is rescheduled before the check, so a check that throws still leaves the
            // next alarm set.
            AlarmReceiver.checkNotifications(getApplicationContext());

        } catch (Exception e) {
            Log.e(TAG, "Error in NotificationWorker doWork", e);
        }
        // Reports success even after a caught failure, so WorkManager never retries a failed run.
        return Result.success();
    }
}
