/*
 * Holds one leaderboard row (raw score, rank, display name and player ID) copied out of the Play
 * Games score buffer, so the row outlives that buffer and cannot be changed after construction.
 */
package com.lanlerel.Interfaces;

class GoogleLeaderboardScoreEntry 
{
	private long mScore;
	private long mRank;
	private String mUserName;
	private String mUserID;

	public GoogleLeaderboardScoreEntry(long pScore, long pRank, String pUserName, String pUserID)
	{
		super();
		mScore = pScore;
		mRank = pRank;
		mUserName = pUserName;
		mUserID = pUserID;
	}

	public long getScore() {
		return mScore;
	}

	public long getRank() {
		return mRank;
	}

	public String getUserName() {
		return mUserName;
	}

	public String getUserID() {
		return mUserID;
	}	
}
