// Stand-in for Flurry analytics (not the real SDK): keeps sessions and events in a plain local record and logs each call.
package com.flurry.android;

import android.content.Context;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public final class FlurryAgent {
    private static final String TAG = "FlurryAgent";

    private static String apiKey;
    private static String userId;
    private static boolean sessionOpen;
    private static final List<String> events = new ArrayList<>();

    private FlurryAgent() {
    }

    public static synchronized void init(Context context, String key) {
        apiKey = key;
        Log.i(TAG, "init " + key);
    }

    public static synchronized void onStartSession(Context context) {
        sessionOpen = true;
        Log.i(TAG, "onStartSession user=" + userId);
    }

    public static synchronized void onEndSession(Context context) {
        sessionOpen = false;
        Log.i(TAG, "onEndSession user=" + userId);
    }

    public static synchronized void setUserId(String id) {
        userId = id;
        Log.i(TAG, "setUserId " + id);
    }

    public static FlurryEventRecordStatus logEvent(String id) {
        return record(id, null, false);
    }

    public static FlurryEventRecordStatus logEvent(String id, boolean timed) {
        return record(id, null, timed);
    }

    public static FlurryEventRecordStatus logEvent(String id, Map<String, String> params, boolean timed) {
        return record(id, params, timed);
    }

    private static synchronized FlurryEventRecordStatus record(String id, Map<String, String> params, boolean timed) {
        String line = "logEvent " + id + " " + (params == null ? "{}" : params) + " timed=" + timed;
        Log.i(TAG, line);
        if (apiKey == null) {
            return FlurryEventRecordStatus.FAILED;
        }
        events.add(line);
        return FlurryEventRecordStatus.RECORDED;
    }
}
