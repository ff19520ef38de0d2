/*
 * Runs push notifications for the activity as a PXService: on create it loads saved settings and
 * gets or starts an ADM registration. The enable switch lives in the package-named preferences
 * that NotificationInstance checks. Each resume passes newly cached GcmCache messages to native
 * code, and switching push off cancels NotificationsService's local alarms.
 */
package com.lanlerel.notification;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;

import com.amazon.device.messaging.ADM;
import com.amazon.device.messaging.development.ADMManifest;
import com.lanlerel.ZenPinball.MainActivity;
import com.lanlerel.px.PXService;

public class AdmService extends PXService implements AdmInterface {
    private String m_RegId;
    private boolean m_NotificationsEnabled;
    private String m_AppName;
    private NotificationsService mNotificationsService;

    private String m_MessageId;
    private String m_MessageText;
    private String m_MessagePayload;
    private boolean m_GameStartedViaPushNotification;
    /**
     * Number of cache entries already passed to native code this session; checkPushPayload sends
     * only entries at or after this index.
     */
    private int m_ProcessedNotificationCount = 0;

    /**
     * Static; NotificationInstance sets it true when a message arrives while the app runs and
     * false otherwise.
     */
    private static boolean mGameFocused = false;

    public static void SetGameFocused(boolean focused) {
        mGameFocused = focused;
    }

    private static int getAppVersion(Context context) {
        try {
            PackageInfo packageInfo = context
                    .getPackageManager()
                    .getPackageInfo(context.getPackageName(), 0);
            return packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            // should never happen
            throw new RuntimeException("Could not get package name: " + e);
        }
    }

    private SharedPreferences getGcmPreferences(Context context) {
        if (m_AppName == null) {
            m_AppName = m_Activity.getPackageName();
        }
        return m_Activity.getSharedPreferences(m_AppName, Context.MODE_PRIVATE);
    }

    private void getValues() {
        final SharedPreferences prefs = getGcmPreferences(m_Activity);
        m_RegId = prefs.getString("registration_id", "");
        m_NotificationsEnabled = prefs.getBoolean("push_enabled", true);


        // When nothing was saved, the Integer.MIN_VALUE default fails the comparison, as does any
        // version change, and the stored id is discarded.
        int registeredVersion = prefs.getInt("appVersion", Integer.MIN_VALUE);
        int currentVersion = getAppVersion(m_Activity);

        if (registeredVersion != currentVersion) {
            m_RegId = "";
        }
    }

    private void storeValues() {
        int appVersion = getAppVersion(m_Activity);
        final SharedPreferences prefs = getGcmPreferences(m_Activity);
        // AdmReceiver stores each new id; it wins over a null or older one held here.
        m_RegId = prefs.getString("registration_id", m_RegId);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("registration_id", m_RegId);
        editor.putBoolean("push_enabled", m_NotificationsEnabled);
        editor.putInt("appVersion", appVersion);
        editor.commit();
    }

    public boolean IsGameFocused() {
        return mGameFocused;
    }

    /**
     * One-shot: after setPushPayload it returns the launching message id once, then "" until the
     * next setPushPayload.
     */
    public String IsGameStartedViaPushNotification() {
        if (m_GameStartedViaPushNotification) {
            m_GameStartedViaPushNotification = false;
            return m_MessageId;
        }

        return "";
    }

    @Override
    public void checkPushPayload() {
        // The file is reread only if its hash checks. Example: with 2 already sent and 4 cached,
        // entries 2 and 3 are sent and the count becomes 4.
        GcmCache.ReadMessages(m_Activity);
        GcmCache.NotifyNative(m_Activity, m_ProcessedNotificationCount);
        m_ProcessedNotificationCount = GcmCache.GetCacheSize();
    }

    @Override
    public void claimNotification(String msgId) {
        if (GcmCache.ClaimMessage(m_Activity, msgId)) {
            // Keeps the index in step with the shorter list: with 3 sent and one claimed, the
            // count drops to 2, so a message appended next at index 2 is still sent.
            m_ProcessedNotificationCount--;
        }
    }

    @Override
    public String getServiceName() {
        return "PushNotificationService";
    }

    @Override
    public String getToken() {
        return m_RegId;
    }

    @Override
    public boolean isPushNotificationsEnabled() {
        return m_NotificationsEnabled;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mNotificationsService = new NotificationsService((MainActivity) m_Activity, 0, 0);
        mNotificationsService.onCreate(savedInstanceState);

        Log.d("PushNotification", "Push notification startup");

        try {
            ADMManifest.checkManifestAuthoredProperly(m_Activity);

            getValues();

            ADM adm = new ADM(m_Activity);

            // ADM's id overrides the stored one; when it is null, registration starts and the new
            // id arrives later in AdmReceiver.onRegistered.
            if (adm.isSupported()) {
                m_RegId = adm.getRegistrationId();
                Log.d("PushNotification", "Reg id: " + m_RegId);

                if (m_RegId == null) {
                    adm.startRegister();
                }
            }
        } catch (Throwable t) {
            // Any Throwable, including a failed manifest check, is only logged, and the service
            // stays without a registration.
            Log.e("ADM", t.getMessage());
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        NotificationInstance.m_AppRunning = false;
    }

    @Override
    public void onResume() {
        super.onResume();
        NotificationInstance.m_AppRunning = true;
        checkPushPayload();
    }

    @Override
    public void setPushNotificationsEnabled(boolean enabled) {
        m_NotificationsEnabled = enabled;
        // Persisted so NotificationInstance, which runs without this object, sees the switch;
        // turning it off also cancels scheduled local alarms.
        storeValues();

        if (!enabled) {
            mNotificationsService.cancelNotifications();
        }
    }

    @Override
    public void setPushPayload(String id, String text, String payload) {
        m_MessageId = id;
        m_MessageText = text;
        m_MessagePayload = payload;
        m_GameStartedViaPushNotification = true;
    }
}
