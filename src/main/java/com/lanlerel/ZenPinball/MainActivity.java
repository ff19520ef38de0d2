/*
 * Hosts the game's rendering view and feeds it Android lifecycle events, accelerometer readings
 * and display changes, passing most of them to native code through JniLib. onCreate wires JniLib
 * to the activity, asset manager and connectivity manager, then builds the view and sizes its
 * drawing surface. onResume and onPause start and stop the view, the sensor listener and native
 * updates, and mRunning records which of the two ran last. The class also offers helpers for file
 * downloads routed by URL and store flag, Google account name lookup and application label lookup.
 */
package com.lanlerel.ZenPinball;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.Handler;
import android.view.Display;
import android.view.Surface;
import android.view.WindowManager;

import com.lanlerel.Interfaces.LanguageInterface;
import com.lanlerel.Interfaces.StoreInterface;
import com.lanlerel.px.JniLib;
import com.lanlerel.px.Log;
import com.lanlerel.px.PXActivity;

import java.util.LinkedList;
import java.util.List;

public class MainActivity extends PXActivity implements SensorEventListener
{
	private static final boolean m_DEBUG = AppConfig.DEBUG;
	protected com.lanlerel.ZenPinball.View m_view;
	private SensorManager m_sensorManager;
	private Sensor m_sensor;
	/**
	 * Cached by updateConfigOrientationAndDisplayRotation; onSensorChanged combines both to decide
	 * how accelerometer axes are mapped.
	 */
	private int m_configOrientation;
	private int m_displayRotation;
	/**
	 * True between onResume and onPause. onConfigurationChanged resizes the surface only while
	 * this is true, since onResume applies the limit anyway.
	 */
	private boolean mRunning = false;
	/**
	 * When false, applyResolutionLimit does nothing and the surface keeps the size the view gives
	 * it.
	 */
	protected boolean m_useResolutionLimit = true;

	/**
	 * Field initializers run before onCreate, so the AppConfig constructor has set JniLib.amazon
	 * before any download request arrives.
	 */
	AppConfig appConfig = new AppConfig(); 
	
	/**
	 * Chooses a smaller render buffer on large displays while the layout stays at full size, so
	 * the buffer is stretched over the screen. Example: a 2560x1600 display exceeds 1920 in width
	 * and gets 1280x800; an 1800x1080 display takes the 2/3 branch and gets 1200x720. Multiplying
	 * before dividing means integer rounding happens only once.
	 */
	private void applyResolutionLimit()
	{
		if (m_useResolutionLimit)
		{
			Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();

			// unlimited display: use full res
			if (JniLib.m_unlimitedDisplay)
			{
				m_view.getHolder().setFixedSize(display.getWidth(), display.getHeight());
			}
			// half res
			else if ((display.getWidth() > 1920) || (display.getHeight() > 1920))
			{
				m_view.getHolder().setFixedSize(display.getWidth() / 2, display.getHeight() / 2);
			}
			// 2/3 res
			else if ((display.getWidth() > 1600) || (display.getHeight() > 1600))
			{
				m_view.getHolder().setFixedSize(display.getWidth() * 2 / 3, display.getHeight() * 2 / 3);
			}
			// normal res
			else
			{
				m_view.getHolder().setFixedSize(display.getWidth(), display.getHeight());
			}

			// Keep the view at the full display size
			m_view.getLayoutParams().width = display.getWidth();
			m_view.getLayoutParams().height = display.getHeight();
		}
	}

	/**
	 * Created in onCreate and null before it.
	 */
	public Handler handler;
	
	/**
	 * ShowEULAIfNeededJob calls this after recording acceptance; it does nothing here.
	 */
	public void OnEULAAccepted(final boolean firstTime)
	{
	}
	
	/**
	 * Returns the label the package manager reports for this application, or an empty string if
	 * the package info cannot be found.
	 */
	public String GetSimpleName(Context context)
	{
		ApplicationInfo ai = null;
		try
		{
			ai = context.getPackageManager().getApplicationInfo(context.getPackageName(), 0);
		}
		catch (PackageManager.NameNotFoundException e)
		{
		}
		final String applicationName = (String) (ai != null ? context.getPackageManager()
				.getApplicationLabel(ai) : ""); 
		 return applicationName;
	}
	
