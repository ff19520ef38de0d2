/*
 * Schedules and cancels local notifications through AlarmManager, each as a broadcast to
 * NotificationInstance. A "push_count" counter in preferences doubles as the next request code, so
 * every scheduled alarm keeps its own PendingIntent and cancelNotifications can rebuild and cancel
 * them all. onCreate must run before scheduling or cancelling because it fetches the AlarmManager.
 * It also passes launch extras from a tapped notification to AdmService.
 */
package com.lanlerel.notification;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;

import com.lanlerel.ZenPinball.MainActivity;

public class NotificationsService {

    private static final String TAG = "Notifications";
    MainActivity mActivity;
    AlarmManager m_AlarmManager;
    /**
     * Icon resource ids put on every alarm; 0 makes NotificationInstance use its default icons.
     */
    int m_ResourceIdLarge;
    int m_ResourceIdSmall;

    public NotificationsService(MainActivity activity, int resourceIdLarge, int resourceIdSmall) {
        mActivity = activity;
        m_ResourceIdLarge = resourceIdLarge;
        m_ResourceIdSmall = resourceIdSmall;
    }

    public void cancelNotifications() {
        SharedPreferences prefs = mActivity.getSharedPreferences(mActivity.GetSimpleName(mActivity), mActivity.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();

        // The counter is reset before cancelling, while the loop uses the old value read here.
        int push_count = prefs.getInt("push_count", 0);
        editor.putInt("push_count", 0);
        editor.apply();

        // Each scheduled alarm was registered with its push_count as request code
        for (int i = 0; i < push_count; i++) {
            Intent notificationIntent = new Intent(mActivity, NotificationInstance.class);
            // The rebuilt intent has no extras, but PendingIntent matching ignores extras, so it
            // still matches the alarm with that request code.
            PendingIntent pendingIntent = PendingIntent.getBroadcast(mActivity, i, notificationIntent, PendingIntent.FLAG_CANCEL_CURRENT);
            m_AlarmManager.cancel(pendingIntent);
        }
    }

    public void onCreate(Bundle savedInstanceState) {
        m_AlarmManager = (AlarmManager) mActivity.getSystemService(mActivity.ALARM_SERVICE);

        // Extras are present, for example, when the activity was started from a notification built
        // by NotificationInstance; "i" and "p" may be null for local reminders.
        Bundle extras = mActivity.getIntent().getExtras();

        if (extras != null) {
            String notification_message = extras.getString("notification_message");
            String msg_payload = extras.getString("p");
            String msg_id = extras.getString("i");

            AdmService service = (AdmService) mActivity.getService("PushNotificationService");
            if (service != null) {
                service.setPushPayload(msg_id, notification_message, msg_payload);
            }
        }
    }

    public void setNotification(String title, String message, int timeInSeconds, boolean repeating, int interval) {
        AdmService service = (AdmService) mActivity.getService("PushNotificationService");

        // Nothing is scheduled while push notifications are switched off or the service cannot be
        // found.
        if (service != null && service.isPushNotificationsEnabled()) {
            Intent intent = new Intent(mActivity, NotificationInstance.class);
            intent.putExtra("package_name", mActivity.getPackageName());
            intent.putExtra("notification_title", title);
            intent.putExtra("notification_message", message);
            intent.putExtra("notification_icon_large", m_ResourceIdLarge);
            intent.putExtra("notification_icon_small", m_ResourceIdSmall);

            SharedPreferences prefs = mActivity.getSharedPreferences(mActivity.GetSimpleName(mActivity), mActivity.MODE_PRIVATE);
            SharedPreferences.Editor editor = prefs.edit();

            int push_count = prefs.getInt("push_count", 0);

            // Example: with push_count 2 the alarm uses request code 2 and the counter becomes 3,
            // so a later cancelNotifications cancels codes 0, 1 and 2.
            PendingIntent pendingIntent = PendingIntent.getBroadcast(mActivity, push_count, intent, PendingIntent.FLAG_UPDATE_CURRENT);

            editor.putInt("push_count", push_count + 1);
            editor.apply();

            if (!repeating)
            {
                Log.d(TAG, "Setting one time alarm: " + title + ", " + message);
                // The delay is computed in long, so a delay of more than 24.8 days does not overflow.
                m_AlarmManager.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + timeInSeconds * 1000L, pendingIntent);

            } else {
                Log.d(TAG, "Setting repeating alarm: " + title + ", " + message);
                // The repeat period is interval, also in seconds. For example, 60 and 3600 fire
                // after one minute and then hourly.
                m_AlarmManager.setRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + timeInSeconds * 1000L, interval * 1000L, pendingIntent);
            }
        }
    }
}
