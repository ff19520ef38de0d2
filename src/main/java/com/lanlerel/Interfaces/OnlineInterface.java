/*
 * Base for online-service interfaces that also tracks network connectivity. onCreate reads the
 * starting state from ConnectivityManager, and each onResume starts a thread that polls it every
 * second. On a change, the thread updates m_Online and notifies the OnlineStateCallback from that
 * background thread; onPause ends the loop. Subclasses supply login, user lookup and dashboards,
 * and checkInternetConnection tests real reachability with an HTTP request.
 */
package com.lanlerel.Interfaces;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.util.Log;

import com.lanlerel.px.JniLib;
import com.lanlerel.px.PXInterface;

import java.net.HttpURLConnection;
import java.net.URL;

public abstract class OnlineInterface extends PXInterface implements Runnable
{
	private static boolean m_DEBUG = true;
	private static String m_TAG = "OnlineInterface";

	protected ConnectivityManager m_ConMgr = null;
	/**
	 * Cleared by onPause and read by the polling thread, so it is volatile.
	 */
	private volatile boolean m_ThreadRunning;
	private volatile Thread m_Thread;
	protected boolean m_Online = false;
	
	protected OnlineStateCallback m_OnlineStateCallback = null;
	protected LoginStateCallback m_LoginStateCallback = null;
	
	public interface OnlineStateCallback
	{
		void onOnlineStatechanged(boolean isOnline);
	}
	
	public interface LoginStateCallback
	{
		void onUserLoggedIn(UserData user);
		void onUserLoggedOut(UserData user);
	}
	
	public abstract class UserData
	{
		public abstract String GetUserName();
		public abstract long GetUserIntID();
		public abstract String GetUserStringID();
	};

	public abstract boolean IsLoggedIn();

	public void TryAutoLogin()
	{
		Login();
	}

	public void Login()
	{
		Login(-1);
	}

	public abstract void Login(int callbackId);
	public abstract void Logout();

	public abstract UserData GetLoggedInUser();
	public abstract UserData GetUserData(long id);

	public abstract void OpenDashboard();
	public abstract void OpenDashboardLeaderboards();
	public abstract void OpenDashboardAchievements();
	
	/**
	 * Default reports failure; subclasses that support avatars override it.
	 */
	public void getUserAvatar(long userID, int callbackID)
	{
		JniLib.onRequestCompleted(callbackID, -1, null);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		// onCreate has to run before onResume, because the polling loop uses m_ConMgr.
		m_ConMgr = (ConnectivityManager) m_Activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = m_ConMgr.getActiveNetworkInfo();
		m_Online = activeNetwork != null && activeNetwork.isConnected();
	}

	@Override
	public void onPause() 
	{
		m_ThreadRunning = false;
	}

	@Override
	public void onResume()
	{
		m_ThreadRunning = true;
		// Only the newest thread polls: one left from a pause just before stops at its next check.
		m_Thread = new Thread(this);
		m_Thread.start();
	}
	
	/**
	 * Runs on a new thread and completes with 0 only for HTTP 200. Any other status, or any
	 * exception including a 30-second connect or read timeout, gives -1.
	 */
	public void checkInternetConnection(final int pCallbackID)
	{
		Runnable runnable = new Runnable() 
		{
			@Override
			public void run() 
			{
				try 
				{
					HttpURLConnection urlc = (HttpURLConnection) (new URL("http://www.google.com").openConnection());
					urlc.setRequestProperty("User-Agent", "Android Application");
					urlc.setRequestProperty("Connection", "close");
					urlc.setConnectTimeout(30 * 1000);
					urlc.setReadTimeout(30 * 1000);
					urlc.connect();// will throw e when no internet works

					if (urlc.getResponseCode() == 200)
						JniLib.onRequestCompleted(pCallbackID, 0, null);
					else
						JniLib.onRequestCompleted(pCallbackID, -1, null);
					urlc.disconnect();
				} 
				catch (Exception e) 
				{
					System.out.println(e);
					JniLib.onRequestCompleted(pCallbackID, -1, null);
				}
			}
		};
		new Thread(runnable).start();
	}
	
	public void checkOnlineState()
	{
		if( m_OnlineStateCallback != null)
			m_OnlineStateCallback.onOnlineStatechanged(m_Online);
	}
	
	public void checkUserLoginState()
	{
		if( IsLoggedIn())
		{
			if( m_LoginStateCallback != null)
				m_LoginStateCallback.onUserLoggedIn(GetLoggedInUser());
		}
		else
		{
			if( m_LoginStateCallback != null)
				m_LoginStateCallback.onUserLoggedOut(null);
		}
	}
	
	@Override
	public void run() 
	{
		while (m_ThreadRunning && m_Thread == Thread.currentThread())
		{
			NetworkInfo activeNetwork = m_ConMgr.getActiveNetworkInfo();
			boolean online = activeNetwork != null && activeNetwork.isConnected();

			// XOR is true only when the stored and polled states differ, for example false and
			// true, so the callback fires once per change.
			if (m_Online ^ online)
			{
				if (m_DEBUG) Log.e(m_TAG, "online state changed to: " + online);
				m_Online = online;
				if( m_OnlineStateCallback != null)
					m_OnlineStateCallback.onOnlineStatechanged(m_Online);
			}

			try 
			{
				// An interrupt simply continues the loop, which exits at its next check if paused
				// or superseded.
				Thread.sleep(1000);
			} 
			catch (InterruptedException e) {
			}
		}
	}

	public boolean IsOnline()
	{
		return m_Online;
	}

	@Override
	public String getTypeName() 
	{
		return "Online";
	}

	public void setOnlineStateCallback(OnlineStateCallback onlineStateCallback)
	{
		m_OnlineStateCallback = onlineStateCallback;
	}
	public void setLoginStateCallback(LoginStateCallback loginStateCallback)
	{
		m_LoginStateCallback = loginStateCallback;
	}
	public String getAdvertisingID()
	{
		// Default value when a subclass provides no advertising id.
		return "-1";
	}
};
