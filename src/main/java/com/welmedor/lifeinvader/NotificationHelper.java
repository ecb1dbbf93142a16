/*
 * Turns page events into Android system notifications and keeps the launcher badge in step with a
 * stored unread count. The public entry points first check system and user permission. They then
 * clean the text, drop loading or error placeholders, and suppress repeats by a lowercased
 * signature held in a shared time map. Surviving requests go to a background executor, where
 * deliverNotification downloads and rounds any avatar, builds either a messaging or a big-text
 * notification, and posts it under an id hashed from its content. Avatars are cached in memory by
 * resolved URL, and session cookies are sent only to the site's own hosts.
 */
package com.welmedor.lifeinvader;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Paint;
import android.media.RingtoneManager;
import android.os.Build;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.app.Person;
import androidx.core.graphics.drawable.IconCompat;

public class NotificationHelper {
    /**
     * Notifications are posted under this id. Android keeps a channel's sound, vibration and light
     * settings from its first creation, so changing them in createNotificationChannel does not
     * alter an existing channel with this id.
     */
    public static final String CHANNEL_ID = "lifeinvader_notifications_v5";
    public static final String CHANNEL_NAME = "LifeInvader Bildirimleri";
    public static final String CHANNEL_DESC = "Mesajlar, sohbetler ve tüm LifeInvader bildirimleri";
    private static final String TAG = "NotificationHelper";
    /**
     * Key of the intent extra that carries the resolved target URL to MainActivity.
     */
    public static final String EXTRA_TARGET_URL = "target_url";

    /**
     * Maps a lowercased duplicate signature to the time in milliseconds it was last shown. Message
     * and general signatures start with different prefixes, so the two paths never match each
     * other's entries.
     */
    private static final java.util.Map<String, Long> sRecentNotifications = new java.util.concurrent.ConcurrentHashMap<>();
    /**
     * Runs deliverNotification off the caller's thread, so the avatar download and notify call
     * never block a UI or callback thread.
     */
    private static final java.util.concurrent.ExecutorService sNotifyExecutor = java.util.concurrent.Executors.newCachedThreadPool();
    /**
     * Round avatars keyed by resolved URL. Without a sizeOf override LruCache counts entries, so
     * it holds at most 32 bitmaps.
     */
    private static final android.util.LruCache<String, Bitmap> sAvatarCache = new android.util.LruCache<>(32);

