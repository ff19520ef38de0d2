package com.lanlerel.ZenPinball;

import com.lanlerel.px.PXActivity;
import com.lanlerel.px.PXInterface;

/**
 * Forwards every call to the FacebookHandler registered as the "Facebook" service. register must
 * run first, or m_Handler stays null and every forwarding call throws.
 */
public class FacebookInterface extends PXInterface
{
    private FacebookHandler m_Handler = null;

	@Override
	public String getTypeName()
	{
		return "Facebook";
	}

	@Override
	public void register(PXActivity activity)
	{
		m_Activity = activity;
		// Throws ClassCastException if the service registered under this name has another type.
		m_Handler = (FacebookHandler)m_Activity.getService("Facebook");
	}

	public boolean isConnected()
	{
		return m_Handler.isConnected();
	}

	public void login(int jobID, boolean a_allowLoginUi, String permissions)
	{
		m_Handler.login(jobID, a_allowLoginUi, permissions);
	}

	public void logout()
	{
		m_Handler.logout();
	}

	public void logoutAfterStart()
	{
		m_Handler.logoutAfterStart();
	}

	public void postRequest(String message, int toUserId, int actionId, String requestDataName)
	{
		m_Handler.postRequest(message, toUserId, actionId, requestDataName);
	}

	public void postStatus(String message, String link, String linkName, String picture, String description, int toUserId)
	{
		m_Handler.postStatus(message, link, linkName, picture, description, toUserId);
	}

    public void deleteRequest(String message)
    {
        m_Handler.deleteRequest(message);
    }

	public void getUserData(int jobID)
	{
		m_Handler.getUserData(jobID);
	}

	/**
	 * Returns a fixed string; the handler is not consulted.
	 */
	public String getAccessToken()
	{
		return "INVALID_ACCESS_TOKEN";
	}

	/**
	 * Returns a fixed string like getAccessToken; the handler is not consulted.
	 */
	public String getAchievementPreFix()
	{
		return "INVALID_ACHIEVEMENT_PREFIX";
	}

	public void createAchievement(int achievementId)
	{
		m_Handler.createAchievement(achievementId);
	}

	public void deleteAchievement(int achievementId)
	{
		m_Handler.deleteAchievement(achievementId);
	}

	public void createAchievementForUser(int userID)
	{
		m_Handler.createAchievementForUser(userID);
	}

	public void deleteAchievementFromUser(int userID)
	{
		m_Handler.deleteAchievementFromUser(userID);
	}

	public void unlockAchievement(int userID, int achievementId)
	{
		m_Handler.unlockAchievement(userID, achievementId);
	}

	public void readAchievements()
	{
		m_Handler.readAchievements();
	}

	public void getUserAchievements(int userID)
	{
		m_Handler.getUserAchievements(userID);
	}

    public void getAppRequestList(int userId)
    {
         m_Handler.getAppRequestList(userId);
    }

    public void getFriends(int jobID, int startIndex, int amount)
    {
        m_Handler.getFriends(jobID, startIndex, amount);
    }

    public void getAvatar(String avatarKey, int size, int userId, int jobId)
    {
        m_Handler.getAvatar(avatarKey, size, userId, jobId);
    }
}
