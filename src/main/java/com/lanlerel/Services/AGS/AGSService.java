/*
 * Wraps the Amazon Games client as a PXService. onResume initializes the client for the owning
 * activity with the chosen features, and onPause releases it, so the client exists only between
 * those two calls. When the client reports ready, the service keeps it and initializes its JNI
 * side, then passes the event on to an optional outside callback.
 */
package com.lanlerel.Services.AGS;

import android.util.Log;

import com.amazon.ags.api.AmazonGamesCallback;
import com.amazon.ags.api.AmazonGamesClient;
import com.amazon.ags.api.AmazonGamesFeature;
import com.amazon.ags.api.AmazonGamesStatus;
import com.lanlerel.px.PXService;

import java.util.EnumSet;

public class AGSService extends PXService {

    /**
     * Logging in both callbacks happens only when this static flag is true.
     */
    private static boolean m_DEBUG = false;
    private static String  m_TAG = "AmazonGC";

    /**
     * Optional listener set through setCallback; while it is null, ready and not-ready events stop
     * here.
     */
    AmazonGamesCallback m_Callback = null;
    /**
     * Holds the client from the latest onServiceReady; null until the first ready event.
     */
    AmazonGamesClient m_GameClient;

    EnumSet<AmazonGamesFeature> m_AGSGameFeatures;
    AmazonGamesCallback m_AGSGameCallback = new AmazonGamesCallback()
    {
        @Override
        public void onServiceNotReady(AmazonGamesStatus status)
        {
            if (m_DEBUG) {
                Log.e(m_TAG, "onServiceNotReady");
            }
            if (m_Callback != null) {
                m_Callback.onServiceNotReady(status);
            }
        }

        @Override
        public void onServiceReady(AmazonGamesClient gameClient)
        {
            if (m_DEBUG) {
                Log.e(m_TAG, "onServiceReady");
            }
            m_GameClient = gameClient;
            // The client's JNI side is initialized before any outside listener is handed the
            // client.
            m_GameClient.initializeJni();
            if (m_Callback != null) {
                m_Callback.onServiceReady(m_GameClient);
            }
        }
    };


    public AGSService(EnumSet<AmazonGamesFeature> a_AGSGameFeatures)
    {
        m_AGSGameFeatures = a_AGSGameFeatures;
    }
    @Override
    public String getServiceName() {
        return "AGC";
    }

    public void setCallback(AmazonGamesCallback a_Callback)
    {
        m_Callback = a_Callback;
    }

    @Override
    public void onPause()
    {
        AmazonGamesClient.release();
    }

    @Override
    public void onResume()
    {
        // Uses the activity inherited from PXService, together with the feature set given to the
        // constructor.
        AmazonGamesClient.initialize(m_Activity, m_AGSGameCallback, m_AGSGameFeatures);
    }

}
