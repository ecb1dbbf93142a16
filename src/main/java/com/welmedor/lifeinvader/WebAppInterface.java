package com.welmedor.lifeinvader;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.webkit.JavascriptInterface;

import org.json.JSONObject;

/**
 * WebAppInterface - JavaScript Bridge
 *
 * Exposes notification, persistence, diagnostic and settings helpers
 * to the web content loaded in the WebView.
 */
public class WebAppInterface {
    /**
     * Every value this bridge reads or writes lives in the one private preferences file named
     * below.
     */
    private static final String TAG = "LifeInvaderBridge";
    private static final String PREFS_NAME = "lifeinvader_prefs";

    private final Context mContext;

    /**
     * onRinaAuthCompleted and openSettings act only when this context is a MainActivity; with any
     * other context they do nothing.
     */
    public WebAppInterface(Context context) {
        this.mContext = context;
    }

    /**
     * Show a general notification.
     */
    @JavascriptInterface
    public void showNotification(String title, String message, String url, String icon) {
        Log.d(TAG, "showNotification: " + title + " - " + message + " (icon=" + icon + ")");
        NotificationHelper.showNotification(mContext, title, message, url, icon);
    }

    /**
     * Show message notification with custom avatar URL.
     *
     * @param senderName The message sender's display name
     * @param messageBody The message content
     * @param iconUrl Avatar URL, or "" for default icon
     */
    @JavascriptInterface
    public void showMessageNotification(String senderName, String messageBody, String iconUrl) {
        Log.d(TAG, "showMessageNotification: " + senderName + " - " + messageBody + " (icon=" + iconUrl + ")");
        NotificationHelper.showMessageNotification(mContext, senderName, messageBody, iconUrl);
    }

    /**
     * URL-aware message notification.
     * @param senderName Sender's display name
     * @param messageBody Message text
     * @param iconUrl Avatar URL or "" for default
     * @param targetUrl URL to open when notification is tapped
     */
    @JavascriptInterface
    public void showMessageNotificationWithUrl(String senderName, String messageBody, String iconUrl, String targetUrl) {
        Log.d(TAG, "showMessageNotificationWithUrl: " + senderName + " - " + messageBody + " -> " + targetUrl);
        NotificationHelper.showMessageNotification(mContext, senderName, messageBody, iconUrl, targetUrl);
    }

    /**
     * Store the socket auth spec handed over by the web content.
     */
    @JavascriptInterface
    public void saveSocketSpec(String specJson) {
        // Null or blank input returns at once: no cookie sync, no write, no service callback.
        if (specJson == null || specJson.trim().isEmpty()) return;
        try {
            // Sync cookies to native storage first
            syncCookies();

            SharedPreferences prefs = mContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
            String existingRaw = prefs.getString("saved_socket_spec", "");
            // A missing timestamp reads as 0, which always falls outside the 30-minute window, so
            // the incoming spec overwrites.
            long existingTs = prefs.getLong("saved_socket_spec_ts", 0);
            String finalSpec = specJson;
            try {
                JSONObject incoming = new JSONObject(specJson);
                boolean isNsm = incoming.optBoolean("isNsmPage", false);
                // If the incoming spec is NOT NSM and we already have
                // a recent NSM spec (< 30 min), MERGE instead of overwrite.
                if (!isNsm && existingRaw != null && !existingRaw.isEmpty()
                        && (System.currentTimeMillis() - existingTs) < 30 * 60 * 1000L) {
                    // If the stored spec fails to parse, the catch below stores the incoming spec
                    // unchanged.
                    JSONObject existing = new JSONObject(existingRaw);
                    if (existing.optBoolean("isNsmPage", false)) {
                        // Merge: keep the NSM spec, but take a non-empty auth from incoming.
                        if (incoming.has("auth") && incoming.optJSONObject("auth") != null &&
                                incoming.optJSONObject("auth").length() > 0) {
                            existing.put("auth", incoming.optJSONObject("auth"));
                        }
                        // Update selfUserId if incoming has it
                        String incomingSelf = incoming.optString("selfUserId", "");
                        // An empty or absent selfUserId never clears the stored one.
                        if (!incomingSelf.isEmpty()) {
                            existing.put("selfUserId", incomingSelf);
                        }
                        finalSpec = existing.toString();
                    }
                }
            } catch (Exception mergeEx) {
                // Unparseable JSON - store the incoming spec as-is
            }
            // apply() writes asynchronously; later reads in this process already see the new
            // value.
            prefs.edit()
                 .putString("saved_socket_spec", finalSpec)
                 .putLong("saved_socket_spec_ts", System.currentTimeMillis())
                 .apply();
            // Logged only when the stored text changes, although the timestamp above is refreshed
            // on every call.
            if (!finalSpec.equals(existingRaw)) {
                logDiag("SocketSpec saved (" + finalSpec.length() + "b)");
            }
            // Let the foreground service pick up the new spec.
            NotificationForegroundService.onSocketSpecUpdated(mContext.getApplicationContext());
        } catch (Exception e) {
            Log.e(TAG, "Error saving socket spec", e);
        }
    }

