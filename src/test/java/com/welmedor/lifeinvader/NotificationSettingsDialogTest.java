/*
 * Opens NotificationSettingsDialog the way the page does, by calling openSettings on the
 * AndroidBridge object of MainActivity's WebView, then pauses the activity. The tests check the
 * diagnostic log view, switches saved for the static getters, category filtering in
 * shouldShowNotification and in NotificationHelper, the test notification and the
 * foreground-service switch. Every switch used here starts checked, and toggle clicks it off.
 */
package com.welmedor.lifeinvader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.Switch;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class NotificationSettingsDialogTest {
    private final Application app = (Application) StandInSite.context();
    private ActivityController<MainActivity> activity;
    private Dialog dialog;

    /** Opens the dialog as the page does, through the bridge MainActivity registers. */
    @Before
    public void openSettings() throws Exception {
        // Seeds the log before the dialog opens, so its text view has known content to show.
        app.getSharedPreferences("lifeinvader_prefs", 0).edit().putString("diag_log", "[10:00:00] BgPoll: {}\n").apply();
        StandInSite.startWorkManager();
        activity = Robolectric.buildActivity(MainActivity.class).create().start().resume();
        WebView webView = activity.get().findViewById(R.id.webView);
        ((WebAppInterface) shadowOf(webView).getJavascriptInterface("AndroidBridge")).openSettings();
        // Runs whatever openSettings queued on the main looper, so getLatestDialog returns the
        // open dialog.
        shadowOf(Looper.getMainLooper()).idle();
        dialog = ShadowDialog.getLatestDialog();
        // The dialog stays up while the activity is paused, as when the app leaves the foreground.
        activity.pause();
    }

    @After
    public void closeApp() {
        // The activity is paused in setup, so it is stopped before it is destroyed.
        activity.stop().destroy();
    }

    private Switch toggle(int id) {
        Switch view = dialog.findViewById(id);
        // Precondition: the switch starts on, so one click always turns it off.
        assertTrue(view.isChecked());
        view.performClick();
        return view;
    }

    @Test
    public void itShowsTheLogAndSavesEachSwitchForTheGettersAndCloses() {
        assertTrue(dialog.isShowing());
        // The stored log is shown unchanged, trailing newline included.
        assertEquals("[10:00:00] BgPoll: {}\n", ((TextView) dialog.findViewById(R.id.tvDiagLog)).getText().toString());
        toggle(R.id.switchSound);
        toggle(R.id.switchMessages);
        toggle(R.id.switchNotifTab);
        // The getters see the new values right after the clicks, with no save step.
        assertFalse(NotificationSettingsDialog.isSoundEnabled(app));
        assertFalse(NotificationSettingsDialog.isMessageEnabled(app));
        assertFalse(NotificationSettingsDialog.isNotifTabEnabled(app));
        dialog.findViewById(R.id.btnCloseSettings).performClick();
        assertFalse(dialog.isShowing());
    }

    @Test
    public void aCategorySwitchedOffPostsNothingForItWhileOthersStillPost() throws Exception {
        toggle(R.id.switchFollows);
        toggle(R.id.switchProfileVisits);
        toggle(R.id.switchMessages);
        // Both texts about follow requests are blocked once the follows switch is off.
        assertFalse(NotificationSettingsDialog.shouldShowNotification(app, "Yeni Takip İsteği", "Yeni bir takip isteğiniz var!", "https://portal.example"));
        assertFalse(NotificationSettingsDialog.shouldShowNotification(app, "Zeynep", "Sizi takip etmek istiyor.", "https://portal.example"));
        assertFalse(NotificationSettingsDialog.shouldShowNotification(app, "Can", "Can profilinizi ziyaret etti", "https://portal.example/Can"));
        // Message targets are recognised by the messages path in the URL.
        assertFalse(NotificationSettingsDialog.shouldShowNotification(app, "Ali", "selam", "https://portal.example//messages/Ali"));
        // A path that only begins with the same word is not taken as a message, and with
        // interactions still on it passes.
        assertTrue(NotificationSettingsDialog.shouldShowNotification(app, "Ece", "gönderinizi paylaştı", "https://portal.example/messages-of-love"));

        NotificationHelper.showNotification(app, "Zeynep", "Sizi takip etmek istiyor.", "https://portal.example");
        NotificationHelper.showNotification(app, "Ece", "gönderinizi paylaştı", "https://portal.example/post/1");
        StandInSite.awaitNotification("Ece");
        // Only the allowed one is posted; NotificationHelper applies the same filter.
        assertEquals(1, StandInSite.notifications().size());

        toggle(R.id.switchInteractions);
        NotificationHelper.showNotification(app, "Ece", "yorumunuzu beğendi", "https://portal.example/post/1");
        // Once interactions are off, the second call adds nothing.
        assertEquals(1, StandInSite.notifications().size());
    }

    @Test
    public void theTestButtonPostsTheTestNotification() throws Exception {
        dialog.findViewById(R.id.btnTestNotification).performClick();
        Notification test = StandInSite.awaitNotification("LifeInvader Test");
        // The test button posts under the fixed id 99999, so this lookup finds the same
        // notification.
        assertEquals(test, shadowOf(app.getSystemService(android.app.NotificationManager.class)).getNotification(99999));
    }

    @Test
    public void switchingTheServiceOffStopsItAndOnStartsIt() {
        // Clears earlier starts, so the next started service read below comes from the switch.
        shadowOf(app).clearStartedServices();
        Switch service = toggle(R.id.switchForegroundService);
        assertFalse(NotificationForegroundService.isEnabled(app));
        // Turning the switch off stops the service, not just the preference.
        assertEquals(NotificationForegroundService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        service.performClick();
        // Turning it back on starts the service again.
        assertEquals(NotificationForegroundService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
    }
}
