package com.lanlerel.px;

import android.app.Activity;
import android.content.res.AssetManager;
import android.net.ConnectivityManager;

import com.lanlerel.Interfaces.AGSOnlineInterface;

///////////////////////////////////////////////////////////////////
/// class JniLib
///////////////////////////////////////////////////////////////////
/**
 * The bridge to the native engine (libjnilib, loaded by PXActivity). The engine calls the Java
 * side directly; results, job progress and events go back through the native methods below.
 */
public class JniLib {
	/**
	 * A bound client that must be released when the game shuts down.
	 */
	public interface Client {
		void unbind();
	}

	public static boolean amazon = false;
	public static boolean plasma = false;
	public static boolean m_unlimitedDisplay = false;
	public static AssetManager m_assetManager = null;
	public static ConnectivityManager conMgr = null;
	public static Client _client = null;

	private static Activity m_Activity = null;
	private static final JobManager m_JobManager = new JobManager();

	public static void setActivity(Activity activity) {
		m_Activity = activity;
	}
	public static Activity getActivity() {
		return m_Activity;
	}
	public static JobManager getJobManager() {
		return m_JobManager;
	}
	/**
	 * Jobs still running are canceled before the engine shuts down.
	 */
	public static void shutdown() {
		m_JobManager.CancelAll();
		nativeShutdown();
	}

	// ---------------------
	// engine
	// ---------------------
	public static native boolean IsUnlimitedDisplay();
	public static native String GetPlatform();
	private static native void nativeShutdown();

	public static native void onPause();
	public static native void onResume();
	public static native void onWindowFocusChanged(boolean hasFocus);
	public static native void accelerometer(float x, float y, float z);

	public static native void onSurfaceCreated();
	public static native void onSurfaceChanged(int width, int height);
	public static native void onDrawFrame();
	public static native void onTouch(int action, int pointerId, float x, float y);

	public static native void onRequestCompleted(int callbackID, int status, Object result);
	public static native void onJobFinished(int jobID, int errorCode, Object result);
	public static native void onJobTick(int progressCallbackID, Job job);

	public static native void muteMusic();
	public static native void ProcessPushNotification(String message);
	public static native void onOnlineStateChanged(boolean isOnline);
	public static native void onUserLoggedIn(AGSOnlineInterface.AGSUserData user);
	public static native void onUserLoggedOut(AGSOnlineInterface.AGSUserData user);
}
