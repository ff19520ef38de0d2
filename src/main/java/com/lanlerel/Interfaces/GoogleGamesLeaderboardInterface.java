/*
 * Bridges the game's numeric leaderboard IDs to Google Play Games leaderboards and returns results
 * through callbacks. Each request first turns the integer ID into the service's string ID via
 * JniLib. It then issues an asynchronous Games.Leaderboards call on the GoogleApiClient that
 * onCreate takes from GoogleGamesService, so onCreate must run before any request. The result
 * handler copies each LeaderboardScore into a GoogleLeaderboardScoreEntry list before answering.
 * The static mSingleLeaderboard flag is shared with GoogleGamesOnlineInterface, which reads it to
 * choose which dashboard to open, and getFriends reports through JniLib.onRequestCompleted instead
 * of a callback object.
 */
package com.lanlerel.Interfaces;

import android.os.Bundle;
import android.util.Log;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.GamesStatusCodes;
import com.google.android.gms.games.leaderboard.LeaderboardScore;
import com.google.android.gms.games.leaderboard.LeaderboardVariant;
import com.google.android.gms.games.leaderboard.Leaderboards;
import com.google.android.gms.games.leaderboard.Leaderboards.LoadPlayerScoreResult;
import com.google.android.gms.games.leaderboard.Leaderboards.LoadScoresResult;
import com.google.android.gms.games.leaderboard.Leaderboards.SubmitScoreResult;
import com.google.android.gms.plus.People;
import com.google.android.gms.plus.People.LoadPeopleResult;
import com.google.android.gms.plus.Plus;
import com.google.android.gms.plus.model.people.PersonBuffer;
import com.lanlerel.Services.GoogleGamesService;
import com.lanlerel.px.JniLib;

import java.util.ArrayList;

public class GoogleGamesLeaderboardInterface extends LeaderboardInterface
{
	/**
	 * When true, requests and errors are written to the Android log under m_TAG; nothing else in
	 * the class reads it.
	 */
	private static boolean m_DEBUG						= false;
	private static String m_TAG							= "GoogleGamesLeaderboardInterface";
	private GoogleApiClient mClient;
	/**
	 * Static, so the last constructor call decides it for every instance;
	 * GoogleGamesOnlineInterface.OpenDashboard reads it to show one leaderboard instead of the
	 * full list.
	 */
	public static boolean mSingleLeaderboard					= false;
	
	public GoogleGamesLeaderboardInterface()
	{
		super();
		mSingleLeaderboard = false;
	}
	/**
	 * Sets the shared flag; passing true makes the dashboard open only the first leaderboard
	 * JniLib lists.
	 */
	public GoogleGamesLeaderboardInterface(boolean singleLeaderboard)
	{
		super();
		mSingleLeaderboard = singleLeaderboard;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		// The client belongs to the service, whose connection is driven by
		// GoogleGamesOnlineInterface; if the service is absent, mClient stays null.
		GoogleGamesService l_Service = (GoogleGamesService)m_Activity.getService("GoogleGamesService");
		if (l_Service != null)
			mClient = l_Service.GetGoogleApiClient();
	}
	
