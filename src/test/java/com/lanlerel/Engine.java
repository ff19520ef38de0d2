package com.lanlerel;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.lanlerel.PortalPinball.MainActivity;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

/**
 * The test's side of the stand-in engine: it starts the game as the launcher does and reads what
 * reached the engine (the stand-in logs every call under the tag "jnilib").
 */
public class Engine {
	public static ActivityController<MainActivity> launch() {
		return Robolectric.buildActivity(MainActivity.class).setup();
	}

	public static List<String> calls() {
		List<String> calls = new ArrayList<String>();
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("jnilib"))
			calls.add(item.msg);
		return calls;
	}

	/** Runs the main looper until the engine has received a call starting with prefix, or fails. */
	public static String await(String prefix) {
		long end = System.currentTimeMillis() + 10000;
		while (System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			for (String call : calls())
				if (call.startsWith(prefix))
					return call;
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
		throw new AssertionError("engine never got " + prefix + "; got " + calls());
	}
}
