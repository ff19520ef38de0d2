/*
 * Queues license checks, binds to the Play licensing service when needed, and reports each outcome
 * to native code through JniLib.onRequestCompleted with the caller's callback ID. A request made
 * while unbound is queued once the bind starts, and onServiceConnected drains the queue through
 * runChecks. Each request sent to the service joins an in-progress set and gets a listener whose
 * timeout runs on a private background handler. When the last in-progress request is answered or
 * times out, the service is unbound, so the next request binds again. The queue, set and service
 * reference are changed only inside synchronized methods or runChecks, which is called only from
 * them.
 */
package com.lanlerel.Interfaces;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import com.android.vending.licensing.ILicenseResultListener;
import com.android.vending.licensing.ILicensingService;
import com.lanlerel.px.JniLib;
import com.lanlerel.px.PXInterface;

import java.util.HashSet;
import java.util.LinkedList;
import java.util.Queue;
import java.util.Set;

public class GoogleLicenseCheckerInterface extends PXInterface implements ServiceConnection {
	private static final String TAG = "GoogleLicenseChecker";
	private static boolean m_DEBUG = false;

	private ILicensingService	m_Service = null;
	/**
	 * Requests waiting for a connected service; checkLicense fills it and runChecks empties it.
	 */
	private final Queue<LicenseRequest>		m_PendingChecks		= new LinkedList<LicenseRequest>();
	/**
	 * Requests sent to the service and not yet answered or timed out; once it is empty,
	 * cleanupRequest unbinds.
	 */
	private final Set<LicenseRequest>		m_ChecksInProgress	= new HashSet<LicenseRequest>();
	
	/**
	 * Runs on its own HandlerThread and is used only for the request timeouts.
	 */
	private Handler m_Handler = null;
	private static final int TIMEOUT_MS = 10 * 1000;	

	@Override
	public String getTypeName() { return "LicenseChecker"; }

	/**
	 * The thread's looper stays alive until onDestroy quits it, so timeouts fire off the caller's
	 * thread.
	 */
	public GoogleLicenseCheckerInterface () {
		final String BGNAME   = TAG + "_BackgroundThread";
		HandlerThread handlerThread = new HandlerThread(BGNAME);
		handlerThread.start();
		m_Handler = new Handler(handlerThread.getLooper());
    }
	
	@Override
	synchronized public void onDestroy() {
		cleanupService();
		m_Handler.getLooper().quit();
    }

	public void verifyGameLicense(String iPackageName, long iNonce, int iCallbackID) {
		LicenseRequest r = new LicenseRequest();
		r.m_PackageName = iPackageName;
		r.m_Nonce = iNonce;
		r.m_CallbackID = iCallbackID;
		checkLicense(r);
	}

	/**
	 * While unbound, the request is queued only if bindService returns true; a false result or a
	 * SecurityException reports error -1 at once.
	 */
	synchronized private void checkLicense(LicenseRequest iRequest) {
		if (m_Service == null) {
			if (m_DEBUG)
				Log.i(TAG, "Binding to licensing service.");
			try {
				boolean bindResult = m_Activity.bindService(
						new Intent(ILicensingService.class.getName()), this, Context.BIND_AUTO_CREATE);
				
				if (bindResult) {
					m_PendingChecks.offer(iRequest);					
				} else {
					if (m_DEBUG)
						Log.e(TAG, "Could not bind to service.");
					onRequestFailed(iRequest, -1);
				}
			} catch (SecurityException e) {
				if (m_DEBUG)
					Log.e(TAG, "Could not bind to service.");
				onRequestFailed(iRequest, -1);
			}
		} else {
			m_PendingChecks.offer(iRequest);
			runChecks();
		}
	}

	/**
	 * Needs the lock held and m_Service set; each request is added to the in-progress set before
	 * the remote call, so a quick answer can find and remove it.
	 */
	private void runChecks() {
		LicenseRequest request;
		while ((request = m_PendingChecks.poll()) != null) {
			try {
				if (m_DEBUG)
					Log.i(TAG, "Calling checkLicense on service for " + request.m_PackageName);
				m_ChecksInProgress.add(request);
				m_Service.checkLicense(request.m_Nonce, request.m_PackageName, new ResultListener(request));
			} catch (RemoteException e) {
				if (m_DEBUG)
					Log.w(TAG, "RemoteException in checkLicense call.", e);
				onRequestFailed(request, 2);
			}
		}
	}

