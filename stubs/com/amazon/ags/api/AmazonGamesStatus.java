// Stand-in for GameCircle's service status (not the real SDK): plain states passed to onServiceNotReady.
package com.amazon.ags.api;

public enum AmazonGamesStatus {
    SERVICE_NOT_READY,
    SERVICE_CONNECTED
}
