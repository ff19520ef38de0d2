// Stand-in for GameCircle's client (not the real SDK): initialize makes a client and reports it ready on the main thread; release lets it go.
package com.amazon.ags.api;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.EnumSet;

public class AmazonGamesClient {
    private static final String TAG = "AmazonGamesClient";
    private final EnumSet<AmazonGamesFeature> features;

    private AmazonGamesClient(EnumSet<AmazonGamesFeature> features) {
        this.features = features == null
                ? EnumSet.noneOf(AmazonGamesFeature.class)
                : EnumSet.copyOf(features);
    }

    public static void initialize(Activity activity, final AmazonGamesCallback callback,
            EnumSet<AmazonGamesFeature> features) {
        final AmazonGamesClient client = new AmazonGamesClient(features);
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
    }

    public void initializeJni() {
        Log.d(TAG, "initializeJni");
    }
}
