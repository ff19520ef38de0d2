/*
 * Checks what the game sends to Flurry by reading the log entries under the FlurryAgent tag. One
 * test follows the user id through a stop and restart, and the other checks the three shapes an
 * event takes. Both compare only the entries logged after a recorded index, so startup traffic
 * stays out of the expected lists.
 */
package com.lanlerel;

import static org.junit.Assert.assertEquals;

import com.amazon.ags.api.profiles.AGProfiles;
import com.flurry.android.FlurryAgent;
import com.lanlerel.Interfaces.FlurryInterface;
import com.lanlerel.PortalPinball.MainActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class FlurryTest {
	/** What reached Flurry, from its given entry on. */
	private static List<String> flurry(int from) {
		List<String> calls = new ArrayList<String>();
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("FlurryAgent"))
			calls.add(item.msg);
		// subList returns a view from the given index on, and an index past the end throws, so
		// callers pass a size they took earlier.
		return calls.subList(from, calls.size());
	}

	@Test
	public void sessionsCarryTheLoggedInUser() {
		AGProfiles.signInLocalPlayer("bob");
		try {
			ActivityController<MainActivity> controller = Engine.launch();
			Engine.await("onUserLoggedIn");
			int start = flurry(0).size();
			// Stop ends the session and start opens a new one, and the expected four entries show
			// the user id set on both sides of that pair.
			controller.pause().stop().start();
			assertEquals(Arrays.asList("setUserId bob", "onEndSession user=bob", "onStartSession user=bob", "setUserId bob"),
					flurry(start));
			// Across the whole run, including the restart, initialization is logged exactly once.
			assertEquals(1, Collections.frequency(flurry(0), "init YOUR_FLURRY_API_KEY"));
		} finally {
			// Resetting the signed-in player and Flurry's user id keeps this test's state out of
			// later tests.
			AGProfiles.signInLocalPlayer(null);
			FlurryAgent.setUserId(null);
		}
	}

	@Test
	public void sendsEventsInTheirThreeForms() {
		FlurryInterface flurry = (FlurryInterface) Engine.launch().get().getInterface("Flurry");
		int start = flurry(0).size();
		FlurryParams params = new FlurryParams();
		// A null params object logs as an empty map and is not timed.
		flurry.SendEvent("plain", null);
		params.SetTimed(true);
		flurry.SendEvent("timed", params);
		params.AddParam("table", "portal");
		flurry.SendEvent("table", params);
		assertEquals(Arrays.asList("logEvent plain {} timed=false", "logEvent timed {} timed=true",
				"logEvent table {table=portal} timed=true"), flurry(start));
	}
}
