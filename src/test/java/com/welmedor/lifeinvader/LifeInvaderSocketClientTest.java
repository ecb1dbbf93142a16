package com.welmedor.lifeinvader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;

@RunWith(RobolectricTestRunner.class)
public class LifeInvaderSocketClientTest {
    private final Application app = (Application) StandInSite.context();
    private final LifeInvaderSocketClient client = new LifeInvaderSocketClient(app);
    private String cookie;

    @Before
    public void signIn() throws Exception {
        StandInSite.act("reset");
        cookie = StandInSite.login("ayse");
    }

    @After
    public void disconnect() {
        client.stop();
    }

    /** Hands over the spec the page's io() call gives, as the page script does, and connects. */
    private void connect() throws Exception {
        JSONObject auth = new JSONObject().put("session_id", cookie.substring("user_id=".length())).put("user_id", "1");
        new WebAppInterface(app).saveSocketSpec(new JSONObject().put("url", StandInSite.SITE).put("path", "/socket.io")
                .put("auth", auth).put("query", new JSONObject()).put("isNsmPage", false).put("selfUserId", "1").toString());
        client.start();
        for (int i = 0; i < 100 && !client.isSocketIoConnected(); i++) Thread.sleep(50);
        assertTrue(client.isSocketIoConnected());
        shadowOf(app).clearStartedServices();
    }

    private Intent awaitStartedService() throws InterruptedException {
        Intent started = null;
        for (int i = 0; i < 100 && (started = shadowOf(app).getNextStartedService()) == null; i++) Thread.sleep(50);
        return started;
    }

    @Test
    public void withASavedSpecItConnectsAndAMessageOnTheSiteAsksTheServiceToResolveIt() throws Exception {
        connect();
        StandInSite.act("message", "to", "ayse", "from", "Ali", "text", "selam");
        assertEquals(NotificationForegroundService.class.getName(), awaitStartedService().getComponent().getClassName());
    }

    @Test
    public void aNotificationCreatedOnTheSiteIsPostedThroughThePoll() throws Exception {
        AlarmReceiver.checkNotifications(app);
        connect();
        StandInSite.act("notification", "to", "ayse", "from", "Kerem", "text", "hikayenizi beğendi");
        assertEquals("hikayenizi beğendi", StandInSite.text(StandInSite.awaitNotification("Kerem")));
    }

    @Test
    public void withNoSpecItAsksOnceForThePageBasedChannel() throws Exception {
        client.start();
        assertEquals(NotificationForegroundService.class.getName(), awaitStartedService().getComponent().getClassName());
        client.start();
        assertNull(shadowOf(app).getNextStartedService());
        assertTrue(!client.isSocketIoConnected());
    }

    @Test
    public void theHeaderCountIsReadFromTheMessagesLinkBadge() throws Exception {
        URLConnection home = new URL(StandInSite.SITE + "/").openConnection();
        home.setRequestProperty("Cookie", cookie);
        StandInSite.act("message", "to", "ayse", "from", "Ali", "text", "selam");
        StandInSite.act("message", "to", "ayse", "from", "Ece", "text", "naber");
        try (InputStream in = home.getInputStream()) {
            assertEquals(2, LifeInvaderSocketClient.parseHeaderUnreadMessagesCount(new String(in.readAllBytes(), StandardCharsets.UTF_8)));
        }
        assertEquals(0, LifeInvaderSocketClient.parseHeaderUnreadMessagesCount("<a href=\"/messages\">Mesajlar <span class=\"new-update-alert\"></span></a>"));
        assertEquals(0, LifeInvaderSocketClient.parseHeaderUnreadMessagesCount("<header><a href=\"https://portal.example/messages\">Mesajlar</a></header>"));
        assertEquals(-1, LifeInvaderSocketClient.parseHeaderUnreadMessagesCount("<header><a href=\"/notifications\">Bildirimler <span class=\"new-update-alert\">3</span></a></header>"));
        assertEquals(-1, LifeInvaderSocketClient.parseHeaderUnreadMessagesCount(null));
        assertEquals(-1, LifeInvaderSocketClient.parseHeaderUnreadMessagesCount(""));
    }
}
