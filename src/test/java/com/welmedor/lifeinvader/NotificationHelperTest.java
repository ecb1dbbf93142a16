/*
 * Tests the static helpers of NotificationHelper: cleaning time labels from texts, refusing page
 * placeholder texts, holding back repeated posts, making avatars round, and the unread badge
 * count. Notifications are posted off the main thread, so tests wait through StandInSite or short
 * sleep loops. They tell a repost from the original by object identity, because a repost keeps the
 * id but replaces the Notification object.
 */
package com.welmedor.lifeinvader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;

import android.app.Application;
import android.app.Notification;
import android.graphics.Bitmap;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * NATIVE graphics mode gives bitmaps real pixels, which the avatar test reads.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class NotificationHelperTest {
    private final Application app = (Application) StandInSite.context();

    @Before
    public void resetSite() throws Exception {
        StandInSite.act("reset");
    }

    @Test
    public void timeLabelsAreCleanedFromTexts() {
        // A trailing separator (·, •, a dash or a parenthesis) together with the time phrase after
        // it is cut off.
        assertEquals("Ali", NotificationHelper.cleanNotificationText("Ali · 5 dk önce"));
        assertEquals("gönderinizi beğendi", NotificationHelper.cleanNotificationText("gönderinizi beğendi (38 sn)"));
        assertEquals("yorum yaptı", NotificationHelper.cleanNotificationText("yorum yaptı • 2 saat önce"));
        assertEquals("selam", NotificationHelper.cleanNotificationText("selam - az önce"));
        // Null becomes an empty string, not "null".
        assertEquals("", NotificationHelper.cleanNotificationText(null));
        // Without a separator the text stays whole, even when it holds words that also appear in
        // time labels.
        assertEquals("Bugün saat kaçta? Happy birthday", NotificationHelper.cleanNotificationText("Bugün saat kaçta? Happy birthday"));
    }

    @Test
    public void pagePlaceholdersAreNeverPosted() throws Exception {
        // The first three calls carry page error or placeholder texts; only the fourth is a real
        // event.
        NotificationHelper.showNotification(app, "Hata", "Bağlantı kurulamadı", "https://portal.example/");
        NotificationHelper.showMessageNotification(app, "Ali", "Yükleniyor...", "");
        NotificationHelper.showMessageNotification(app, "Mesajlar", "Sohbet başlatmak için sol taraftan bir kişi seçin", "");
        NotificationHelper.showNotification(app, "Bora", "sizi bir gönderide andı", "https://portal.example/post/4");
        StandInSite.awaitNotification("Bora");
        // Waiting for the last call and then counting exactly one shows that none of the three
        // placeholders was posted.
        assertEquals(1, StandInSite.notifications().size());
    }

    private static Notification posted(String text) {
        // Returns the first notification whose text matches, or null.
        for (Notification n : StandInSite.notifications()) if (text.equals(StandInSite.text(n))) return n;
        return null;
    }

    /** A repeat that gets through replaces the posted notification (same id) with a new one. */
    private static Notification awaitRepost(String text, Notification previous) throws InterruptedException {
        // Uses identity (==), not equals, and waits up to 100 × 50 ms = 5 s for the object to
        // change.
        for (int i = 0; i < 100 && posted(text) == previous; i++) Thread.sleep(50);
        return posted(text);
    }

    private static void sleepUntil(long time) throws InterruptedException {
        // Clamped at 0 because Thread.sleep throws on a negative time when the moment has already
        // passed.
        Thread.sleep(Math.max(0, time - System.currentTimeMillis()));
    }

    @Test
    public void repeatsAreHeldFor4SecondsAndMessagesFor8() throws Exception {
        // Timeline from start: both texts are posted at 0; a general repeat at 2 s and a message
        // repeat at 4.1 s are both held; a general repeat at about 4.4 s gets through; a message
        // repeat at 8.1 s gets through.
        String general = "hikayenize tepki verdi", message = "orada mısın?";
        NotificationHelper.showNotification(app, "Cem", general, "https://portal.example/story/1");
        NotificationHelper.showMessageNotification(app, "Cem", message, "");
        long start = System.currentTimeMillis();
        StandInSite.awaitNotifications(2);
        Notification firstGeneral = posted(general), firstMessage = posted(message);
        sleepUntil(start + 2000);
        NotificationHelper.showNotification(app, "Cem", general, "https://portal.example/story/1");
        sleepUntil(start + 4100);
        NotificationHelper.showMessageNotification(app, "Cem", message, "");
        Thread.sleep(300);
        assertSame(firstMessage, posted(message));
        // The repeat at 2 s was held, and the general repeat after it at about 4.4 s still gets
        // through, so the held repeat did not restart the 4 s window.
        assertSame(firstGeneral, posted(general));
        NotificationHelper.showNotification(app, "Cem", general, "https://portal.example/story/1");
        assertNotSame(firstGeneral, awaitRepost(general, firstGeneral));
        sleepUntil(start + 8100);
        NotificationHelper.showMessageNotification(app, "Cem", message, "");
        assertNotSame(firstMessage, awaitRepost(message, firstMessage));
    }

    @Test
    public void anAvatarFromTheSiteIsMadeRound() {
        // Given a path, not a full URL, so the helper must resolve it against the site.
        Bitmap avatar = NotificationHelper.downloadCircularBitmap(app, "/upload/photos/avatar-2.jpg");
        assertEquals(128, avatar.getWidth());
        // The corner lies outside the circle and must be fully transparent (0).
        assertEquals(0, avatar.getPixel(0, 0));
        // The centre keeps the image's own colour, exact in ARGB.
        assertEquals(0xFF5B7C99, avatar.getPixel(64, 64));
    }

    @Test
    public void theBadgeCountsWhatThePollFoundAndRidesOnEachNotification() throws Exception {
        StandInSite.login("ayse");
        StandInSite.act("notification", "to", "ayse", "from", "Can", "text", "beğendi");
        StandInSite.act("follow", "to", "ayse", "from", "Deniz");
        StandInSite.act("message", "to", "ayse", "from", "Ali", "text", "selam");
        // One check finds all three events (a notification, a follow, a message), giving the count
        // of 3.
        AlarmReceiver.checkNotifications(app);
        assertEquals(3, NotificationHelper.getUnreadBadgeCount(app));
        NotificationHelper.showNotification(app, "Nur", "sizi takip etmeye başladı", "https://portal.example/Nur");
        // Each posted notification carries the current count as its number.
        assertEquals(3, StandInSite.awaitNotification("Nur").number);
        NotificationHelper.updateBadgeCount(app, -2);
        // The test expects 0 here, not 3 − 2 = 1.
        assertEquals(0, NotificationHelper.getUnreadBadgeCount(app));
    }
}
