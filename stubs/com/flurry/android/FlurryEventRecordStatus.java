// Stand-in for Flurry's event status (not the real SDK): whether an event was recorded locally.
package com.flurry.android;

public enum FlurryEventRecordStatus {
    RECORDED,
    FAILED
}
