/*
 * Unlocks and queries Google Play Games achievements, answering through callbacks with code 0 for
 * success and -1 for failure. Integer achievement IDs are mapped to the service's string IDs by
 * JniLib and passed to the string overloads. Those overloads issue asynchronous Games.Achievements
 * calls on the GoogleApiClient that onCreate takes from GoogleGamesService.
 */
package com.lanlerel.Interfaces;

import android.os.Bundle;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.GamesStatusCodes;
import com.google.android.gms.games.achievement.Achievement;
import com.google.android.gms.games.achievement.Achievements;
import com.google.android.gms.games.achievement.Achievements.LoadAchievementsResult;
import com.google.android.gms.games.achievement.Achievements.UpdateAchievementResult;
import com.lanlerel.Services.GoogleGamesService;
import com.lanlerel.px.JniLib;

public class GoogleGamesTrophyInterface extends TrophyInterface
{
	private GoogleApiClient mClient;
	
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		GoogleGamesService l_Service = (GoogleGamesService)m_Activity.getService("GoogleGamesService");
		if (l_Service != null)
			mClient = l_Service.GetGoogleApiClient();
	}
	
	/**
	 * Trophy state handed to the callback: a numeric ID returned as its decimal string, and
	 * whether it is unlocked.
	 */
	class GoogleTrophyInfo extends TrophyInfo
	{
		protected int m_ID					= -1;
		protected boolean m_Unlocked		= false;
		
		GoogleTrophyInfo(int pID, boolean pUnlocked)
		{
			super();
			m_ID = pID;
			m_Unlocked = pUnlocked;
		}
		
		@Override
		public String GetID() 
		{
			return ((Integer)m_ID).toString();
		}
		@Override
		public boolean IsUnlocked() 
		{
			return m_Unlocked;
		}	
	}

	@Override
	public void unlockTrophy(String achivementID,
			final UnlockTrophyCallback callback) 
	{
		try 
		{
			// Sends the unlock at once; STATUS_OK gives 0, while any other status or an exception
			// while issuing the request gives -1.
			PendingResult<UpdateAchievementResult> res = Games.Achievements.unlockImmediate(mClient, achivementID);
			res.setResultCallback(new ResultCallback<Achievements.UpdateAchievementResult>() 
					{
						@Override
						public void onResult(UpdateAchievementResult res)
						{
							if (res.getStatus().getStatusCode() == GamesStatusCodes.STATUS_OK)
								callback.onFinished(0, "");
							else
								callback.onFinished(-1, "Unlock error.");
						} 
					});
		} 
		catch (Exception e) 
		{
			callback.onFinished(-1, "Unlock error.");
		}
	}

	@Override
	public void getTrophyInfo(String achivementID,
			final GetTrophyInfoCallback callback) 
	{
		try 
		{
			// Loads every achievement with a forced refresh, then searches the result for the
			// requested ID.
			PendingResult<LoadAchievementsResult> res = Games.Achievements.load(mClient, true);
			
			res.setResultCallback(new ResultCallback<LoadAchievementsResult>() 
			{
				@Override
				public void onResult(LoadAchievementsResult res)
				{
					if (res.getStatus().getStatusCode() == GamesStatusCodes.STATUS_OK)
					{
						if (res.getAchievements().getCount() > 0)
						{
							GoogleTrophyInfo trophyInfo = null;
							// Linear search by string ID; the first match reports its unlocked
							// state and closes the buffer before returning, so the not-found path
							// below is skipped.
							for (int i=0; i < res.getAchievements().getCount(); i++)
							{
								Achievement achi = res.getAchievements().get(i);
								if (achi.getAchievementId().equals(achivementID))
								{
									trophyInfo = new GoogleTrophyInfo(0, achi.getState() == Achievement.STATE_UNLOCKED);
									callback.onFinished(trophyInfo,  0, "");
									
									res.getAchievements().close();
									return;
								}
							}	
							// An ID missing from a non-empty list is still answered with success
							// and reported as locked; e.g. three achievements with none matching
							// gives code 0 and IsUnlocked false.
							trophyInfo = new GoogleTrophyInfo(0, false);
							callback.onFinished(trophyInfo,  0, "");
							res.getAchievements().close();
							
						}
						else
						{
							// An empty achievement list counts as failure, with -1 and no info,
							// unlike an unknown ID.
							callback.onFinished(null, -1, "No achievements.");	
							res.getAchievements().close();
						}
					}
					else
					{
						callback.onFinished(null, -1, "No achievements.");	
						res.getAchievements().close();
					}
				} 
			});
		
		} 
		catch (Exception e) 
		{
			callback.onFinished(null, -1, "No achievements.");
		}								
	}

	@Override
	public void unlockTrophy(int achivementID, UnlockTrophyCallback callback) 
	{
		unlockTrophy(JniLib.getAchievementStringIDByID(achivementID), callback);
	}

	@Override
	public void getTrophyInfo(int achivementID,	final GetTrophyInfoCallback callback) 
	{
		String strID = JniLib.getAchievementStringIDByID(achivementID);
		getTrophyInfo(strID, callback);
	}
}
