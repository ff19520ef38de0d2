/*
 * Launches the activity once and checks its wiring: which service and interface classes it
 * registered under each name, and that its content view is the game's GL view. It also checks that
 * the launch ends with the activity finishing and that the engine still received onResume.
 */
package com.lanlerel.PortalPinball;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.lanlerel.Engine;
import com.lanlerel.Interfaces.AGSOnlineInterface;
import com.lanlerel.Interfaces.AmazonStoreInterface;
import com.lanlerel.Interfaces.FlurryInterface;
import com.lanlerel.Interfaces.LanguageInterface;
import com.lanlerel.Services.AGS.AGSService;
import com.lanlerel.ZenPinball.FacebookHandler;
import com.lanlerel.ZenPinball.FacebookInterface;
import com.lanlerel.ZenPinball.View;
import com.lanlerel.notification.AdmService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/**
 * The start command: launches the Amazon build as the launcher does and prints the app's and the
 * engine's log.
 */
@RunWith(RobolectricTestRunner.class)
public class StartTest {
	@Test
	public void launchesWithEveryComponentAndTheLicenceRefused() {
		// Setting the stream echoes every log line to standard output as it is written; it is set
		// back to null at the end.
		ShadowLog.stream = System.out;
		MainActivity activity = Engine.launch().get();

		assertTrue(activity.getService("Facebook") instanceof FacebookHandler);
		assertTrue(activity.getService("AGC") instanceof AGSService);
		assertTrue(activity.getService("PushNotificationService") instanceof AdmService);
		assertTrue(activity.getInterface("Online") instanceof AGSOnlineInterface);
		assertTrue(activity.getInterface("Store") instanceof AmazonStoreInterface);
		assertTrue(activity.getInterface("Facebook") instanceof FacebookInterface);
		assertTrue(activity.getInterface("Flurry") instanceof FlurryInterface);
		assertTrue(activity.getInterface("Language") instanceof LanguageInterface);
		assertTrue(shadowOf(activity).getContentView() instanceof View);
		// Kiwi's licence server refuses this copy.
		assertTrue(activity.isFinishing());
		// Finishing does not keep the engine from receiving onResume.
		assertEquals("onResume", Engine.await("onResume"));
		ShadowLog.stream = null;
	}
}
