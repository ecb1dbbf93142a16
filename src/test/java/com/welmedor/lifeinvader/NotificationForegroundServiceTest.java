/*
 * Tests NotificationForegroundService under Robolectric against the StandInSite backend. Before
 * each test the site is reset and a service controller is built but not created; after each test
 * the service is destroyed. The tests cover four cases: a start posts an ongoing notice and a poll
 * posts what the site queued, the background load of the messages page in a headless WebView, the
 * preference that turns the service off, and the alarms set when the task is removed.
 */
package com.welmedor.lifeinvader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.Service;
import android.content.Intent;
import android.os.Looper;
import android.webkit.WebSettings;
import android.webkit.WebView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowPendingIntent;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class NotificationForegroundServiceTest {
    /**
     * Typed as Application because shadowOf(app) has to reach the started-service list and the
     * system services.
     */
    private final Application app = (Application) StandInSite.context();
    private ServiceController<NotificationForegroundService> service;

    @Before
    public void resetSite() throws Exception {
        StandInSite.act("reset");
        // Only built here, so each test decides when onCreate runs.
        service = Robolectric.buildService(NotificationForegroundService.class);
    }

    @After
    public void stopService() {
        service.destroy();
    }

    @Test
    public void startedItPostsItsOngoingNoticeAndItsPollPostsWhatTheSiteHas() throws Exception {
        StandInSite.login("ayse");
        // The first check runs before the site has the notification, so that notification is
        // queued after it and is what the service's poll must post.
        AlarmReceiver.checkNotifications(app);
        StandInSite.act("notification", "to", "ayse", "from", "Selin", "text", "fotoğrafınızı beğendi");

        // No preference has been written yet, so the service runs and must ask to be restarted.
        assertEquals(Service.START_STICKY, service.create().get().onStartCommand(new Intent(), 0, 1));
        Notification ongoing = shadowOf(service.get()).getLastForegroundNotification();
        // Tests the ongoing bit on its own, since other flags may also be set.
        assertTrue((ongoing.flags & Notification.FLAG_ONGOING_EVENT) != 0);
        assertEquals("Bildirim ve mesaj takibi devrede", StandInSite.text(ongoing));

        // awaitNotification gives the poll up to 200 × 50 ms = 10 s of real time.
        assertEquals("fotoğrafınızı beğendi", StandInSite.text(StandInSite.awaitNotification("Selin")));
    }

    @Test
    public void inTheBackgroundItLoadsTheMessagesPageHeadlessWithTheBridgeAndNoInsecureContent() throws Exception {
        StandInSite.login("ayse");
        AlarmReceiver.checkNotifications(app);
        service.create();
        // Moves the main looper's clock on by 1.8 s, so delayed work posted at creation has run
        // before the WebView is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1800));
        // Reads the private field by reflection, so renaming it breaks this test.
        WebView headless = ReflectionHelpers.getField(service.get(), "mHeadlessWebView");
        // Compared as exact text, so the doubled slash must stay in the expected value.
        assertEquals("https://portal.example//messages", shadowOf(headless).getLastLoadedUrl());
        assertTrue(shadowOf(headless).getJavascriptInterface("AndroidBridge") instanceof WebAppInterface);
        assertEquals(WebSettings.MIXED_CONTENT_NEVER_ALLOW, headless.getSettings().getMixedContentMode());
    }

    @Test
    public void withThePreferenceOffItStopsItselfAndIsNotStarted() {
        // apply() writes to disk later, but the in-memory preferences change at once, so
        // onStartCommand below already sees false.
        app.getSharedPreferences("lifeinvader_prefs", 0).edit().putBoolean(NotificationForegroundService.PREF_FG_SERVICE, false).apply();
        assertEquals(Service.START_NOT_STICKY, service.create().get().onStartCommand(new Intent(), 0, 1));
        // The service must also call stopSelf, not just decline to be sticky.
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
        // Clears the record of earlier starts, so the check below sees only what start(app) does.
        shadowOf(app).clearStartedServices();
        NotificationForegroundService.start(app);
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void aRemovedTaskSchedulesItsRestartAndTheNextCheck() {
        service.create().get().onTaskRemoved(new Intent());
        // Taken after onTaskRemoved, so a restart set for one second after the call triggers
        // slightly before now + 1000; a tolerance of 1000 ms accepts any trigger strictly between
        // now and now + 2000.
        long now = System.currentTimeMillis();
        boolean restart = false, check = false;
        for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(app.getSystemService(AlarmManager.class)).getScheduledAlarms()) {
            ShadowPendingIntent operation = shadowOf(alarm.operation);
            String target = operation.getSavedIntent().getComponent().getClassName();
            // A restart counts only if it is a foreground-service PendingIntent aimed at this
            // service class and set about one second ahead.
            restart |= operation.isForegroundService() && target.equals(NotificationForegroundService.class.getName())
                    && Math.abs(alarm.getTriggerAtMs() - (now + 1000)) < 1000;
            // The next check only has to target AlarmReceiver; its trigger time is not checked.
            check |= target.equals(AlarmReceiver.class.getName());
        }
        assertTrue(restart);
        assertTrue(check);
    }
}
