/*
 * Exercises the Amazon online component through the calls the engine receives. It checks the
 * player reported at startup, a logged-out start with a failed avatar request, connectivity
 * changes pushed to the engine, and the background poller being replaced on pause and resume.
 * Connectivity is driven through Robolectric's ShadowConnectivityManager, and poller threads are
 * found by their stack frames.
 */
package com.lanlerel.Interfaces;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.amazon.ags.api.profiles.AGProfiles;
import com.lanlerel.Engine;
import com.lanlerel.PortalPinball.MainActivity;

import java.util.Arrays;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowNetworkInfo;

@RunWith(RobolectricTestRunner.class)
public class AGSOnlineInterfaceTest {
	@Test
	public void reportsTheSignedInPlayer() {
		AGProfiles.signInLocalPlayer("bob");
		try {
			Engine.launch();
			// Awaiting the shared prefix accepts either a login or a logout call, and the
			// assertion then decides which one came.
			assertEquals("onUserLoggedIn AGSUserData{m_Player=Player{alias=bob}}", Engine.await("onUserLogged"));
		} finally {
			AGProfiles.signInLocalPlayer(null);
		}
	}

	@Test
	public void reportsLogoutOnlineChangesAndNoAvatar() {
		ActivityController<MainActivity> controller = Engine.launch();
		MainActivity activity = controller.get();
		assertEquals("onUserLoggedOut null", Engine.await("onUserLogged"));
		((OnlineInterface) activity.getInterface("Online")).getUserAvatar(1, 9);
		assertEquals("onRequestCompleted 9 -1 null", Engine.await("onRequestCompleted 9"));
		ShadowConnectivityManager network = shadowOf((ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE));
		// A null active network reads as offline; the change arrives later, which is why await
		// keeps idling and sleeping until it shows.
		network.setActiveNetworkInfo(null);
		Engine.await("onOnlineStateChanged false");
		network.setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
		Engine.await("onOnlineStateChanged true");
		controller.pause();
	}

	/** A thread polling in OnlineInterface.run that started after the thread numbered id. */
	private static Thread pollerAfter(long id) throws InterruptedException {
		// Retries every 10 ms for up to 10 seconds, because the poller thread starts
		// asynchronously after launch or resume.
		for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; Thread.sleep(10))
			for (Map.Entry<Thread, StackTraceElement[]> thread : Thread.getAllStackTraces().entrySet())
				if (thread.getKey().getId() > id && Arrays.stream(thread.getValue()).anyMatch(
						frame -> frame.getClassName().equals(OnlineInterface.class.getName()) && frame.getMethodName().equals("run")))
					return thread.getKey();
		throw new AssertionError("no connectivity poller after thread " + id);
	}

	@Test
	public void aQuickPauseAndResumeLeavesOnlyTheNewPoller() throws InterruptedException {
		// An unstarted thread's id marks the baseline, since any thread created after it gets a
		// larger id.
		long before = new Thread().getId();
		ActivityController<MainActivity> controller = Engine.launch();
		Thread first = pollerAfter(before);
		controller.pause().resume();
		// Searching past the first poller's id matches only a thread started by the resume.
		pollerAfter(first.getId());
		// The old poller must end within five seconds of the resume, so only the new one is left.
		first.join(5000);
		assertFalse(first.isAlive());
		controller.pause();
	}
}