	@Override
	public void submitScore(int leaderboardID, long score, final SubmitScoreCallback callback) 
	{
		if (m_DEBUG)
			Log.i(m_TAG, "SubmitScore("+score+" to:"+leaderboardID+")");				
		try
		{	
			// Sends the score at once rather than queueing it, using the string ID JniLib holds
			// for the numeric leaderboard ID.
			PendingResult<SubmitScoreResult> res = Games.Leaderboards.submitScoreImmediate(mClient, JniLib.getLeaderboardStringIDByID(leaderboardID), score);
			res.setResultCallback(new ResultCallback<Leaderboards.SubmitScoreResult>()
			{
				@Override
				public void onResult(SubmitScoreResult res)
				{
					// Only STATUS_OK counts as success (code 0); any other status is reported as
					// -1 with the numeric leaderboard ID in the message.
					if (res.getStatus().getStatusCode() == GamesStatusCodes.STATUS_OK)
						callback.onFinished(0, "");
					else
						callback.onFinished(-1, "No leaderboard:"+leaderboardID);
				} });
		}
		catch (final Exception exc) 
		{
			if (m_DEBUG)
				Log.e(m_TAG, "SubmitScore Error:: " + exc);
			// Any exception thrown while building or issuing the request ends in -1, so a request
			// that fails before reaching the service still gets an answer.
			callback.onFinished(-1, "Error:: ");				
		}		
	}

	
	@Override
	public void getScoreByRange(int leaderboardID, int offset, int range, final GetScoreCallback callback) 
	{
		if (m_DEBUG)
			Log.i(m_TAG, "getScoreByRange("+leaderboardID+")");			
		// A null string ID means the numeric ID has no mapping; that case is answered at once with
		// code -2 and no list.
		String strLeaderboardID = JniLib.getLeaderboardStringIDByID(leaderboardID);
		
		if (strLeaderboardID == null)
			callback.onFinished(null, -2, "scores is NULL");
		else 
		{
			// Asks for the first 25 all-time public scores; the last argument forces a fresh load
			// from the server instead of cached data.
			Games.Leaderboards.loadTopScores(mClient, strLeaderboardID,
					LeaderboardVariant.TIME_SPAN_ALL_TIME, LeaderboardVariant.COLLECTION_PUBLIC, 25, true).setResultCallback(new ResultCallback<LoadScoresResult>()
			{
				@Override
				public void onResult(LoadScoresResult result) 
				{
					if( result.getStatus().isSuccess() ) 
					{
						ArrayList<GoogleLeaderboardScoreEntry> scores = new ArrayList<GoogleLeaderboardScoreEntry>();
						// Each score is copied into a plain entry because the buffer it comes from
						// is released just below; e.g. a holder ranked 3 with raw score 120000
						// becomes an entry (120000, 3, display name, player ID).
						for( LeaderboardScore lbscore : result.getScores() ) 
						{
							long score			= lbscore.getRawScore();
							long rank			= lbscore.getRank();
							String userName	= lbscore.getScoreHolder().getDisplayName();
							String userID		= lbscore.getScoreHolder().getPlayerId();
							
							scores.add(new GoogleLeaderboardScoreEntry(score, rank, userName, userID));
						}
						// Closes the score buffer to free its data; the entries built above stay
						// valid because they hold copied values.
						result.getScores().close();
						
						// Success returns code 0 with the list, which is empty when the
						// leaderboard has no public scores.
						callback.onFinished(scores, 0, "");
					} 
					else
						callback.onFinished(null, -2, "scores is NULL");
				}
			});	
		}
	}

	@Override
	public void getScoreByOnlineID(int leaderboardID,	final OnlineInterface.UserData userID, final GetScoreCallback callback) 
	{
		// A null user is rejected with -2 before any lookup; the leaderboard mapping is checked
		// next and fetched again below to get the string.
		if( userID == null)
			callback.onFinished(null, -2, "UserID==NULL");
		else if (JniLib.getLeaderboardStringIDByID(leaderboardID) == null)
			callback.onFinished(null, -2, "scores is NULL");
		else
		{
			String strLeaderboardID = JniLib.getLeaderboardStringIDByID(leaderboardID);
			// Only the given user's entry among the top 25 public scores is answered.
			Games.Leaderboards.loadTopScores(mClient, strLeaderboardID,
					LeaderboardVariant.TIME_SPAN_ALL_TIME, LeaderboardVariant.COLLECTION_PUBLIC, 25, true).setResultCallback(new ResultCallback<LoadScoresResult>() {
						@Override
						public void onResult(LoadScoresResult result) 
						{
							if( result.getStatus().isSuccess() )
							{
								ArrayList<GoogleLeaderboardScoreEntry> scores = new ArrayList<GoogleLeaderboardScoreEntry>();
								for( LeaderboardScore lbscore : result.getScores() ) 
								{
									// Matching is by Play Games player ID, which is what
									// GoogleUserData.GetUserStringID returns; a user outside the
									// 25 loaded rows gets an empty list with code 0.
									if (!lbscore.getScoreHolder().getPlayerId().equals(userID.GetUserStringID()))
										continue;
									long score			= lbscore.getRawScore();
									long rank			= lbscore.getRank();
									String userName	= lbscore.getScoreHolder().getDisplayName();
									// This local shadows the UserData parameter for the rest of
									// the loop body; the check at the top of the loop still sees
									// the parameter.
									String userID		= lbscore.getScoreHolder().getPlayerId();
	
									scores.add(new GoogleLeaderboardScoreEntry(score, rank, userName, userID));
								}
								result.getScores().close();
								
								callback.onFinished(scores, 0, "");
							} 
							else
								callback.onFinished(null, -2, "scores is NULL");					
						}
					});	
		}
	}

