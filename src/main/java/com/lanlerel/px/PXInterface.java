package com.lanlerel.px;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;

///////////////////////////////////////////////////////////////////
/// class PXInterface
///////////////////////////////////////////////////////////////////
/**
 * A component that the engine finds by type (PXActivity.getInterface) and calls. It gets the
 * activity's lifecycle after the services, and also onStartupFinished and onUpdate. Every callback
 * is empty here; an interface overrides the ones it needs.
 */
public abstract class PXInterface {
	protected PXActivity m_Activity = null;

	public void register(PXActivity activity) {
		m_Activity = activity;
	}
	public abstract String getTypeName();

	public void onCreate(Bundle savedInstanceState) {}
	public void onActivityResult(int requestCode, int resultCode, Intent data) {}
	public void onConfigurationChanged(Configuration newConfig) {}
	public void onDestroy() {}
	public void onPause() {}
	public void onResume() {}
	public void onStart() {}
	public void onStop() {}
	public void onStartupFinished() {}
	public void onUpdate() {}
}
