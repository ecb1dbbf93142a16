package com.welmedor.lifeinvader;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ServiceInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;
import android.webkit.CookieManager;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.NotificationCompat;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * Foreground service that keeps background notification checks alive while the app
 * is not in the foreground: a native socket client, a lightweight headless /messages
 * WebView and a periodic poll.
 */
public class NotificationForegroundService extends Service {

    private static volatile NotificationForegroundService sInstance;

    public static final String CHANNEL_ID = "lifeinvader_fg_service_channel";
    public static final int NOTIFICATION_ID = 9999;
    public static final String PREF_FG_SERVICE = "pref_fg_service_enabled";

    private static final String TAG = "LifeInvaderFgService";
    private static final String HEADLESS_MESSAGES_URL = "https://portal.example//messages";
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    @Nullable private ScheduledExecutorService mExecutor;
    @Nullable private LifeInvaderSocketClient mSocketClient;
    @Nullable private WebView mHeadlessWebView;
    private volatile boolean mHeadlessBridgeActive = false;
    private volatile boolean mForceUnreadScrape = false;
    private volatile long mLastHeadlessStartMs = 0L;

    /**
     * Starting may throw where background service starts are restricted; failures are only logged.
     */
    public static void start(@Nullable Context context) {
        try {
            if (context == null) return;
            if (!isEnabled(context)) return;
            Intent intent = new Intent(context.getApplicationContext(), NotificationForegroundService.class);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                context.getApplicationContext().startForegroundService(intent);
            } else {
                context.getApplicationContext().startService(intent);
            }
        } catch (Exception e) {
            Log.e(TAG, "Failed to start NotificationForegroundService", e);
        }
    }

    public static void stop(@Nullable Context context) {
        if (context == null) return;
        try {
            Intent intent = new Intent(context.getApplicationContext(), NotificationForegroundService.class);
            context.getApplicationContext().stopService(intent);
        } catch (Exception e) {
            Log.e(TAG, "Failed to stop NotificationForegroundService", e);
        }
    }

    public static boolean isEnabled(@NonNull Context context) {
        // The service counts as enabled when the preference has never been set.
        return context.getSharedPreferences("lifeinvader_prefs", MODE_PRIVATE)
                .getBoolean(PREF_FG_SERVICE, true);
    }

    public static boolean isRealtimeChannelActive() {
        NotificationForegroundService instance = sInstance;
        if (instance == null) return false;
        // True if either the headless bridge or the native socket is usable.
        return (instance.mHeadlessBridgeActive && instance.mHeadlessWebView != null)
                || (instance.mSocketClient != null && instance.mSocketClient.isSocketIoConnected());
    }

    /** Called from MainActivity.onCreate — ensures the service runs and removes the headless WebView. */
    public static void onMainActivityCreated(@Nullable Context context) {
        start(context);
        NotificationForegroundService instance = sInstance;
        if (instance != null) {
            // WebView calls must run on the main thread, hence the post. If the service has not
            // been created yet, sInstance is null and nothing is removed.
            instance.mMainHandler.post(instance::destroyHeadlessWebView);
        }
    }

    /** Called when the app comes to the foreground — stops the native socket and removes the headless WebView. */
    public static void onAppForegrounded(@Nullable Context context) {
        start(context);
        NotificationForegroundService instance = sInstance;
        if (instance != null) {
            if (instance.mSocketClient != null) instance.mSocketClient.stop();
            instance.mMainHandler.post(instance::destroyHeadlessWebView);
        }
    }

    /** Called when the app goes to the background — starts the background socket and, if missing, the headless WebView. */
    public static void onAppBackgrounded(@Nullable Context context) {
        start(context);
        // The delay lets a quick return to the app cancel the background startup, since the
        // foreground check runs when the delay ends.
        new Handler(Looper.getMainLooper()).postDelayed(() -> {
            if (MainActivity.isAppInForeground()) return;
            NotificationForegroundService instance = sInstance;
            if (instance != null) {
                instance.ensureBackgroundSocketStarted();
                if (instance.mHeadlessWebView == null) instance.startHeadlessWebView("app_backgrounded_nsm", false);
            }
        }, 1800L);
    }

    /** Called when MainActivity is destroyed — starts the lightweight /messages headless WebView. */
    public static void onMainActivityDestroyed(@Nullable Context context) {
        start(context);
        new Handler(Looper.getMainLooper()).postDelayed(() -> {
            if (MainActivity.isAppInForeground()) return;
            NotificationForegroundService instance = sInstance;
            if (instance != null) {
                instance.ensureBackgroundSocketStarted();
                instance.startHeadlessWebView("closed_app_nsm", false);
            }
        }, 1200L);
    }

    public static void onSocketSpecUpdated(@Nullable Context context) {
        NotificationForegroundService instance = sInstance;
        // Spec updates are passed on only while the app is in the background.
        if (instance != null && instance.mSocketClient != null && !MainActivity.isAppInForeground()) {
            instance.mSocketClient.notifySpecUpdated();
        }
    }

    public static void onNativeSocketConnected(@Nullable Context context) {
        // Intentionally empty.
    }

    public static void requestHeadlessSupport(@Nullable Context context, @NonNull String reason) {
        if (context == null || MainActivity.isAppInForeground()) return;
        start(context);
        new Handler(Looper.getMainLooper()).postDelayed(() -> {
            NotificationForegroundService instance = sInstance;
            if (instance != null && !MainActivity.isAppInForeground()) {
                instance.startHeadlessWebView(reason, false);
            }
        }, 400L);
    }

    /** Zeki bildirim geldiğinde unread kontrolünü zorla + gerekirse lightweight headless WebView closed app scrape için ayağa kaldır. */
    public static void resolveRichUnreadMessages(@Nullable Context context, int unreadCount) {
        if (context == null || MainActivity.isAppInForeground()) return;
        Context appCtx = context.getApplicationContext();
        final long signalTs = System.currentTimeMillis();
        start(appCtx);
        // The short delay only applies when a WebView already exists, because then only a flag
        // needs to be set. Otherwise sInstance may still be null right after start(), so the
        // longer wait gives the service time to come up.
        long delay = sInstance != null && sInstance.mHeadlessWebView != null ? 350L : 900L;
        new Handler(Looper.getMainLooper()).postDelayed(() -> {
            if (MainActivity.isAppInForeground()) return;
            long lastRichTs = appCtx.getSharedPreferences("lifeinvader_prefs", MODE_PRIVATE)
                    .getLong("last_rich_msg_ts", 0L);
            // Worked example: with a signal at 10000 ms, a stored last_rich_msg_ts of 9600 skips
            // the check, and 9400 lets it run. The 500 ms slack covers a /messages reply recorded
            // just before the signal timestamp was taken.
            if (lastRichTs >= signalTs - 500L) return; // Sinyal sonrası gelen /messages yanıtı zaten bu çağrıyı gereksiz kılıyor.
            NotificationForegroundService instance = sInstance;
            if (instance == null) return;
            instance.mForceUnreadScrape = true;
            // If the bridge is already running, the scrape is re-triggered in place instead of
            // loading a new page. resumeTimers affects every WebView in the process.
            if (instance.mHeadlessWebView != null && instance.mHeadlessBridgeActive) {
                instance.mHeadlessWebView.resumeTimers();
                instance.mHeadlessWebView.evaluateJavascript(
                        "window.__liForceCheckUnread = true; if (typeof window.__liTriggerNsmScrape === 'function') window.__liTriggerNsmScrape(false);",
                        null);
            } else {
                instance.startHeadlessWebView("resolve_unread_" + unreadCount, true);
            }
        }, delay);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        sInstance = this;
        createNotificationChannel();
        startForegroundCompat();
        mSocketClient = new LifeInvaderSocketClient(getApplicationContext());
        startPolling();
        if (!MainActivity.isAppInForeground()) {
            ensureBackgroundSocketStarted();
            mMainHandler.postDelayed(() -> {
                if (!MainActivity.isAppInForeground() && mHeadlessWebView == null) {
                    startHeadlessWebView("service_create_nsm", false);
                }
            }, 1800L);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // onStartCommand can reach an existing instance, so the instance is registered again here.
        sInstance = this;
        // When the preference is off the service stops itself, and START_NOT_STICKY keeps the
        // system from recreating it.
        if (!isEnabled(this)) {
            stopSelf();
            return START_NOT_STICKY;
        }
        createNotificationChannel();
        // On O and later a service started with startForegroundService must call startForeground
        // promptly, so this repeats on every start command.
        startForegroundCompat();
        if (mSocketClient == null) mSocketClient = new LifeInvaderSocketClient(getApplicationContext());
        startPolling();
        if (!MainActivity.isAppInForeground()) {
            ensureBackgroundSocketStarted();
            mMainHandler.postDelayed(() -> {
                if (!MainActivity.isAppInForeground() && mHeadlessWebView == null) {
                    startHeadlessWebView("service_start_nsm", false);
                }
            }, 1800L);
        }
        // START_STICKY asks the system to recreate the service after it is killed.
        return START_STICKY;
    }

    private void ensureBackgroundSocketStarted() {
        // The native socket is never started while the app is in the foreground.
        if (MainActivity.isAppInForeground()) return;
        if (mSocketClient == null) mSocketClient = new LifeInvaderSocketClient(getApplicationContext());
        mSocketClient.start();
    }

    private void startHeadlessWebView(@NonNull String reason, boolean forceScrapeUnread) {
        if (MainActivity.isAppInForeground()) {
            destroyHeadlessWebView();
            return;
        }
        if (forceScrapeUnread) mForceUnreadScrape = true;
        if (mHeadlessWebView != null) {
            if (forceScrapeUnread && mHeadlessBridgeActive) {
                mHeadlessWebView.resumeTimers();
                mHeadlessWebView.evaluateJavascript(
                        "window.__liForceCheckUnread = true; if (typeof window.__liTriggerNsmScrape === 'function') window.__liTriggerNsmScrape(false);",
                        null);
            }
            return;
        }
        long now = System.currentTimeMillis();
        // Non-forced starts are throttled to one per 12 s. With a last start at 100000 and now at
        // 110000, the call returns; forced calls skip the throttle.
        if (!forceScrapeUnread && now - mLastHeadlessStartMs < 12000L) return;
        SharedPreferences sp = getSharedPreferences("lifeinvader_prefs", MODE_PRIVATE);
        String cookies = sp.getString("saved_cookies", "");
        // Only start when a logged-in session cookie is present.
        if (cookies == null || !(cookies.contains("user_id")
                || cookies.contains("access")
                || cookies.contains("wid"))) {
            return;
        }
        // The throttle timestamp is set only after the cookie check passes, so a missing session
        // does not use up the window. A creation that fails below still counts toward it.
        mLastHeadlessStartMs = now;
        try {
            Log.d(TAG, "Starting lightweight headless /messages WebView (" + reason + ")");
            WebView wv = new WebView(getApplicationContext());
            WebSettings ws = wv.getSettings();
            ws.setJavaScriptEnabled(true);
            ws.setDomStorageEnabled(true);
            ws.setDatabaseEnabled(true);
            ws.setLoadsImagesAutomatically(false);
            ws.setBlockNetworkImage(true);
            ws.setMediaPlaybackRequiresUserGesture(false);
            ws.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);

            String savedUa = sp.getString("web_user_agent", "");
            // Without a saved user agent, "; wv" and "Version/4.0 " are removed from the default
            // WebView string.
            if (savedUa != null && !savedUa.isEmpty()) ws.setUserAgentString(savedUa);
            else ws.setUserAgentString(ws.getUserAgentString().replace("; wv", "").replace("Version/4.0 ", ""));

            CookieManager cm = CookieManager.getInstance();
            cm.setAcceptCookie(true);
            cm.setAcceptThirdPartyCookies(wv, true);
            wv.addJavascriptInterface(new WebAppInterface(getApplicationContext()), "AndroidBridge");
            wv.setWebViewClient(new WebViewClient() {
                @Override
                public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                    if (request != null && request.isForMainFrame() && request.getUrl() != null) {
                        String host = request.getUrl().getHost();
                        // Returning true cancels main-frame navigation to any non-portal host.
                        // Subframe requests and URLs without a host are allowed through.
                        if (host != null && !isPortalHost(host)) return true;
                    }
                    return false;
                }
                @Override public void onPageStarted(WebView view, String url, Bitmap favicon) {
                    injectHeadlessScriptsIfValid(view, url, false);
                }
                @Override public void onPageCommitVisible(WebView view, String url) {
                    injectHeadlessScriptsIfValid(view, url, false);
                }
                @Override public void onPageFinished(WebView view, String url) {
                    injectHeadlessScriptsIfValid(view, url, true);
                }
            });
            // Resumes this view and the process-wide timers so page scripts run even if they were
            // paused earlier.
            wv.onResume();
            wv.resumeTimers();
            // The field is assigned before loadUrl so page callbacks and later callers see the
            // instance. The catch block relies on it to tear down a half-built view.
            mHeadlessWebView = wv;
            wv.loadUrl(HEADLESS_MESSAGES_URL);
        } catch (Exception e) {
            Log.e(TAG, "Failed to create headless WebView", e);
            destroyHeadlessWebView();
        }
    }

    private void injectHeadlessScriptsIfValid(@Nullable WebView view, @Nullable String url, boolean includeBridge) {
        if (view == null || url == null) return;
        if (MainActivity.isAppInForeground()) {
            destroyHeadlessWebView();
            return;
        }
        try {
            android.net.Uri uri = android.net.Uri.parse(url);
            String host = uri.getHost();
            // The path is lowercased so the checks below ignore case; a missing path is treated as
            // "/".
            String path = (uri.getPath() != null) ? uri.getPath().toLowerCase(java.util.Locale.ROOT) : "/";
            if (host == null || !isPortalHost(host)) return;
            // Landing on a welcome, login or account-center path tears the view down. The poll can
            // recreate it only after the 12 s throttle and the cookie check.
            if (path.contains("/welcome") || path.contains("/login") || path.contains("/account-center")) {
                mHeadlessBridgeActive = false;
                destroyHeadlessWebView();
                return;
            }
            String preFlags = "window.__liSilentHeadless = true;" +
                    (mForceUnreadScrape ? "window.__liForceCheckUnread = true;" : "");
            view.evaluateJavascript(preFlags, null);
            view.evaluateJavascript(MainActivity.buildSocketFixJs(), null);
            if (includeBridge) {
                // The bridge counts as active only once the page has finished loading.
                // onPageStarted and onPageCommitVisible inject just the flags and the socket fix.
                mHeadlessBridgeActive = true;
                view.evaluateJavascript(MainActivity.buildNotificationBridgeJs(false), null);
                // The force flag is consumed here, after preFlags has already passed it to the
                // page. A forced scrape therefore applies to one finished load only.
                mForceUnreadScrape = false;
            }
        } catch (Exception ignored) {}
    }

    private static boolean isPortalHost(@Nullable String host) {
        if (host == null) return false;
        String h = host.toLowerCase(java.util.Locale.ROOT);
        // Matches the exact host or a subdomain. "x.portal.example" matches; "xportal.example"
        // does not, because of the leading dot.
        return h.equals("portal.example") || h.endsWith(".portal.example");
    }

    private void destroyHeadlessWebView() {
        // Both flags are reset even when no WebView exists.
        mHeadlessBridgeActive = false;
        mForceUnreadScrape = false;
        if (mHeadlessWebView != null) {
            try {
                mHeadlessWebView.stopLoading();
                // Loading about:blank before destroy stops the current page's scripts first.
                mHeadlessWebView.loadUrl("about:blank");
                mHeadlessWebView.destroy();
            } catch (Exception ignored) {}
            mHeadlessWebView = null;
        }
    }

    private void startForegroundCompat() {
        try {
            Notification notification = buildForegroundNotification();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // From Q on, the service type is passed explicitly and must match the type
                // declared for the service.
                startForeground(NOTIFICATION_ID, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC);
            } else {
                startForeground(NOTIFICATION_ID, notification);
            }
        } catch (Exception e) {
            Log.e(TAG, "Error in startForegroundCompat", e);
        }
    }

    private void startPolling() {
        // Both onCreate and onStartCommand call this, so only one live executor is ever kept.
        if (mExecutor != null && !mExecutor.isShutdown()) return;
        mExecutor = Executors.newSingleThreadScheduledExecutor();
        // Starts after 3 s, then runs 7 s after each run ends. This runs on the executor thread,
        // so WebView work is posted to the main handler.
        mExecutor.scheduleWithFixedDelay(() -> {
            try {
                if (!MainActivity.isAppInForeground()) {
                    ensureBackgroundSocketStarted();
                    if (mHeadlessWebView == null) {
                        mMainHandler.post(() -> {
                            // Foreground state and the field are checked again on the main thread,
                            // since either can change between the post and its execution.
                            if (!MainActivity.isAppInForeground() && mHeadlessWebView == null) {
                                startHeadlessWebView("poll_keepalive_nsm", false);
                            }
                        });
                    }
                    AlarmReceiver.checkNotifications(getApplicationContext());
                }
            } catch (Exception e) {
                Log.e(TAG, "Error in fg service poll", e);
            }
        }, 3, 7, TimeUnit.SECONDS);
    }

    private void stopPolling() {
        if (mExecutor != null) {
            // shutdownNow interrupts a poll in progress; nulling the field lets startPolling
            // create a fresh executor.
            mExecutor.shutdownNow();
            mExecutor = null;
        }
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
        // Keep the background socket and check loop going after the task is removed.
        Log.d(TAG, "Task removed, ensuring background socket & check continue...");
        AlarmReceiver.scheduleNext(this);
        ensureBackgroundSocketStarted();

        // Restart the service after a short delay.
        if (isEnabled(this)) {
            try {
                Intent restartIntent = new Intent(getApplicationContext(), NotificationForegroundService.class);
                PendingIntent pendingIntent;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    // A fixed request code with FLAG_UPDATE_CURRENT means repeated task removals
                    // replace the pending restart instead of adding more. FLAG_IMMUTABLE is
                    // required on S and later.
                    pendingIntent = PendingIntent.getForegroundService(this, 1, restartIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
                } else {
                    pendingIntent = PendingIntent.getService(this, 1, restartIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
                }
                android.app.AlarmManager am = (android.app.AlarmManager) getSystemService(ALARM_SERVICE);
                if (am != null) {
                    long triggerAt = System.currentTimeMillis() + 1000;
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                        // From S on, exact alarms need permission; without it an inexact alarm is
                        // used, which may fire later than one second.
                        if (am.canScheduleExactAlarms()) {
                            am.setExactAndAllowWhileIdle(android.app.AlarmManager.RTC_WAKEUP, triggerAt, pendingIntent);
                        } else {
                            am.setAndAllowWhileIdle(android.app.AlarmManager.RTC_WAKEUP, triggerAt, pendingIntent);
                        }
                    } else {
                        am.setExactAndAllowWhileIdle(android.app.AlarmManager.RTC_WAKEUP, triggerAt, pendingIntent);
                    }
                }
            } catch (Exception e) {
                Log.e(TAG, "Failed to schedule restart on task removed", e);
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Clears the reference only if it still points at this instance, so a newer instance is
        // never unregistered.
        if (sInstance == this) sInstance = null;
        stopPolling();
        if (mSocketClient != null) { mSocketClient.stop(); mSocketClient = null; }
        // The WebView is destroyed on the main thread after onDestroy has returned.
        mMainHandler.post(this::destroyHeadlessWebView);
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not supported.
        return null;
    }

    private void createNotificationChannel() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Creating a channel that already exists is harmless; an existing channel keeps its
            // user-set importance.
            NotificationChannel channel = new NotificationChannel(
                    CHANNEL_ID,
                    "Arka Plan Bildirim Servisi",
                    NotificationManager.IMPORTANCE_LOW
            );
            channel.setDescription("LifeInvader kapalıyken bildirimleri ve mesajları anlık takip eder.");
            channel.setShowBadge(false);
            channel.enableVibration(false);
            channel.setSound(null, null);
            NotificationManager manager = getSystemService(NotificationManager.class);
            if (manager != null) {
                manager.createNotificationChannel(channel);
            }
        }
    }

    private Notification buildForegroundNotification() {
        Intent intent = new Intent(this, MainActivity.class);
        PendingIntent pendingIntent = PendingIntent.getActivity(
                this,
                0,
                intent,
                PendingIntent.FLAG_IMMUTABLE
        );

        return new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_notification)
                .setColor(Color.parseColor("#CE3643"))
                .setContentTitle("LifeInvader")
                .setContentText("Bildirim ve mesaj takibi devrede")
                .setPriority(NotificationCompat.PRIORITY_LOW)
                .setOngoing(true)
                .setContentIntent(pendingIntent)
                .build();
    }
}