	/**
	 * onDestroy ends by killing the process, so calling this terminates the app.
	 */
	public void ExitGame()
	{
		onStop();
		onDestroy();
	}

	/**
	 * Picks one of three routes. Nvidia URLs and the plain case queue a DownloadFileToFileJob.
	 * When the amazon flag is set, the download is handed to the Store interface instead.
	 */
	public void downloadFileToFile(final int callbackID, final int progressCallbackID, final String url,  final String postData, final String name, final boolean withHeader)
	{
		DownloadFileToFileJob job;
		Log.i("DownloadFileToFile", "Request to download file from: " + url);
		// Nvidia URLs get the file name appended, with empty post data and header mode off.
		if (url.contains("nvidia"))
		{
			Log.i("DownloadFileToFile", "Download from nvidia");
			job = new DownloadFileToFileJob(callbackID, progressCallbackID, url+name, "", name, false );
		}
		else if ( JniLib.amazon)
		{
			StoreInterface store = (StoreInterface)getInterface("Store");
			if (store !=null)
			{
				store.download(callbackID, progressCallbackID, url, postData, name, withHeader);
				return;
			}
			else
			{
				JniLib.onJobFinished(callbackID, -1, null);
				return;
			}
		}
		else
		{
			job = new DownloadFileToFileJob(callbackID, progressCallbackID, url, postData, name, withHeader);
		}
		// Only the two job branches reach this point, so job is always assigned here.
		JniLib.getJobManager().AddJob(job);

		Log.i("DownloadFileToFile", "Started to download file from: " + url + " jobID: " + job.GetID());
	}
	
	/**
	 * Returns the first Google account name only when GET_ACCOUNTS is granted. It returns an empty
	 * string when there is no account, the permission is missing or any exception occurs.
	 */
	public String getUserEmail()
	{
		try
		{
		    // Get the account list, and pick the first one
			if( this.checkCallingOrSelfPermission("android.permission.GET_ACCOUNTS") == PackageManager.PERMISSION_GRANTED )
			{
			    Account[] accounts = AccountManager.get(this).getAccountsByType("com.google");
			    if (accounts.length > 0)
				{
				  String possibleEmail = accounts[0].name;
				  return possibleEmail;
				}
			}
			else
			{
				Log.d("PX", "getUserEmail GET_ACCOUNTS permission not granted!");
			}
		}
		catch(Exception e)
		{
			Log.d("PX", "getUserEmail failed");
		}    
		
		return "";
	}

