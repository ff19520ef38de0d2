/*
 * Service contract for getting a Google user auth token asynchronously and clearing a given token,
 * registered under the name "GoogleUserAuthToken".
 */
package com.lanlerel.Interfaces;

import com.lanlerel.px.PXService;

public abstract class GoogleUserAuthTokenInterface extends PXService
{
	public abstract void getToken(int callbackId);
	public abstract boolean clearToken(String token);
	
	@Override
	public String getServiceName()
	{
		return "GoogleUserAuthToken";
	}
}