    /**
     * Safe to call before every post: on Android 8+ re-creating a channel with an existing id only
     * refreshes its name and description. Below API 26 there are no channels and the call does
     * nothing.
     */
    public static void createNotificationChannel(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(
                CHANNEL_ID,
                CHANNEL_NAME,
                NotificationManager.IMPORTANCE_HIGH
            );
            channel.setDescription(CHANNEL_DESC);
            channel.enableLights(true);
            channel.setLightColor(Color.parseColor("#CE3643"));
            channel.enableVibration(true);
            channel.setVibrationPattern(new long[]{0, 300, 200, 300});
            channel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
            // Enable DND bypass so notifications always show
            channel.setBypassDnd(true);
            channel.setShowBadge(true);

            android.net.Uri notificationSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
            android.media.AudioAttributes audioAttributes = new android.media.AudioAttributes.Builder()
                .setContentType(android.media.AudioAttributes.CONTENT_TYPE_SONIFICATION)
                .setUsage(android.media.AudioAttributes.USAGE_NOTIFICATION)
                .build();
            channel.setSound(notificationSound, audioAttributes);

            NotificationManager manager = context.getSystemService(NotificationManager.class);
            if (manager != null) {
                manager.createNotificationChannel(channel);
            }
        }
    }

    /**
     * Creates the channel, then posts through the test path. That path uses a fixed id, so
     * repeated tests replace one another, and it plays sound even when the user has muted it.
     */
    public static void sendTestNotification(Context context) {
        if (context == null) return;
        createNotificationChannel(context);
        showNotificationInternal(context.getApplicationContext(), 
                "LifeInvader Test", 
                "Tüm bildirimler ve mesaj uyarıları aktif! 🔔", 
                "https://social.example/",
                null, true, false);
    }

    /** Yükleniyor / hata / boş-sohbet UI metinleri bildirim olarak gösterilmez. */
    public static boolean isBogusUiPlaceholder(String title, String message) {
        // Null title or message is treated as empty. The message is matched by substring for the
        // chat hint texts and exactly for loading texts, and the title exactly for error words.
        // Accented and plain-ASCII Turkish spellings are both listed because page text may use
        // either.
        String t = title != null ? title.trim().toLowerCase(java.util.Locale.ROOT) : "";
        String m = message != null ? message.trim().toLowerCase(java.util.Locale.ROOT) : "";
        if (m.contains("sohbet başlatmak için") || m.contains("sohbet baslatmak icin")) return true;
        if (m.contains("sol taraftan bir kişi seçin") || m.contains("sol taraftan bir kisi secin")) return true;
        if (m.equals("yükleniyor...") || m.equals("yükleniyor") || m.equals("loading...")) return true;
        if (t.equals("hata") || t.equals("error") || t.equals("uyarı")) return true;
        return false;
    }

    /**
     * Null yields an empty string and never null, so callers always get a usable value.
     */
    public static String cleanNotificationText(String text) {
        if (text == null) return "";

        // Remove time indicators using case-insensitive regex
        // Support multi-word timestamps, hyphens, (), [], ·, or other separators
        String txt = text;
        // Each time-unit pattern may take an optional leading bracket or separator and trailing
        // "ago" words. For example, "Ali · 5 dk önce" loses "· 5 dk önce" here, and the trailing
        // trim below turns "Ali " into "Ali".
        txt = txt.replaceAll("(?i)[(\\[·•\\-–—]?\\s*(?:\\d+|birkaç|biraz)\\s*(?:saniye|saniyeler|sn|second|seconds|sec)\\b\\.?[^\\w\\s]*\\s*(?:önce|ago)?[)\\]]?", "");
        txt = txt.replaceAll("(?i)[(\\[·•\\-–—]?\\s*\\d+\\s*(?:dakika|dk|min|minute|minutes)\\b\\.?[^\\w\\s]*\\s*(?:önce|ago)?[)\\]]?", "");
        txt = txt.replaceAll("(?i)[(\\[·•\\-–—]?\\s*\\d+\\s*(?:saat|saatler|hr|hour|hours)\\b\\.?[^\\w\\s]*\\s*(?:önce|ago)?[)\\]]?", "");
        txt = txt.replaceAll("(?i)[(\\[·•\\-–—]?\\s*\\d+\\s*(?:gün|gun|day|days)\\b\\.?[^\\w\\s]*\\s*(?:önce|ago)?[)\\]]?", "");
        // Catch simple timestamps like (38 sn) or (38 dk), dangling brackets left behind, etc.
        txt = txt.replaceAll("(?i)[(\\[·•\\-–—]?\\s*\\d+\\s*(?:sn|sec|s|dk|min|hr)\\b\\.?[)\\]]?", "");
        // Relative-time words that carry no number, in Turkish and English, are removed whole.
        txt = txt.replaceAll("(?i)[(\\[·•\\-–—]?\\s*(?:az\\s*önce|az\\s*once|just\\s*now|şimdi|simdi|birkaç\\s*saniye\\s*önce)[)\\]]?", "");

        // Remove bullet/dot separators (· or •) regardless of position
        txt = txt.replaceAll("[·•|]+", " ");

        // Normalize whitespace
        txt = txt.replaceAll("\\s+", " ");

        // Fix spaces before punctuation (e.g. "text ." -> "text.")
        txt = txt.replaceAll("\\s+([.,!?])", "$1");

        // Trim leftover edge dots, dashes, or symbols left after removal
        txt = txt.replaceAll("^[.,!?:;·•\\-–—\\s]+", "");
        // Only separators and spaces are trimmed at the end, so a message that ends in a real "."
        // or "!" keeps it.
        txt = txt.replaceAll("[·•\\-–—\\s]+$", "");

        return txt.trim();
    }

    public static void showMessageNotification(Context context, String senderName, String messageText, String senderIconUrl) {
        // Passes a null target, so the notification opens the messages page.
        showMessageNotification(context, senderName, messageText, senderIconUrl, null);
    }

    /** Özel hedef URL ile mesaj bildirimi; boşsa mesajlar sayfası açılır. */
    public static void showMessageNotification(Context context, String senderName, String messageText, String senderIconUrl, String targetUrl) {
        // Order matters: text is cleaned before the placeholder check, and defaults are filled in
        // afterwards. A sender or message that cleans down to empty therefore still gets a generic
        // notification instead of being dropped.
        if (context == null) return;
        if (!canShowMessages(context)) {
            android.util.Log.d(TAG, "Filtered out message notification per user preferences");
            return;
        }
        String sn = cleanNotificationText(senderName);
        String mt = cleanNotificationText(messageText);
        if (isBogusUiPlaceholder(sn, mt)) {
            android.util.Log.d(TAG, "Blocked UI placeholder/error from message notification: " + sn + " / " + mt);
            return;
        }

        // A missing sender or the bare app name becomes the generic title. Later steps test for
        // that title to skip the avatar lookup and the timestamp write.
        if (sn == null || sn.trim().isEmpty() || sn.equalsIgnoreCase("LifeInvader")) {
            sn = "Yeni Mesaj";
        }
        if (mt == null || mt.trim().isEmpty()) {
            mt = "Yeni bir mesajınız var!";
        }

        // The given URL is used when present; otherwise the sender name is looked up in the stored
        // user cache.
        String icon = senderIconUrl == null ? "" : senderIconUrl.trim();
        // Merkezi önbellek: intent'teki URL boş olsa bile gönderen adına göre aynı avatarı gösterir.
        if (icon.isEmpty() && !"Yeni Mesaj".equalsIgnoreCase(sn)) {
            icon = lookupCachedAvatarByName(context, sn);
        }

        // Genel "Yeni Mesaj" başlığı dışındaki mesajlar için son zaman damgası kaydedilir.
        long nowTs = System.currentTimeMillis();
        // The timestamp is written before the duplicate check below, so a suppressed repeat still
        // updates it. A failing preferences write is ignored and does not stop the notification.
        if (!"Yeni Mesaj".equalsIgnoreCase(sn)) {
            try {
                context.getSharedPreferences("lifeinvader_prefs", Context.MODE_PRIVATE)
                        .edit()
                        .putLong("last_rich_msg_ts", nowTs)
                        .apply();
            } catch (Exception ignored) {
            }
        }

        // Strict 8-second lock for rapid duplicate messages
        String messageSig = ("msg:" + sn + ":" + mt).toLowerCase(java.util.Locale.ROOT);
        // The signature is built after the defaults are applied and lowercased, so "ALI: Hi" and
        // "ali: hi" count as the same message. For example, a repeat at 5000 ms is dropped, and
        // one at 8000 ms or later is shown again.
        Long last = sRecentNotifications.get(messageSig);
        if (last != null && (nowTs - last) < 8000) {
            android.util.Log.d(TAG, "Suppressed rapid duplicate message within 8s: " + messageSig);
            return;
        }
        sRecentNotifications.put(messageSig, nowTs);

        String target = (targetUrl != null && !targetUrl.trim().isEmpty())
                ? targetUrl.trim()
                : "https://social.example/messages";
        // The application context is passed because delivery runs later on another thread and must
        // not hold an Activity.
        showNotificationInternal(context.getApplicationContext(), sn, mt, target, icon, false, true);
    }

    public static void showNotification(Context context, String title, String message, String targetUrl) {
        showNotification(context, title, message, targetUrl, null);
    }

    /**
     * Unlike the message path, this one checks only system permission up front. The user's
     * category filter runs after cleaning and defaults, so it sees the final text.
     */
    public static void showNotification(Context context, String title, String message, String targetUrl, String iconUrl) {
        if (context == null) return;
        if (!areSystemNotificationsAllowed(context)) return;

        String t = cleanNotificationText(title);
        String m = cleanNotificationText(message);

        if (isBogusUiPlaceholder(t, m)) {
            android.util.Log.d(TAG, "Blocked UI placeholder/error notification: " + t + " / " + m);
            return;
        }

        if (t == null || t.trim().isEmpty()) t = "LifeInvader";
        if (m == null || m.trim().isEmpty()) m = "Yeni bir bildiriminiz var!";

        // A false result from NotificationSettingsDialog.shouldShowNotification drops the
        // notification before it enters the duplicate map.
        if (!NotificationSettingsDialog.shouldShowNotification(context, t, m, targetUrl)) {
            android.util.Log.d(TAG, "Filtered out notification per user preferences: " + t + " - " + m);
            return;
        }

        // Strict message + title + targetUrl signature lock to prevent duplicates
        String generalSignature = ("notif:" + t + ":" + m + ":" + (targetUrl != null ? targetUrl : "")).toLowerCase(java.util.Locale.ROOT);
        long nowTs = System.currentTimeMillis();
        Long lastTime = sRecentNotifications.get(generalSignature);
        // 4-second strict window for general generic notifications
        if (lastTime != null && (nowTs - lastTime) < 4000) {
            android.util.Log.d(TAG, "Suppressed simultaneous duplicate notification within 4s: " + generalSignature);
            return;
        }
        sRecentNotifications.put(generalSignature, nowTs);

        showNotificationInternal(context.getApplicationContext(), t, m, targetUrl, iconUrl, false, false);
    }

    /**
     * Returns at once; failures inside the task are only logged and never reach the caller.
     */
    private static void showNotificationInternal(Context context, String title, String message, String targetUrl, String iconUrl, boolean isTest, boolean isRichStyle) {
        sNotifyExecutor.execute(() -> deliverNotification(context, title, message, targetUrl, iconUrl, isTest, isRichStyle));
    }

    /**
     * Runs on the executor thread. Any exception, including the SecurityException raised when the
     * notification permission is missing, is logged and the notification is silently skipped.
     */
    private static void deliverNotification(Context context, String title, String message, String targetUrl, String iconUrl, boolean isTest, boolean isRichStyle) {
        try {
            createNotificationChannel(context);
            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            if (notificationManager == null) return;

            String url = (targetUrl != null && !targetUrl.trim().isEmpty())
                    ? targetUrl.trim()
                    : "https://social.example/";

            // FLAG_UPDATE_CURRENT refreshes the extras of an existing PendingIntent with the same
            // request code, and FLAG_IMMUTABLE is required when targeting Android 12+.
            int flags = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;

            Intent openApp = new Intent(context, MainActivity.class);
            // CLEAR_TOP with SINGLE_TOP lets an already running MainActivity receive the intent
            // instead of stacking a new copy.
            openApp.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            openApp.setAction(Intent.ACTION_VIEW);
            openApp.setData(android.net.Uri.parse(url));
            openApp.putExtra(EXTRA_TARGET_URL, url);

            String finalTitle = (title == null || title.trim().isEmpty()) ? "LifeInvader" : title.trim();
            String finalMsg = (message == null || message.trim().isEmpty()) ? "Yeni bir bildiriminiz var!" : message.trim();

            // The same title, message and URL always give the same id. A repeat therefore replaces
            // the earlier notification instead of adding another, while different content gets its
            // own entry.
            int notifId;
            if (isTest) {
                notifId = 99999;
            } else {
                String contentToHash = finalTitle + "|" + finalMsg + "|" + url;
                int h = contentToHash.hashCode();
                // Clearing the sign bit makes the remainder non-negative. For example, h=123456
                // gives 123456%60000=3456, so the id is 5456, which stays clear of the fixed test
                // id.
                h = h & 0x7FFFFFFF;
                // Stable hash mapped into 2000..61999
                notifId = (h % 60000) + 2000;
            }

            // The notification id doubles as the request code, so each distinct notification keeps
            // its own PendingIntent and target URL instead of overwriting a shared one.
            PendingIntent pendingIntent = PendingIntent.getActivity(context, notifId, openApp, flags);

            // Default notification sound
            android.net.Uri notificationSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
            // The test path always plays sound; otherwise the user's sound preference decides.
            boolean soundEnabled = isTest || NotificationSettingsDialog.isSoundEnabled(context);

            // Large icon from the given URL; direct messages fall back to the default avatar.
            Bitmap largeIconBmp = null;
            if (iconUrl != null && !iconUrl.trim().isEmpty()) {
                largeIconBmp = downloadCircularBitmap(context, iconUrl);
            }
            // Only message notifications fall back to the default avatar; general ones simply show
            // no large icon.
            if (largeIconBmp == null && isRichStyle) {
                largeIconBmp = downloadCircularBitmap(context, "https://social.example/upload/photos/d-avatar.jpg");
            }

            NotificationCompat.Builder builder = new NotificationCompat.Builder(context, CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_notification)
                .setColor(Color.parseColor("#CE3643"))
                .setContentTitle(finalTitle)
                .setContentText(finalMsg)
                .setAutoCancel(true)
                .setPriority(NotificationCompat.PRIORITY_MAX)
                .setCategory(isRichStyle ? NotificationCompat.CATEGORY_MESSAGE : NotificationCompat.CATEGORY_SOCIAL)
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                .setWhen(System.currentTimeMillis())
                .setShowWhen(true)
                .setContentIntent(pendingIntent);

            // MessagingStyle shows the sender as a Person with the round avatar, while general
            // notifications use BigTextStyle so long text can expand.
            if (isRichStyle) {
                Person.Builder personBuilder = new Person.Builder().setName(finalTitle);
                if (largeIconBmp != null) {
                    personBuilder.setIcon(IconCompat.createWithBitmap(largeIconBmp));
                }
                Person sender = personBuilder.build();

                NotificationCompat.MessagingStyle messagingStyle = new NotificationCompat.MessagingStyle(sender)
                        .addMessage(finalMsg, System.currentTimeMillis(), sender);
                builder.setStyle(messagingStyle);
            } else {
                builder.setStyle(new NotificationCompat.BigTextStyle().bigText(finalMsg));
            }

            if (largeIconBmp != null) {
                builder.setLargeIcon(largeIconBmp);
            }

            // On Android 8+ the channel decides sound and vibration, so these builder settings act
            // mainly on older versions. setNotificationSilent keeps a notification quiet even on a
            // channel that has sound.
            if (soundEnabled) {
                builder.setSound(notificationSoundUri)
                       .setVibrate(new long[]{0, 250, 150, 250})
                       .setDefaults(Notification.DEFAULT_ALL);
            } else {
                builder.setNotificationSilent();
            }

            // The count is read from preferences maintained by updateBadgeCount; this method never
            // increments it.
            int unreadCount = getUnreadBadgeCount(context);
            if (unreadCount > 0) {
                builder.setNumber(unreadCount);
                builder.setBadgeIconType(NotificationCompat.BADGE_ICON_SMALL);
            }

            notificationManager.notify(notifId, builder.build());
            // The launcher badge is set only after a successful notify, and only for a positive
            // count.
            if (unreadCount > 0) {
                applyBadge(context, unreadCount);
            }
            android.util.Log.d(TAG, "Notification delivered [" + notifId + "]: " + finalTitle + " -> " + finalMsg);
        } catch (SecurityException e) {
            android.util.Log.e(TAG, "SecurityException: POST_NOTIFICATIONS permission not granted!", e);
        } catch (Exception e) {
            android.util.Log.e(TAG, "Error showing notification", e);
        }
    }

    /** Gönderen adına göre kayıtlı kullanıcı/avatar önbelleğinin anahtarı */
    private static final String PREF_NSM_USERS_JSON = "saved_nsm_users_json";

    /**
     * Expects stored JSON shaped as {"byName": {"<trimmed lowercase name>": {"avatar": "<url>"}}}.
     * Any missing level, missing preference or parse error yields "", which callers treat as no
     * avatar.
     */
    public static String lookupCachedAvatarByName(Context ctx, String senderName) {
        if (ctx == null || senderName == null || senderName.trim().isEmpty()) return "";
        try {
            SharedPreferences p =
                    ctx.getSharedPreferences("lifeinvader_prefs", Context.MODE_PRIVATE);
            String raw = p.getString(PREF_NSM_USERS_JSON, "");
            if (raw == null || raw.isEmpty()) return "";
            org.json.JSONObject root = new org.json.JSONObject(raw);
            org.json.JSONObject byName = root.optJSONObject("byName");
            if (byName == null) return "";
            String key = senderName.trim().toLowerCase(java.util.Locale.ROOT);
            org.json.JSONObject u = byName.optJSONObject(key);
            if (u == null) return "";
            return u.optString("avatar", "");
        } catch (Exception ignored) {
            return "";
        }
    }

    /**
     * A count of zero or less removes the badge. Launchers that ShortcutBadger cannot drive throw,
     * which is logged at debug level and ignored.
     */
    public static void applyBadge(Context context, int count) {
        try {
            if (count > 0) {
                me.leolin.shortcutbadger.ShortcutBadger.applyCount(context, count);
            } else {
                me.leolin.shortcutbadger.ShortcutBadger.removeCount(context);
            }
        } catch (Exception e) {
            android.util.Log.d(TAG, "ShortcutBadger not supported: " + e.getMessage());
        }
    }

    /**
     * Negative counts are stored as 0, so the stored value never goes below zero and a negative
     * request clears the badge. The write uses apply, so it is persisted in the background.
     */
    public static void updateBadgeCount(Context context, int count) {
        try {
            int safeCount = Math.max(0, count);
            context.getSharedPreferences("lifeinvader_prefs", Context.MODE_PRIVATE)
                    .edit()
                    .putInt("unread_msg_count", safeCount)
                    .apply();
            applyBadge(context, safeCount);
        } catch (Exception ignored) {}
    }

    public static void clearBadge(Context context) {
        updateBadgeCount(context, 0);
    }

    /**
     * Returns 0 when nothing has been stored or preferences cannot be read.
     */
    public static int getUnreadBadgeCount(Context context) {
        try {
            return context.getSharedPreferences("lifeinvader_prefs", Context.MODE_PRIVATE)
                    .getInt("unread_msg_count", 0);
        } catch (Exception ignored) {
            return 0;
        }
    }

    
    /**
     * For example, a 400x300 image gives size 300 and a target of 256. It is cropped to the centre
     * 300x300 square at x offset 50, scaled to 256x256, and drawn as a circle of radius 128. A
     * 64x64 image is scaled up to 128.
     */
    public static Bitmap getCircularBitmap(Bitmap bitmap) {
        try {
            int size = Math.min(bitmap.getWidth(), bitmap.getHeight());
            if (size <= 0) return bitmap;
            
            // Clamp the output size to 128..256px
            int targetSize = Math.max(size, 128);
            targetSize = Math.min(targetSize, 256);

            // A non-square image is cropped to its centre square first, so it is not stretched.
            Bitmap square = bitmap.getWidth() == bitmap.getHeight() ? bitmap
                    : Bitmap.createBitmap(bitmap, (bitmap.getWidth() - size) / 2, (bitmap.getHeight() - size) / 2, size, size);
            Bitmap finalMap;
            if (square.getWidth() != targetSize || square.getHeight() != targetSize) {
                finalMap = Bitmap.createScaledBitmap(square, targetSize, targetSize, true);
            } else {
                finalMap = square;
            }

            // ARGB_8888 starts fully transparent, so the corners outside the drawn circle stay
            // transparent.
            Bitmap output = Bitmap.createBitmap(targetSize, targetSize, Bitmap.Config.ARGB_8888);
            android.graphics.Canvas canvas = new android.graphics.Canvas(output);
            
            final Paint paint = new Paint();
            // The shader fills the circle with the scaled image's own pixels; CLAMP only matters
            // at the edge, since image and circle share the same size.
            final android.graphics.Shader shader = new android.graphics.BitmapShader(finalMap, android.graphics.Shader.TileMode.CLAMP, android.graphics.Shader.TileMode.CLAMP);
            paint.setAntiAlias(true);
            paint.setShader(shader);
            
            float radius = targetSize / 2f;
            canvas.drawCircle(radius, radius, radius, paint);
            
            return output;
        } catch (Exception e) {
            // On any drawing error the caller gets the undecorated original and not null.
            return bitmap;
        }
    }

    /**
     * Returns null for blank, data: or javascript: input, for a failed request or undecodable
     * body, and for any exception. It does network I/O, so it is only called from the executor
     * thread.
     */
    public static Bitmap downloadCircularBitmap(Context context, String urlStr) {
        if (urlStr == null || urlStr.trim().isEmpty()) return null;
        try {
            urlStr = urlStr.trim();
            if (urlStr.startsWith("data:") || urlStr.startsWith("javascript:")) return null;

            // Resolve protocol-relative and relative URLs against the site
            if (urlStr.startsWith("//")) {
                urlStr = "https:" + urlStr;
            } else if (!urlStr.startsWith("http://") && !urlStr.startsWith("https://")) {
                urlStr = "https://social.example" + (urlStr.startsWith("/") ? "" : "/") + urlStr;
            }

            // The cache is keyed by the resolved URL, so relative and absolute forms of one avatar
            // share an entry. A recycled bitmap is ignored and fetched again.
            synchronized (sAvatarCache) {
                Bitmap cached = sAvatarCache.get(urlStr);
                if (cached != null && !cached.isRecycled()) return cached;
            }

            String ck = null;
            String ua = "Mozilla/5.0 (Linux; Android 13) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/128.0.0.0 Mobile Safari/537.36";
            try {
                if (context != null) {
                    SharedPreferences p = context.getSharedPreferences("lifeinvader_prefs", Context.MODE_PRIVATE);
                    ck = p.getString("saved_cookies", "");
                    ua = p.getString("web_user_agent", ua);
                }
            } catch (Exception ignored) {}

            okhttp3.Request.Builder b = new okhttp3.Request.Builder()
                    .url(urlStr)
                    .header("User-Agent", ua)
                    .header("Referer", "https://social.example/");
            // Stored cookies are attached only when the first host is the site's own domain.
            if (ck != null && !ck.isEmpty() && isSiteHost(android.net.Uri.parse(urlStr).getHost())) {
                b.header("Cookie", ck);
            }
            
            // Both the response and its stream are closed by try-with-resources, which frees the
            // connection even on early returns.
            try (okhttp3.Response r = sAvatarHttpClient.newCall(b.build()).execute()) {
                if (!r.isSuccessful() || r.body() == null) {
                    return null;
                }
                try (java.io.InputStream is = r.body().byteStream()) {
                    Bitmap bmp = BitmapFactory.decodeStream(is);
                    if (bmp == null) {
                        return null;
                    }
                    // Only the rounded result is cached, so cache hits need no further processing.
                    Bitmap circ = getCircularBitmap(bmp);
                    if (circ != null) {
                        synchronized (sAvatarCache) {
                            sAvatarCache.put(urlStr, circ);
                        }
                    }
                    return circ;
                }
            }
        } catch (Exception e) {
            android.util.Log.d(TAG, "Failed to download avatar: " + urlStr);
        }
        return null;
    }

    /**
     * Matches the site domain or any subdomain of it. The required leading dot means a host that
     * merely ends with the same letters does not match.
     */
    private static boolean isSiteHost(String host) {
        if (host == null) return false;
        String h = host.toLowerCase(java.util.Locale.ROOT);
        return h.equals("social.example") || h.endsWith(".social.example");
    }

    /**
     * A network interceptor runs for every request actually sent, including those that follow
     * redirects. A redirect to another host therefore loses the Cookie header. The 5-second
     * timeouts limit how long one delivery can keep an executor thread busy.
     */
    private static final okhttp3.OkHttpClient sAvatarHttpClient = new okhttp3.OkHttpClient.Builder()
            .addNetworkInterceptor(chain -> {
                okhttp3.Request req = chain.request();
                if (req.header("Cookie") != null && !isSiteHost(req.url().host())) {
                    req = req.newBuilder().removeHeader("Cookie").build();
                }
                return chain.proceed(req);
            })
            .connectTimeout(5, java.util.concurrent.TimeUnit.SECONDS)
            .readTimeout(5, java.util.concurrent.TimeUnit.SECONDS)
            .followRedirects(true)
            .followSslRedirects(true)
            .retryOnConnectionFailure(true)
            .build();

    /**
     * Both conditions must hold; the user's message preference is checked first.
     */
    public static boolean canShowMessages(Context context) {
        return NotificationSettingsDialog.isMessageEnabled(context) && areSystemNotificationsAllowed(context);
    }

    /**
     * The app-wide switch is checked first. A channel that does not exist yet returns null and is
     * treated as allowed, since it is created when the notification is posted.
     */
    public static boolean areSystemNotificationsAllowed(Context context) {
        if (context == null) return false;
        
        NotificationManagerCompat manager = NotificationManagerCompat.from(context);
        if (!manager.areNotificationsEnabled()) {
            return false;
        }

        // Also validate specific channel importance (if user turned channel off in Settings)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            if (nm != null) {
                NotificationChannel channel = nm.getNotificationChannel(CHANNEL_ID);
                if (channel != null && channel.getImportance() == NotificationManager.IMPORTANCE_NONE) {
                    return false;
                }
            }
        }
        return true;
    }
}
