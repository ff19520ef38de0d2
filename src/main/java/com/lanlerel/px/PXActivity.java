/*
 * Extends Activity to hold two lists of plug-in objects, services and interfaces, and to pass each
 * lifecycle callback on to them. The constructor loads the native library named jnilib and caches
 * a display flag in JniLib. onCreate first binds every listed object to this activity, then gives
 * each the saved state. Objects added through the addDynamic methods are bound and created at once
 * with a null bundle. Where a callback visits both lists, services go before interfaces; teardown
 * callbacks pass the call on before calling super, while startup callbacks call super first.
 */
package com.lanlerel.px;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;

import java.util.Vector;

///////////////////////////////////////////////////////////////////
/// class PXActivity
///////////////////////////////////////////////////////////////////
public class PXActivity extends Activity {
	// -------------------------
	// protected members
	// -------------------------
	protected Vector<PXService>	m_Services = new Vector<PXService>(); // list of installed PXServices
	/**
	 * Each relay loop visits members in insertion order; duplicates are not filtered, so an object
	 * added twice gets every callback twice.
	 */
	protected Vector<PXInterface> m_Interfaces = new Vector<PXInterface>(); // list of installed PXInterfaces
	
	// ---------------------
	// public methods
	// ---------------------
	public PXActivity() {
		super();
		// LoadJNILib can be overridden, and because it runs inside this constructor, an override
		// executes before the subclass's own field initializers.
		LoadJNILib();
		JniLib.m_unlimitedDisplay = JniLib.IsUnlimitedDisplay();
	}
	protected void LoadJNILib() {
	    // Load the jnilib
	    System.loadLibrary("jnilib");
	}
	/**
	 * If this runs before onCreate, doRegister registers the object again, and its onCreate is
	 * called a second time with the real bundle.
	 */
	public void addDynamicInterface(PXInterface pxi) {
		m_Interfaces.add(pxi);
		pxi.register(this);
		pxi.onCreate(null);
	}
	public void addDynamicService(PXService service) {
		m_Services.add(service);
		service.register(this);
		service.onCreate(null);
	}
	public void doRegister() {
		// register all PXServices
		int size = m_Services.size();
		// The size is read once, so an object added from inside a callback is not visited in that
		// same pass.
		for (int i=0; i<size; i++) {
			m_Services.elementAt(i).register(this);
		}
		// register all PXInterfaces
		size = m_Interfaces.size();
		for (int i=0; i<size; i++) {
			m_Interfaces.elementAt(i).register(this);
		}
	}
	/**
	 * Linear scan that returns the first interface whose type name equals the argument, or null
	 * when none matches; getService works the same way on service names.
	 */
	public PXInterface getInterface(String interfaceTypeName) {
		int size = m_Interfaces.size();
		for (int i=0; i<size; i++) {
			PXInterface intf = m_Interfaces.elementAt(i);
			if (intf.getTypeName().equals(interfaceTypeName)) {
				return intf;
			}
		}
		return null;
	}
	public PXService getService(String serviceName) {
		int size = m_Services.size();
		for (int i=0; i<size; i++) {
			PXService service = m_Services.elementAt(i);
			if (service.getServiceName().equals(serviceName)) {
				return service;
			}
		}
		return null;
	}
    // ---------------------
	// public virtuals
	// ---------------------
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        int size = m_Services.size();
		for (int i=0; i<size; i++) {
			m_Services.elementAt(i).onActivityResult(requestCode, resultCode, data);
    	}
		// all PXInterfaces
		size = m_Interfaces.size();
		for (int i=0; i<size; i++) {
			m_Interfaces.elementAt(i).onActivityResult(requestCode, resultCode, data);
		}
     }
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		int size = m_Services.size();
		for (int i=0; i<size; i++) {
			m_Services.elementAt(i).onConfigurationChanged(newConfig);
		}
		// all PXInterfaces
		size = m_Interfaces.size();
		for (int i=0; i<size; i++) {
			m_Interfaces.elementAt(i).onConfigurationChanged(newConfig);
		}
	}
	@Override
	public void onCreate(Bundle savedInstanceState ) {
		// super.onCreate runs first, then doRegister, so each object already holds this activity
		// when its own onCreate is called below.
		super.onCreate(savedInstanceState );
		
		// register all services & interfaces
		doRegister();
		
		// all PXServices
		int size = m_Services.size();
		for (int i=0; i<size; i++) {
			m_Services.elementAt(i).onCreate(savedInstanceState);
		}
		// all PXInterfaces
		size = m_Interfaces.size();
		for (int i=0; i<size; i++) {
			m_Interfaces.elementAt(i).onCreate(savedInstanceState);
		}
	}
	@Override
	protected void onDestroy() {
		// all PXServices
		int size = m_Services.size();
		// Plug-ins are torn down before super.onDestroy, the reverse of the startup callbacks;
		// onStop uses the same order.
		for (int i=0; i<size; i++) {
			m_Services.elementAt(i).onDestroy();
		}
		// all PXInterfaces
		size = m_Interfaces.size();
		for (int i = 0; i < size; i++) {
			m_Interfaces.elementAt(i).onDestroy();
		}
		super.onDestroy();
	}
	@Override
	protected void onPause() {
		super.onPause();
		// all PXServices
		int size = m_Services.size();
		for (int i=0; i<size; i++) {
			m_Services.elementAt(i).onPause();
		}
		// all PXInterfaces
		size = m_Interfaces.size();
		for (int i = 0; i < size; i++) {
			m_Interfaces.elementAt(i).onPause();
		}		
	}
	@Override
	protected void onResume() {
		super.onResume();
		// all PXServices
		int size = m_Services.size();
		for (int i=0; i<size; i++) {
			m_Services.elementAt(i).onResume();
		}
		// all PXInterfaces
		size = m_Interfaces.size();
		for (int i = 0; i < size; i++) {
			m_Interfaces.elementAt(i).onResume();
		}
	}
	@Override
	protected void onStart() {
		super.onStart();
		// all PXServices
		int size = m_Services.size();
		for (int i=0; i<size; i++) {
			m_Services.elementAt(i).onStart();
		}
		// all PXInterfaces
		size = m_Interfaces.size();
		for (int i = 0; i < size; i++) {
			m_Interfaces.elementAt(i).onStart();
		}		
	}
	/**
	 * Reaches interfaces only; services have no counterpart for this call or for onUpdate.
	 */
	public void onStartupFinished() {
		// all PXInterfaces
		int size = m_Interfaces.size();
		for (int i = 0; i < size; i++) {
			m_Interfaces.elementAt(i).onStartupFinished();
		}			
	}
	@Override
	protected void onStop() {
		// all PXServices
		int size = m_Services.size();
		for (int i=0; i<size; i++) {
			m_Services.elementAt(i).onStop();
		}
		// all PXInterfaces
		size = m_Interfaces.size();
		for (int i = 0; i < size; i++) {
			m_Interfaces.elementAt(i).onStop();
		}		
		super.onStop();
	}
	public void onUpdate() {
		// all PXInterfaces
		int size = m_Interfaces.size();
		for (int i = 0; i < size; i++) {
			m_Interfaces.elementAt(i).onUpdate();
		}		
	}
}
