/*
 * Holds the app's RECEIVE_ADM_MESSAGE permission name as a string constant.
 */
package com.lanlerel.PortalPinball;

public final class Manifest {
    public static final class permission {
        public static final String RECEIVE_ADM_MESSAGE="com.lanlerel.PortalPinball.permission.RECEIVE_ADM_MESSAGE";
    }
}
