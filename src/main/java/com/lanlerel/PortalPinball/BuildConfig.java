package com.lanlerel.PortalPinball;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
