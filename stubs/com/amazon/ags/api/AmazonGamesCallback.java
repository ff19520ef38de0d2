// Stand-in for GameCircle's service callback (not the real SDK): told when the games client is ready or not.
package com.amazon.ags.api;

public interface AmazonGamesCallback {
    void onServiceReady(AmazonGamesClient client);

    void onServiceNotReady(AmazonGamesStatus status);
}
