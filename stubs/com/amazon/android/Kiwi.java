// Stand-in for Amazon's Kiwi DRM licence check (not the real SDK): the licence is always refused, so a checked activity is finished.
package com.amazon.android;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.util.Log;

public final class Kiwi {
    private static final String TAG = "Kiwi";

    private Kiwi() {
    }

    public static void onCreate(Activity activity, boolean checkLicense) {
        if (!checkLicense) {
            return;
        }
        Log.w(TAG, "licence refused for " + activity.getClass().getName());
        activity.finish();
    }

    public static boolean onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        return false;
    }

    public static Dialog onCreateDialog(Activity activity, int id) {
        return null;
    }

    public static void onDestroy(Activity activity) {
    }

    public static void onPause(Activity activity) {
    }

    public static void onResume(Activity activity) {
    }

    public static void onStart(Activity activity) {
    }

    public static void onStop(Activity activity) {
    }
}
