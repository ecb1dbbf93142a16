package com.welmedor.lifeinvader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.content.Intent;
import android.webkit.WebView;

import androidx.work.WorkManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private final Application app = (Application) StandInSite.context();
    private ActivityController<MainActivity> activity;
    private String cookie;

    @Before
    public void openApp() throws Exception {
        StandInSite.act("reset");
        cookie = StandInSite.login("ayse");
        StandInSite.startWorkManager();
        activity = Robolectric.buildActivity(MainActivity.class).create().start().resume();
    }

    @After
    public void leaveApp() {
        activity.pause().stop().destroy();
    }

    private ShadowWebView webView() {
        return shadowOf((WebView) activity.get().findViewById(R.id.webView));
    }

    @Test
    public void openingTheAppLoadsTheSiteAndSetsTheBackgroundChecksGoing() throws Exception {
        assertEquals("https://portal.example/", webView().getLastLoadedUrl());
        assertTrue(webView().getJavascriptInterface("AndroidBridge") instanceof WebAppInterface);
        assertTrue(MainActivity.isAppInForeground());
        assertEquals(NotificationForegroundService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        assertEquals(AlarmReceiver.class.getName(), shadowOf(shadowOf(app.getSystemService(AlarmManager.class))
                .peekNextScheduledAlarm().operation).getSavedIntent().getComponent().getClassName());
        assertEquals(1, WorkManager.getInstance(app).getWorkInfosForUniqueWork("lifeinvader_notification_check").get().size());
        assertFalse(app.getSharedPreferences("lifeinvader_prefs", 0).getString("web_user_agent", "").isEmpty());

        WebView view = activity.get().findViewById(R.id.webView);
        webView().getWebViewClient().onPageStarted(view, "https://portal.example/", null);
        assertEquals(MainActivity.buildSocketFixJs(), webView().getLastEvaluatedJavascript());
        webView().getWebViewClient().onPageFinished(view, "https://portal.example/");
        assertEquals(MainActivity.buildNotificationBridgeJs(true), webView().getLastEvaluatedJavascript());

        activity.pause();
        assertFalse(MainActivity.isAppInForeground());
        activity.resume();
    }

    @Test
    public void tappingAPostedNotificationLoadsItsTargetUrl() throws Exception {
        NotificationHelper.showNotification(app, "Mehmet", "gönderinizi beğendi", "https://portal.example/post/7");
        Notification posted = StandInSite.awaitNotifications(1).get(0);
        activity.newIntent(shadowOf(posted.contentIntent).getSavedIntent());
        assertEquals("https://portal.example/post/7", webView().getLastLoadedUrl());
    }

    @Test
    public void aLoginThePageReportsIsKeptAndStartsTheChecks() {
        shadowOf(app).clearStartedServices();
        ((WebAppInterface) webView().getJavascriptInterface("AndroidBridge")).onRinaAuthCompleted();
        assertEquals(cookie, app.getSharedPreferences("lifeinvader_prefs", 0).getString("saved_cookies", ""));
        assertEquals(NotificationForegroundService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
    }
}
