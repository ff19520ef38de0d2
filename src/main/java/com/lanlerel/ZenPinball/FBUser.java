/*
 * Plain holder of a user's id, name, token and two JSON strings; the two-argument constructor
 * stores "no token", and both filled constructors log the name at error level.
 */
package com.lanlerel.ZenPinball;

import android.util.Log;

class FBUser {
	public FBUser() {
		
	}
	
	public FBUser(String id, String name) {
		this.mID = id;
		this.mName = name;
		this.mAuthToken = "no token";
		Log.e("asd", name);
	}
	
	public FBUser(String id, String name, String token) {
		this.mID = id;
		this.mName = name;
		this.mAuthToken = token;
		Log.e("asd", name);
	}
	
	public String mID;
	public String mName;
	public String mUserInfoJson;
	public String mAuthToken;
	public String mAppUserIdJson;
}
