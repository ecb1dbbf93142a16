/*
 * Takes the WebAppInterface that MainActivity registers on its WebView and calls it directly, as
 * page scripts would. The tests check four things: how socket specs are merged and expire, how the
 * user directory grows up to a per-map cap, the seen-key list shared with AlarmReceiver and kept
 * to the newest 100, and the diagnostic log, kept newest first within 2500 characters. All of this
 * state is in lifeinvader_prefs, which the tests also read and write directly.
 */
package com.welmedor.lifeinvader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.webkit.WebView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** The AndroidBridge object MainActivity registers, called as the page scripts call it. */
@RunWith(RobolectricTestRunner.class)
public class WebAppInterfaceTest {
    /**
     * Mode 0 is MODE_PRIVATE, the same file the bridge writes.
     */
    private final SharedPreferences prefs = StandInSite.context().getSharedPreferences("lifeinvader_prefs", 0);
    private ActivityController<MainActivity> activity;
    private WebAppInterface bridge;

    @Before
    public void openApp() throws Exception {
        StandInSite.startWorkManager();
        // Only created, which is enough for the bridge to exist.
        activity = Robolectric.buildActivity(MainActivity.class).create();
        WebView webView = activity.get().findViewById(R.id.webView);
        bridge = (WebAppInterface) shadowOf(webView).getJavascriptInterface("AndroidBridge");
    }

    @After
    public void closeApp() {
        activity.destroy();
    }

    private static String spec(boolean nsm, JSONObject auth, String self) throws Exception {
        // nsm picks the messages-page socket path; auth and selfUserId are passed through as
        // given.
        return new JSONObject().put("url", "https://portal.example").put("path", nsm ? "/nsm/socket.io" : "/socket.io")
                .put("auth", auth).put("isNsmPage", nsm).put("selfUserId", self).toString();
    }

    @Test
    public void aRecentMessagesPageSpecIsKeptTakingOverANonEmptyAuthAndSelfUserId() throws Exception {
        bridge.saveSocketSpec(spec(true, new JSONObject().put("session_id", "a"), "7"));
        // An ordinary-page spec with empty auth and self id does not replace the messages-page
        // spec saved just before.
        bridge.saveSocketSpec(spec(false, new JSONObject(), ""));
        JSONObject kept = new JSONObject(bridge.getSocketSpec());
        assertEquals("/nsm/socket.io", kept.getString("path"));
        assertEquals("a", kept.getJSONObject("auth").getString("session_id"));
        assertEquals("7", kept.getString("selfUserId"));

        // A non-empty auth and self id are taken over, while the messages-page path stays.
        bridge.saveSocketSpec(spec(false, new JSONObject().put("session_id", "b"), "8"));
        kept = new JSONObject(bridge.getSocketSpec());
        assertEquals("/nsm/socket.io", kept.getString("path"));
        assertEquals("b", kept.getJSONObject("auth").getString("session_id"));
        assertEquals("8", kept.getString("selfUserId"));

        // Backdates the save by 31 minutes; aged this much, the kept spec gives way to the
        // ordinary-page one.
        prefs.edit().putLong("saved_socket_spec_ts", System.currentTimeMillis() - 31 * 60 * 1000L).apply();
        bridge.saveSocketSpec(spec(false, new JSONObject(), ""));
        assertEquals("/socket.io", new JSONObject(bridge.getSocketSpec()).getString("path"));
    }

    @Test
    public void theUserDirectoryAccumulatesUpTo200PerMap() throws Exception {
        JSONObject byId = new JSONObject();
        for (int i = 0; i < 199; i++) byId.put("u" + i, new JSONObject().put("name", "User " + i));
        bridge.saveUserDirectory(new JSONObject().put("byId", byId).toString());
        // u0 already exists, so only new1 is added: 199 + 1 = 200 ids.
        bridge.saveUserDirectory(new JSONObject()
                .put("byId", new JSONObject().put("new1", new JSONObject()).put("u0", new JSONObject().put("name", "Renamed")))
                .put("byName", new JSONObject().put("ayşe", new JSONObject().put("avatar", "https://portal.example/upload/photos/a.jpg")))
                .toString());
        JSONObject saved = new JSONObject(bridge.getUserDirectory());
        assertEquals(200, saved.getJSONObject("byId").length());
        // The name lookup ignores surrounding spaces and letter case.
        assertEquals("https://portal.example/upload/photos/a.jpg", NotificationHelper.lookupCachedAvatarByName(StandInSite.context(), " Ayşe "));

        bridge.saveUserDirectory(new JSONObject().put("byId", new JSONObject().put("u1", new JSONObject().put("name", "Late"))).toString());
        // With the map at 200, the new name for the existing u1 is not written.
        assertEquals("User 1", new JSONObject(bridge.getUserDirectory()).getJSONObject("byId").getJSONObject("u1").getString("name"));
    }

    @Test
    public void seenKeysAreSharedWithThePollerAndTheNewest100Kept() {
        // 101 keys go in; the oldest, 0, drops out and 1 to 100 remain.
        for (int i = 0; i < 101; i++) bridge.recordSeenNotificationKey("msg:Ali:" + i);
        assertFalse(AlarmReceiver.isKeySeen(activity.get(), "msg:Ali:0"));
        assertTrue(AlarmReceiver.isKeySeen(activity.get(), "msg:Ali:100"));
        // The same list is written from AlarmReceiver's side; marking the key that was oldest
        // moves it to the newest place.
        AlarmReceiver.markKeySeen(activity.get(), "msg:Ali:1");
        bridge.recordSeenNotificationKey("msg:Ali:101");
        assertTrue(bridge.isNotificationKeySeen("msg:Ali:1"));
        // Recording 101 then pushes out 2, now the oldest, and keeps 1.
        assertFalse(bridge.isNotificationKeySeen("msg:Ali:2"));
    }

    @Test
    public void theDiagnosticLogKeepsTheNewestFirstWithin2500Characters() throws Exception {
        bridge.logDiag("first");
        bridge.logDiag("second");
        // Each entry is a time stamp, a space, the text and a newline, with the newest entry on
        // top.
        assertTrue(prefs.getString("diag_log", "").matches("(?s)\\[\\d\\d:\\d\\d:\\d\\d] second\n\\[\\d\\d:\\d\\d:\\d\\d] first\n"));
        // Each entry is about 60 characters, so 100 entries, about 6000 characters, go over the
        // limit.
        for (int i = 0; i < 100; i++) bridge.logDiag("entry " + i + " " + "x".repeat(40));
        String log = prefs.getString("diag_log", "");
        // The log is cut to exactly 2500 characters, keeping the newest entries and dropping the
        // oldest.
        assertEquals(2500, log.length());
        assertTrue(log.contains("entry 99") && !log.contains("first"));
    }
}
