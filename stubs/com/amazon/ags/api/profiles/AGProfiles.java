// Stand-in for GameCircle's profiles API (not the real SDK): answers the local player's profile on the main thread; nobody is signed in unless a test signs one in.
package com.amazon.ags.api.profiles;

import android.os.Handler;
import android.os.Looper;

import com.amazon.ags.api.AGResponseCallback;

public final class AGProfiles {
    private static volatile String signedInAlias;

    private AGProfiles() {
    }

    public static void getLocalPlayerProfile(final AGResponseCallback<RequestPlayerProfileResponse> callback,
            Object... userData) {
        String alias = signedInAlias;
        final RequestPlayerProfileResponse response =
                new RequestPlayerProfileResponse(alias == null ? null : new Player(alias));
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (callback != null) {
                    callback.onComplete(response);
                }
            }
        });
    }

    /** Signs a local player in with the given alias; null signs out. */
    public static void signInLocalPlayer(String alias) {
        signedInAlias = alias;
    }
}
