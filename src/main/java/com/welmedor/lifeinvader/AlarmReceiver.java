/*
 * Polls the site for new activity in the background and posts Android notifications for it. Each
 * alarm broadcast reschedules itself 30 s ahead, takes a timed partial wake lock, and runs
 * checkNotifications on a worker thread. checkNotifications calls the update_data endpoint with
 * the stored session cookies and compares the returned counts with the last counts kept in shared
 * preferences. When a count rises, it fetches the notification, follow-request or message HTML,
 * splits it into item chunks by regex, parses each chunk into title, body, url and icon, and posts
 * it. Repeats are suppressed through a capped JSON list of seen keys in the same preferences file,
 * guarded by the class lock.
 */
package com.welmedor.lifeinvader;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.PowerManager;
import android.text.Html;
import android.util.Log;
import android.webkit.CookieManager;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Holds no instance state: counts, cookies, seen keys and the diagnostic log all live in the
 * PREFS_NAME preferences file, which the public static helpers also read and write.
 */
public class AlarmReceiver extends BroadcastReceiver {

    private static final String TAG = "LifeInvaderAlarm";
    private static final String PREFS_NAME = "lifeinvader_prefs";
    private static final String SITE_URL = "https://portal.example";
    /**
     * A fixed request code with the same explicit intent makes FLAG_UPDATE_CURRENT replace the
     * single pending alarm rather than add a second one.
     */
    private static final int ALARM_REQUEST_CODE = 8800;

    /**
     * Preference key whose value is a JSON array string of dedup keys prefixed "nid:", "ntxt:",
     * "freq:" or "msg:". markKeySeen caps it at the 100 newest entries.
     */
    private static final String KEY_SEEN_ITEMS = "shared_seen_notif_keys_json";

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.d(TAG, "AlarmReceiver triggered, checking notifications in background...");

        // BroadcastReceiver işinin arka planda Thread içinde tamamlanmasına izin ver
        final PendingResult result = goAsync();

        // Failures while starting the service are swallowed so the wake lock, rescheduling and
        // poll below still run.
        try {
            // Servis modu açıksa servisi başlat
            if (NotificationForegroundService.isEnabled(context)) {
                NotificationForegroundService.start(context);
            }
        } catch (Exception ignored) {}

