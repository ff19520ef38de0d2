/*
 * Registers the device for push messages, keeps the registration ID, the enabled flag and the app
 * version in shared preferences, and uploads the ID to a push server. The constructor checks Play
 * Services, loads the stored values and starts a background registration when no usable ID is
 * stored. onCreate must run before notifications can be disabled, because it creates the local
 * notifications helper. On each resume the service reads cached push messages and hands native a
 * running count, which claimNotification lowers. setPushPayload and
 * IsGameStartedViaPushNotification pass a launching message ID to the caller once.
 */
package com.lanlerel.notification;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.lanlerel.ZenPinball.MainActivity;
import com.lanlerel.px.PXService;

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

public class GcmService extends PXService {
 
	/**
	 * Static, so every instance shares the focus flag, and SetGameFocused can set it without an
	 * instance.
	 */
	private static boolean mGameFocused = false;
	
	private MainActivity mActivity;

    private static final String TAG = "GCM";
    
    private String m_AppName;
    
    private boolean m_NotificationsEnabled;
    private String m_RegId;
    private boolean m_GameStartedViaPushNotification;
    private String m_MessageId;
    private String m_MessageText;
    private String m_MessagePayload;
 
    private GoogleCloudMessaging gcm;
    private String              m_SenderId;
    private NotificationsService mNotificationsService;
    
    /**
     * Number of cached push messages already passed to native; checkPushPayload raises it to the
     * cache size, and claimNotification lowers it by one for each successful claim.
     */
    private int m_ProcessedNotificationCount = 0;
  
    /**
     * Without Play Services, gcm stays null and getValues is never called, so m_RegId stays null
     * and getToken returns null. registerInBackground creates gcm itself if it is still null.
     */
    public GcmService(MainActivity pActivity, String senderId) {
        mActivity = pActivity;
        m_SenderId = senderId;
        m_NotificationsEnabled = false;
        m_GameStartedViaPushNotification = false;
        // Check device for Play Services APK. If check succeeds, proceed with
        //  GCM registration.
        if (checkPlayServices()) {
            gcm = GoogleCloudMessaging.getInstance(mActivity);
            getValues();
            //devices should register if it's the first run of this version
            if (m_RegId.isEmpty()) {
                registerInBackground();
            }
            Log.i(TAG, "Push enabled: " + m_NotificationsEnabled);
            Log.i(TAG, "Push token: " + m_RegId);
        } else {
            Log.i(TAG, "No valid Google Play Services APK found.");
        } 
    } 
    