	/**
	 * One listener per request; the constructor arms the timeout, so the clock starts when the
	 * listener is created in runChecks.
	 */
	private class ResultListener extends ILicenseResultListener.Stub {
		private final LicenseRequest	m_Request;
		private Runnable	m_OnTimeout;

		public ResultListener(LicenseRequest iRequest) {
			m_Request = iRequest;
			// If no answer arrives within TIMEOUT_MS, the request is reported with -3 and removed
			// from the in-progress set.
			m_OnTimeout = new Runnable() {
				@Override
				public void run() {					
					if (m_DEBUG)
						Log.i(TAG, "Check timed out.");
					onRequestFailed(m_Request, -3);
					cleanupRequest(m_Request);
				}
			};
			startTimeout();
		}

		// Runs in a binder thread
		@Override
		public void verifyLicense(int responseCode, String signedData, String signature) {
			if (m_DEBUG)
				Log.i(TAG, "Got response for: " + m_Request.m_PackageName);
			clearTimeout();

			m_Request.m_ErrorCode = 0;
			m_Request.m_SignedData = signedData;
			m_Request.m_Signature = signature;

			if (m_DEBUG)
			{
				Log.i(TAG, "SignedData: " + signedData);
				Log.i(TAG, "Signature: " + signature);
			}

			JniLib.onRequestCompleted(m_Request.m_CallbackID, 0, m_Request);
			cleanupRequest(m_Request);
		}

		private void startTimeout() {
			if (m_DEBUG)
				Log.i(TAG, "Start monitoring timeout.");
			m_Handler.postDelayed(m_OnTimeout, TIMEOUT_MS);
		}

		private void clearTimeout() {
			if (m_DEBUG)
				Log.i(TAG, "Clearing timeout.");
			m_Handler.removeCallbacks(m_OnTimeout);
		}
	};

	/**
	 * Synchronized because it is reached from binder threads and from the timeout handler thread.
	 */
	synchronized private void cleanupRequest(LicenseRequest iRequest) {
		m_ChecksInProgress.remove(iRequest);
		if (m_ChecksInProgress.isEmpty()) {
			cleanupService();
		}
	}

	/**
	 * Stores the code on the request as well, since the request object itself is handed to native
	 * code.
	 */
	private void onRequestFailed(LicenseRequest iRequest, int iError) {
		iRequest.m_ErrorCode = iError;
		JniLib.onRequestCompleted(iRequest.m_CallbackID, iError, iRequest);
	}

	/**
	 * Clearing the reference makes the next checkLicense bind again.
	 */
	private void cleanupService() {
		if (m_Service != null) {
			try {
				m_Activity.unbindService(this);
			} catch (IllegalArgumentException e) {
				// Somehow we've already been unbound. This is a non-fatal error.
				if (m_DEBUG)
					Log.e(TAG, "Unable to unbind from licensing service (already unbound)");
			}
			m_Service = null;
		}
	}

	@Override
	synchronized public void onServiceConnected(ComponentName name, IBinder service) {
		m_Service = ILicensingService.Stub.asInterface(service);
		runChecks();
	}

	@Override
	synchronized public void onServiceDisconnected(ComponentName name) {
		// Called when the connection with the service has been unexpectedly disconnected.
		// This will be called when the process hosting the service has crashed or been
		// killed. In other words, this is not called when onUnbind(Intent) is, but
		// rather when the remote service process is gone.
		m_Service = null;
	}

	/**
	 * Handed to native code as the result object; -1 in the ID and error fields marks a value not
	 * yet set.
	 */
	private class LicenseRequest {
		public int m_CallbackID = -1;
		public int m_ErrorCode = -1;

		public long m_Nonce = 0;
		public String m_PackageName = null;
		public String m_SignedData = null;
		public String m_Signature = null;
	}
}
