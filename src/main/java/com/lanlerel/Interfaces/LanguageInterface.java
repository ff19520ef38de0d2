/*
 * Maps a short code to a language code through a lookup table, falling back to a default ("eng"
 * unless replaced through Set).
 */
package com.lanlerel.Interfaces;

import com.lanlerel.px.PXInterface;

import java.util.HashMap;

public class LanguageInterface extends PXInterface
{
	protected String mDefaultLanguage = "eng";
	protected HashMap<String, String> mSupportedLanguages = new HashMap<String, String>();

    public LanguageInterface()
    {
    	mSupportedLanguages.put("fr", "fr");
    	mSupportedLanguages.put("de", "ger");
    	mSupportedLanguages.put("it", "ita");
    	mSupportedLanguages.put("es", "spa");
    }
    
	/**
	 * Unknown codes and a null table both give mDefaultLanguage: "de" gives "ger", while "pt"
	 * gives "eng".
	 */
	public String GetLanguage(String countryCode)
	{
		if (mSupportedLanguages == null)
			return mDefaultLanguage;
		
		String language = mSupportedLanguages.get(countryCode);
		
		if (language == null)
			return mDefaultLanguage;
		
		return language;
	}

	/**
	 * Replaces the whole table, built-in entries included; passing a null map makes every lookup
	 * return the default.
	 */
	public void Set(HashMap<String, String> supportedLanguages, String defaultLanguage)
	{
		mDefaultLanguage = defaultLanguage;
		mSupportedLanguages = supportedLanguages; 
	}
    
	@Override
	public String getTypeName() 
	{
		return "Language";
	}
}