	// This function returns the username of the first found google account
	public String getUserName()
	{
		// Stays null when there are no Google accounts, so callers can receive null. An exception
		// yields the empty string instead.
		String gmail = null;
		try
		{
			Account[] accounts = AccountManager.get(this).getAccountsByType(
					"com.google");

			List<String> possibleEmails = new LinkedList<String>();

			for (Account account : accounts)
			{
				possibleEmails.add(account.name);
			}

			if (!possibleEmails.isEmpty() && possibleEmails.get(0) != null)
			{
				// Keeps only the text before the first '@' of the first account name.
				String splitString[] = possibleEmails.get(0).split("@");

				if (splitString.length > 0 && splitString[0] != null)
					gmail = splitString[0];
			}

		} 
		catch (Exception e)
		{
			Log.d("PX", "getUserName failed");
			gmail= "";
		}

		return gmail;
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) { }

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Refreshes the cached orientation and rotation so later sensor events are mapped for the new
	 * layout.
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig)
	{
		Log.w("BLA", String.format("newConfig %d", newConfig.orientation));
		super.onConfigurationChanged(newConfig);
		updateConfigOrientationAndDisplayRotation();
		if (mRunning)
			applyResolutionLimit();
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		Log.w("BLA", "onCreate" + getApplication().getPackageName());

		super.onCreate(savedInstanceState);
		
		m_Interfaces.add(new LanguageInterface());
		handler = new Handler();

		JniLib.m_assetManager = getAssets();
		JniLib.setActivity(this);

		// Must run before the first sensor event, because onSensorChanged reads the cached values.
		updateConfigOrientationAndDisplayRotation();

		m_view = new com.lanlerel.ZenPinball.View(getApplication(), this);
		m_view.setFocusableInTouchMode(true);
		// Asks the GL view to keep its EGL context across onPause, where the device allows it.
		m_view.setPreserveEGLContextOnPause(true);
		setContentView(m_view);

		// Must follow setContentView, which gives the view the layout params this method writes
		// to.
		applyResolutionLimit();

		m_sensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
		// The listener is registered only in onResume and removed in onPause.
		m_sensor = m_sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);

		JniLib.conMgr = (ConnectivityManager) getSystemService (CONNECTIVITY_SERVICE);

		setContentView(m_view);
	}

	@Override
	protected void onDestroy()
	{
		Log.w("BLA", "onDestroy");
		if(JniLib._client != null)
			JniLib._client.unbind();
		JniLib.shutdown();

		// Kill the activity
		finish();

		super.onDestroy();

		// Send Kill signal to our Process
		android.os.Process.killProcess(android.os.Process.myPid());
	}

	@Override
	protected void onPause()
	{
		mRunning = false;
		Log.w("BLA", "onPause");
		super.onPause();
		m_view.onPause();
		m_sensorManager.unregisterListener(this);

		JniLib.onPause();
	}

	@Override
	protected void onRestart()
	{
		Log.w("BLA", "onRestart");
		super.onRestart();
	}

	@Override
	protected void onResume()
	{
		mRunning = true;

		Log.w("BLA", "onResume");
		super.onResume();
		applyResolutionLimit();
		m_view.onResume();
		m_sensorManager.registerListener(this, m_sensor, SensorManager.SENSOR_DELAY_NORMAL);

		JniLib.onResume();
	}

	/**
	 * Turns the raw accelerometer reading into the axes native code expects. The config
	 * orientation is flipped when the display is rotated by 90 or 270 degrees. Landscape passes
	 * (x, y, z) through unchanged; otherwise the reading is sent as (-y, x, z), so (1, 2, 9.8)
	 * becomes (-2, 1, 9.8).
	 */
	@Override
	public void onSensorChanged(SensorEvent event)
	{
		// the config orientation logic is reversed (portrait when landscape etc.) if the user rotates his phone from the default display rotation
		int configOrientation = m_configOrientation;
		// Example: a display that reports landscape at rotation 0 stays landscape and gets raw
		// values. One that reports landscape at rotation 90 is treated as portrait and gets the
		// rotated values.
		if (m_configOrientation == Configuration.ORIENTATION_LANDSCAPE) 
		{
			// Landscape
			if (m_displayRotation == Surface.ROTATION_90 || m_displayRotation == Surface.ROTATION_270)
				configOrientation = Configuration.ORIENTATION_PORTRAIT;
		}
		else
		{
			// Portrait
			if (m_displayRotation == Surface.ROTATION_90 || m_displayRotation == Surface.ROTATION_270)
				configOrientation = Configuration.ORIENTATION_LANDSCAPE;
		}

		// when in landscape the accel values have to be swapped
		if (configOrientation == Configuration.ORIENTATION_LANDSCAPE)
			JniLib.accelerometer(event.values[0], event.values[1], event.values[2]);
		else
			JniLib.accelerometer(-event.values[1], event.values[0], event.values[2]);
	}

	@Override
	protected void onStart()
	{
		Log.w("BLA", "onStart");
		super.onStart();
	}

	@Override
	protected void onStop()
	{
		Log.w("BLA", "onStop");
		super.onStop();
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus)
	{
		// Focus changes are passed on to native code after the framework handles them.
		Log.w("BLA", String.format("onWindowFocusChanged %b", hasFocus));
		super.onWindowFocusChanged(hasFocus);
		JniLib.onWindowFocusChanged(hasFocus);
	}

	/**
	 * Value cached by the last call to updateConfigOrientationAndDisplayRotation, which runs in
	 * onCreate and on configuration changes.
	 */
	public int configOrientation()
	{
		return m_configOrientation;
	}

	public int displayRotation()
	{
		return m_displayRotation;
	}

	/**
	 * Reads the orientation from the current resources and the rotation from the default display.
	 * Both accessors and onSensorChanged depend on this having run.
	 */
	public void updateConfigOrientationAndDisplayRotation()
	{
		Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
		m_configOrientation = getResources().getConfiguration().orientation;
		m_displayRotation = display.getRotation();
	}
}
