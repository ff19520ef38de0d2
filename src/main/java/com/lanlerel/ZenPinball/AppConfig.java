/*
 * Static configuration for the app: service identifiers, a debug flag, notification icon resources
 * and an action string. Creating an instance also switches on JniLib.amazon.
 */
package com.lanlerel.ZenPinball;

import com.lanlerel.PortalPinball.R;
import com.lanlerel.px.JniLib;

public class AppConfig
{
	public static String app_id = "YOUR_FACEBOOK_APP_ID";
	public static String flurry_id = "YOUR_FLURRY_API_KEY";

    public static String pending_action = "com.lanlerel.ZenPinball:PendingAction";

    public final static boolean DEBUG = true;

    /**
     * Computed once when the class loads, so a later change to app_id does not reach this value.
     */
    public final static String FACEBOOK_ACCESS_TOKEN = app_id+"YOUR_FACEBOOK_APP_SECRET";
    public final static String FACEBOOK_ACHIEVEMENT_PREFIX = "pvz_achievement.php?id=";

    public final static int NOTIFICATION_ICON_LARGE = R.drawable.notification_icon_large;
    public final static int NOTIFICATION_ICON_SMALL = R.drawable.notification_icon_small;

    /**
     * MainActivity creates one in a field initializer, so the flag is set before its onCreate runs
     * and before any download is routed.
     */
    AppConfig()
    {
        JniLib.amazon =true;
    }
}
