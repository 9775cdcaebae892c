/*
 * Reads and writes string and long values in the private SharedPreferences file "Settings". A
 * getter first takes the value from an in-memory defaults map. A value that is stored in
 * preferences then replaces it. With neither present, getString returns null and getLong returns
 * 0. loadDefaults, called from the constructor, adds nothing to the map as written. Each setter
 * commits its single value at once.
 */
package com.galmetia.dejavoice;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.HashMap;

// helper class to retrieve and store settings
public class Settings
{
	public static final String TAG = "Settings";
	private static final String PREFS_NAME = "Settings";
	

	private Context 					m_cContext = null;
	/**
	 * getLong casts these entries to Long, so any default for a long setting must be stored as a
	 * Long object.
	 */
	private HashMap<String, Object> 	m_hashDefaults = new HashMap<String, Object>();
	

	public Settings(Context cContext)
	{
		m_cContext = cContext;

		loadDefaults();
	}
	
	private void loadDefaults()
	{
	}
	
	public String getString(String sSettingName)
	{
		String sValue = null;
		
		if (m_hashDefaults.containsKey(sSettingName) == true)
		{
			sValue = (String) m_hashDefaults.get(sSettingName);
		}
		SharedPreferences settings = m_cContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

		// A value stored in preferences always wins over the default. The default only shows when
		// the key was never written.
		if ((settings != null) && (settings.contains(sSettingName) == true))
		{
			sValue = settings.getString(sSettingName, null);
		}
		
		return sValue;
	}
	
	public long getLong(String sSettingName)
	{
		long lValue = 0;
		
		if (m_hashDefaults.containsKey(sSettingName) == true)
		{
			lValue = (Long) m_hashDefaults.get(sSettingName);
		}
		SharedPreferences settings = m_cContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

		if ((settings != null) && (settings.contains(sSettingName) == true))
		{
			lValue = settings.getLong(sSettingName, 0);
		}
		
		return lValue;
	}
	
	public void setString(String sSettingName, String sValue)
	{
		SharedPreferences settings = m_cContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

		if (settings != null)
		{
			SharedPreferences.Editor editor = settings.edit();
		    
			editor.putString(sSettingName, sValue);
		    // commit writes synchronously before returning, so a get that follows sees the new
		    // value.
		    editor.commit();
		}
	}
	
	public void setLong(String sSettingName, long lValue)
	{
		SharedPreferences settings = m_cContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

		if (settings != null)
		{
			SharedPreferences.Editor editor = settings.edit();
		    
			editor.putLong(sSettingName, lValue);
		    editor.commit();
		}
	}
}
