package com.lanlerel.ZenPinball;

/**
 * Result of a Facebook login or permission step: onFailure gets 0 for a user cancel, 1 for any
 * other error.
 */
interface FBCallback
{
	void onSuccess();
	void onFailure(int errorCode);
}
