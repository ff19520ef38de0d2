/*
 * Handles sign-in to Google Play Games on the GoogleApiClient owned by GoogleGamesService, opens
 * the platform's leaderboard and achievement screens, and fetches the advertising ID. Login
 * records the wish to be signed in in shared preferences, queues the caller's request ID and
 * connects. The client then calls onConnected or onConnectionFailed, which build the user data,
 * notify m_LoginStateCallback and answer every queued ID through JniLib.onRequestCompleted.
 * onCreate must run first, since it registers this object for those callbacks and starts the
 * advertising ID lookup on a worker thread.
 */
package com.lanlerel.Interfaces;

import android.content.Context;
import android.content.IntentSender;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.GoogleApiClient.ConnectionCallbacks;
import com.google.android.gms.common.api.GoogleApiClient.OnConnectionFailedListener;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.Player;
import com.lanlerel.Services.GoogleGamesService;
import com.lanlerel.px.JniLib;

import java.util.Vector;

public class GoogleGamesOnlineInterface extends OnlineInterface  implements ConnectionCallbacks, OnConnectionFailedListener
{
	private static boolean m_DEBUG		= true;
	private static String m_TAG		= "GoogleGamesService";	
	protected GoogleApiClient mClient;
	protected GoogleUserData m_UserData = null;
	/**
	 * Request IDs from Login waiting for the connection outcome; each is answered with 0 or -1,
	 * and the queue is then emptied.
	 */
	protected Vector<Integer> mLoginRequests	= new Vector<Integer>();
	/**
	 * Written by the advertising ID thread and read by getAdvertisingID on other threads, hence
	 * volatile.
	 */
	protected volatile String mADID;
	
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		initAdvertiserId();
		