	@Override
	public void getFriendsScore(int leaderboardID, final GetScoreCallback callback) 
	{
		if (m_DEBUG)
			Log.i(m_TAG, "getFriendsScore("+leaderboardID+")");		
		String strLeaderboardID = JniLib.getLeaderboardStringIDByID(leaderboardID);
		
		if (strLeaderboardID == null)
			callback.onFinished(null, -2, "scores is NULL");
		else 
		{
			// Same as the range request except for the social collection, so only players
			// connected to the current user are listed.
			Games.Leaderboards.loadTopScores(mClient, strLeaderboardID,
					LeaderboardVariant.TIME_SPAN_ALL_TIME, LeaderboardVariant.COLLECTION_SOCIAL, 25, true).setResultCallback(new ResultCallback<LoadScoresResult>()
			{
				@Override
				public void onResult(LoadScoresResult result) 
				{
					if( result.getStatus().isSuccess() ) 
					{
						ArrayList<GoogleLeaderboardScoreEntry> scores = new ArrayList<GoogleLeaderboardScoreEntry>();
						for( LeaderboardScore lbscore : result.getScores() ) 
						{
							long score			= lbscore.getRawScore();
							long rank			= lbscore.getRank();
							String userName	= lbscore.getScoreHolder().getDisplayName();
							String userID		= lbscore.getScoreHolder().getPlayerId();
							
							scores.add(new GoogleLeaderboardScoreEntry(score, rank, userName, userID));
						}
						result.getScores().close();
						
						callback.onFinished(scores, 0, "");
					} 
					else
						callback.onFinished(null, -2, "scores is NULL");
				}
			});	
		}		
	}

	@Override
	public void getUserScore(int leaderboardID, final GetScoreCallback callback) 
	{
		if (m_DEBUG)
			Log.i(m_TAG, "getUserScore("+leaderboardID+")");		
		String strLeaderboardID = JniLib.getLeaderboardStringIDByID(leaderboardID);
		
		if (strLeaderboardID == null)
			callback.onFinished(null, -2, "scores is NULL");
		else 
		{
			// Loads just the signed-in player's all-time public entry, with no count or forced
			// reload.
			Games.Leaderboards.loadCurrentPlayerLeaderboardScore(mClient, strLeaderboardID,
					LeaderboardVariant.TIME_SPAN_ALL_TIME, LeaderboardVariant.COLLECTION_PUBLIC).setResultCallback(new ResultCallback<LoadPlayerScoreResult>()
			{
				@Override
				public void onResult(LoadPlayerScoreResult result) 
				{
					if( result.getStatus().isSuccess() ) 
					{
						ArrayList<GoogleLeaderboardScoreEntry> scores = new ArrayList<GoogleLeaderboardScoreEntry>();
						// A player with no score yet gets an empty list.
						if (result.getScore() != null)
						{
							long score			= result.getScore().getRawScore();
							long rank			= result.getScore().getRank();
							String userName	= result.getScore().getScoreHolder().getDisplayName();
							String userID		= result.getScore().getScoreHolder().getPlayerId();
							
							scores.add(new GoogleLeaderboardScoreEntry(score, rank, userName, userID));						
						}
							
						// Code 0 comes back with zero or one entry.
						callback.onFinished(scores, 0, "");						
					} 
					else
						callback.onFinished(null, -2, "scores is NULL");
				}
			});	
		}		
	}	
	
	/**
	 * Sends the IDs of people visible to the signed-in user to JniLib.onRequestCompleted under the
	 * caller's iCallbackID: -1 with null on failure, 0 with the ID list on success. The null page
	 * token requests the first page.
	 */
	public void getFriends(final int iCallbackID)
	{
		Plus.PeopleApi.loadVisible(mClient, null).setResultCallback(new ResultCallback<People.LoadPeopleResult>() {
	        @Override
	        public void onResult(LoadPeopleResult loadPeopleResult) {
	            if ( ! loadPeopleResult.getStatus().isSuccess() ) 
	            {
	    			if (m_DEBUG)
	    				Log.e(m_TAG, "Error requesting visible circles: " + loadPeopleResult.getStatus());
	    			
	    			JniLib.onRequestCompleted(iCallbackID, -1, null);
	            } 
	            else 
	            {
	                // The buffer is closed in the finally block even if reading an entry throws,
	                // and only plain ID strings are taken out of it.
	                PersonBuffer personBuffer = loadPeopleResult.getPersonBuffer();
	                ArrayList<String> l_Friends = new ArrayList<String>();

	                try 
	                {
	                    int count = personBuffer.getCount();
	                    for (int i = 0; i < count; i++) 
	                    {
		        			if (m_DEBUG)
		        				Log.i(m_TAG, personBuffer.get(i).getDisplayName());	                    	
	                        l_Friends.add(personBuffer.get(i).getId());
	                    }
	                } 
	                finally 
	                {
	                    personBuffer.close();
	                }
	                
	                // The list is sent after the buffer is closed, which works because it holds
	                // copied strings.
	                JniLib.onRequestCompleted(iCallbackID, 0, l_Friends);	                
	            }
	        }
	    });	
	}

}
