/*
 * Pairs an error code and message: a code alone gets "Unknown", a message alone gets code 0.
 */
package com.lanlerel.ZenPinball;

class FBError
{
	public int mErrorCode;
	public String mErrorMessage;
	
	public FBError(int code)
	{
		mErrorCode = code;
		mErrorMessage = "Unknown";
	}
	
	public FBError(String message)
	{
		mErrorCode = 0;
		mErrorMessage = message;
	}
	
}
