/*
 * Runs the game activity on Robolectric-configured displays to check what it hands the engine. It
 * covers accelerometer readings turned to the display's natural orientation, window focus, pause
 * and exit, and the fixed surface size chosen on resume. Each launch first sets qualifiers and
 * rotation and registers a shadow accelerometer, and each reading is taken as the last call the
 * engine logged.
 */
package com.lanlerel.PortalPinball;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.view.Surface;

import com.lanlerel.Engine;
import com.lanlerel.px.JniLib;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowDisplay;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
	private final Sensor m_Accel = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
	private String m_Size;

	private static ShadowSensorManager sensors() {
		return shadowOf((SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE));
	}

	/** Launches on a display of these qualifiers and rotation, with an accelerometer. */
	private ActivityController<MainActivity> launch(String qualifiers, int rotation) {
		// Qualifiers and rotation are set before Engine.launch so that the activity starts on that
		// display.
		RuntimeEnvironment.setQualifiers(qualifiers);
		shadowOf(ShadowDisplay.getDefaultDisplay()).setRotation(rotation);
		sensors().addSensor(m_Accel);
		return Engine.launch();
	}

	/** What the engine gets for an accelerometer read of (1, 2, 3). */
	private String tilt() {
		// The three distinct values make any swap or sign change of the axes show in the result.
		sensors().sendSensorEventToListeners(SensorEventBuilder.newBuilder(m_Accel, new float[] {1, 2, 3}).build());
		List<String> calls = Engine.calls();
		return calls.get(calls.size() - 1);
	}

	@Test
	public void runsTheEngineFromResumeToExit() {
		ActivityController<MainActivity> controller = launch("port", Surface.ROTATION_0);
		MainActivity activity = controller.get();
		// Resume registers the activity as the accelerometer listener, and the pause below must
		// remove it.
		assertTrue(sensors().hasListener(activity, m_Accel));
		// In portrait at rotation 0, the reading (1, 2, 3) reaches the engine as (-2, 1, 3): x
		// takes the negated y, and y takes x.
		assertEquals("accelerometer -2 1 3", tilt());
		controller.windowFocusChanged(true);
		Engine.await("onWindowFocusChanged true");
		controller.pause();
		Engine.await("onPause");
		assertFalse(sensors().hasListener(activity));
		// ExitGame ends in the engine's shutdown call.
		activity.ExitGame();
		Engine.await("shutdown");
	}

	@Test
	public void turnsTheAccelerometerToTheNaturalOrientation() {
		// Landscape at 0 and portrait at 270 pass the axes through unchanged, while landscape at
		// 90 swaps them as portrait at 0 does.
		Object[][] cases = {
			{"land", Surface.ROTATION_0, "1 2 3"},
			{"land", Surface.ROTATION_90, "-2 1 3"},
			{"port", Surface.ROTATION_270, "1 2 3"}};
		for (Object[] c : cases) {
			ActivityController<MainActivity> controller = launch((String) c[0], (Integer) c[1]);
			assertEquals("accelerometer " + c[2], tilt());
			// Pausing unregisters this case's listener, so the next case's reading reaches only
			// its own activity.
			controller.pause();
		}
	}

	@Test
	public void limitsTheSurfaceOnLargeDisplays() {
		// Large displays are scaled down with their aspect kept, 2560x1600 to 1280x800 and
		// 1080x1920 to 720x1280. 1600x900 is left as it is, and the unlimited flag keeps the full
		// 2560x1600.
		Object[][] cases = {
			{"w2560dp-h1600dp", false, "1280x800"},
			{"w1080dp-h1920dp", false, "720x1280"},
			{"w1600dp-h900dp", false, "1600x900"},
			{"w2560dp-h1600dp", true, "2560x1600"}};
		for (Object[] c : cases) {
			ActivityController<MainActivity> controller = launch((String) c[0], Surface.ROTATION_0);
			// Robolectric's holder drops the size: one that keeps it, for the resize on resume.
			ReflectionHelpers.setField(Shadow.extract(shadowOf(controller.get()).getContentView()), "fakeSurfaceHolder",
					new ShadowSurfaceView.FakeSurfaceHolder() {
						@Override
						public void setFixedSize(int width, int height) {
							m_Size = width + "x" + height;
						}
					});
			// The flag is read during the resume, so it is set just before and cleared right after
			// to keep later cases at the default.
			JniLib.m_unlimitedDisplay = (Boolean) c[1];
			controller.pause().resume().pause();
			JniLib.m_unlimitedDisplay = false;
			// The qualifiers serve as the failure message and name the display that went wrong.
			assertEquals(c[0].toString(), c[2], m_Size);
		}
	}
}
