/*
 * Sends analytics events to Flurry and ties Flurry sessions to the activity's start and stop. The
 * id passed to the constructor is kept in a static field, and the SDK is initialized on the first
 * onStart after construction. On both start and stop, if an "Online" interface exists and reports
 * a logged-in user, that user's string id is set as the Flurry user id.
 */
package com.lanlerel.Interfaces;

import android.util.Log;

import com.flurry.android.FlurryAgent;
import com.flurry.android.FlurryEventRecordStatus;
import com.lanlerel.FlurryParams;
import com.lanlerel.px.PXInterface;

public class FlurryInterface extends PXInterface
{
	private static boolean m_DEBUG = true;
	private static boolean mInitialized;
	private static String m_ID;
	private static String m_TAG = "Flurry";
	
	public FlurryInterface(String ID) 
	{
		super();
		m_ID = ID;
		// Static flag, so constructing a new instance makes the next onStart call init again.
		mInitialized = false;
	}
	
	/**
	 * Chooses the logEvent overload: null params logs the bare event, and params with an empty map
	 * still pass the timed flag.
	 */
	public void SendEvent(String id, FlurryParams params)
	{
		if (m_DEBUG) Log.i(m_TAG, "SendEvent(" + id + ")");
		
		if (params == null)
		{
			FlurryEventRecordStatus e = FlurryAgent.logEvent(id);
			if (m_DEBUG) Log.i(m_TAG, "FlurryEventRecordStatus( " + e + " )");
		}
		else if (params.m_Params.size() == 0)
		{
			FlurryEventRecordStatus e = FlurryAgent.logEvent(id, params.m_Timed);
			if (m_DEBUG) Log.i(m_TAG, "FlurryEventRecordStatus( " + e + " )");
		}
		else
		{
			FlurryEventRecordStatus e = FlurryAgent.logEvent(id, params.m_Params, params.m_Timed);
			if (m_DEBUG) Log.i(m_TAG, "FlurryEventRecordStatus( " + e + " )");
		}
	}

	@Override
	public String getTypeName() 
	{
		return "Flurry";
	}

	@Override
	public void onStart() 
	{
		if (!mInitialized)
		{
			mInitialized = true;
			FlurryAgent.init(m_Activity, m_ID);
		}
		
		FlurryAgent.onStartSession(m_Activity);
		PXInterface pxi = m_Activity.getInterface("Online");
		if (pxi != null)
		{
			OnlineInterface oi = (OnlineInterface) pxi;
			OnlineInterface.UserData user = oi.GetLoggedInUser();
			if (oi.IsLoggedIn() && (user != null))
				FlurryAgent.setUserId(user.GetUserStringID());
		}
	}

	@Override
	public void onStop() 
	{
		PXInterface pxi = m_Activity.getInterface("Online");
		if (pxi != null)
		{
			OnlineInterface oi = (OnlineInterface) pxi;
			OnlineInterface.UserData user = oi.GetLoggedInUser();
			if (oi.IsLoggedIn() && (user != null))
				FlurryAgent.setUserId(user.GetUserStringID());
		}
		
		FlurryAgent.onEndSession(m_Activity);
	}
}
