/*
 * Connects native game code to the Facebook Android SDK's session and Graph API: it logs the
 * player in, reads profile, friends, app requests and achievements, posts achievements, and shows
 * feed and request dialogs. Results go back through JniLib.onRequestCompleted under a
 * caller-supplied callback ID, with 0 for success and -1 for failure, and many paths skip the
 * report when that ID is -1. Requests run on another thread in one of two ways: a short-lived
 * thread posts to mHandler, or the request is passed to m_Activity.runOnUiThread. register has to
 * run first, since it supplies m_Activity and makes sure an active Session exists, and
 * onActivityResult must be forwarded so login and permission flows can finish. Several fields
 * carry values from a public call to a later dialog or callback, so overlapping calls share them.
 */
package com.lanlerel.ZenPinball;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;

import com.facebook.FacebookException;
import com.facebook.FacebookOperationCanceledException;
import com.facebook.FacebookRequestError;
import com.facebook.HttpMethod;
import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.SessionLoginBehavior;
import com.facebook.SessionState;
import com.facebook.widget.WebDialog;
import com.lanlerel.px.JniLib;
import com.lanlerel.px.PXActivity;
import com.lanlerel.px.PXService;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FacebookHandler extends PXService {
	private static String m_TAG = "FacebookHandler";

	/**
	 * Prefix for every achievement URL. The create and delete methods append an ID and ".html",
	 * and unlockAchievement appends AppConfig.FACEBOOK_ACHIEVEMENT_PREFIX and the ID.
	 */
	private static String m_URLBase = "http://blog.game-maker.example/storage/";

	/*
	 * Every FB method has to perform a sequence of session management:
	 * 1. Create a FB session
	 * 2. Login to this session (if not opened so far).
	 * 3. Extend permitions (if necessary).
	 * 4. Perform the FB API call.
	 * ensureLogin and ensureExtendedPermissions are functions which perform the 2-3 steps
	 * of this sequence, and during user is needed they throw up the dialog boxes.
	 */
	private void ensureExtendedPermissions(final FBCallback callback) {
		final List<String> permissions = Arrays.asList("KI KELL TOLTENI ERTELMESEN HA MEGIS KELL");

		// A new publish-permission request is made only when the granted permissions do not
		// already contain the whole list. The check and the request both use the active session
		// directly, so callers need an open active session before calling.
		if ( ! Session.getActiveSession().getPermissions().containsAll(permissions) ) {
			Session.NewPermissionsRequest newRequest = new Session.NewPermissionsRequest(m_Activity, permissions);
			// The result of this flow returns through onActivityResult, which forwards every
			// request code to the active session.
			newRequest.setRequestCode(100);
			newRequest.setLoginBehavior(SessionLoginBehavior.SSO_WITH_FALLBACK);
			newRequest.setCallback(new Session.StatusCallback() {
				public void call(Session session, SessionState state, Exception exception) {
					// Only OPENED_TOKEN_UPDATED counts as success. Other states that arrive
					// without an exception trigger no callback at all.
					if ( state == SessionState.OPENED_TOKEN_UPDATED ) {
						if ( callback != null )
							callback.onSuccess();
					}
					else if ( exception != null ) {
						Log.d(m_TAG, "extend permission failed: " + exception.getMessage());
						// Any exception, a cancel included, maps to failure code 1 here, whereas
						// ensureLogin reports a cancel as 0.
						if ( callback != null )
							callback.onFailure(1);
					}
				}
			});
			Session.getActiveSession().requestNewPublishPermissions(newRequest);
		}
		else if ( callback != null )
			callback.onSuccess();
	}

	/**
	 * Reports success at once when the active session is already open. Otherwise it replaces the
	 * active session with a new one and opens it for reading with email and user_friends. The
	 * outcome arrives through the status callback: onSuccess on OPENED, onFailure(0) for a cancel
	 * and onFailure(1) for any other exception. callback is used without a null check.
	 */
	private void ensureLogin(final FBCallback callback) {
		Session activeSession = Session.getActiveSession();

		if (activeSession != null && activeSession.isOpened())
			callback.onSuccess();
		else {
			Session session = new Session(m_Activity);
			// The new session becomes active before openForRead, so onActivityResult forwards the
			// login result to this session and not to an older one.
			Session.setActiveSession(session);
			session.openForRead(new Session.OpenRequest(m_Activity).setPermissions(Arrays.asList("email", "user_friends"))
					.setCallback(new Session.StatusCallback() {
						public void call(Session session, SessionState state, Exception exception) {
							if (state == SessionState.OPENED && exception != null) {
								// opened together with an error: nothing is reported
							} else if (state == SessionState.OPENED) callback.onSuccess();
									else if (exception != null) {
										Log.e("FacebookHandler", "login:" + exception.getMessage());
										// This is an exact class match, so only that exception
										// type itself maps to 0; anything else, subclasses
										// included, maps to 1.
										if (exception.getClass() == FacebookOperationCanceledException.class)
											callback.onFailure(0);
										else callback.onFailure(1);
									}
						}
					}));
		}
	}

	/**
	 * Number written as the value of the request dialog's data pair; postRequest sets it.
	 */
	private int mData = 0;
    private String mRequestID;
    
    /**
     * Bound to the looper of the thread that creates this object. The "separate thread" blocks
     * below only post back to it, so the session checks and requests run on that thread.
     */
    private Handler mHandler = new Handler();
 
    /**
     * Filled by readAchievements. Each response appends to it without clearing, so reading twice
     * adds the same IDs again.
     */
    private List<Integer> m_AchievementIDs = new ArrayList<Integer>();
    private List<Integer> m_UserAchievementIDs = new ArrayList<Integer>();
    private int m_Achievement = 0;
    
    /**
     * Registers an achievement at app level. It builds m_URLBase + ID + ".html", so ID 12 gives a
     * URL ending in 12.html, and POSTs it with the app access token. If the handler's thread finds
     * no open session, nothing is sent and nothing is reported. Success or failure is only logged.
     */
    public void createAchievement(final int achievementID) {
    	m_Achievement = achievementID; 	
    	Runnable runnable = new Runnable() {
    		public void run() {
    			// This block happens on a separate thread
    			mHandler.post(new Runnable(){
    				public void run() {
    					// This block happens on the handler's thread
    					if (Session.getActiveSession() == null || !Session.getActiveSession().isOpened())
    						return;
    					Bundle achievementBundle = new Bundle();
    					achievementBundle.putString("achievement", m_URLBase + Integer.toString(achievementID) + ".html");
    					String atoken = AppConfig.FACEBOOK_ACCESS_TOKEN;
    					achievementBundle.putString("access_token", atoken);
    					// This is the app-level endpoint, using AppConfig.app_id and
    					// AppConfig.FACEBOOK_ACCESS_TOKEN. The "me/achievements" methods use the session
    					// token instead.
    					Request.executeBatchAsync(new Request(Session.getActiveSession(), AppConfig.app_id + "/achievements",
    					  achievementBundle, HttpMethod.POST, new Request.Callback() {

    					  @Override
    					  public void onCompleted(Response response) {
    					    FacebookRequestError error = response.getError();
    					    if (error != null) {
    					      Log.e(m_TAG, "Creating achievement failed: " + error.getErrorMessage());
    					    }
    					    else {
    					      Log.i(m_TAG, "Achievement was created successfully.");
    					    }
    					  }

    					}));
    				}
    			});
    		}
    	};
    	new Thread(runnable).start();
    	
    }
    
    /**
     * Uses the same URL form as createAchievement but posts to me/achievements with the session's
     * own access token. The result is only logged and never reported to native code.
     */
    public void createAchievementForUser(final int achievementID) {
    	m_Achievement = achievementID; 	
    	Runnable runnable = new Runnable() {
    		public void run() {
    			// This block happens on a separate thread
    			mHandler.post(new Runnable(){
    				public void run() {
    					// This block happens on the handler's thread
    					if (Session.getActiveSession() == null || !Session.getActiveSession().isOpened())
    						return;
    					Bundle achievementBundle = new Bundle();
    					achievementBundle.putString("achievement", m_URLBase + Integer.toString(achievementID) + ".html");
    					String atoken = Session.getActiveSession().getAccessToken();
    					achievementBundle.putString("access_token", atoken);
    					Request.executeBatchAsync(new Request(Session.getActiveSession(), "me/achievements",
    					  achievementBundle, HttpMethod.POST, new Request.Callback() {

    					  @Override
    					  public void onCompleted(Response response) {
    					    FacebookRequestError error = response.getError();
    					    if (error != null) {
    					      Log.e(m_TAG, "Creating achievement for user failed: " + error.getErrorMessage());
    					    }
    					    else {
    					      Log.i(m_TAG, "Achievement was created successfully.");
    					    }
    					  }

    					}));
    				}
    			});
    		}
    	};
    	new Thread(runnable).start();
    }
    
    /**
     * Here the app token and the achievement URL travel in the graph path's query string, with a
     * null parameter bundle. The URL is concatenated without encoding. The outcome is only logged.
     */
    public void deleteAchievement(final int achievementID) {
    	m_Achievement = achievementID; 	
    	Runnable runnable = new Runnable() {
    		public void run() {
    			// This block happens on a separate thread
    			mHandler.post(new Runnable(){
    				public void run() {
    					// This block happens on the handler's thread
    					if (Session.getActiveSession() == null || !Session.getActiveSession().isOpened())
    						return;
    					String achievementURL = m_URLBase + Integer.toString(achievementID) + ".html";
    					Request.executeBatchAsync(new Request(Session.getActiveSession(),
    						AppConfig.app_id + "/achievements?access_token=" + AppConfig.FACEBOOK_ACCESS_TOKEN + "&achievement=" + achievementURL,
    		    					  null, HttpMethod.DELETE, new Request.Callback() {

    						@Override
    					  public void onCompleted(Response response) {
    					    FacebookRequestError error = response.getError();
    					    if (error != null) {
    					      Log.e(m_TAG, "Deleting achievements failed: " + error.getErrorMessage());
    					    }
    					    else {
    					    	Log.i(m_TAG, "Achievement was deleted successfully.");
    					    }
    					  }

    					}));
    				}
    			});
    		}
    	};
    	new Thread(runnable).start();
    }
    
    /**
     * Sends DELETE to me/achievements with only the achievement parameter; no access_token is put
     * in the bundle, unlike the create calls. The outcome is only logged.
     */
    public void deleteAchievementFromUser(final int achievementID) {
    	m_Achievement = achievementID; 	
    	Runnable runnable = new Runnable() {
    		public void run() {
    			// This block happens on a separate thread
    			mHandler.post(new Runnable(){
    				public void run() {
    					// This block happens on the handler's thread
    					if (Session.getActiveSession() == null || !Session.getActiveSession().isOpened())
    						return;
    					Bundle achievementBundle = new Bundle();
    					achievementBundle.putString("achievement", m_URLBase + Integer.toString(achievementID) + ".html");	  
    					Request.executeBatchAsync(new Request(Session.getActiveSession(), "me/achievements",
    					  achievementBundle, HttpMethod.DELETE, new Request.Callback() {

    					  @Override
    					  public void onCompleted(Response response) {
    					    FacebookRequestError error = response.getError();
    					    if (error != null) {
    					      Log.e(m_TAG, "Deleting achievement from user failed: " + error.getErrorMessage());
    					    }
    					    else {
    					    	Log.i(m_TAG, "Achievement was deleted successfully.");
    					    }
    					  }

    					}));
    				}
    			});
    		}
    	};
    	new Thread(runnable).start();
    }
    
    /**
     * Deletes the object whose graph path is the request ID itself. The response is ignored and
     * the caller gets no report.
     */
    public void deleteRequest(final String requestID){
    	mRequestID = requestID;
    	Runnable runnable = new Runnable() {
    		public void run() {
    			// This block happens on a separate thread
    			mHandler.post(new Runnable(){
    				public void run() {
    					// This block happens on the handler's thread
    					if (Session.getActiveSession() == null || !Session.getActiveSession().isOpened())
    						return;
    					
    					Request.executeBatchAsync(new Request(Session.getActiveSession(), requestID,
	    					  null, HttpMethod.DELETE, new Request.Callback() {
	
	    					  @Override
	    					  public void onCompleted(Response response) {	 
	    						  // Dont have to do anything											
	    					  }
	
    					}));
    				}
    			});
    		}
    	};
    	new Thread(runnable).start();
    }
 
    // request
    private int mRequest = 0;
    private String mTxtTo;
    /**
     * Returns the text between the first and second double quote. For {"3":"7"}, skipping past the
     * first quote gives 3":"7"}, and cutting at the next quote gives 3. With no quote at all, the
     * result is an empty string. With a single quote, everything after it is returned.
     */
    private String extractKey(String input) {    	
    	String result = "";
    	int start = input.indexOf("\"");
    	if ( start != -1 )
    		result = input.substring(start + 1);
    	int end = result.indexOf("\"");
    	if ( end != -1 )
    		result = result.substring(0, end);
    	return result;
    }
    
    /**
     * Returns the text between the last two double quotes. For {"3":"7"}, cutting before the last
     * quote gives {"3":"7, and keeping what follows the last remaining quote gives 7. With no
     * quote at all, the default "0" is returned unchanged.
     */
    private String extractValue(String input) {    	
    	String result = "0";
    	int stop = input.lastIndexOf("\"");
    	if ( stop != -1 )
    		result = input.substring(0, stop);
    	int start = result.lastIndexOf("\"");
    	if ( start != -1 )
    		result = result.substring(start + 1);
    	return result;
    }
    
    /**
     * Flattens the app requests into one string array with three slots per request: id, key,
     * value. Two requests give six entries. An empty list is reported as status 0 with a null
     * array. Any Throwable, such as a missing graph object or field, is reported as status -1.
     * Results go to mAppRequestCallbackID, which each response sets to its own call's ID first.
     */
    private void parseAppRequestsResponse(Response response) {
    	try {
	    	JSONObject jsonObj = response.getGraphObject().getInnerJSONObject();
	    	
	    	JSONArray data = jsonObj.getJSONArray("data");
	    	String[] userReqs = null;
	    	if (data.length() > 0) {
	    		userReqs = new String[data.length() * 3];
	    		for (int i = 0; i < data.length(); i++) {
	    			JSONObject obj = data.getJSONObject(i);
	    			String dataString = obj.getString("data");
	    			String dataKey = extractKey(dataString);
	    			String dataValue = extractValue(dataString);
	    		
	    			userReqs[(i * 3) + 0] = obj.getString("id");
	    			userReqs[(i * 3) + 1] = dataKey;
	    			userReqs[(i * 3) + 2] = dataValue;
	    		}
	    	}
	    	// A callback ID of -1 suppresses the report on both the success and the failure path.
	    	if (mAppRequestCallbackID != -1)
	    		JniLib.onRequestCompleted(mAppRequestCallbackID, 0, userReqs);
    	}
    	catch (Throwable t) { 
    		if (mAppRequestCallbackID != -1)
	    		JniLib.onRequestCompleted(mAppRequestCallbackID, -1, null);
    	}
    }
    
    /**
     * Shared by every getAppRequestList call and read by parseAppRequestsResponse.
     */
    private int mAppRequestCallbackID;
    /**
     * The callback ID is handed to parseAppRequestsResponse in a field, set when the response
     * arrives, so each call's answer goes to its own ID.
     */
    public void getAppRequestList(final int callbackID) {
    	mAppRequestCallbackID = callbackID;
	    Runnable runnable = new Runnable() {
    		public void run() {
    			mHandler.post(new Runnable(){
    				public void run() {
    					// This block happens on the handler's thread
			    	  	if (Session.getActiveSession() == null || !Session.getActiveSession().isOpened()) {				    		
			    	  		// A missing or closed session is reported to callbackID right away
			    	  		// with -1. This path has no -1 guard.
			    	  		JniLib.onRequestCompleted(callbackID, -1, null);
			    	  		return;
			    	  	}
			    	  	
			    	  	Session session = Session.getActiveSession();
			    	  	final String restUrl = "/me/apprequests";
			    	  	Request request = new Request(session, restUrl, null, HttpMethod.GET, new Request.Callback() {
			    	  		public void onCompleted(Response response) {	    	  		
			    	  			mAppRequestCallbackID = callbackID;
			    	  			parseAppRequestsResponse(response);
		    				}
		    			});
		    			request.executeAsync();
					}
    			});
    		}
    	};
    	new Thread(runnable).start();
    }
       
    /**
     * Builds the picture URL by hand and queues a DownloadPictureToMemoryJob on JniLib's job
     * manager, so the result comes back through the job path and not through onRequestCompleted.
     * The query carries height, width, a migration flag and the session token, in that order.
     */
    public void getAvatar(String userID, int pictureWidth, int pictureHeight, int callbackID) {
		Session session = Session.getActiveSession();
		if (session != null && session.isOpened()) {
			// the picture url is built manually
			Uri.Builder urlBuilder = new Uri.Builder().encodedPath(String.format("https://graph.facebook.com/%s/picture", userID));
			urlBuilder.appendQueryParameter("height", String.valueOf(pictureHeight));
			urlBuilder.appendQueryParameter("width", String.valueOf(pictureWidth));
			urlBuilder.appendQueryParameter("migration_overrides", "{october_2012:true}");
			urlBuilder.appendQueryParameter("access_token", session.getAccessToken());

            DownloadPictureToMemoryJob job = new DownloadPictureToMemoryJob(callbackID, -1, urlBuilder.toString());
            JniLib.getJobManager().AddJob(job);
		} else {
            // Without an open session, the job callback is finished straight away with 1 and no
            // data.
            JniLib.onJobFinished(callbackID, 1, null);
		}
	}
    
    /**
     * A type of 2 or 3 reads /me/invitable_friends; any other type reads /me/friends. Each entry
     * is turned into an FBFriend from its id and name. A limit of 0 or less sends no limit
     * parameter.
     */
    public void getFriends(int type, int limit, final int pCallbackID) {
    	Session session = Session.getActiveSession();
		if (session != null && session.isOpened()) {
			// query parameters
			Bundle params = new Bundle();
			if (limit > 0)
				params.putInt("limit", limit);
			params.putString("fields", "id,name");
			// query url
			String graphPath = "/me/friends";
			if ( type == 2 || type == 3 ) {
				graphPath = "/me/invitable_friends";
			}
			// create request
			Request request = new Request(session, graphPath, params, HttpMethod.GET,
				 new Request.Callback() {
				public void onCompleted(Response response) {
					// A null response counts as failure and reports -1.
					if ( response == null ) {
	    				Log.d("Facebook", "getFriends failed, no response");
	    				if ( pCallbackID != -1 )
	    					JniLib.onRequestCompleted(pCallbackID, -1, null);
	    				return;
					}
    				// A missing graph object, data array, id or name throws, and the catch below
    				// reports the whole call as -1; no partial list is sent.
    				try {
    					JSONArray data = response.getGraphObject().getInnerJSONObject().getJSONArray("data");
    					// An empty friend list is reported as success with a null payload, not as
    					// an empty array.
    					if(data.length() == 0){
    						if ( pCallbackID != -1 )
    							JniLib.onRequestCompleted(pCallbackID, 0, null);
    						return;
    					}	
    					FBFriend[] frArr = new FBFriend[data.length()];
    					Log.d("Facebook", "success: " + data.length() );
    					for ( int i=0; i<data.length(); i++ ) {
    						JSONObject object = data.getJSONObject(i);
    						String id = object.getString("id");
    						String name = object.getString("name");
    						Log.d("Facebook", "getFriends -> " + name);
    						frArr[i] = new FBFriend(id, name);
    					}
    					if ( pCallbackID != -1 )
    						JniLib.onRequestCompleted(pCallbackID, 0, frArr);
    				} catch (Exception e) {
        				Log.d("Facebook", "getFriends failed, exception: " + e.toString());
        				if ( pCallbackID != -1 )
        					JniLib.onRequestCompleted(pCallbackID, -1, null);
    				}
    			}
	    	});
			// The request is built on the caller's thread but started from the UI thread.
			m_Activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					request.executeAsync();
				}});
    	} else {
    		Log.d("Facebook", "getFriends failed, because session is not open");
    		if ( pCallbackID != -1 )
    			JniLib.onRequestCompleted(pCallbackID, -1, null);
    	}
	}
    
    /**
     * Text shared by both dialogs: it is the feed dialog's description and the request dialog's
     * message. postRequest sets it.
     */
    private String mTxtAttachment = "";

    // feed
    private String mTxtName;
    private String mTxtLink;
    private String mTxtPicture;

    /**
     * Reads me/achievements. For each entry of this app, it takes the text after the last '=' in
     * the achievement URL as an integer ID, so a URL ending in ?id=7 yields FBAchi(7). URLs
     * without '=' are skipped. The request is started on the UI thread, and a closed session
     * reports -1 at once.
     */
    public void getUserAchievements(final int pCallbackID) {
    	Session session = Session.getActiveSession();
		if (session != null && session.isOpened()) {
			Request request = new Request(session, "me/achievements", null, HttpMethod.GET, new Request.Callback() {
				public void onCompleted(Response response) {
					FacebookRequestError error = response.getError();
					  if (error != null) {
						  Log.e(m_TAG, "Reading achievements from user failed: " + error.getErrorMessage());
						  if (pCallbackID != -1)
	    					JniLib.onRequestCompleted(pCallbackID, -1, null);
					    }
					else {
						Log.i(m_TAG, "User achievements was successfully red.");
					    try { 
					    	List<FBAchi> userAchievements = new ArrayList<FBAchi>();
					    	JSONArray data =  response.getGraphObject().getInnerJSONObject().getJSONArray("data");
					    	Log.i(m_TAG, "The user has " + data.length() + " achievements.");
					    	if (data.length() > 0) {
					    		for (int i = 0; i < data.length(); i++) {
					    			JSONObject obj = data.getJSONObject(i);
					    			JSONObject app = obj.getJSONObject("application");
					    			// Only achievements whose application id equals AppConfig.app_id are
					    			// kept.
					    			if(AppConfig.app_id.equals(app.getString("id"))){
					    				JSONObject achivement = obj.getJSONObject("data");
					    				JSONObject achievementURL = achivement.getJSONObject("achievement");
					    				String achievement = achievementURL.getString("url");
					    				int pos = achievement.lastIndexOf("=");
					    				if (pos != -1){
					    					achievement = achievement.substring(pos + 1); 
					    					int temp_ach = Integer.valueOf(achievement);
					    					userAchievements.add(new FBAchi(temp_ach));
					    					Log.i(m_TAG, "User has achievement: " + temp_ach);
					    				}
					    			}		    			
					    		}
					    	}
					    	 // toArray() without an argument returns an Object[] of FBAchi. When
					    	 // nothing matches, that array is empty rather than null.
					    	 if (pCallbackID != -1)
		    					JniLib.onRequestCompleted(pCallbackID, 0, userAchievements.toArray());  
				        } catch (JSONException e) {
				            // A missing application, data, achievement or url field ends the whole
				            // read with -1.
				            Log.e(m_TAG, e.getMessage());
				            if (pCallbackID != -1)
		    					JniLib.onRequestCompleted(pCallbackID, -1, null);  
				        }   
					}
				}
			});
			m_Activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					request.executeAsync();
				}});
		} else {
			if (pCallbackID != -1)
				JniLib.onRequestCompleted(pCallbackID, -1, null);
		}
	}
    
    /**
     * Chains two Graph reads, each started on the UI thread. The first is /me with the base fields
     * plus m_UserInfoExtraParam; only if it succeeds does /me/ids_for_business follow. The FBUser
     * is reported once, from the second callback. This relies on m_UserInfoExtraParam being
     * non-null, which login sets before calling here.
     */
    public void getUserData(final int pCallbackID) {
    	Log.e("FacebookHandler", "getUserData");
    	final Session session = Session.getActiveSession();	
    	final FBUser userInfo = new FBUser();
    	String fields = "id,name,first_name,middle_name,last_name";
    	// With an extra parameter of email, the fields become
    	// id,name,first_name,middle_name,last_name,email.
    	if ( m_UserInfoExtraParam.length() > 0 ) {
    		fields += "," + m_UserInfoExtraParam;
    	}
    	Bundle bundle = new Bundle();
    	bundle.putString("fields", fields);
		    	
		final Request meRequest = new Request(session, "/me", bundle, HttpMethod.GET, new Request.Callback() {
			@Override
			public void onCompleted(Response response) {
	    		if (response == null || response.getError() != null) {
	    			// A failed /me read clears the token of the active session and closes it, so
	    			// isConnected turns false before -1 is reported.
	    			Session.getActiveSession().closeAndClearTokenInformation();
	    			if (pCallbackID != -1)
	    				JniLib.onRequestCompleted(pCallbackID, -1, null);
	    		}
	    		else {
		    		JSONObject user = response.getGraphObject().getInnerJSONObject(); 
		    		try {
		    			userInfo.mID = user.getString("id");
		    			userInfo.mName = user.getString("name");
		    		}			    		
			    	catch (JSONException e) {
			    		// A missing id or name is only logged. The user is still passed on with
			    		// the raw JSON and the token filled in.
			    		Log.e("FacebookHandler", "User response json parse error");
			    	}
			    	userInfo.mUserInfoJson = user.toString();
			    	userInfo.mAuthToken = session.getAccessToken();
			    		
			    	final Request businessIds = new Request(session, "/me/ids_for_business", null, HttpMethod.GET,
		    			new Request.Callback() {
		    				public void onCompleted(Response response) {	
		    					try {
		    						JSONObject obj = new JSONObject();
		    						JSONArray data = response.getGraphObject().getInnerJSONObject().getJSONArray("data");
		    						for (int i = 0; i < data.length(); i++) {
		    							JSONObject userObject = data.getJSONObject(i);
		    							String userID = userObject.getString("id");
		    							// Each ID gets "|" plus the platform name and is keyed by
		    							// its app ID. Apps A and B with IDs 1 and 2 give
		    							// {"A":"1|p","B":"2|p"}, where p is the platform. A
		    							// repeated app ID overwrites the earlier entry.
		    							userID += "|" + JniLib.GetPlatform();
		    							JSONObject jsonAppObj = userObject.getJSONObject("app");
		    							String appID = jsonAppObj.getString("id");
		    							obj.put(appID, userID);
		    						}
		    						if ( obj.length() == 0 ) {
		    							// no business ids returned: fall back to this application's id
		    							obj.put(session.getApplicationId(), userInfo.mID + "|" + JniLib.GetPlatform());
		    						}
		    						userInfo.mAppUserIdJson = obj.toString();
		    					}
		    					catch (Exception e) {
		    						// On any failure here mAppUserIdJson stays unset, yet the
		    						// report below still sends status 0.
		    						Log.e("FacebookHandler", "Facebook app userid request failed");
		    					}
		    					
		    					if (pCallbackID != -1)
		    						JniLib.onRequestCompleted(pCallbackID, 0, userInfo);
		    				}
		    			});
		    		m_Activity.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							businessIds.executeAsync();
						}});
	    		}
	    	}
		});
		m_Activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				meRequest.executeAsync();
			}});
	}
    
    public boolean isConnected() {
    	Session session = Session.getActiveSession();
    	return ( session != null && session.isOpened() );
    }
    
    private String m_UserInfoExtraParam;
    /**
     * With quiet set and an active session, no UI is shown: an open session goes straight to
     * getUserData and a closed one reports -1. With no active session, quiet is ignored and the
     * interactive ensureLogin path runs. A login failure passes the numeric error code as the
     * payload (0 for cancel, 1 otherwise).
     */
    public void login(final int pCallbackID, boolean quiet, String userInfoExtraParam) {
    	// Stored first so that every path into getUserData sees the extra fields.
    	m_UserInfoExtraParam = userInfoExtraParam;
    	Session activeSession = Session.getActiveSession();
    	if ( activeSession != null && quiet ) {
    		if ( activeSession.isOpened() ) {
    			getUserData(pCallbackID);
    		} else {
    			JniLib.onRequestCompleted(pCallbackID, -1, null);
    		}
    	} else {
	    	ensureLogin(new FBCallback() {
	    		@Override
	    		public void onFailure(int ErrorCode) {
	    			JniLib.onRequestCompleted(pCallbackID, -1, ErrorCode);
	    		}
	
	    		@Override
	    		public void onSuccess() {
	    			getUserData(pCallbackID);
	    		}
	    	});
    	}
    }
    
    /**
     * The token is cleared, the session is closed, and the active session is set to null. After
     * that, isConnected returns false, and the next ensureLogin builds a new session.
     */
    public void logout() {
    	Session activeSession = Session.getActiveSession();
    	if ( activeSession != null ) {
    		activeSession.closeAndClearTokenInformation();
    		activeSession.close();
    		Session.setActiveSession(null);
    	}
    }
    
    /**
     * Opens a new session with SSO_ONLY. When its callback finds the active session open, it
     * clears the token and closes the session. Nothing is reported to the caller.
     */
    public void logoutAfterStart() {	    
    	final Session session = new Session(m_Activity);
		Session.setActiveSession(session);
		
		Session.OpenRequest request = new Session.OpenRequest(m_Activity);
		request.setCallback(new Session.StatusCallback() {
			@Override
			public void call(Session session, SessionState state, Exception exception) {
				if (Session.getActiveSession() != null
						&& Session.getActiveSession().isOpened()) {
					Session.getActiveSession().closeAndClearTokenInformation();
					Session.getActiveSession().close();
				}
			}
		});
		request.setLoginBehavior(SessionLoginBehavior.SSO_ONLY);
		session.openForRead(request);
		Session.setActiveSession(session);
    }
    
    /**
     * Every request code is forwarded, which covers both the login flows and the permission
     * request with code 100.
     */
    @Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
    	if ( Session.getActiveSession() != null ) {
    		Session.getActiveSession().onActivityResult(m_Activity, requestCode,	resultCode, data);
    	}
	}
    
    @Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
    
    /**
     * With an open session, the feed dialog is shown directly. Otherwise a new session is opened
     * with SUPPRESS_SSO, and the dialog appears only when the callback sees OPENED. Failures are
     * dropped silently.
     */
    public void performPublish() {
    	if (Session.getActiveSession() != null && Session.getActiveSession().isOpened()) {
    		showFeedDialog();
		} else {
			final Session session = new Session(m_Activity);
			Session.setActiveSession(session);

			Session.OpenRequest request = new Session.OpenRequest(m_Activity);
			request.setCallback(new Session.StatusCallback() {
				@Override
				public void call(Session session, SessionState state,
						Exception exception) {
					if (state == SessionState.OPENED) {
						showFeedDialog();
					}
				}
			});
			request.setLoginBehavior(SessionLoginBehavior.SUPPRESS_SSO);
			session.openForRead(request);
			Session.setActiveSession(session);
		}
    }
    
    /**
     * The dialog takes its content from mTxtName, mTxtAttachment, mTxtLink and mTxtPicture. The
     * caption is sent as an empty string, and the completion result is discarded.
     */
    private void showFeedDialog() {
    	Bundle params = new Bundle();
    	params.putString("name", mTxtName);
    	params.putString("caption", "");						
    	params.putString("description", mTxtAttachment);
		params.putString("link", mTxtLink);
		params.putString("picture", mTxtPicture);
		
		WebDialog feedDialog = (
	    	new WebDialog.FeedDialogBuilder(m_Activity, Session.getActiveSession(), params))
	        .setOnCompleteListener(new WebDialog.OnCompleteListener() {
	        public void onComplete(Bundle values, FacebookException error) {
	        	// the response is ignored
	        }
	    }).build();
		
		feedDialog.show();
    }
    
    /**
     * Follows the same open-or-login pattern as performPublish, ending in showRequestDialog.
     */
    public void performRequest() {
    	if (Session.getActiveSession() != null && Session.getActiveSession().isOpened()) {
    		showRequestDialog();
		}
    	else {
			final Session session = new Session(m_Activity);
			Session.setActiveSession(session);
	
			Session.OpenRequest request = new Session.OpenRequest(m_Activity);
			request.setCallback(new Session.StatusCallback() {
				@Override
				public void call(Session session, SessionState state,
						Exception exception) {
					if (state == SessionState.OPENED) {
						showRequestDialog();
					}
				}
			});
			request.setLoginBehavior(SessionLoginBehavior.SUPPRESS_SSO);
			session.openForRead(request);
			Session.setActiveSession(session);
		}
    }
    
    private void showRequestDialog(){
    	Bundle params = new Bundle();
        params.putString("caption", "Ez egy uj title!");
		params.putString("app_id", AppConfig.app_id);
		params.putString("message", mTxtAttachment);
		// The request data is a one-pair JSON object built by hand, e.g. mRequest 3 and mData 7
		// give {"3":"7"}; parseAppRequestsResponse reads it back with extractKey and extractValue,
		// so both sides must keep this quoting.
		params.putString("data", "{\"" + mRequest + "\":\"" + mData + "\"}");
		// An empty mTxtTo leaves out the to parameter. mTxtTo must not be null here, which
		// postRequest guarantees by setting it first.
		if ( mTxtTo.length() > 0 ) {
			params.putString("to", mTxtTo);
		}
		WebDialog requestsDialog = (
		    new WebDialog.RequestsDialogBuilder(m_Activity, Session.getActiveSession(), params))
		        .setOnCompleteListener(new WebDialog.OnCompleteListener() {
		            @Override
		            public void onComplete(Bundle values, FacebookException error) {
		            	// the response is ignored
		            }
		        }).build();
		requestsDialog.show();
    }
    
    /**
     * Stores the text, request number, data and recipients in shared fields that showRequestDialog
     * reads later, then routes performRequest onto mHandler's thread. A second call before the
     * dialog is built replaces the first call's values.
     */
    public void postRequest(String text, int request, int data, String to) {
    	mRequest = request;
    	mTxtAttachment = text;
    	mData = data;
    	mTxtTo = to;
    	Runnable runnable = new Runnable() {
    		public void run() {
    			// This block happens on a separate thread
    			mHandler.post(new Runnable(){
    				
    				public void run() {
    					performRequest();    					
					}
    			});
    		}
    	};
    	new Thread(runnable).start();
    }
    
    /**
     * Logs in if needed, then builds feed parameters only from arguments that are neither null nor
     * empty, and shows the feed dialog on the UI thread. A login failure reports -1 with an
     * FBError built from the numeric code.
     */
    public void postStatus(final String pName, final String pLink, final String pLinkText,
    		final String pLinkDescription, final String pPictureUrl, final int pCallbackID) {
    	
    	ensureLogin(new FBCallback() {
			@Override
			public void onSuccess() {
		    	final Bundle params = new Bundle();
				if ( pName != null && pName.length() != 0 )
					params.putString("name", pName);
				if ( pLink != null && pLink.length() != 0 )
					params.putString("link", pLink);
				if ( pLinkText != null && pLinkText.length() != 0 )
					params.putString("caption", pLinkText);						
				if ( pLinkDescription != null && pLinkDescription.length() != 0 )
					params.putString("description", pLinkDescription);
				if ( pPictureUrl != null && pPictureUrl.length() != 0 )
					params.putString("picture", pPictureUrl);
				
				m_Activity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						WebDialog feedDialog = (
					    	new WebDialog.FeedDialogBuilder(m_Activity, Session.getActiveSession(), params))
					        .setOnCompleteListener(new WebDialog.OnCompleteListener() {
					        public void onComplete(Bundle values, FacebookException error) {
					        	if (error != null) {
				        			// Both branches send the same report, so a cancel is not told
				        			// apart from other errors here.
				        			if (error.getClass() == FacebookOperationCanceledException.class ) {
				        				if ( pCallbackID != -1 )
				        					JniLib.onRequestCompleted(pCallbackID, -1, new FBError(error.toString()));
				        			}
				        			else {
		    	        				if ( pCallbackID != -1 )
		    	        					JniLib.onRequestCompleted(pCallbackID, -1, new FBError(error.toString()));
				        			}
					        	}
			        			else {
		        					// With no error, empty result values count as a user cancel.
		        					// Non-empty values report success with a null payload.
		        					if (values.size() != 0) {
		        						if ( pCallbackID != -1 )
		        							JniLib.onRequestCompleted(pCallbackID, 0, null);
		        					}
		        					else {
		    	        				if ( pCallbackID != -1 )
		    	        					JniLib.onRequestCompleted(pCallbackID, -1, new FBError("User canceled"));
		        					}
			        			}
					        }
					    }).build();						
						feedDialog.show();
					}
				});					
			}

			@Override
			public void onFailure(int ErrorCode) {
				if ( pCallbackID != -1 )
					JniLib.onRequestCompleted(pCallbackID, -1, new FBError(ErrorCode));
			}
    	});
	}
    /**
     * Reads the app's achievement list and appends the parsed IDs to m_AchievementIDs. Nothing is
     * reported to native code, and a missing session just returns.
     */
    public void readAchievements(){
    	Runnable runnable = new Runnable() {
    		public void run() {
    			// This block happens on a separate thread
    			mHandler.post(new Runnable(){
    				public void run() {
    					// This block happens on the handler's thread
    					if (Session.getActiveSession() == null || !Session.getActiveSession().isOpened())
    						return;
    					Request.executeBatchAsync(new Request(Session.getActiveSession(), AppConfig.app_id + "/achievements",
    	    					  null, HttpMethod.GET, new Request.Callback() {
	
	    					  @Override
	    					  public void onCompleted(Response response) {
	    					    FacebookRequestError error = response.getError();
	    					    if (error != null) {
	    					      Log.e(m_TAG, "Reading achievements failed: " + error.getErrorMessage());
	    					    }
	    					    else {
	    					    	Log.i(m_TAG, "Achievements was successfully red.");
	    					    	String application_url;
	    					    	
	    					    	try {
	    					    		int start, end;
	    					    		JSONArray data =  response.getGraphObject().getInnerJSONObject().getJSONArray("data");
	    					    		Log.i(m_TAG, "The application has " + data.length() + " achievements.");
	    					    		if (data.length() > 0) {
	    					    			for (int i = 0; i < data.length(); i++) {
		    					    			JSONObject obj = data.getJSONObject(i);
		    						    		application_url = obj.getString("url");
		    						    		// The default slice runs from just after the last
		    						    		// '/' to the last '.'.
		    						    		start = application_url.lastIndexOf('/') + 1;
		    						    		end = application_url.lastIndexOf('.');
		    						    		// Takes the text between the last '/' and the last
		    						    		// '.', so a URL ending in /12.html gives 12. This
		    						    		// matches the m_URLBase + ID + ".html" form built by
		    						    		// createAchievement.
		    						    		// The id form built by unlockAchievement, ...php?id=7, gives
		    						    		// what follows the last '='.
		    						    		if (application_url.lastIndexOf('=') > end) {
		    						    			start = application_url.lastIndexOf('=') + 1;
		    						    			end = application_url.length();
		    						    		}
		    						    		Integer achievementID = Integer.parseInt(application_url.substring(start, end));
		    						    		m_AchievementIDs.add(achievementID);
		    						    		Log.i(m_TAG,"Found achievementID: " + achievementID.toString());
		    					    		}
	    					    		} 
	    					        } catch (JSONException e) {
	    					            Log.e(m_TAG, "Error getting JSONArray in readAchievements()");
	    					        }
	    					    }
	    					  }
	
	    					}));	
    				}
    			});
    		}
    	};
    	new Thread(runnable).start();
    }

	/**
	 * Stores the activity and makes sure an active session exists. It keeps the current one if
	 * there is one; otherwise it tries one restored from the SDK's token cache, and failing that
	 * uses a new, unopened session.
	 */
	@Override
	public void register(PXActivity context) {
		 m_Activity = context;
		 Session session = Session.getActiveSession();
		 if (session == null) {
			 session = Session.openActiveSessionFromCache(m_Activity);
			 if (session == null) {
				 session = new Session(m_Activity);
			 }
			 Session.setActiveSession(session);
		 }
	}
	
	@Override
	public String getServiceName() {
		return "Facebook";
	}

	/**
	 * Posts m_URLBase + AppConfig.FACEBOOK_ACHIEVEMENT_PREFIX + ID to me/achievements with the
	 * user's token, starting the request on the UI thread. It reports 0 or -1 with a null payload,
	 * or -1 at once when no session is open.
	 */
	public void unlockAchievement(int achievementID, final int pCallbackID) {
		Session session = Session.getActiveSession();	
		if (session != null && session.isOpened()) {
			String achUrl = m_URLBase + AppConfig.FACEBOOK_ACHIEVEMENT_PREFIX + achievementID;
			Bundle params = new Bundle();
            params.putString("achievement", achUrl);
            params.putString("access_token", session.getAccessToken());
		    
		    final Request request = new Request(session, "me/achievements", params, HttpMethod.POST, new Request.Callback() {
			    @Override
			    public void onCompleted(Response response) {
			    	FacebookRequestError error = response.getError();
					if (error != null) {
					    	Log.e(m_TAG, "Unlock achievement for user failed: " + error.getErrorMessage());
					    	if (pCallbackID != -1)
		    					JniLib.onRequestCompleted(pCallbackID, -1, null);  
			    }
			    else {
			    	Log.i(m_TAG, "Achievement was unlocked successfully.");
			    	if (pCallbackID != -1)
    					JniLib.onRequestCompleted(pCallbackID, 0, null);
			    }
			    } 
		    }); 
		    m_Activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					request.executeAsync();
				}});
		} else {
			if (pCallbackID != -1)
				JniLib.onRequestCompleted(pCallbackID, -1, null);
		}
    }
}
