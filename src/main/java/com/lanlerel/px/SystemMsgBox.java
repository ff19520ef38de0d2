/*
 * When run, shows an alert with a message and up to two buttons, then reports which button closed
 * it to JniLib.onRequestCompleted under the callback id given at construction. Button 1 reports 0,
 * button 2 reports 1, and closing the alert without a click reports -1.
 */
package com.lanlerel.px;

import android.app.AlertDialog;
import android.content.DialogInterface;

public class SystemMsgBox implements Runnable {
	protected String m_Text = "";
	protected String m_Btn1Text = "";
	protected String m_Btn2Text = "";
	protected int m_CallbackID = -1;
	protected boolean m_Completed = false;
	
	public SystemMsgBox(int callbackID, String text, String buttonText) {
		m_CallbackID = callbackID;
		m_Text = text;
		m_Btn1Text = buttonText;
	}
	public SystemMsgBox(int callbackID, String text, String button1Text, String button2Text) {
		m_CallbackID = callbackID;
		m_Text = text;
		m_Btn1Text = button1Text;
		m_Btn2Text = button2Text;
	}
	public class Response {
		public int m_CloseBtn = -1;	
	}
	/**
	 * m_Completed is set after the report so that the dismiss listener, which also fires when a
	 * button click closes the dialog, sends no second report.
	 */
	protected void OnButtonEvent(int btnNum) {
		Response r = new Response();
		r.m_CloseBtn = btnNum; // 0 for button 1, 1 for button 2	
		JniLib.onRequestCompleted(m_CallbackID, 0, r);
		m_Completed = true;
	}
	public void run() {
		AlertDialog.Builder builder = new AlertDialog.Builder(JniLib.getActivity());
		builder.setTitle(""); // top left title
		// A button with empty text is left out; the three-argument constructor leaves button 2
		// empty, so one button shows, and with both empty only a dismissal can close the dialog.
		if (m_Btn1Text.isEmpty() == false) {
			builder.setPositiveButton(m_Btn1Text, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					// User clicked button 1
					OnButtonEvent(0);
				}
			});
		}
		if (m_Btn2Text.isEmpty() == false) {
			builder.setNegativeButton(m_Btn2Text, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					// User clicked button 2
					OnButtonEvent(1);
				}
			});
		}
		builder.setMessage(m_Text);
		// Create the AlertDialog
		AlertDialog dialog = builder.create();
		dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			public void onDismiss(DialogInterface dialog) {
				if (!m_Completed)
					OnButtonEvent(-1);
			}
		});
		dialog.show();
	}
}
