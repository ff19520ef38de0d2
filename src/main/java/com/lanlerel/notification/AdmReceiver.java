/*
 * Receives Amazon Device Messaging callbacks. A new registration id is saved in the package-named
 * preferences and then posted to the backend. Each incoming message becomes a broadcast to
 * NotificationInstance, scheduled one second later through AlarmManager. The nested Receiver class
 * is the broadcast entry point that hands intents to this handler. AdmService reads the same
 * "registration_id" preference, and NotificationInstance reads the "p", "i" and "d" extras set
 * here.
 */
package com.lanlerel.notification;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.provider.Settings;

import com.amazon.device.messaging.ADMMessageHandlerBase;
import com.amazon.device.messaging.ADMMessageReceiver;
import com.lanlerel.px.Log;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;

public class AdmReceiver extends ADMMessageHandlerBase {
    private String m_RegId;
    private String m_AppName;
    /**
     * Static, so request codes keep rising across messages within one process and start again at 0
     * when the process restarts.
     */
    private static int m_MessageCount = 0;

    public static class Receiver extends ADMMessageReceiver {
        public Receiver() {
            super(AdmReceiver.class);
        }
    }

    /**
     * Opens the preferences file named after the package, the same file AdmService and
     * NotificationInstance use for "registration_id" and "push_enabled"; the name is cached on
     * first use.
     */
    private SharedPreferences getGcmPreferences() {
        Context context = getApplicationContext();
        if (m_AppName == null) {
            m_AppName = context.getPackageName();
        }
        return context.getSharedPreferences(m_AppName, Context.MODE_PRIVATE);
    }

    public AdmReceiver(final String className) {
        super(className);
    }

    public AdmReceiver() {
        super(
                AdmReceiver.class.getName());
    }

    @Override
    protected void onMessage(final Intent intent) {
        final Bundle extras = intent.getExtras();


        String notification_title = extras.getString("notification_title");
        String notification_message = extras.getString("notification_message");
        String notification_package = extras.getString("package_name");
        String payload = extras.getString("p");
        String message_id = extras.getString("i");
        String disposable = extras.getString("d");

        Intent notificationIntent = new Intent(getApplicationContext(), NotificationInstance.class);
        notificationIntent.putExtra("package_name", notification_package);
        notificationIntent.putExtra("notification_title", notification_title);
        notificationIntent.putExtra("notification_message", notification_message);

        Log.d("PushNotification", String.format("title: %s, message: %s, packageName: %s, payload: %s, message: %s, disposable: %s", notification_title, notification_message, notification_package, payload, message_id, disposable));

        if (payload != null) {
            notificationIntent.putExtra("p", payload);
        }

        if (disposable != null) {
            // Only a value that is exactly 0 wrapped in double quotes counts as not disposable:
            // "\"0\"" becomes "0", while "0", "1" or any other text becomes "1".
            // NotificationInstance caches a message only when this is "0" or absent.
            String disposable_string = disposable.equals("\"0\"") ? "0" : "1";
            notificationIntent.putExtra("d", disposable_string);
        }

        if (message_id != null) {
            notificationIntent.putExtra("i", message_id);
        }

        // Each message gets a PendingIntent of its own: the action keeps it apart from
        // NotificationsService's local alarms, and the request code from messages still waiting.
        notificationIntent.setAction("com.lanlerel.notification.PUSH");
        PendingIntent pendingIntent = PendingIntent.getBroadcast(getApplicationContext(), m_MessageCount++, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        // The alarm fires about one second from now and wakes the device if it is asleep; the
        // message is then handled in NotificationInstance.onReceive.
        alarmManager.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + (1 * 1000), pendingIntent);
    }

    @Override
    protected void onRegistered(final String newRegistrationId) {
        // The id is persisted before the backend post; AdmService.storeValues later takes this
        // stored value over the one it holds.
        m_RegId = newRegistrationId;
        Log.d("PushNotification", "Reg id: " + m_RegId);
        storeValues();
        sendRegistrationIdToBackend();
    }

    @Override
    protected void onUnregistered(final String registrationId) {
    }

    @Override
    protected void onRegistrationError(final String error) {
        Log.d("PushNotification", "Reg error: " + error);
    }

    /**
     * Posts device (the Android ID), package, token and platform as a URL-encoded form; protocol
     * and I/O failures are dropped, so registration is not retried here.
     */
    private void sendRegistrationIdToBackend() {
        HttpClient httpClient = new DefaultHttpClient();
        HttpPost httpPost = new HttpPost("https://www.push-host.example/push_notification/register_token.php");

        try {
            List<NameValuePair> pairs = new ArrayList<NameValuePair>(2);
            pairs.add(new BasicNameValuePair("device", Settings.Secure.getString(getApplicationContext().getContentResolver(), Settings.Secure.ANDROID_ID)));
            pairs.add(new BasicNameValuePair("package", getApplicationContext().getPackageName()));
            pairs.add(new BasicNameValuePair("token", m_RegId));
            pairs.add(new BasicNameValuePair("platform", "amazon"));

            // Url Encoding the POST parameters
            httpPost.setEntity(new UrlEncodedFormEntity(pairs));

            // Making HTTP Request
            httpClient.execute(httpPost);
        } catch (ClientProtocolException e) {
        } catch (IOException e) {
        }
    }

    /**
     * commit writes synchronously, so the id is on disk before the backend call that follows in
     * onRegistered.
     */
    private void storeValues() {
        final SharedPreferences prefs = getGcmPreferences();
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("registration_id", m_RegId);
        editor.commit();
    }
}
