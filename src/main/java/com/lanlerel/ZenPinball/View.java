package com.lanlerel.ZenPinball;

import android.content.Context;
import android.opengl.GLSurfaceView;
import android.view.MotionEvent;

import com.lanlerel.px.JniLib;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * The game's GL surface. The engine renders into it: surface events and frames go to the engine
 * on the GL thread, and touches go to the engine as they come.
 */
public class View extends GLSurfaceView
{
	public View(Context context, MainActivity activity)
	{
		super(context);
		setEGLContextClientVersion(2);
		setRenderer(new Renderer());
	}

	@Override
	public boolean onTouchEvent(MotionEvent event)
	{
		int action = event.getActionMasked();
		for (int i = 0; i < event.getPointerCount(); i++)
		{
			JniLib.onTouch(action, event.getPointerId(i), event.getX(i), event.getY(i));
		}
		return true;
	}

	private static class Renderer implements GLSurfaceView.Renderer
	{
		public void onSurfaceCreated(GL10 gl, EGLConfig config)
		{
			JniLib.onSurfaceCreated();
		}

		public void onSurfaceChanged(GL10 gl, int width, int height)
		{
			JniLib.onSurfaceChanged(width, height);
		}

		public void onDrawFrame(GL10 gl)
		{
			JniLib.onDrawFrame();
		}
	}
}
