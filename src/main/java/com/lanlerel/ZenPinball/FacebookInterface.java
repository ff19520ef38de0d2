/*
 * Exposes Facebook operations by forwarding each call, with its arguments unchanged, to a
 * FacebookHandler fetched from the activity's "Facebook" service. register must run before
 * anything else, because every forwarding method dereferences m_Handler, which starts out null.
 * getAccessToken and getAchievementPreFix never reach the handler and return constant strings.
 */
package com.lanlerel.ZenPinball;

import com.lanlerel.px.PXActivity;
import com.lanlerel.px.PXInterface;

public class FacebookInterface extends PXInterface
{
    /**
     * Set only by register. If the service registered under "Facebook" is not a FacebookHandler,
     * the cast there throws ClassCastException.
     */
    private FacebookHandler m_Handler = null;

	@Override
	public String getTypeName()
	{
		// register looks up the handler service under this same string.
		return "Facebook";
	}

	@Override
	public void register(PXActivity activity)
	{
		// m_Activity is inherited from PXInterface and must be assigned before the lookup below,
		// which goes through it.
		m_Activity = activity;
		m_Handler = (FacebookHandler)m_Activity.getService("Facebook");
	}

	public boolean isConnected()
	{
		return m_Handler.isConnected();
	}

	public void login(int jobID, boolean quiet, String userInfoExtraParam)
	{
		m_Handler.login(jobID, quiet, userInfoExtraParam);
	}

	public void logout()
	{
		m_Handler.logout();
	}

	public void logoutAfterStart()
	{
		m_Handler.logoutAfterStart();
	}

	public void postRequest(String message, int request, int data, String to)
	{
		m_Handler.postRequest(message, request, data, to);
	}

	public void postStatus(String name, String link, String linkText, String linkDescription, String pictureUrl, int callbackID)
	{
		m_Handler.postStatus(name, link, linkText, linkDescription, pictureUrl, callbackID);
	}

    public void deleteRequest(String requestID)
    {
        m_Handler.deleteRequest(requestID);
    }

	public void getUserData(int jobID)
	{
		m_Handler.getUserData(jobID);
	}

	/**
	 * Constant result; neither the handler nor AppConfig is consulted.
	 */
	public String getAccessToken()
	{
		return "INVALID_ACCESS_TOKEN";
	}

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

	public void createAchievementForUser(int achievementId)
	{
		m_Handler.createAchievementForUser(achievementId);
	}

	public void deleteAchievementFromUser(int achievementId)
	{
		m_Handler.deleteAchievementFromUser(achievementId);
	}

	public void unlockAchievement(int achievementId, int callbackID)
	{
		m_Handler.unlockAchievement(achievementId, callbackID);
	}

	public void readAchievements()
	{
		m_Handler.readAchievements();
	}

	public void getUserAchievements(int callbackID)
	{
		m_Handler.getUserAchievements(callbackID);
	}

    public void getAppRequestList(int callbackID)
    {
         m_Handler.getAppRequestList(callbackID);
    }

    public void getFriends(int type, int limit, int callbackID)
    {
        m_Handler.getFriends(type, limit, callbackID);
    }

    public void getAvatar(String userID, int pictureWidth, int pictureHeight, int callbackID)
    {
        m_Handler.getAvatar(userID, pictureWidth, pictureHeight, callbackID);
    }
}
