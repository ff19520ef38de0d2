/*
 * Builds a single Google API client for the games, sign-in and app-state APIs when the activity is
 * created. It also turns activity results for its own request codes into login or logout calls on
 * the activity's "Online" interface. The client exists only after onCreate has run, so
 * GetGoogleApiClient returns null before that. The leaderboard, achievements and resolution
 * screens share most of the result handling, but a cancelled resolution also stores a logged-out
 * flag in preferences.
 */
package com.lanlerel.Services;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;

import com.google.android.gms.appstate.AppStateManager;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.games.Games;
import com.google.android.gms.plus.Plus;
import com.lanlerel.Interfaces.GoogleGamesOnlineInterface;
import com.lanlerel.px.PXInterface;
import com.lanlerel.px.PXService;


public class GoogleGamesService extends PXService {
    
    GoogleApiClient	mClient;
    
    public static final String LOGIN_STATE_ID  = "LoginToGGS";
    
    /**
     * Request codes sent with the screens this class opens; onActivityResult matches on them to
     * decide how to treat each result.
     */
    public static final int GOOGLE_GAMES_OPEN_LEADERBOARD   = 1978;
    public static final int GOOGLE_GAMES_OPEN_ACHIEVEMENTS  = 1984;
	public static final int GOOGLE_GAMES_RESOLUTION			= 1981;
    
	private static boolean m_DEBUG   = false;
	private static String m_TAG      = "GoogleGamesService";
    
    @Override
    public String getServiceName() {
        return "GoogleGamesService";
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
    	GoogleApiClient.Builder lGGSBuilder = new GoogleApiClient.Builder(m_Activity)
			.addApi(Games.API)
			.addApi(Plus.API)
			.addApi(AppStateManager.API)
			.addScope(Games.SCOPE_GAMES)
			.addScope(Plus.SCOPE_PLUS_LOGIN)
			.addScope(AppStateManager.SCOPE_APP_STATE);
    	mClient =  lGGSBuilder.build();
    }
    
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    	// Codes not listed here fall to default and are ignored, so results for other request
    	// codes do nothing here.
    	switch (requestCode) {
	    	case GoogleGamesService.GOOGLE_GAMES_OPEN_LEADERBOARD:
	    	case GoogleGamesService.GOOGLE_GAMES_OPEN_ACHIEVEMENTS:
			    PXInterface onlineInterface = m_Activity.getInterface("Online");
			    if (onlineInterface != null) {
					// After the leaderboard or achievements screen, OK logs in, any code other
					// than OK or CANCELED logs out and reports the logout, and a plain cancel
					// changes nothing.
					if (resultCode == Activity.RESULT_OK) {
						// signed in
			            ((GoogleGamesOnlineInterface)onlineInterface).Login();
					}
					else if (resultCode != Activity.RESULT_CANCELED) {
			            if (m_DEBUG) 						
			            	Log.i(m_TAG,"User cancelled connection.");
			            ((GoogleGamesOnlineInterface)onlineInterface).Logout();
			            ((GoogleGamesOnlineInterface)onlineInterface).OnUserLoggedOut();
					}
			    }
			    
			    break;

    		case GoogleGamesService.GOOGLE_GAMES_RESOLUTION:
			    onlineInterface = m_Activity.getInterface("Online");
			    if (onlineInterface != null) {
					if (resultCode == Activity.RESULT_OK) {
						// signed in
			            ((GoogleGamesOnlineInterface)onlineInterface).Login();
					}
					else if (resultCode == Activity.RESULT_CANCELED) {
			            if (m_DEBUG) 						
			            	Log.i(m_TAG,"User cancelled connection.");
			            	((GoogleGamesOnlineInterface)onlineInterface).OnUserLoggedOut();
			            	
			            SharedPreferences prefs = m_Activity.getSharedPreferences("ZEN_PINBALL_THD", Context.MODE_PRIVATE);
			            SharedPreferences.Editor editor = prefs.edit();
			            editor.putInt(LOGIN_STATE_ID, 0);
						// commit writes the change before returning, on the calling thread.
						editor.commit();
					}
			    }
			    
		    	break;
    		default:
    			break;
    	}

    }
    
    public GoogleApiClient GetGoogleApiClient() {
    	return mClient;
    }
  
}