		GoogleGamesService l_Service = (GoogleGamesService)m_Activity.getService("GoogleGamesService");
		if (l_Service != null)
		{
			mClient = l_Service.GetGoogleApiClient();
			mClient.registerConnectionCallbacks(this);
			mClient.registerConnectionFailedListener(this);
		}
	}
	
	@Override
	public boolean IsLoggedIn() 
	{
		// Requires onCreate to have found the service, since mClient is only assigned there.
		return mClient.isConnected();
	}

	@Override
	public void OpenDashboard() 
	{
		if (m_DEBUG)
			Log.e(m_TAG, "OpenDashboard");	
		
		// Nothing happens when not connected; with the shared single-leaderboard flag set, only
		// the first leaderboard JniLib lists is shown, otherwise the list of all leaderboards.
		if (mClient.isConnected())
		{
			// we have to specify the request code here
			if (GoogleGamesLeaderboardInterface.mSingleLeaderboard)
				m_Activity.startActivityForResult(Games.Leaderboards.getLeaderboardIntent(
					mClient, JniLib.getFirstLeaderboardStringID()), GoogleGamesService.GOOGLE_GAMES_OPEN_LEADERBOARD);      
			else
				m_Activity.startActivityForResult(Games.Leaderboards.getAllLeaderboardsIntent(mClient), GoogleGamesService.GOOGLE_GAMES_OPEN_LEADERBOARD);
		}
	}
	
	@Override	
	public void OpenDashboardLeaderboards()
	{
		if (m_DEBUG)
			Log.e(m_TAG, "OpenDashboardLeaderboards");	
		
		if (mClient.isConnected())
		{
			// we have to specify the request code here
			m_Activity.startActivityForResult(Games.Leaderboards.getAllLeaderboardsIntent(mClient), GoogleGamesService.GOOGLE_GAMES_OPEN_LEADERBOARD);
		}
	}	

	@Override
	public void OpenDashboardAchievements()
	{
		if (m_DEBUG)
			Log.e(m_TAG, "OpenDashboardAchievements");	
		
		if (mClient.isConnected())
		{
			// we have to specify the request code here
			m_Activity.startActivityForResult(Games.Achievements.getAchievementsIntent(mClient), GoogleGamesService.GOOGLE_GAMES_OPEN_ACHIEVEMENTS);
		}
	}
	
	@Override
	public void TryAutoLogin() 
	{
		// Auto login runs only when not already connected and the stored login state is not 0.
		if (mClient == null || !mClient.isConnected() )
		{
		  SharedPreferences gamePreferences = m_Activity.getSharedPreferences("ZEN_PINBALL_THD", Context.MODE_PRIVATE);
		  // A missing key reads as 1, so a fresh install signs in automatically; after Logout
		  // stores 0, getInt returns 0, l_DoLogin is false and Login is not called.
		  boolean l_DoLogin = gamePreferences.getInt(GoogleGamesService.LOGIN_STATE_ID, 1) == 0 ? false : true; 
		  
			// -1 marks an internal request: Login does not queue it, so no JniLib answer is sent
			// for it.
			if (l_DoLogin)
				Login(-1);
		}		
	}

	@Override
	public void Login(int callbackID) 
	{
		SharedPreferences gamePreferences = m_Activity.getSharedPreferences("ZEN_PINBALL_THD", Context.MODE_PRIVATE);		
		SharedPreferences.Editor e = gamePreferences.edit();
		// Stores 1 so later TryAutoLogin calls sign in again; commit writes synchronously, before
		// the connection starts.
		e.putInt(GoogleGamesService.LOGIN_STATE_ID, 1);
		e.commit();		
		
		if (callbackID != -1)
			mLoginRequests.add(callbackID);
		
		// When already connected, connect() does nothing and onConnected would not come again.
		if (mClient.isConnected())
			onConnected(null);
		else
			mClient.connect();		
	}

	@Override
	public void Logout() 
	{
		SharedPreferences gamePreferences = m_Activity.getSharedPreferences("ZEN_PINBALL_THD", Context.MODE_PRIVATE);		
		SharedPreferences.Editor e = gamePreferences.edit();
		// Stores 0 so TryAutoLogin stops signing in on later starts.
		e.putInt(GoogleGamesService.LOGIN_STATE_ID, 0);
		e.commit();		
		
		mClient.disconnect();
	}

		
	@Override
	public UserData GetLoggedInUser() 
	{
		return m_UserData;
	}

	@Override
	public UserData GetUserData(long iUserID) 
	{
		// This service has no lookup by numeric ID, so callers always get null.
		return null;
	}	
	
	/**
	 * Wraps the Play Games Player for the signed-in user; its string ID is the player ID that
	 * score lookups compare against, while its integer ID is fixed at 0.
	 */
	public class GoogleUserData extends UserData
	{
		protected Player mPlayer				= null;
		
		GoogleUserData(Player iPlayer)
		{
			super();
			mPlayer = iPlayer;
		}
		
		@Override
		public String GetUserName() 
		{
			return mPlayer.getDisplayName();
		}

		@Override
		public long GetUserIntID() 
		{
			return 0;
		}

		@Override
		public String GetUserStringID()
		{
			return mPlayer.getPlayerId();
		}
		
		public Player GetPlayer()
		{
			return mPlayer;
		}
	};

	public void OnUserLoggedOut()
	{
		m_LoginStateCallback.onUserLoggedOut(null);
	}
	
	@Override
	public void onConnectionFailed(ConnectionResult connectionResult) 
	{
		if (m_DEBUG)
			Log.e(m_TAG, "onConnectionFailed:: " + connectionResult.toString());	
		
		// When the user can resolve the failure, the resolution screen is started with
		// GOOGLE_GAMES_RESOLUTION and the method returns, leaving queued requests waiting for the
		// next connection outcome.
		if (connectionResult.hasResolution()) 
		{
			try 
			{
				connectionResult.startResolutionForResult(m_Activity, GoogleGamesService.GOOGLE_GAMES_RESOLUTION);				
				return;
			} 
			catch (IntentSender.SendIntentException e) 
			{
				String message = e.getMessage();
				Log.e(m_TAG, message);
			}
		}		
	
		// An unresolvable failure, or a resolution screen that could not start, counts as logged
		// out, and every queued request is answered with -1.
		if (m_LoginStateCallback != null)
			m_LoginStateCallback.onUserLoggedOut(null);
		
		for (int i=0; i<mLoginRequests.size(); i++)
			JniLib.onRequestCompleted(mLoginRequests.elementAt(i), -1, null);	
		
		mLoginRequests.removeAllElements();
	}	
	
	@Override
	public void onConnected(Bundle connectionHint) 
	{
		if (m_DEBUG)
			Log.e(m_TAG, "onConnected");		
		
		// User data is built only when a login state callback is set, so GetLoggedInUser can
		// return null after a connection.
		if (m_LoginStateCallback != null)
		{
			if (m_DEBUG)
				Log.e(m_TAG, "onConnected::LoginStateCallback");				
			
			m_UserData = new GoogleUserData(Games.Players.getCurrentPlayer(mClient));		
			m_LoginStateCallback.onUserLoggedIn(m_UserData);						
		}

		// Queued requests are answered with 0 after the user data is set, so, when a login state
		// callback exists, a caller reacting to the answer can already read the user.
		for (int i=0; i<mLoginRequests.size(); i++)
			JniLib.onRequestCompleted(mLoginRequests.elementAt(i), 0, null);		
		
		mLoginRequests.removeAllElements();		
	}
	
	@Override
	public void onConnectionSuspended(int cause) 
	{
		if (m_DEBUG)
			Log.e(m_TAG, "onConnectionSuspended");	
		
		int i = 0;
		
		System.out.println("" + i);
	}	
	

	private void SetAdInfo(AdvertisingIdClient.Info pAdInfo) 
	{
        // With limit ad tracking on, or when the lookup failed and passed null, mADID keeps its
        // earlier value.
        if (pAdInfo != null) 
        {
        	if (!pAdInfo.isLimitAdTrackingEnabled())
        		mADID = pAdInfo.getId();
        }		
	}	
	
	@Override
	public String getAdvertisingID() 
	{
		return mADID;
	}

	public void initAdvertiserId() 
	{
		// Set before the thread starts, so getAdvertisingID returns "-1" until the lookup
		// finishes, and keeps returning it if the lookup fails or tracking is limited.
		mADID = "-1";

		Thread thread = new Thread() 
		{
			@Override
			public void run() 
			{
				AdvertisingIdClient.Info adInfo = null;
				try 
				{
					// This blocking call must not run on the main thread, which is why it sits in
					// a worker thread; any exception is printed and treated as no info.
					adInfo = AdvertisingIdClient.getAdvertisingIdInfo(m_Activity.getApplicationContext());
				} 
				catch (Exception e) 
				{
					System.out.println(e);
				}
				SetAdInfo(adInfo);
			}
		};

		thread.start();
	}	
}
