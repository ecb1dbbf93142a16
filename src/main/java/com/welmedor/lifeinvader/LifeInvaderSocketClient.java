package com.welmedor.lifeinvader;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import org.json.JSONObject;

import java.net.URLEncoder;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import io.socket.client.IO;
import io.socket.client.Socket;

/**
 * The native real-time channel: connects to the site's Socket.IO server with the spec a page
 * handed over (saved_socket_spec) and turns its events into checks while the app is in the
 * background.
 */
public class LifeInvaderSocketClient {

    private static final String TAG = "LifeInvaderSocket";
    private static final String PREFS_NAME = "lifeinvader_prefs";

    private static final Pattern MESSAGES_LINK = Pattern.compile(
            "(?is)<a\\b[^>]*href=[\"'][^\"']*/messages[\"'][^>]*>(.*?)</a>");
    private static final Pattern UPDATE_BADGE = Pattern.compile(
            "(?is)<(\\w+)[^>]*class=[\"'][^\"']*new-update-alert[^\"']*[\"'][^>]*>(.*?)</\\1>");

    private final Context mContext;
    private Socket mSocket;
    private String mSpecInUse;
    // Asked once until the next stop(): the request starts the service, whose start calls start() again.
    private boolean mHeadlessRequested;

    public LifeInvaderSocketClient(Context context) {
        mContext = context.getApplicationContext();
    }

    /** Connects with the stored spec; without a spec or a session it asks for the page-based channel. */
    public synchronized void start() {
        if (isSocketIoConnected()) return;
        SharedPreferences prefs = mContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        String spec = prefs.getString("saved_socket_spec", "");
        String cookies = prefs.getString("saved_cookies", "");
        if (spec.isEmpty() || !AlarmReceiver.isValidSessionCookie(cookies)) {
            if (!mHeadlessRequested) {
                mHeadlessRequested = true;
                NotificationForegroundService.requestHeadlessSupport(mContext, "socket_no_spec");
            }
            return;
        }
        stop();
        try {
            JSONObject json = new JSONObject(spec);
            IO.Options options = new IO.Options();
            options.path = json.optString("path", "/socket.io");
            options.auth = toMap(json.optJSONObject("auth"));
            StringBuilder query = new StringBuilder();
            for (Map.Entry<String, String> e : toMap(json.optJSONObject("query")).entrySet()) {
                if (query.length() > 0) query.append('&');
                query.append(URLEncoder.encode(e.getKey(), "UTF-8")).append('=').append(URLEncoder.encode(e.getValue(), "UTF-8"));
            }
            if (query.length() > 0) options.query = query.toString();
            Map<String, List<String>> headers = new HashMap<>();
            headers.put("Cookie", Collections.singletonList(cookies));
            String userAgent = prefs.getString("web_user_agent", "");
            if (!userAgent.isEmpty()) headers.put("User-Agent", Collections.singletonList(userAgent));
            options.extraHeaders = headers;

            Socket socket = IO.socket(json.getString("url"), options);
            socket.on(Socket.EVENT_CONNECT, args -> NotificationForegroundService.onNativeSocketConnected(mContext));
            socket.on("new_message", args -> {
                if (!MainActivity.isAppInForeground()) AlarmReceiver.dispatchUnreadMessageCheckOrFallback(mContext, 1);
            });
            socket.on("new_notification", args -> {
                if (!MainActivity.isAppInForeground()) new Thread(() -> AlarmReceiver.checkNotifications(mContext)).start();
            });
            mSocket = socket;
            mSpecInUse = spec;
            socket.connect();
        } catch (Exception e) {
            Log.e(TAG, "Could not open the native socket", e);
        }
    }

    public synchronized void stop() {
        if (mSocket != null) {
            mSocket.off();
            mSocket.disconnect();
            mSocket = null;
        }
        mSpecInUse = null;
        mHeadlessRequested = false;
    }

    public synchronized boolean isSocketIoConnected() {
        return mSocket != null && mSocket.connected();
    }

    /** Reconnects when the stored spec differs from the one in use. */
    public synchronized void notifySpecUpdated() {
        String spec = mContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).getString("saved_socket_spec", "");
        if (!spec.equals(mSpecInUse)) {
            stop();
            start();
        }
    }

    /**
     * The unread count in the new-update-alert badge of the header's messages link: 0 when the link
     * has no badge or an empty one, -1 for no page or a page without that link.
     */
    public static int parseHeaderUnreadMessagesCount(String html) {
        if (html == null || html.isEmpty()) return -1;
        Matcher link = MESSAGES_LINK.matcher(html);
        if (!link.find()) return -1;
        Matcher badge = UPDATE_BADGE.matcher(link.group(1));
        if (!badge.find()) return 0;
        String digits = badge.group(2).replaceAll("\\D", "");
        return digits.isEmpty() ? 0 : Integer.parseInt(digits);
    }

    private static Map<String, String> toMap(JSONObject json) {
        Map<String, String> map = new HashMap<>();
        if (json == null) return map;
        for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
            String key = keys.next();
            map.put(key, json.optString(key));
        }
        return map;
    }
}
