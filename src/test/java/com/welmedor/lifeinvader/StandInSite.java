package com.welmedor.lifeinvader;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.webkit.CookieManager;

import androidx.startup.AppInitializer;
import androidx.startup.InitializationProvider;
import androidx.work.impl.WorkManagerImpl;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.List;

/** Drives the stand-in site (stubs/server.js) and plays the parts of Android the tests need. */
final class StandInSite {
    static final String SITE = "https://portal.example";

    private StandInSite() {}

    /** Calls a stand-in action, e.g. act("message", "to", "ayse", "from", "Mehmet", "text", "selam"). */
    static JSONObject act(String action, String... params) throws Exception {
        StringBuilder url = new StringBuilder(SITE + "/stub/" + action + "?");
        for (int i = 0; i < params.length; i += 2) {
            url.append(params[i]).append('=').append(URLEncoder.encode(params[i + 1], "UTF-8")).append('&');
        }
        try (InputStream in = new URL(url.toString()).openStream()) {
            return new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
    }

    /** Signs in on the stand-in and leaves its session cookie in the WebView's cookie store. */
    static String login(String user) throws Exception {
        String cookie = act("login", "user", user).getString("cookie");
        CookieManager.getInstance().setCookie(SITE, cookie);
        return cookie;
    }

    /**
     * Starts WorkManager as a device does, through the manifest's start-up provider, after dropping
     * the singletons an earlier test's application left.
     */
    static void startWorkManager() throws Exception {
        for (Field field : new Field[]{AppInitializer.class.getDeclaredField("sInstance"),
                WorkManagerImpl.class.getDeclaredField("sDelegatedInstance"),
                WorkManagerImpl.class.getDeclaredField("sDefaultInstance")}) {
            field.setAccessible(true);
            field.set(null, null);
        }
        Robolectric.setupContentProvider(InitializationProvider.class, "com.welmedor.lifeinvader.androidx-startup");
    }

    static Context context() {
        return RuntimeEnvironment.getApplication();
    }

    static List<Notification> notifications() {
        return shadowOf(context().getSystemService(NotificationManager.class)).getAllNotifications();
    }

    /** Waits for the notifications posted off the main thread. */
    static List<Notification> awaitNotifications(int count) throws InterruptedException {
        for (int i = 0; i < 100 && notifications().size() < count; i++) Thread.sleep(50);
        List<Notification> posted = notifications();
        if (posted.size() < count) fail("expected " + count + " notifications, got " + posted.size());
        return posted;
    }

    /** Waits for a notification with this title, posted off the main thread (the service polls after 3 s). */
    static Notification awaitNotification(String title) throws InterruptedException {
        for (int i = 0; i < 200; i++, Thread.sleep(50)) {
            for (Notification n : notifications()) if (title.equals(title(n))) return n;
        }
        throw new AssertionError("no notification from " + title);
    }

    static String title(Notification n) {
        return String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TITLE));
    }

    static String text(Notification n) {
        return String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT));
    }

    static String targetUrl(Notification n) {
        return shadowOf(n.contentIntent).getSavedIntent().getStringExtra(NotificationHelper.EXTRA_TARGET_URL);
    }
}
