package com.lanlerel.px;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;

import com.lanlerel.Engine;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class SystemMsgBoxTest {
	/** Shows the box as the engine does and returns its dialog. */
	private static AlertDialog show(SystemMsgBox box) {
		JniLib.getActivity().runOnUiThread(box);
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	/** What the engine got for this callback id, once the dialog has closed. */
	private static List<String> reports(int id) {
		shadowOf(Looper.getMainLooper()).idle();
		List<String> reports = new ArrayList<String>();
		for (String call : Engine.calls())
			if (call.startsWith("onRequestCompleted " + id + " "))
				reports.add(call);
		return reports;
	}

	@Test
	public void reportsTheClickedButtonOnce() {
		Engine.launch();
		AlertDialog dialog = show(new SystemMsgBox(3, "Quit?", "Yes", "No"));
		assertEquals("Quit?", shadowOf(dialog).getMessage());
		dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		assertEquals(Arrays.asList("onRequestCompleted 3 0 Response{m_CloseBtn=1}"), reports(3));
	}

	@Test
	public void oneButtonBoxAndDismissWithoutClick() {
		Engine.launch();
		AlertDialog dialog = show(new SystemMsgBox(4, "Saved", "OK"));
		assertEquals(android.view.View.GONE, dialog.getButton(AlertDialog.BUTTON_NEGATIVE).getVisibility());
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		assertEquals(Arrays.asList("onRequestCompleted 4 0 Response{m_CloseBtn=0}"), reports(4));
		show(new SystemMsgBox(5, "Saved", "OK")).dismiss();
		assertEquals(Arrays.asList("onRequestCompleted 5 0 Response{m_CloseBtn=-1}"), reports(5));
	}
}
