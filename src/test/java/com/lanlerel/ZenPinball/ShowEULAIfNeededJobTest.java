/*
 * Runs ShowEULAIfNeededJob on the UI thread of a fresh activity. It finishes with 0 and shows no
 * dialog, after which NeedToShowEULA reports false. A second run on the accepted state still
 * finishes with 0.
 */
package com.lanlerel.ZenPinball;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.lanlerel.Engine;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class ShowEULAIfNeededJobTest {
	@Test
	public void amazonBuildRecordsTheAcceptanceWithoutADialog() {
		MainActivity activity = Engine.launch().get();
		assertTrue(ShowEULAIfNeededJob.NeedToShowEULA(activity));
		activity.runOnUiThread(new ShowEULAIfNeededJob(7, "EULA", "Accept", "Refuse", "eula.txt"));
		assertEquals("onJobFinished 7 0 null", Engine.await("onJobFinished 7"));
		assertNull(ShadowDialog.getLatestDialog());
		// The job itself records the acceptance, since no dialog was answered.
		assertFalse(ShowEULAIfNeededJob.NeedToShowEULA(activity));
		// Already accepted.
		activity.runOnUiThread(new ShowEULAIfNeededJob(8, "EULA", "Accept", "Refuse", "eula.txt"));
		assertEquals("onJobFinished 8 0 null", Engine.await("onJobFinished 8"));
	}
}
