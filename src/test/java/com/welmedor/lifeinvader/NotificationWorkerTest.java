/*
 * Runs NotificationWorker once through a WorkManager started as on a device, then waits until its
 * check has set the baseline flag, and expects the next alarm to target AlarmReceiver.
 */
package com.welmedor.lifeinvader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.os.Looper;

import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class NotificationWorkerTest {
    private final Application app = (Application) StandInSite.context();

    @Test
    public void doWorkReArmsTheAlarmAndRunsACheck() throws Exception {
        StandInSite.act("reset");
        StandInSite.login("ayse");
        StandInSite.startWorkManager();
        // getResult() only confirms the work was enqueued, not that it ran, so the loop below
        // waits.
        WorkManager.getInstance(app).enqueue(OneTimeWorkRequest.from(NotificationWorker.class)).getResult().get();
        // Up to 100 rounds of idling the main looper and sleeping 50 ms, about 5 s, ending early
        // once the flag is set.
        for (int i = 0; i < 100 && !app.getSharedPreferences("lifeinvader_prefs", 0).getBoolean("notif_baseline_initialized", false); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        assertTrue(app.getSharedPreferences("lifeinvader_prefs", 0).getBoolean("notif_baseline_initialized", false));
        assertEquals(AlarmReceiver.class.getName(), shadowOf(shadowOf(app.getSystemService(AlarmManager.class))
                .peekNextScheduledAlarm().operation).getSavedIntent().getComponent().getClassName());
    }
}