        // The wake lock keeps the CPU running while the worker thread does network calls. The
        // 25000 ms timeout releases it on its own even if the thread never reaches its finally
        // block.
        PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        PowerManager.WakeLock acquiredWakeLock = null;
        if (pm != null) {
            try {
                acquiredWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "LifeInvader:AlarmWakeLock");
                acquiredWakeLock.acquire(25000);
            } catch (Exception ignored) {}
        }

        // Bir sonraki kontrol için alarmı yeniden kur
        scheduleNext(context);

        // An effectively final copy is needed for the lambda, because acquiredWakeLock is assigned
        // inside the try block.
        final PowerManager.WakeLock wakeLock = acquiredWakeLock;
        // Network I/O cannot run on the main thread that calls onReceive. goAsync keeps the
        // broadcast alive until result.finish() runs in the finally block.
        new Thread(() -> {
            try {
                if (!MainActivity.isAppInForeground()) {
                    checkNotifications(context.getApplicationContext());
                }
            } finally {
                // isHeld is checked first because the timed acquire may already have expired,
                // leaving nothing to release.
                if (wakeLock != null && wakeLock.isHeld()) {
                    try { wakeLock.release(); } catch (Exception ignored) {}
                }
                try {
                    result.finish();
                } catch (Exception ignored) {
                    // goAsync zaten tamamlanmış olabilir
                }
            }
        }).start();
    }

    /**
     * Sets a one-shot alarm, so polling continues only while each onReceive calls this again.
     * FLAG_IMMUTABLE is required for PendingIntents on API 31 and above. Errors are logged and not
     * rethrown, which means a failure here ends the alarm chain.
     */
    public static void scheduleNext(Context context) {
        try {
            AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            if (alarmManager == null) return;

            Intent intent = new Intent(context, AlarmReceiver.class);
            int flags = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;
            PendingIntent pendingIntent = PendingIntent.getBroadcast(context, ALARM_REQUEST_CODE, intent, flags);

            // Uses wall-clock time with RTC_WAKEUP. For example, a broadcast at time T asks to
            // fire at T + 30000 ms, waking the device if needed.
            long triggerTime = System.currentTimeMillis() + 30_000L;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                // On API 31+ without exact-alarm permission, setExact would throw
                // SecurityException. The inexact setAndAllowWhileIdle used instead may be deferred
                // by the system.
                if (alarmManager.canScheduleExactAlarms()) {
                    alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, triggerTime, pendingIntent);
                } else {
                    alarmManager.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, triggerTime, pendingIntent);
                }
            } else {
                alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, triggerTime, pendingIntent);
            }
        } catch (Exception e) {
            Log.e(TAG, "Error scheduling next alarm", e);
        }
    }

    /**
     * Does a linear scan of the stored array. It returns false for a null or empty key and on any
     * parse error, so a corrupt stored value makes every key look unseen.
     */
    public static synchronized boolean isKeySeen(Context context, String key) {
        if (context == null || key == null || key.isEmpty()) return false;
        try {
            SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
            String existingStr = prefs.getString(KEY_SEEN_ITEMS, "[]");
            JSONArray arr = new JSONArray(existingStr);
            for (int i = 0; i < arr.length(); i++) {
                if (key.equals(arr.optString(i))) return true;
            }
        } catch (Exception ignored) {}
        return false;
    }

    /**
     * Rebuilds the array without empty entries and without any earlier copy of key, then appends
     * key at the end. Marking an existing key again therefore moves it to the newest position
     * instead of duplicating it.
     */
    public static synchronized void markKeySeen(Context context, String key) {
        if (context == null || key == null || key.isEmpty()) return;
        try {
            SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
            String existingStr = prefs.getString(KEY_SEEN_ITEMS, "[]");
            JSONArray arr = new JSONArray(existingStr);
            JSONArray newArr = new JSONArray();
            for (int i = 0; i < arr.length(); i++) {
                String existing = arr.optString(i);
                if (!existing.isEmpty() && !key.equals(existing)) {
                    newArr.put(existing);
                }
            }
            newArr.put(key);
            // Anahtar listesini sınırla: son 100 anahtarı sakla
            if (newArr.length() > 100) {
                JSONArray trimmed = new JSONArray();
                for (int i = newArr.length() - 100; i < newArr.length(); i++) {
                    trimmed.put(newArr.optString(i));
                }
                newArr = trimmed;
            }
            // apply() writes asynchronously, but the in-memory preferences are updated at once, so
            // a following isKeySeen in the same process sees the new key.
            prefs.edit().putString(KEY_SEEN_ITEMS, newArr.toString()).apply();
        } catch (Exception ignored) {}
    }

    /**
     * Removes every key that starts with prefix. An empty prefix matches every string and so
     * clears the whole list.
     */
    public static synchronized void clearSeenKeysByPrefix(Context context, String prefix) {
        if (context == null || prefix == null) return;
        try {
            SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
            String existingStr = prefs.getString(KEY_SEEN_ITEMS, "[]");
            JSONArray arr = new JSONArray(existingStr);
            JSONArray newArr = new JSONArray();
            for (int i = 0; i < arr.length(); i++) {
                String existing = arr.optString(i);
                if (!existing.startsWith(prefix)) {
                    newArr.put(existing);
                }
            }
            prefs.edit().putString(KEY_SEEN_ITEMS, newArr.toString()).apply();
        } catch (Exception ignored) {}
    }

    /**
     * Synchronized on the class, so overlapping alarm threads run the poll one at a time. The same
     * lock guards the seen-key helpers it calls. Any exception ends the poll and is only logged.
     */
    public static synchronized void checkNotifications(Context context) {
        // Uygulama öndeyse arka plan kontrolü yapma
        if (MainActivity.isAppInForeground()) {
            return;
        }

        try {
            if (!NotificationHelper.areSystemNotificationsAllowed(context)) return;

            SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
            // Starts from the cookies saved by an earlier poll, then may replace them with the
            // WebView's current cookies for the site.
            String cookies = prefs.getString("saved_cookies", "");
            
            try {
                String systemCookies = CookieManager.getInstance().getCookie(SITE_URL);
                // Adopts the WebView cookies unless that would drop a login. For example, if the
                // saved cookies contain user_id and the system cookies do not, the saved ones are
                // kept.
                if (systemCookies != null && !systemCookies.isEmpty() && (systemCookies.contains("user_id") || !cookies.contains("user_id"))) {
                    cookies = systemCookies;
                    prefs.edit().putString("saved_cookies", systemCookies).apply();
                }
            } catch (Exception ignored) {}

            // Stops the poll when the cookie string lacks every session marker checked by
            // isValidSessionCookie.
            if (!isValidSessionCookie(cookies)) return;

            String userAgent = prefs.getString("web_user_agent", "Mozilla/5.0 (Linux; Android 13) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/128.0.0.0 Mobile Safari/537.36");
            
            String responseStr = httpGet(SITE_URL + "/requests.php?f=update_data", cookies, userAgent);
            // Anything that is not a JSON object, such as an HTML page or a null from a failed
            // request, ends the poll before any counts are stored.
            if (responseStr == null || !responseStr.startsWith("{")) return;
            
            appendDiag(prefs, "BgPoll: " + responseStr.substring(0, Math.min(responseStr.length(), 180)));
            JSONObject json = new JSONObject(responseStr);
            // optInt returns 0 for a missing or non-numeric field, so absent counters read as
            // nothing new.
            int notifications = json.optInt("notifications", 0);
            int messages = json.optInt("messages", 0);
            int followRequests = json.optInt("followRequests", 0);
            int pop = json.optInt("pop", 0);

            int lastMsgCount = prefs.getInt("shared_last_msg_count", 0);
            // The badge counts messages as the larger of the server value and the stored count,
            // with negatives clamped to zero. For example, messages 0, stored 3, notifications 2
            // and follow requests 1 give a badge of 6.
            int effectiveMessages = Math.max(messages, lastMsgCount);
            int totalBadge = Math.max(0, effectiveMessages) + Math.max(0, notifications) + Math.max(0, followRequests);
            NotificationHelper.updateBadgeCount(context, totalBadge);

            // On the first successful poll, the current counts are stored as a baseline and
            // nothing is posted. Unread messages are only fetched in baselineOnly mode, which
            // marks them seen so they are not reported as new later.
            boolean hasBaseline = prefs.getBoolean("notif_baseline_initialized", false);
            if (!hasBaseline) {
                prefs.edit()
                        .putBoolean("notif_baseline_initialized", true)
                        .putInt("shared_last_notif_count", notifications)
                        .putInt("shared_last_msg_count", Math.max(messages, lastMsgCount))
                        .putInt("shared_last_follow_count", followRequests)
                        .apply();

                if (messages > 0) {
                    fetchAndShowMessages(context, cookies, userAgent, prefs, messages, true);
                }
                return;
            }

            // These are read after the baseline check, so they reflect the counts stored by the
            // previous poll.
            int lastCount = prefs.getInt("shared_last_notif_count", 0);
            int lastMessageCount = prefs.getInt("shared_last_msg_count", 0);
            int lastFollowCount = prefs.getInt("shared_last_follow_count", 0);

            // 1. Bildirim Kontrolü
            if (notifications > lastCount || pop == 200) {
                int notificationDelta = Math.max(1, notifications - lastCount);
                // The new count is stored before fetching, so a failed fetch does not report the
                // same increase again on the next poll.
                prefs.edit().putInt("shared_last_notif_count", notifications).apply();
                boolean posted = false;
                // The inline popup payload only describes one item, so it is tried only when at
                // most one notification is new.
                if (pop == 200 && notificationDelta <= 1) {
                    posted = tryShowPopupNotification(context, json, prefs);
                }
                if (!posted) {
                    fetchAndShowNotifications(context, cookies, userAgent, prefs, Math.min(notificationDelta, 5));
                }
            } else if (notifications < lastCount) {
                prefs.edit().putInt("shared_last_notif_count", notifications).apply();
                if (notifications == 0) {
                    clearSeenKeysByPrefix(context, "ntxt:");
                }
            }

            // 2. Takip İsteği Kontrolü
            if (followRequests > lastFollowCount) {
                // Mirrors the notification branch: at most 3 follow requests are fetched per poll,
                // and "freq:" keys are cleared when the count falls to zero.
                int followDelta = Math.max(1, followRequests - lastFollowCount);
                prefs.edit().putInt("shared_last_follow_count", followRequests).apply();
                fetchAndShowFollowRequests(context, cookies, userAgent, Math.min(followDelta, 3));
            } else if (followRequests < lastFollowCount) {
                prefs.edit().putInt("shared_last_follow_count", followRequests).apply();
                if (followRequests == 0) {
                    clearSeenKeysByPrefix(context, "freq:");
                }
            }

            // 3. Yeni Mesaj Kontrolü
            if (messages > 0) {
                fetchAndShowMessages(context, cookies, userAgent, prefs, messages, false);
                prefs.edit().putInt("shared_last_msg_count", messages).apply();
            } else if (!NotificationForegroundService.isRealtimeChannelActive()) {
                // Yalnız anlık kanal kapalıyken, en fazla 25 saniyede bir HTML sayaç yoklaması yapılır
                long nowMs = System.currentTimeMillis();
                long lastHtmlCheck = prefs.getLong("last_html_hdr_check_ts", 0L);
                // The timestamp is written before the request, so a failed page load still
                // throttles the next attempt for 25 s.
                if (nowMs - lastHtmlCheck >= 25000L) {
                    prefs.edit().putLong("last_html_hdr_check_ts", nowMs).apply();

                    String htmlContent = httpGet(SITE_URL + "/", cookies, userAgent);
                    // The stored count is raised only when the page shows more unread messages
                    // than before. A negative parse result never lowers it, because of the >= 0
                    // guard.
                    int unreadHtmlMessages = LifeInvaderSocketClient.parseHeaderUnreadMessagesCount(htmlContent);
                    if (unreadHtmlMessages > lastMessageCount) {
                        prefs.edit().putInt("shared_last_msg_count", unreadHtmlMessages).apply();
                        fetchAndShowMessages(context, cookies, userAgent, prefs, unreadHtmlMessages, false);
                    } else if (unreadHtmlMessages >= 0 && unreadHtmlMessages < lastMessageCount) {
                        prefs.edit().putInt("shared_last_msg_count", unreadHtmlMessages).apply();
                    }
                }
            }


        } catch (Exception e) {
            Log.e(TAG, "Error in AlarmReceiver checkNotifications", e);
        }
    }

    /**
     * Returns true when the payload was handled, meaning it was posted or its key was already
     * seen. It returns false when no usable text was found, which makes callers fall back to the
     * list fetch. The icon is taken from the first non-empty field among icon, avatar, img and
     * image.
     */
    private static boolean tryShowPopupNotification(Context context, JSONObject json, SharedPreferences prefs) {
        String title = cleanHtmlText(json.optString("title", "LifeInvader"));
        String text = cleanHtmlText(json.optString("notification_text", json.optString("text", "")));
        String url = normalizeUrl(json.optString("url", SITE_URL + "/notifications"), SITE_URL + "/notifications");
        String iconUrl = json.optString("icon", json.optString("avatar", json.optString("img", json.optString("image", ""))));
        String notificationId = json.optString("id", "");

        // Fills any missing icon, text or id from the payload's html fragment. The id regex
        // accepts both data-id and data-notification-id attributes.
        if (json.has("html")) {
            String html = json.optString("html", "");
            if (iconUrl.isEmpty()) iconUrl = extractFirstImgSrc(html);
            if (text.isEmpty()) text = cleanHtmlText(html);
            if (notificationId.isEmpty()) {
                Matcher idMatcher = Pattern.compile("data-(?:notification-)?id=[\"']([^\"']+)[\"']", Pattern.CASE_INSENSITIVE).matcher(html);
                if (idMatcher.find()) notificationId = idMatcher.group(1);
            }
        }

        if (!text.isEmpty() && !NotificationHelper.isBogusUiPlaceholder(title, text)) {
            String normalizedIconUrl = normalizeIconUrl(iconUrl);
            // A server id gives a stable key. Otherwise the key is built from the text, for
            // example "ntxt:" + title + ":" + text + ":" + url, and these text keys are the ones
            // cleared when the count returns to zero.
            String blockKey = !notificationId.isEmpty() ? "nid:" + notificationId : "ntxt:" + title + ":" + text + ":" + url;

            if (isKeySeen(context, blockKey)) {
                return true; // Already handled / seen
            }

            // KEY VE SIGNATURE GUNCELLEMESI BILDIRIMDEN ONCE YAP
            markKeySeen(context, blockKey);
            prefs.edit().putString("shared_last_notif_sig", title + ":" + text).apply();

            NotificationHelper.showNotification(context, title, text, url, normalizedIconUrl);

            return true;
        }

        return false;
    }

    /**
     * For a single new item, it first tries the get_last_notification payload through
     * tryShowPopupNotification. Only when that is not handled does it load the full list and post
     * up to newCount unseen items.
     */
    private static void fetchAndShowNotifications(Context context, String cookies, String ua, SharedPreferences prefs, int newCount) {
        if (MainActivity.isAppInForeground()) return;
        try {
            if (newCount == 1) {
                String lastResponse = httpGet(SITE_URL + "/requests.php?f=get_last_notification", cookies, ua);
                if (lastResponse != null && lastResponse.startsWith("{")) {
                    JSONObject lastNotif = new JSONObject(lastResponse);
                    if (tryShowPopupNotification(context, lastNotif, prefs)) {
                        return;
                    }
                }
            }

            // Checked again because the first request can take up to its connect and read
            // timeouts, during which the app may have come to the foreground.
            if (MainActivity.isAppInForeground()) return;

            String response = httpGet(SITE_URL + "/requests.php?f=get_notifications", cookies, ua);
            if (response == null || !response.startsWith("{")) return;

            JSONObject json = new JSONObject(response);
            String html = json.optString("html", "");
            if (html.isEmpty()) return;

            // Each chunk starts at a list-item class, a data-notification-id attribute or an li
            // tag. When nothing matches, the whole fragment is treated as one item.
            List<String> notifChunks = splitHtmlItems(html, "(?:class=[\"'][^\"']*notification-list|data-notification-id=|<li\\b)");
            if (notifChunks.isEmpty()) {
                notifChunks.add(html);
            }

            int maxItems = Math.min(newCount, notifChunks.size());
            // Walks the first maxItems chunks in reverse, so index 0 is posted last. For example,
            // newCount 3 with 10 chunks visits indexes 2, 1 and 0.
            for (int i = maxItems - 1; i >= 0; i--) {
                String chunk = notifChunks.get(i);
                ParsedItem parsed = parseNotificationChunk(chunk);
                if (parsed == null || parsed.body.isEmpty()) continue;
                if (NotificationHelper.isBogusUiPlaceholder(parsed.title, parsed.body)) continue;

                String blockKey = !parsed.id.isEmpty() ? "nid:" + parsed.id : "ntxt:" + parsed.title + ":" + parsed.body + ":" + parsed.url;
                if (!isKeySeen(context, blockKey)) {
                    markKeySeen(context, blockKey);
                    prefs.edit().putString("shared_last_notif_sig", parsed.title + ":" + parsed.body).apply();
                    NotificationHelper.showNotification(context, parsed.title, parsed.body, parsed.url, parsed.iconUrl);
                }
            }

        } catch (Exception e) {
            Log.e(TAG, "Error fetching notification list", e);
        }
    }

    /**
     * Posts one notification per new request chunk, keyed by sender name. A name already seen
     * under "freq:" is not posted again until the count drops to zero.
     */
    private static void fetchAndShowFollowRequests(Context context, String cookies, String ua, int newCount) {
        if (MainActivity.isAppInForeground()) return;
        try {
            String response = httpGet(SITE_URL + "/requests.php?f=get_follow_requests", cookies, ua);
            boolean posted = false;
            if (response != null && response.startsWith("{")) {
                JSONObject json = new JSONObject(response);
                String html = json.optString("html", "");
                if (!html.isEmpty()) {
                    List<String> reqChunks = splitHtmlItems(html, "(?:id=[\"']request-|class=[\"'][^\"']*user_wrapper|<li\\b)");
                    if (reqChunks.isEmpty()) {
                        reqChunks.add(html);
                    }

                    // newCount is at least 1 and reqChunks is never empty here, so any non-empty
                    // html sets posted. The generic fallback below therefore appears only when the
                    // request fails, returns non-JSON or has empty html.
                    int maxItems = Math.min(newCount, reqChunks.size());
                    for (int i = maxItems - 1; i >= 0; i--) {
                        String chunk = reqChunks.get(i);
                        String iconUrl = normalizeIconUrl(extractFirstImgSrc(chunk));
                        String senderName = extractSenderName(chunk);
                        if (senderName.isEmpty()) senderName = "LifeInvader";

                        String blockKey = "freq:" + senderName;
                        if (!isKeySeen(context, blockKey)) {
                            markKeySeen(context, blockKey);
                            NotificationHelper.showNotification(context, senderName, "Sizi takip etmek istiyor.", SITE_URL, iconUrl);
                        }
                        posted = true;
                    }
                }
            }

            if (!posted) {
                NotificationHelper.showNotification(context, "Yeni Takip İsteği", "Yeni bir takip isteğiniz var!", SITE_URL, null);
            }
        } catch (Exception e) {
            Log.e(TAG, "Error fetching follow requests", e);
        }
    }

    /**
     * Public entry that hands the unread count to the service, clamped to at least 1. For example,
     * a diff of 0 is passed on as 1. It does nothing when context is null or the app is in the
     * foreground.
     */
    public static void dispatchUnreadMessageCheckOrFallback(Context context, int diff) {
        if (context == null) return;
        // Uygulama öndeyken arka plandan mesaj bildirimi atılmaz
        if (MainActivity.isAppInForeground()) return;
        
        try {
            NotificationForegroundService.resolveRichUnreadMessages(context.getApplicationContext(), Math.max(1, diff));
        } catch (Exception e) {
            Log.e(TAG, "Error in dispatchUnreadMessageCheckOrFallback", e);
        }
    }

    // baselineOnly=true iken tarama yalnız mevcut okunmamış mesajları seen-key listesine gömer:
    // eski birikmiş mesajların sonraki taramalarda "yepyeni" gibi bildirilmesini önler.
    private static void fetchAndShowMessages(Context context, String cookies, String ua, SharedPreferences prefs, int count, boolean baselineOnly) {
        if (MainActivity.isAppInForeground()) return;
        try {
            String response = httpGet(SITE_URL + "/requests.php?f=get_messages", cookies, ua);

            // Collects parsed unread items first, then posts them in a second pass so the same
            // dedup and ordering rules apply in both modes.
            List<ParsedItem> parsedItems = new ArrayList<>();
            if (response != null && response.startsWith("{")) {
                JSONObject json = new JSONObject(response);
                String html = json.optString("html", "");
                if (!html.isEmpty()) {
                    List<String> msgChunks = splitHtmlItems(html, "(?:class=[\"'][^\"']*(?:messages-recipients-list|notification-list|recipient-chat-user)|id=[\"']messages-recipient-|<li\\b)");
                    if (msgChunks.isEmpty()) {
                        msgChunks.add(html);
                    }

                    List<String> unreadChunks = new ArrayList<>();
                    for (String chunk : msgChunks) {
                        // A chunk counts as unread when it contains either marker substring
                        // anywhere in its markup.
                        if (chunk.contains("new-message-alert") || chunk.contains("unread")) {
                            unreadChunks.add(chunk);
                        }
                    }
                    // Uses the unread chunks if there are any. Otherwise, in baseline mode it
                    // takes the first max(1, count) chunks capped at the list size, and in normal
                    // mode it takes none. For example, baseline with count 3 and 2 chunks takes
                    // subList(0, 2).
                    List<String> chunksToProcess = !unreadChunks.isEmpty() ? unreadChunks
                            : baselineOnly ? msgChunks.subList(0, Math.min(Math.max(1, count), msgChunks.size()))
                            : new ArrayList<>();

                    for (String chunk : chunksToProcess) {
                        ParsedItem parsed = parseMessageChunk(chunk);
                        // Drops previews whose body begins with the "Siz:" prefix and items whose
                        // title is the nameless fallback that parseMessageChunk assigns.
                        if (parsed != null && !parsed.body.startsWith("Siz:") && !"Yeni Mesaj".equalsIgnoreCase(parsed.title)) {
                            parsedItems.add(parsed);
                        }
                    }
                }
            }

            int showed = 0;
            // Runs in reverse so index 0 is handled last. In baseline mode every key is marked
            // without posting, and the signature is stored for index 0 only.
            for (int i = parsedItems.size() - 1; i >= 0; i--) {
                ParsedItem parsed = parsedItems.get(i);
                String signature = parsed.title + ":" + parsed.body;
                String blockKey = "msg:" + signature;

                if (baselineOnly) {
                    markKeySeen(context, blockKey);
                    if (i == 0) {
                        prefs.edit().putString("shared_last_msg_sig", signature).apply();
                    }
                } else if (!isKeySeen(context, blockKey)) {
                    markKeySeen(context, blockKey);
                    prefs.edit().putString("shared_last_msg_sig", signature).apply();
                    NotificationHelper.showMessageNotification(context, parsed.title, parsed.body, parsed.iconUrl);
                    showed++;
                }
            }

            // Sunucu okunmamış mesaj bildiriyor ama burada yeni mesaj gösterilmediyse servise çözdür
            if (!baselineOnly && showed == 0) {
                // This also runs when every parsed item was already seen or none was parsed, so
                // the service gets a chance to resolve the unread count.
                NotificationForegroundService.resolveRichUnreadMessages(context.getApplicationContext(), Math.max(1, count));
            }

        } catch (Exception e) {
            Log.e(TAG, "Error fetching messages in AlarmReceiver", e);
        }
    }

    /**
     * Builds a ParsedItem with every field non-empty except possibly id and body. The id is the
     * value of the first matching attribute in the chunk, which may be a plain id attribute.
     */
    private static ParsedItem parseNotificationChunk(String chunk) {
        ParsedItem p = new ParsedItem();
        
        Matcher idMatcher = Pattern.compile("(?:data-notification-id|data-notif-id|data-id|id)=[\"']([^\"']+)[\"']", Pattern.CASE_INSENSITIVE).matcher(chunk);
        if (idMatcher.find()) {
            p.id = idMatcher.group(1).trim();
        }
        
        p.iconUrl = normalizeIconUrl(extractFirstImgSrc(chunk));
        p.title = extractSenderName(chunk);
        if (p.title.isEmpty()) p.title = "LifeInvader";

        // Relative time spans and time elements are removed so that changing time text does not
        // alter the body, which would produce a new text-based key and a duplicate notification on
        // every poll.
        String noTimestamp = chunk.replaceAll("(?is)<span[^>]*class=[\"'][^\"']*ajax-time[^\"']*[\"'][^>]*>.*?</span>", " ")
                .replaceAll("(?is)<time[^>]*>.*?</time>", " ");
        String cleanTextRaw = "";
        
        Matcher textBoxMatcher = Pattern.compile("(?is)<(?:div|span|p)[^>]*class=[\"'][^\"']*notification-text[^\"']*[\"'][^>]*>(.*?)</(?:div|span|p)>").matcher(noTimestamp);
        if (textBoxMatcher.find()) {
            cleanTextRaw = cleanHtmlText(textBoxMatcher.group(1));
        } else {
            cleanTextRaw = cleanHtmlText(noTimestamp);
        }
        
        // Removes a leading sender name and the punctuation after it. For example, title "Ali"
        // with text "Ali, liked your post" gives "liked your post".
        if (!p.title.equals("LifeInvader") && cleanTextRaw.toLowerCase(Locale.ROOT).startsWith(p.title.toLowerCase(Locale.ROOT))) {
            cleanTextRaw = cleanTextRaw.substring(p.title.length()).replaceAll("^[.,!?:;·•\\-–—\\s]+", "").trim();
        }
        
        p.body = cleanTextRaw.isEmpty() ? cleanHtmlText(noTimestamp) : cleanTextRaw;
        
        // Uses the first href that is neither a javascript link nor "#", resolved against the site
        // root. With none, the notifications page is used.
        Matcher linkMatcher = Pattern.compile("href=[\"']([^\"']+)[\"']", Pattern.CASE_INSENSITIVE).matcher(chunk);
        while (linkMatcher.find()) {
            String foundUrl = linkMatcher.group(1);
            if (foundUrl != null && !foundUrl.startsWith("javascript") && !foundUrl.equals("#")) {
                p.url = normalizeUrl(foundUrl, SITE_URL + "/notifications");
                break;
            }
        }
        if (p.url.isEmpty()) p.url = SITE_URL + "/notifications";
        
        return p;
    }

    /**
     * Also removes unread badge spans so their text stays out of the body. Chunks with no usable
     * sender get the fallback title, which fetchAndShowMessages then filters out.
     */
    private static ParsedItem parseMessageChunk(String chunk) {
        ParsedItem p = new ParsedItem();
        
        p.iconUrl = normalizeIconUrl(extractFirstImgSrc(chunk));
        p.title = extractSenderName(chunk);
        if (p.title.isEmpty() || p.title.equalsIgnoreCase("LifeInvader")) p.title = "Yeni Mesaj";
        
        String noTimestamp = chunk.replaceAll("(?is)<span[^>]*class=[\"'][^\"']*(?:ajax-time|new-message-alert|new-update-alert)[^\"']*[\"'][^>]*>.*?</span>", " ");
        
        // Prefers the preview element's text. When it is absent or empty, the whole chunk's text
        // is used with any leading sender name removed, and a fixed text is the final fallback.
        Matcher headerMsgMatcher = Pattern.compile("(?is)<(?:div|span|p)[^>]*class=[\"'][^\"']*(?:header-message|sec_text)[^\"']*[\"'][^>]*>(.*?)</(?:div|span|p)>").matcher(noTimestamp);
        if (headerMsgMatcher.find()) {
            p.body = cleanHtmlText(headerMsgMatcher.group(1));
        }
        
        if (p.body.isEmpty()) {
            String rawBody = cleanHtmlText(noTimestamp);
            if (!p.title.equals("Yeni Mesaj") && rawBody.toLowerCase(Locale.ROOT).startsWith(p.title.toLowerCase(Locale.ROOT))) {
                rawBody = rawBody.substring(p.title.length()).replaceAll("^[.,!?:;·•\\-–—\\s]+", "").trim();
            }
            p.body = rawBody;
        }
        
        if (p.body.isEmpty()) {
            p.body = "Yeni bir mesaj aldınız!";
        }
        
        p.url = SITE_URL + "/messages";
        return p;
    }

    /**
     * Tries four sources in order: an img alt that is longer than one character and not a generic
     * word such as avatar or profile; a b, strong or span with a name-like class; any plain b or
     * strong; and the first span after a notification-text element. It returns "" when all four
     * fail.
     */
    private static String extractSenderName(String html) {
        Matcher imgAltMatcher = Pattern.compile("<img[^>]*alt=[\"']([^\"']+)[\"']", Pattern.CASE_INSENSITIVE).matcher(html);
        while (imgAltMatcher.find()) {
            String alt = cleanHtmlText(imgAltMatcher.group(1));
            if (!alt.isEmpty() && alt.length() > 1 && !alt.equalsIgnoreCase("avatar") && !alt.equalsIgnoreCase("user") && !alt.equalsIgnoreCase("profile") && !alt.equalsIgnoreCase("image") && !alt.toLowerCase(Locale.ROOT).contains("profile picture")) {
                return alt;
            }
        }
        
        Matcher boldMatcher = Pattern.compile("(?is)<(?:b|strong|span)[^>]*class=[\"'][^\"']*(?:main-color|user|name)[^\"']*[\"'][^>]*>(.*?)</(?:b|strong|span)>").matcher(html);
        if (boldMatcher.find()) {
            String bold = cleanHtmlText(boldMatcher.group(1));
            if (!bold.isEmpty()) return bold;
        }
        
        Matcher genericBoldMatcher = Pattern.compile("(?is)<(?:b|strong)>(.*?)</(?:b|strong)>").matcher(html);
        if (genericBoldMatcher.find()) {
            String bold = cleanHtmlText(genericBoldMatcher.group(1));
            if (!bold.isEmpty()) return bold;
        }
        
        Matcher spanMatcher = Pattern.compile("(?is)class=[\"'][^\"']*notification-text[^\"']*[\"'][^>]*>[\\s\\S]*?<span[^>]*>(.*?)</span>").matcher(html);
        if (spanMatcher.find()) {
            String text = cleanHtmlText(spanMatcher.group(1));
            if (!text.isEmpty()) return text;
        }
        
        return "";
    }

    private static String extractFirstImgSrc(String html) {
        if (html == null) return "";
        // Because [^>]* is greedy, the match backtracks from the end of the tag, so the last src
        // or data-src attribute in the first img tag wins. For example, an img with src "a"
        // followed by data-src "b" yields "b".
        Matcher imgSrcMatcher = Pattern.compile("<img[^>]*(?:data-src|src)=[\"']([^\"']+)[\"']", Pattern.CASE_INSENSITIVE).matcher(html);
        if (imgSrcMatcher.find()) {
            return imgSrcMatcher.group(1);
        }
        return "";
    }

    /**
     * Protocol-relative URLs get https. Absolute http or https URLs are kept. Anything else is
     * joined to the site root with exactly one slash, so "upload/a.jpg" becomes SITE_URL +
     * "/upload/a.jpg".
     */
    private static String normalizeIconUrl(String iconUrl) {
        if (iconUrl == null || iconUrl.trim().isEmpty()) return "";
        String trimmed = iconUrl.trim();
        if (trimmed.startsWith("//")) return "https:" + trimmed;
        if (trimmed.startsWith("http://") || trimmed.startsWith("https://")) return trimmed;
        return SITE_URL + (trimmed.startsWith("/") ? "" : "/") + trimmed;
    }

    /**
     * Resolves like normalizeIconUrl, but returns fallback for a null or blank input.
     */
    private static String normalizeUrl(String rawUrl, String fallback) {
        if (rawUrl == null || rawUrl.trim().isEmpty()) return fallback;
        // Hrefs come raw from HTML attributes, so "&amp;" is decoded here.
        String trimmed = rawUrl.trim().replace("&amp;", "&");
        if (trimmed.startsWith("//")) return "https:" + trimmed;
        if (trimmed.startsWith("http://") || trimmed.startsWith("https://")) return trimmed;
        return SITE_URL + (trimmed.startsWith("/") ? "" : "/") + trimmed;
    }

    /**
     * Each match starts a chunk at the nearest '<' at or before it, and the chunk runs to the next
     * chunk start. Markup before the first match is discarded. When two patterns match inside one
     * tag, such as an li tag with a notification-list class, both map to the same '<' and the
     * empty segment between them is skipped by the end > start test.
     */
    private static List<String> splitHtmlItems(String html, String startRegex) {
        List<String> chunks = new ArrayList<>();
        Pattern splitPattern = Pattern.compile(startRegex, Pattern.CASE_INSENSITIVE);
        Matcher matcher = splitPattern.matcher(html);
        List<Integer> startPositions = new ArrayList<>();
        while (matcher.find()) {
            int start = html.lastIndexOf('<', matcher.start());
            startPositions.add(start != -1 ? start : matcher.start());
        }
        
        for (int i = 0; i < startPositions.size(); i++) {
            int start = startPositions.get(i);
            int end = i + 1 < startPositions.size() ? startPositions.get(i + 1) : html.length();
            if (end > start) {
                chunks.add(html.substring(start, end));
            }
        }
        return chunks;
    }

    /**
     * Returns the trimmed body only for HTTP 200. It returns null for any other status, on any
     * exception, or when the app is in the foreground. readLine drops line breaks, so lines are
     * joined with no separator.
     */
    private static String httpGet(String urlStr, String cookies, String ua) {
        if (MainActivity.isAppInForeground()) return null;
        HttpURLConnection conn = null;
        try {
            URL url = new URL(urlStr);
            conn = (HttpURLConnection) url.openConnection();
            conn.setRequestMethod("GET");
            conn.setConnectTimeout(6500);
            conn.setReadTimeout(6500);
            conn.setRequestProperty("User-Agent", ua);
            conn.setRequestProperty("Cookie", cookies);
            conn.setRequestProperty("X-Requested-With", "XMLHttpRequest");
            conn.setRequestProperty("Referer", SITE_URL + "/");
            
            int responseCode = conn.getResponseCode();
            if (responseCode != HttpURLConnection.HTTP_OK) {
                return null;
            }
            
            BufferedReader in = new BufferedReader(new InputStreamReader(conn.getInputStream()));
            StringBuilder response = new StringBuilder();
            String inputLine;
            while ((inputLine = in.readLine()) != null) {
                response.append(inputLine);
            }
            in.close();
            return response.toString().trim();
        } catch (Exception e) {
            Log.d(TAG, "HTTP GET failed for " + urlStr + ": " + e.getMessage());
            return null;
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
    }

    /**
     * New lines are prepended, so the log reads newest first. Cutting at 2500 characters drops the
     * oldest text at the end.
     */
    private static void appendDiag(SharedPreferences prefs, String msg) {
        try {
            String timestamp = new SimpleDateFormat("HH:mm:ss", Locale.getDefault()).format(new Date());
            String line = "[" + timestamp + "] " + msg + "\n";
            String existing = prefs.getString("diag_log", "");
            String updated = line + existing;
            if (updated.length() > 2500) {
                updated = updated.substring(0, 2500);
            }
            prefs.edit().putString("diag_log", updated).apply();
        } catch (Exception ignored) {}
    }

    /**
     * Only checks for substrings, so any cookie string containing "user_id", "access" or "wid"
     * anywhere passes.
     */
    static boolean isValidSessionCookie(String cookies) {
        return cookies != null && !cookies.trim().isEmpty() && (cookies.contains("user_id") || cookies.contains("access") || cookies.contains("wid"));
    }

    /**
     * Html.fromHtml strips tags and decodes entities before the shared text cleanup. Null or blank
     * input returns "".
     */
    private static String cleanHtmlText(String value) {
        if (value == null || value.trim().isEmpty()) return "";
        String cleaned = Html.fromHtml(value, Html.FROM_HTML_MODE_LEGACY).toString().trim();
        return NotificationHelper.cleanNotificationText(cleaned);
    }

    /**
     * All fields start as "" and the parse methods only assign non-null strings, so callers can
     * call isEmpty on them without null checks.
     */
    private static class ParsedItem {
        String id = "";
        String title = "";
        String body = "";
        String url = "";
        String iconUrl = "";
    }
}
