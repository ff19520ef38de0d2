// Stand-in for GameCircle's client (not the real SDK): initialize makes a client and reports it ready on the main thread.
package com.amazon.ags.api;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.EnumSet;

public class AmazonGamesClient {
    private static final String TAG = "AmazonGamesClient";
    private static AmazonGamesClient current;

    private final EnumSet<AmazonGamesFeature> features;

    private AmazonGamesClient(EnumSet<AmazonGamesFeature> features) {
        this.features = features == null
                ? EnumSet.noneOf(AmazonGamesFeature.class)
                : EnumSet.copyOf(features);
    }

    public static void initialize(Activity activity, final AmazonGamesCallback callback,
            EnumSet<AmazonGamesFeature> features) {
        final AmazonGamesClient client = new AmazonGamesClient(features);
        current = client;
        Log.d(TAG, "initialize features=" + client.features);
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (callback != null) {
                    callback.onServiceReady(client);
                }
            }
        });
    }

    public static void release() {
        Log.d(TAG, "release");
        current = null;
    }

    public void initializeJni() {
        Log.d(TAG, "initializeJni");
    }
}