    @Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// mNotificationsService exists only from here on, so setPushNotificationsEnabled(false)
		// must not be called before onCreate.
		mNotificationsService = new NotificationsService(mActivity, 0, 0);
		mNotificationsService.onCreate(savedInstanceState);
	}

	@Override
	public void onResume() {
        NotificationInstance.m_AppRunning = true;
		// The result is not used here; on a recoverable failure, each resume shows the error
		// dialog again.
		checkPlayServices();
        checkPushPayload();
	}
	
	@Override
	public void onPause() {
        // Paired with onResume, so NotificationInstance.m_AppRunning is true only between a resume
        // and the next pause.
        NotificationInstance.m_AppRunning = false;
	}
	
	public boolean IsGameFocused() {
		return mGameFocused;
	}
	
	public static void SetGameFocused(boolean pGameFocused) {
		mGameFocused = pGameFocused;
	}
	
    /**
     * Check the device to make sure it has the Google Play Services APK. If
     * it doesn't, display a dialog that allows users to download the APK from
     * the Google Play Store or enable it in the device's system settings.
     */
    private boolean checkPlayServices() {
        int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(mActivity);
        if (resultCode != ConnectionResult.SUCCESS) {
            if (GooglePlayServicesUtil.isUserRecoverableError(resultCode)) {
                // The dialog is shown and false is returned, so the constructor skips GCM setup
                // for this run.
                GooglePlayServicesUtil.getErrorDialog(resultCode, mActivity,
                        9000).show();
            } else {
                Log.i(TAG, "This device is not supported.");
            }
            return false;
        }
        return true;
    }	

    private void storeValues() {
        // The version code is saved with the ID so that getValues can detect an upgrade and drop
        // the stored ID.
        int appVersion = getAppVersion(mActivity);
        Log.i(TAG, "Saving m_RegId on app version " + appVersion);
        SharedPreferences.Editor editor = getGcmPreferences(mActivity).edit();
        editor.putString("registration_id", m_RegId);
        editor.putBoolean("push_enabled", m_NotificationsEnabled);
        editor.putInt("appVersion", appVersion);
        editor.commit();  
    }
    
    private void getValues() {
        // The registration ID is persisted in shared preferences.
        final SharedPreferences prefs = getGcmPreferences(mActivity);
        m_RegId = prefs.getString("registration_id", "");
        // Push counts as enabled when nothing has been stored yet.
        m_NotificationsEnabled = prefs.getBoolean("push_enabled", true);

        // Check if app was updated; if so, it must clear the m_RegId
        // since the existing m_RegId is not guaranteed to work with the new
        // app version.
        int registeredVersion = prefs.getInt("appVersion", Integer.MIN_VALUE);
        // The Integer.MIN_VALUE default matches no positive version code, so a first run counts as
        // a change. For example, stored MIN_VALUE against a current version of 12 clears the ID.
        int currentVersion = getAppVersion(mActivity);
        if (registeredVersion != currentVersion) {
            Log.i(TAG, "App version changed.");
            m_RegId = "";
        }
    }
    
    private void registerInBackground() {
        // onPostExecute only logs the outcome, and callers get no signal when registration ends,
        // so getToken returns the empty string until then.
        new AsyncTask<Void, Void, String>() {
            @Override
            protected String doInBackground(Void... params) {
                String msg = "";
                try {
                    if (gcm == null) {
                        gcm = GoogleCloudMessaging.getInstance(mActivity);
                    }
                    // register() blocks, so it runs in doInBackground. On IOException, from the
                    // registration or the upload, nothing is stored and the next construction
                    // registers again.
                    m_RegId = gcm.register(m_SenderId);
                    msg = "Device registered, registration ID=" + m_RegId;
 
                    // Send the registration ID to the backend.
                    sendRegistrationIdToBackend();
 
                    // Persist the regID - no need to register again.
                    storeValues();
                } catch (IOException ex) {
                    msg = "Error :" + ex.getMessage();
                }
                return msg;
            }
 
            @Override
            protected void onPostExecute(String msg) {
                Log.d(TAG, "Message: " + msg);
            }
        }.execute(null, null, null);
    }    
    
    /**
     * @return Application's version code from the {@code PackageManager}.
     */
    private static int getAppVersion(Context context) {
        try {
            // Reads this package's own versionCode; the checked lookup exception is rethrown
            // unchecked rather than handled.
            PackageInfo packageInfo = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), 0);
            return packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            // should never happen
            throw new RuntimeException("Could not get package name: " + e);
        }
    }    

    /**
     * @return Application's {@code SharedPreferences}.
     */
    private SharedPreferences getGcmPreferences(Context context) {
    	// The preference file name is looked up once and cached in m_AppName, so every later read
    	// and write uses the same file.
    	if (m_AppName == null) {
    		m_AppName = mActivity.GetSimpleName(context);
    	}
        return mActivity.getSharedPreferences(m_AppName,
                Context.MODE_PRIVATE);
    }    
    
    private void sendRegistrationIdToBackend() throws IOException {
    	// Create a new HttpClient and Post Header
		HttpClient   httpclient = new DefaultHttpClient();
		// The POST is form-encoded with the fields device (ANDROID_ID), package name, the
		// registration token and the fixed platform android. The response is not examined, so any
		// reply counts as success.
		HttpPost     httppost   = new HttpPost("https://push.example/push_notification/register_token.php");
		
		try {
			// Add your data
			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
			nameValuePairs.add(new BasicNameValuePair("device",  Settings.Secure.getString(mActivity.getContentResolver(), Settings.Secure.ANDROID_ID)));
			nameValuePairs.add(new BasicNameValuePair("package", mActivity.getPackageName()));
			nameValuePairs.add(new BasicNameValuePair("token",   m_RegId));
			nameValuePairs.add(new BasicNameValuePair("platform",   "android"));
			httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
			
			// Execute HTTP Post Request
			httpclient.execute(httppost);
			
		} catch (ClientProtocolException e) {
			// Both handlers only log and rethrow, so the failure reaches registerInBackground's
			// catch.
			Log.d(TAG, "Exception.");
			throw e;
		} catch (IOException e) {
			Log.d(TAG, "Exception 2.");
			throw e;
		}
    }
    
	@Override
	public String getServiceName() {
		return "PushNotificationService";
	}
	
	public boolean isPushNotificationsEnabled() {
		return m_NotificationsEnabled;
	}
	
	/**
	 * Persists the flag together with the current ID and version; disabling also cancels shown
	 * notifications through mNotificationsService.
	 */
	public void setPushNotificationsEnabled(boolean iEnabled) {
		m_NotificationsEnabled = iEnabled;
		storeValues();
		if (!iEnabled) {
			mNotificationsService.cancelNotifications();
		}
	}
	
	public String getToken() {
		return m_RegId;
	}
	
	/**
	 * Stores the message and arms the one-shot flag that the next IsGameStartedViaPushNotification
	 * call consumes.
	 */
	public void setPushPayload(String iId, String iMessage, String iPayload) {
		m_MessageId      = iId;
		m_MessageText    = iMessage;
		m_MessagePayload = iPayload;
		
		m_GameStartedViaPushNotification = true;
	}
	
	/**
	 * Returns the stored message ID once and then clears the flag. After setPushPayload("7", ...),
	 * the first call returns "7", and later calls return the empty string until the next payload.
	 */
	public String IsGameStartedViaPushNotification() {
		if (m_GameStartedViaPushNotification) {
			m_GameStartedViaPushNotification = false;
			return m_MessageId;
		}
		else {
			return "";
		}
	}
    
    /**
     * Reads the cached messages, passes native the count already processed, then takes the current
     * cache size as the new processed count. For example, with 3 cached messages and one claim
     * since, 2 is passed on the next resume.
     */
    public void checkPushPayload() {
    	GcmCache.ReadMessages(mActivity);
    	GcmCache.NotifyNative(mActivity, m_ProcessedNotificationCount);
    	m_ProcessedNotificationCount = GcmCache.GetCacheSize();
    }
    
    public void claimNotification(String iId) {
        if (GcmCache.ClaimMessage(mActivity, iId)) {
        	m_ProcessedNotificationCount--;
        }
    }

}
