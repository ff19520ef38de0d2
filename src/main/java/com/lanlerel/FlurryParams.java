/*
 * Collects string key-value parameters and a timed flag for one event; adding a key that already
 * exists replaces its earlier value.
 */
package com.lanlerel;

import java.util.HashMap;
import java.util.Map;

public class FlurryParams {
	
	public Map<String, String> m_Params = new HashMap<String, String>();
	public boolean m_Timed = false;
	 
	
	FlurryParams() {
		
	}
	
	public void AddParam(String Key, String Value) {
		m_Params.put(Key, Value);
	}
	
	public void SetTimed(boolean Timed) {
		m_Timed = Timed;
	}

}
