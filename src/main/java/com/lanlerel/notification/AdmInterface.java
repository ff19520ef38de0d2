/*
 * Declares the push operations AdmService provides: token access, the enable switch, and delivery
 * and claiming of cached payloads.
 */
package com.lanlerel.notification;

public interface AdmInterface
{
	public String getToken();
	public void setPushNotificationsEnabled(boolean enabled);
	public boolean isPushNotificationsEnabled();
	public void checkPushPayload();

	public void setPushPayload(String id, String text, String payload);

	public void claimNotification(String msgId);
}
