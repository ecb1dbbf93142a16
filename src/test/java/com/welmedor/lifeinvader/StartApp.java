/*
 * Runs the app with no end under Robolectric. It signs in as the siteUser system property, starts
 * WorkManager, opens MainActivity and moves it to the background. Then every round it stands in
 * for the system: it advances the main looper, delivers started-service intents to one
 * NotificationForegroundService, fires alarms that are due and prints each new notification.
 */
package com.welmedor.lifeinvader;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;

import java.time.Duration;
import java.util.HashSet;
import java.util.Set;

/**
 * The app's start here, where Robolectric is the host: plays the device's part until it is
 * stopped. Run by the README's start command (not a test: surefire's patterns leave it out).
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void run() throws Exception {
        Application app = (Application) StandInSite.context();
        // Defaults to the demo user when the property is not given.
        String user = System.getProperty("siteUser", "demo");
        StandInSite.login(user);
        StandInSite.startWorkManager();
        ActivityController<MainActivity> activity = Robolectric.buildActivity(MainActivity.class).create().start().resume();
        WebView webView = activity.get().findViewById(R.id.webView);
        System.out.println("LifeInvader opened " + shadowOf(webView).getLastLoadedUrl() + " signed in as " + user);
        // Pausing and stopping puts the app in the background for the service and alarms to take
        // over.
        activity.pause().stop();
        System.out.println("LifeInvader is in the background");

        ShadowAlarmManager alarms = shadowOf(app.getSystemService(AlarmManager.class));
        ServiceController<NotificationForegroundService> service = null;
        // The service posts its ongoing notice again on each start: each text is printed once.
        Set<String> printed = new HashSet<>();
        // No exit condition; each round sleeps 250 ms of real time and advances 250 ms of looper
        // time, and startId grows with each delivered start.
        for (int startId = 1; ; Thread.sleep(250)) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
            for (Intent started; (started = shadowOf(app).getNextStartedService()) != null; ) {
                // Created once, from the first started intent; later starts reuse the same
                // instance and only run startCommand.
                if (service == null) service = Robolectric.buildService(NotificationForegroundService.class, started).create();
                service.withIntent(started).startCommand(0, startId++);
            }
            for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
                // Alarms are fired by wall-clock time, so those already past fire in the next
                // round.
                if (alarm.getTriggerAtMs() <= System.currentTimeMillis()) alarms.fireAlarm(alarm);
            }
            for (Notification n : StandInSite.notifications()) {
                String line = "Notification: " + StandInSite.title(n) + " | " + StandInSite.text(n) + " | " + StandInSite.targetUrl(n);
                // The printed set keeps a repost with identical title, text and target from
                // printing twice.
                if (printed.add(line)) System.out.println(line);
            }
        }
    }
}
