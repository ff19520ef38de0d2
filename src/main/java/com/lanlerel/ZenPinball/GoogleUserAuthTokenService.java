package com.lanlerel.ZenPinball;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Intent;

import com.google.android.gms.auth.GoogleAuthException;
import com.google.android.gms.auth.GoogleAuthUtil;
import com.google.android.gms.auth.UserRecoverableAuthException;
import com.lanlerel.Interfaces.GoogleUserAuthTokenInterface;
import com.lanlerel.px.JniLib;

import java.io.IOException;

/**
 * Fetches an OAuth token for the first Google account on the device and reports every outcome to
 * native through JniLib.onRequestCompleted with the caller's callback ID.
 */
public class GoogleUserAuthTokenService extends GoogleUserAuthTokenInterface {

    // the callback ID native passed in when it requested a token
    // only one pending token request is tracked at a time
    private int m_TokenCallbackID;

    // Request code to use when launching the resolution activity to tell user why the app is not authorized
    private static final int ACTIVITY_REQUEST_PERMISSION = 1234;

    // Stub so native code can request a token
    public void getAuthToken(int pCallBack) {
        getToken(pCallBack);
    }

    /*
     * Called when the permission activity started from getToken() returns.
     * On success the token request is retried, otherwise native is told
     * that the request was cancelled.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // -1 marks that no permission request is pending; it is reset before handling so a repeated
        // result is ignored, and a retry that needs consent again can store its ID once more.
        if ((requestCode == ACTIVITY_REQUEST_PERMISSION) && (m_TokenCallbackID != -1)) {
            int callbackID = m_TokenCallbackID;
            m_TokenCallbackID = -1;
            if (resultCode == Activity.RESULT_OK) {
                // The retry can raise UserRecoverableAuthException again and start the permission
                // activity once more.
                getToken(callbackID);
            } else {
                // Failure here passes status -1 with 64 in place of user info, unlike the null
                // passed by getToken.
                JniLib.onRequestCompleted(callbackID, -1, 64);
            }
        }
    }

    // Method to get the auth token, pass the callback to Native so we can pass the auth token back...
    @Override
    public void getToken(final int pCallback) {
        // Get all google accounts on the device (only the first one is used)
        AccountManager am = AccountManager.get(m_Activity);
        final Account[] accounts = am.getAccountsByType("com.google");

        // Check if there is an account
        if (accounts.length == 0) {
            // With no account, failure is reported synchronously on the calling thread, not on a
            // worker thread.
            JniLib.onRequestCompleted(pCallback, -1, null);
            return;
        }
        // if there is an account - get the token...
        // grab the first one
        final Account acc = accounts[0];

        // Fetch the token off the UI thread
        Thread getTokenThread = new Thread(new Runnable() {
            public void run() {
                try {
                    // Fetch a new token
                    String token = GoogleAuthUtil.getToken(m_Activity, acc.name, "oauth2:email");
                    // Pass it on to native
                    UserInfo info = new UserInfo(acc, token);

                    JniLib.onRequestCompleted(pCallback, 0, info);
                } catch (UserRecoverableAuthException e) {
                    // Only one pending callback is kept; a second recoverable failure before the
                    // first returns overwrites it.
                    m_TokenCallbackID = pCallback;
                    m_Activity.startActivityForResult(e.getIntent(), ACTIVITY_REQUEST_PERMISSION);
                } catch (IOException transientEx) {
                    JniLib.onRequestCompleted(pCallback, -1, null);
                    // Network or server error
                } catch (GoogleAuthException authEx) {
                    JniLib.onRequestCompleted(pCallback, -1, null);
                    // Failure. The call is not resolvable... user has to log in as a different user or app isn't authorized on the Dev Console.
                } catch (Exception e) {
                    JniLib.onRequestCompleted(pCallback, -1, null);
                    // Unknown error
                }
            }
        });

        getTokenThread.start();
    }

    @Override
    public boolean clearToken(String pToken) {
        // Any exception from clearToken yields false.
        boolean lResult = false;

        try {
            GoogleAuthUtil.clearToken(m_Activity, pToken);
            lResult = true;
        } catch (Exception e) {
            lResult = false;
        }

        return lResult;
    }

    class UserInfo {
        UserInfo(Account iAcc, String iToken) {
            m_Token = iToken;
            m_Email = iAcc.name;
            String[] username = m_Email.split("@");
            if (username.length > 0 && username[0] != null)
                m_Name = username[0];
            else
                m_Name = m_Email;
        }

        public String m_Token, m_Email, m_Name;
    }

}
