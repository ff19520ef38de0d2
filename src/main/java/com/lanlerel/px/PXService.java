package com.lanlerel.px;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;

///////////////////////////////////////////////////////////////////
/// class PXService
///////////////////////////////////////////////////////////////////
/**
 * A component that PXActivity finds by name (getService) and forwards its lifecycle to. Every
 * callback is empty here; a service overrides the ones it needs.
 */
public abstract class PXService {
	protected PXActivity m_Activity = null;

	public void register(PXActivity activity) {
		m_Activity = activity;
	}
	public abstract String getServiceName();

	public void onCreate(Bundle savedInstanceState) {}
	public void onActivityResult(int requestCode, int resultCode, Intent data) {}
	public void onConfigurationChanged(Configuration newConfig) {}
	public void onDestroy() {}
	public void onPause() {}
	public void onResume() {}
	public void onStart() {}
	public void onStop() {}
}
