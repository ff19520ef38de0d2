/*
 * Handles alarm broadcasts from both AdmReceiver (push messages) and NotificationsService (local
 * reminders). It first checks the "push_enabled" switch and caches qualifying push messages in
 * GcmCache. When the app is in the foreground, it passes disposable-"0" messages straight to
 * native code. Otherwise it posts a system notification that opens either the app or a store page.
 * m_AppRunning is set by AdmService's onPause and onResume.
 */
package com.lanlerel.notification;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.lanlerel.PortalPinball.R;
import com.lanlerel.px.JniLib;

public class NotificationInstance extends BroadcastReceiver {
    /**
     * Static, so it only reflects the state of this process; it is false before AdmService first
     * resumes.
     */
    public static boolean m_AppRunning = false;

    @Override
    public void onReceive(Context context, Intent intent) {
        if (processNotification(context, intent)) {
            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

            Bundle extras = intent.getExtras();
            String notification_title = extras.getString("notification_title");
            String notification_message = extras.getString("notification_message");
            String notification_package = extras.getString("package_name");
            // Push broadcasts carry no icon extras, so getInt yields 0 and the defaults below are
            // used.
            int notification_icon_large = extras.getInt("notification_icon_large");
            int notification_icon_small = extras.getInt("notification_icon_small");
            String payload = extras.getString("p");
            String msg_id = extras.getString("i");
            String disposable = extras.getString("d");

            // Empty strings replace nulls so the checks and string joins below never see null.
            payload = payload == null ? "" : payload;
            disposable = disposable == null ? "" : disposable;
            msg_id = msg_id == null ? "" : msg_id;

            Log.d("NotificationInstance", "Received: " + notification_title + ", " + notification_message + ", " + notification_package);

            if (m_AppRunning) {
                AdmService.SetGameFocused(true);
                if (disposable.equals("0")) {
                    // Same "id;text;payload" form that GcmCache stores, so native code gets one
                    // format from both paths.
                    JniLib.ProcessPushNotification(msg_id + ";" + notification_message + ";" + payload);
                }

                Log.d("NotificationInstance", "Halted because app is running.");
            } else {
                AdmService.SetGameFocused(false);

                Intent launchIntent = null;
                boolean store_redirect = false;

                // The payload is split on single spaces, and the token right after "s" names the
                // package to open in the store: "a s pkg" redirects to pkg. If "s" is the last
                // token, the redirect still happens with the broadcast's own package.
                if (!payload.isEmpty()) {
                    String[] payload_split_array = payload.split(" ");

                    for (int i = 0; i < payload_split_array.length; i++) {
                        if (store_redirect) {
                            notification_package = payload_split_array[i];
                            break;
                        }

                        if (payload_split_array[i].equals("s")) {
                            store_redirect = true;
                        }
                    }
                }

                if (store_redirect) {
                    try {
                        launchIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + notification_package));
                        // With no store app to open it, the web page is used.
                        if (launchIntent.resolveActivity(context.getPackageManager()) == null) {
                            throw new ActivityNotFoundException();
                        }
                    } catch (ActivityNotFoundException anfe) {
                        launchIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=" + notification_package));
                    }
                } else {
                    launchIntent = context.getPackageManager().getLaunchIntentForPackage(notification_package);

                    // With no launchable activity for the package, the broadcast ends without a
                    // notification.
                    if (launchIntent == null) {
                        return;
                    }

                    launchIntent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                    // These extras are read back by NotificationsService.onCreate and passed to
                    // AdmService.setPushPayload when the activity starts.
                    launchIntent.putExtra("notification_title", notification_title);
                    launchIntent.putExtra("notification_message", notification_message);
                    launchIntent.putExtra("p", payload);
                    launchIntent.putExtra("i", msg_id);
                }

                // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent and replaces
                // its extras, and notify id 1 replaces any shown notification, so only the latest
                // message stays visible and clickable.
                PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, launchIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                NotificationCompat.Builder builder = new NotificationCompat.Builder(context);

                notification_icon_large = notification_icon_large == 0 ? R.drawable.notification_icon_large : notification_icon_large;
                notification_icon_small = notification_icon_small == 0 ? R.drawable.notification_icon_small : notification_icon_small;

                builder.setContentTitle(notification_title)
                        .setContentText(notification_message)
                        .setContentIntent(pendingIntent)
                        .setSmallIcon(notification_icon_small)
                        .setLargeIcon(BitmapFactory.decodeResource(context.getResources(), notification_icon_large))
                        .setWhen(System.currentTimeMillis())
                        .setAutoCancel(true);

                Notification notification = builder.build();
                notificationManager.notify(1, notification);
            }
        }
    }

    /**
     * Returns the "push_enabled" value from the package-named preferences (default true), or true
     * when the app's own info cannot be found. When enabled, a message with an id and payload is
     * cached unless its disposable flag is something other than "0"; local reminders carry no id,
     * so they are never cached.
     */
    public boolean processNotification(Context context, Intent intent) {
        boolean ret = true;
        ApplicationInfo applicationInfo = null;
        try {
            applicationInfo = context.getPackageManager().getApplicationInfo(context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
        }
        if (applicationInfo != null) {
            context.getSharedPreferences((String) context.getPackageManager().getApplicationLabel(applicationInfo), 0);
            SharedPreferences prefs = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
            // AdmService writes this key to the same package-named file, so switching push off
            // there makes onReceive do nothing.
            ret = prefs.getBoolean("push_enabled", true);

            Bundle extras = intent.getExtras();

            String notification_message = extras.getString("notification_message");
            String payload = extras.getString("p");
            String msg_id = extras.getString("i");
            String disposable = extras.getString("d");

            if (ret && msg_id != null && payload != null && (disposable == null || disposable.equals("0"))) {
                GcmCache.AddMessage(context, msg_id, notification_message, payload);
            }
        }

        return ret;
    }
}