    /**
     * Retrieve the stored socket spec (empty if none was saved).
     */
    @JavascriptInterface
    public String getSocketSpec() {
        try {
            SharedPreferences prefs = mContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
            return prefs.getString("saved_socket_spec", "");
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * Merge a user directory into the stored one.
     * {byId: {userId: userData}, byName: {username: userData}}
     */
    @JavascriptInterface
    public synchronized void saveUserDirectory(String usersJson) {
        // synchronized so two bridge calls on this instance cannot interleave their
        // read-merge-write and drop each other's entries.
        if (usersJson == null || usersJson.trim().isEmpty()) return;
        try {
            SharedPreferences prefs = mContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
            JSONObject incoming = new JSONObject(usersJson);

            // Load existing directory and merge — always accumulate, never replace
            String existing = prefs.getString("saved_nsm_users_json", "");
            JSONObject merged;
            if (existing != null && !existing.isEmpty()) {
                // A stored value that fails to parse throws here; the whole call is abandoned and
                // the stored directory stays as it was.
                merged = new JSONObject(existing);
            } else {
                merged = new JSONObject();
            }
            JSONObject mergedById   = merged.optJSONObject("byId");
            if (mergedById == null) mergedById = new JSONObject();
            JSONObject mergedByName = merged.optJSONObject("byName");
            if (mergedByName == null) mergedByName = new JSONObject();

            // The cap also blocks updates: once a map holds 200 keys, even an existing key is no
            // longer overwritten. byId and byName are capped separately, so they can hold
            // different users.
            int MAX_USERS = 200;
            JSONObject incById = incoming.optJSONObject("byId");
            if (incById != null) {
                java.util.Iterator<String> keys = incById.keys();
                while (keys.hasNext()) {
                    String k = keys.next();
                    JSONObject incomingObj = incById.optJSONObject(k);
                    // Entries whose value is not a JSON object are skipped.
                    if (incomingObj != null && mergedById.length() < MAX_USERS) {
                        mergedById.put(k, incomingObj);
                    }
                }
            }

            JSONObject incomingByName = incoming.optJSONObject("byName");
            if (incomingByName != null) {
                java.util.Iterator<String> keys = incomingByName.keys();
                while (keys.hasNext()) {
                    String k = keys.next();
                    JSONObject incomingObj = incomingByName.optJSONObject(k);
                    if (incomingObj != null && mergedByName.length() < MAX_USERS) {
                        mergedByName.put(k, incomingObj);
                    }
                }
            }

            merged.put("byId", mergedById);
            merged.put("byName", mergedByName);
            prefs.edit().putString("saved_nsm_users_json", merged.toString()).apply();
        } catch (Exception e) {
            Log.d(TAG, "Error saving user directory: " + e.getMessage());
        }
    }

    /**
     * Retrieve the stored NSM user directory.
     */
    @JavascriptInterface
    public String getUserDirectory() {
        try {
            SharedPreferences prefs = mContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
            return prefs.getString("saved_nsm_users_json", "");
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * Whether the NSM list baseline has been marked as seeded.
     */
    @JavascriptInterface
    public boolean isNsmBaselineSeeded() {
        try {
            SharedPreferences prefs = mContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
            return prefs.getBoolean("nsm_list_baseline_seeded", false);
        } catch (Exception e) { return false; }
    }

    /**
     * Persist the NSM list baseline-seeded flag.
     */
    @JavascriptInterface
    public void markNsmBaselineSeeded() {
        try {
            SharedPreferences prefs = mContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
            prefs.edit().putBoolean("nsm_list_baseline_seeded", true).apply();
        } catch (Exception e) {}
    }

    /**
     * Returns the stored timestamp (ms) of the last rich message notification, or 0.
     */
    @JavascriptInterface
    public long getLastRichMsgTimestamp() {
        try {
            SharedPreferences prefs = mContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
            // This class only reads this value; no method here writes it.
            return prefs.getLong("last_rich_msg_ts", 0);
        } catch (Exception e) {
            return 0;
        }
    }

    /**
     * Called by the web content when login/authentication is completed.
     */
    @JavascriptInterface
    public void onRinaAuthCompleted() {
        Log.d(TAG, "onRinaAuthCompleted triggered from web client");
        // Runs directly on the JavaScript bridge thread, unlike openSettings, which posts to the
        // main looper.
        if (mContext instanceof MainActivity) {
            ((MainActivity) mContext).onRinaAuthCompleted();
        }
    }

    /**
     * Update the app badge count.
     */
    @JavascriptInterface
    public void updateBadge(int count) {
        NotificationHelper.updateBadgeCount(mContext, count);
    }

    /**
     * Store a diagnostic log entry in SharedPreferences for display in Settings.
     */
    @JavascriptInterface
    public void logDiag(String message) {
        Log.d(TAG, "DIAG: " + message);
        try {
            SharedPreferences prefs = mContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
            String existing = prefs.getString("diag_log", "");
            // Newest first, capped at 2500 chars
            String timestamp = new java.text.SimpleDateFormat("HH:mm:ss", java.util.Locale.getDefault()).format(new java.util.Date());
            // Time of day only, in the device's default locale and time zone; entries from
            // different days are not told apart.
            String newEntry = "[" + timestamp + "] " + message + "\n";
            String combined = newEntry + existing;
            if (combined.length() > 2500) {
                // Keeps the newest 2500 chars, so the oldest entry may be cut mid-line and a
                // single message longer than 2500 chars is itself truncated.
                combined = combined.substring(0, 2500);
            }
            prefs.edit().putString("diag_log", combined).apply();
        } catch (Exception e) {
            // Ignore
        }
    }

    /**
     * Copy the WebView cookies for the site into SharedPreferences.
     */
    @JavascriptInterface
    public void syncCookies() {
        try {
            // flush() writes pending cookies to persistent storage before the current set is read.
            android.webkit.CookieManager.getInstance().flush();
            String currentCookies = android.webkit.CookieManager.getInstance().getCookie("https://portal.example");
            if (currentCookies != null && !currentCookies.isEmpty()) {
                SharedPreferences prefs = mContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
                String oldCookies = prefs.getString("saved_cookies", "");
                // Don't overwrite session cookies with a guest set
                if (currentCookies.contains("user_id") || !oldCookies.contains("user_id")) {
                    prefs.edit().putString("saved_cookies", currentCookies).apply();
                }
            }
        } catch (Exception e) {}
    }

    /**
     * Baseline guard: returns whether the notification baseline has been
     * marked as initialized.
     */
    @JavascriptInterface
    public boolean isBaselineInitialized() {
        try {
            SharedPreferences prefs = mContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
            return prefs.getBoolean("notif_baseline_initialized", false);
        } catch (Exception e) { return false; }
    }

    @JavascriptInterface
    public void markBaselineInitialized() {
        try {
            SharedPreferences prefs = mContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
            prefs.edit().putBoolean("notif_baseline_initialized", true).apply();
        } catch (Exception e) {}
    }

    // Notification key dedup methods

    /**
     * Check if a notification key has been seen.
     */
    @JavascriptInterface
    public boolean isNotificationKeySeen(String key) {
        // Seen keys are tracked by AlarmReceiver, so this bridge and the alarm path read the same
        // record.
        return AlarmReceiver.isKeySeen(mContext, key);
    }

    /**
     * Record a notification key as seen.
     */
    @JavascriptInterface
    public void recordSeenNotificationKey(String key) {
        AlarmReceiver.markKeySeen(mContext, key);
    }

    /**
     * Store the last seen message/notification/popup signatures.
     */
    @JavascriptInterface
    public void recordSeenMessage(String sig) {
        try {
            SharedPreferences prefs = mContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
            // Null is stored as "", so the getter returns "" both for a cleared signature and for
            // one never set.
            prefs.edit().putString("shared_last_msg_sig", sig != null ? sig : "").apply();
        } catch (Exception e) {}
    }

    @JavascriptInterface
    public void recordSeenNotification(String sig) {
        try {
            SharedPreferences prefs = mContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
            prefs.edit().putString("shared_last_notif_sig", sig != null ? sig : "").apply();
        } catch (Exception e) {}
    }

    @JavascriptInterface
    public void recordSeenPopup(String sig) {
        try {
            SharedPreferences prefs = mContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
            prefs.edit().putString("shared_last_pop_sig", sig != null ? sig : "").apply();
        } catch (Exception e) {}
    }

    /**
     * Getters for popup signatures.
     */
    @JavascriptInterface
    public String getLastSeenMessage() {
        try {
            SharedPreferences prefs = mContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
            return prefs.getString("shared_last_msg_sig", "");
        } catch (Exception e) { return ""; }
    }

    @JavascriptInterface
    public String getLastSeenNotification() {
        try {
            SharedPreferences prefs = mContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
            return prefs.getString("shared_last_notif_sig", "");
        } catch (Exception e) { return ""; }
    }

    @JavascriptInterface
    public String getLastSeenPopup() {
        try {
            SharedPreferences prefs = mContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
            return prefs.getString("shared_last_pop_sig", "");
        } catch (Exception e) { return ""; }
    }

    /**
     * Getters/setters for persistent message, notification, and follow counts.
     */
    @JavascriptInterface
    public int getLastSeenMsgCount() {
        try {
            SharedPreferences prefs = mContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
            return prefs.getInt("shared_last_msg_count", 0);
        } catch (Exception e) { return 0; }
    }

    @JavascriptInterface
    public void recordSeenMsgCount(int count) {
        try {
            SharedPreferences prefs = mContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
            prefs.edit().putInt("shared_last_msg_count", count).apply();
        } catch (Exception e) {}
    }

    @JavascriptInterface
    public int getLastSeenNotifCount() {
        try {
            SharedPreferences prefs = mContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
            return prefs.getInt("shared_last_notif_count", 0);
        } catch (Exception e) { return 0; }
    }

    @JavascriptInterface
    public void recordSeenNotifCount(int count) {
        try {
            SharedPreferences prefs = mContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
            prefs.edit().putInt("shared_last_notif_count", count).apply();
        } catch (Exception e) {}
    }

    @JavascriptInterface
    public int getLastSeenFollowCount() {
        try {
            SharedPreferences prefs = mContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
            return prefs.getInt("shared_last_follow_count", 0);
        } catch (Exception e) { return 0; }
    }

    @JavascriptInterface
    public void recordSeenFollowCount(int count) {
        try {
            SharedPreferences prefs = mContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
            prefs.edit().putInt("shared_last_follow_count", count).apply();
        } catch (Exception e) {}
    }

    /**
     * Notification tab toggle, as set in the settings dialog (defaults to enabled).
     */
    @JavascriptInterface
    public boolean isNotifTabEnabled() {
        // Any exception reads as enabled, matching the default.
        try { return NotificationSettingsDialog.isNotifTabEnabled(mContext); }
        catch (Exception e) { return true; }
    }

    /**
     * Get the app version name.
     */
    @JavascriptInterface
    public String getAppVersion() {
        // A fixed string; it is not read from the installed package.
        return "1.0.0";
    }

    /**
     * Detect if we are running in the native app.
     */
    @JavascriptInterface
    public boolean isNativeApp() {
        return true;
    }

    /**
     * Open the native Settings dialog.
     */
    @JavascriptInterface
    public void openSettings() {
        if (mContext instanceof MainActivity) {
            // Bridge calls arrive off the UI thread, so the dialog is shown from the main looper.
            new Handler(Looper.getMainLooper()).post(() -> {
                NotificationSettingsDialog.show(mContext);
            });
        }
    }
    
    /**
     * Trigger haptic feedback from web content.
     * @param milliseconds Duration of vibration
     */
    @JavascriptInterface
    public void vibrate(long milliseconds) {
        try {
            android.os.Vibrator vibrator = (android.os.Vibrator) mContext.getSystemService(Context.VIBRATOR_SERVICE);
            if (vibrator != null && vibrator.hasVibrator()) {
                // API 26 and up use VibrationEffect. createOneShot rejects a duration of zero or
                // less, and the catch below only logs that.
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                    vibrator.vibrate(android.os.VibrationEffect.createOneShot(milliseconds, android.os.VibrationEffect.DEFAULT_AMPLITUDE));
                } else {
                    // Before API 26 the deprecated long overload is the only one available.
                    vibrator.vibrate(milliseconds);
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "Error vibrating", e);
        }
    }
}
