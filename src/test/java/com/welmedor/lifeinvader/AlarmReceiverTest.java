package com.welmedor.lifeinvader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.content.SharedPreferences;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AlarmReceiverTest {
    private final Application app = (Application) StandInSite.context();
    private final SharedPreferences prefs = app.getSharedPreferences("lifeinvader_prefs", 0);

    @Before
    public void resetSite() throws Exception {
        StandInSite.act("reset");
    }

    private static void from(String action, String from, String... more) throws Exception {
        String[] params = new String[4 + more.length];
        params[0] = "to"; params[1] = "ayse"; params[2] = "from"; params[3] = from;
        System.arraycopy(more, 0, params, 4, more.length);
        StandInSite.act(action, params);
    }

    private void assertPosted(Notification n, String title, String text) {
        assertEquals(title, StandInSite.title(n));
        assertEquals(text, StandInSite.text(n));
    }

    @Test
    public void anAlarmSetsTheBaselineThenEachRunPostsWhatIsNewOnce() throws Exception {
        from("notification", "Mehmet", "text", "eski gönderinizi beğendi");
        from("message", "Ali", "text", "eski mesaj");
        StandInSite.login("ayse");
        AlarmReceiver.scheduleNext(app);
        ShadowAlarmManager alarms = shadowOf(app.getSystemService(AlarmManager.class));
        long before = System.currentTimeMillis();
        alarms.fireAlarm(alarms.peekNextScheduledAlarm());
        shadowOf(Looper.getMainLooper()).idle();
        long rearmed = alarms.peekNextScheduledAlarm().getTriggerAtMs();
        assertTrue(rearmed >= before + 30_000 && rearmed <= System.currentTimeMillis() + 30_000);
        for (int i = 0; i < 100 && !AlarmReceiver.isKeySeen(app, "msg:Ali:eski mesaj"); i++) Thread.sleep(50);
        assertTrue(prefs.getBoolean("notif_baseline_initialized", false));
        assertTrue(AlarmReceiver.isKeySeen(app, "msg:Ali:eski mesaj"));
        assertEquals(0, StandInSite.notifications().size());

        from("notification", "Zeynep", "text", "gönderinizi beğendi", "url", "/post/3");
        AlarmReceiver.checkNotifications(app);
        Notification popup = StandInSite.awaitNotifications(1).get(0);
        assertPosted(popup, "Zeynep", "gönderinizi beğendi");
        assertEquals("https://portal.example/post/3", StandInSite.targetUrl(popup));

        from("notification", "Can", "text", "yorumunuza yanıt verdi");
        from("notification", "Ece", "text", "sizi bir gönderide etiketledi");
        from("follow", "Deniz");
        from("message", "Ali", "text", "yarın görüşelim");
        AlarmReceiver.checkNotifications(app);
        List<Notification> posted = StandInSite.awaitNotifications(5);
        String all = "";
        for (Notification n : posted) all += StandInSite.title(n) + ":" + StandInSite.text(n) + ";";
        assertTrue(all, all.contains("Can:yorumunuza yanıt verdi;") && all.contains("Ece:sizi bir gönderide etiketledi;")
                && all.contains("Deniz:Sizi takip etmek istiyor.;") && all.contains("Ali:yarın görüşelim;"));

        AlarmReceiver.checkNotifications(app);
        Thread.sleep(1000);
        assertEquals(5, StandInSite.notifications().size());
    }

    @Test
    public void countsFallingToZeroClearTheTextAndFollowKeysSoTheyCanNotifyAgain() throws Exception {
        from("notification", "Can", "text", "yorum yaptı");
        from("follow", "Derya");
        StandInSite.login("ayse");
        AlarmReceiver.checkNotifications(app);
        AlarmReceiver.markKeySeen(app, "ntxt:Can:yorum yaptı:https://portal.example/notifications");
        AlarmReceiver.markKeySeen(app, "freq:Derya");
        AlarmReceiver.markKeySeen(app, "nid:1");

        StandInSite.act("read", "user", "ayse");
        AlarmReceiver.checkNotifications(app);
        assertFalse(AlarmReceiver.isKeySeen(app, "ntxt:Can:yorum yaptı:https://portal.example/notifications"));
        assertFalse(AlarmReceiver.isKeySeen(app, "freq:Derya"));
        assertTrue(AlarmReceiver.isKeySeen(app, "nid:1"));

        from("follow", "Derya");
        AlarmReceiver.checkNotifications(app);
        assertPosted(StandInSite.awaitNotifications(1).get(0), "Derya", "Sizi takip etmek istiyor.");
    }

    @Test
    public void nothingIsFetchedWithoutASessionOrInTheForeground() throws Exception {
        from("notification", "Can", "text", "beğendi");
        AlarmReceiver.checkNotifications(app);
        assertFalse(prefs.getBoolean("notif_baseline_initialized", false));

        StandInSite.startWorkManager();
        ActivityController<MainActivity> activity = Robolectric.buildActivity(MainActivity.class).create().start().resume();
        StandInSite.login("ayse");
        AlarmReceiver.checkNotifications(app);
        activity.pause().stop().destroy();
        assertFalse(prefs.getBoolean("notif_baseline_initialized", false));
    }

    @Test
    public void theHeaderCountRaisesTheMessageCheckWhenTheRealtimeChannelIsDown() throws Exception {
        StandInSite.login("ayse");
        AlarmReceiver.checkNotifications(app);
        from("message", "Ali", "text", "akşam buluşalım mı");
        // The site's own web session has seen it: its poll reports no messages, its header one.
        StandInSite.act("seen", "user", "ayse");
        AlarmReceiver.checkNotifications(app);
        assertPosted(StandInSite.awaitNotifications(1).get(0), "Ali", "akşam buluşalım mı");
        assertEquals(1, prefs.getInt("shared_last_msg_count", 0));
    }
}
