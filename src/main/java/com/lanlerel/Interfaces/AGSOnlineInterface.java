/*
 * Tracks the player signed in to the games service and reports login changes to the shared
 * login-state callback. onCreate looks up the service registered under "AGC" and gives it the
 * callback object before running the parent's setup. When the service becomes ready, the local
 * player profile is requested. A successful reply stores the player and its wrapper and reports a
 * login. An error reply, or the service not being ready, clears both and reports a logout.
 */
package com.lanlerel.Interfaces;

import android.os.Bundle;
import android.util.Log;

import com.amazon.ags.api.AGResponseCallback;
import com.amazon.ags.api.AmazonGamesCallback;
import com.amazon.ags.api.AmazonGamesClient;
import com.amazon.ags.api.AmazonGamesStatus;
import com.amazon.ags.api.profiles.AGProfiles;
import com.amazon.ags.api.profiles.Player;
import com.amazon.ags.api.profiles.RequestPlayerProfileResponse;
import com.lanlerel.Services.AGS.AGSService;

public class AGSOnlineInterface extends OnlineInterface {
	
	/**
	 * Wraps a service player: the string ID and the user name both come from the player's alias.
	 */
	public class AGSUserData extends OnlineInterface.UserData {
		
		protected Player m_Player = null;
		
		AGSUserData(Player player) {
			m_Player = player;
		}
		
		public long 	GetUserIntID() { return 0; }
		public String 	GetUserStringID() { return m_Player.getAlias(); }
		public String 	GetUserName() { return m_Player.getAlias(); }
		
		public Player	GetPlayer() { return m_Player; }

	}
	
	private static String m_TAG = "AmazonGC";
	private static boolean m_DEBUG = false;
	
	protected AGSService m_Service = null;
	
	/**
	 * These two fields are set and cleared together, and IsLoggedIn tests only m_User.
	 */
	protected Player 		m_User = null;
	protected AGSUserData 	m_UserData = null;
	
    AmazonGamesCallback m_AGSGameCallback = new AmazonGamesCallback() {

		@Override
		public void onServiceNotReady(AmazonGamesStatus status) {
			if (m_DEBUG) Log.e(m_TAG,"AGSOnlineInterface: onServiceNotReady");
			
			// State is cleared before the listener hears of the logout, so a call back into
			// IsLoggedIn already returns false.
			m_User = null;
			m_UserData = null;
			if (m_LoginStateCallback != null) m_LoginStateCallback.onUserLoggedOut(null);

		}

		@Override
		public void onServiceReady(AmazonGamesClient client) {
			if (m_DEBUG) Log.w(m_TAG,"AGSOnlineInterface: onServiceReady");
			
			// The profile comes back through onComplete rather than as a return value, so login is
			// reported only once that reply arrives.
			AGProfiles.getLocalPlayerProfile( new AGResponseCallback<RequestPlayerProfileResponse>(){

				@Override
				public void onComplete(RequestPlayerProfileResponse result) {
					if (m_DEBUG) Log.w(m_TAG, "AGSOnlineInterface: getLocalPlayerProfile::onComplete");
					
					if (!result.isError()) 
					{
						m_User = result.getPlayer();
						m_UserData = new AGSUserData(m_User);
						if (m_LoginStateCallback != null) m_LoginStateCallback.onUserLoggedIn(m_UserData);
					}
					else
					{
						if (m_DEBUG) Log.w(m_TAG, "Error");
						m_User = null;
						m_UserData = null;
						if (m_LoginStateCallback != null) m_LoginStateCallback.onUserLoggedOut(null);
					}
					
				}},
				
			      new Object[]{
			      });

		}
		
		
    };

    
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
		// Capture the Service class so we can use it throughout.
		
		m_Service = (AGSService)m_Activity.getService("AGC");

		// Once the service is captured, set the callback on it
		if (m_Service != null) m_Service.setCallback(m_AGSGameCallback);	
		
		super.onCreate(savedInstanceState);
		
    }

    
	@Override
	public void Login() {
		if (m_DEBUG) Log.e(m_TAG,"AGSOnlineInterface: Unimplemented");
	}

	@Override
	public void Login(int callbackId) {
		if (m_DEBUG) Log.e(m_TAG,"AGSOnlineInterface: Unimplemented");		
	}

	@Override
	public void Logout() {
		if (m_DEBUG) Log.e(m_TAG,"AGSOnlineInterface: Unimplemented");
	}

	@Override
	public UserData GetLoggedInUser() {
		return m_UserData;
	}

	@Override
	public UserData GetUserData(long UserID) {
		return null;
	}

	@Override
	public boolean IsLoggedIn() {
		// Goes by m_User alone, which is filled only after a successful profile reply.
		return (m_User != null);
	}
	
	@Override
	public void TryAutoLogin() {
		
	}

	@Override
	public void OpenDashboard() {
		if (m_DEBUG) Log.e(m_TAG,"AGSOnlineInterface: Unimplemented");
	}

	@Override
	public void OpenDashboardAchievements() {
		
	}

	@Override
	public void OpenDashboardLeaderboards() {
		
	}


}
