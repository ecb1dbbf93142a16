package com.welmedor.lifeinvader;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.widget.Switch;
import android.widget.TextView;

/**
 * The notification settings dialog, and the filters its switches stand for. Every switch is on
 * until the user turns it off.
 */
public class NotificationSettingsDialog {

    private static final String PREFS_NAME = "lifeinvader_prefs";
    private static final String PREF_FOLLOWS = "pref_notif_follows";
    private static final String PREF_PROFILE_VISITS = "pref_notif_profile_visits";
    private static final String PREF_MESSAGES = "pref_notif_messages";
    private static final String PREF_INTERACTIONS = "pref_notif_interactions";
    private static final String PREF_SOUND = "pref_notif_sound";
    private static final String PREF_NOTIF_TAB = "pref_notif_tab";

    public static void show(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        Dialog dialog = new Dialog(context);
        dialog.setTitle("Bildirim Ayarları");
        dialog.setContentView(R.layout.dialog_notification_settings);
        bindSwitch(dialog, prefs, R.id.switchFollows, PREF_FOLLOWS);
        bindSwitch(dialog, prefs, R.id.switchProfileVisits, PREF_PROFILE_VISITS);
        bindSwitch(dialog, prefs, R.id.switchMessages, PREF_MESSAGES);
        bindSwitch(dialog, prefs, R.id.switchInteractions, PREF_INTERACTIONS);
        bindSwitch(dialog, prefs, R.id.switchSound, PREF_SOUND);
        bindSwitch(dialog, prefs, R.id.switchNotifTab, PREF_NOTIF_TAB);
        Switch fgService = dialog.findViewById(R.id.switchForegroundService);
        fgService.setChecked(NotificationForegroundService.isEnabled(context));
        fgService.setOnCheckedChangeListener((button, checked) -> {
            prefs.edit().putBoolean(NotificationForegroundService.PREF_FG_SERVICE, checked).apply();
            if (checked) {
                NotificationForegroundService.start(context);
            } else {
                NotificationForegroundService.stop(context);
            }
        });
        TextView diagLog = dialog.findViewById(R.id.tvDiagLog);
        diagLog.setText(prefs.getString("diag_log", ""));
        dialog.findViewById(R.id.btnTestNotification).setOnClickListener(v -> NotificationHelper.sendTestNotification(context));
        dialog.findViewById(R.id.btnCloseSettings).setOnClickListener(v -> dialog.dismiss());
        dialog.show();
    }

    private static void bindSwitch(Dialog dialog, SharedPreferences prefs, int viewId, String key) {
        Switch view = dialog.findViewById(viewId);
        view.setChecked(prefs.getBoolean(key, true));
        view.setOnCheckedChangeListener((button, checked) -> prefs.edit().putBoolean(key, checked).apply());
    }

    private static boolean isEnabled(Context context, String key) {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).getBoolean(key, true);
    }

    public static boolean isSoundEnabled(Context context) {
        return isEnabled(context, PREF_SOUND);
    }

    public static boolean isMessageEnabled(Context context) {
        return isEnabled(context, PREF_MESSAGES);
    }

    public static boolean isNotifTabEnabled(Context context) {
        return isEnabled(context, PREF_NOTIF_TAB);
    }

    /** Asks the switch of the notification's category: follow request, profile visit, message, or else interaction. */
    public static boolean shouldShowNotification(Context context, String title, String message, String targetUrl) {
        String m = message != null ? message : "";
        if ("Yeni Takip İsteği".equals(title) || m.contains("takip etmek istiyor") || m.contains("takip isteğiniz")) {
            return isEnabled(context, PREF_FOLLOWS);
        }
        if (m.contains("profilinizi ziyaret etti")) {
            return isEnabled(context, PREF_PROFILE_VISITS);
        }
        String path = targetUrl != null ? Uri.parse(targetUrl).getPath() : null;
        if (path != null && path.matches("/+messages(/.*)?")) {
            return isMessageEnabled(context);
        }
        return isEnabled(context, PREF_INTERACTIONS);
    }
}
