/*
 * Checks two parts of a launched MainActivity. The first is the "Language" interface, which maps
 * country codes to language codes and whose mapping and fallback can be replaced through Set. The
 * second is getUserEmail, which returns the first com.google account, but only once GET_ACCOUNTS
 * has been granted.
 */
package com.lanlerel.ZenPinball;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;

import com.lanlerel.Engine;
import com.lanlerel.Interfaces.LanguageInterface;

import java.util.HashMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAccountManager;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
	@Test
	public void mapsCountryCodesToLanguages() {
		LanguageInterface language = (LanguageInterface) Engine.launch().get().getInterface("Language");
		assertEquals("ger", language.GetLanguage("de"));
		// A code with no entry in the default mapping falls back to "eng".
		assertEquals("eng", language.GetLanguage("hu"));
		HashMap<String, String> map = new HashMap<String, String>();
		map.put("hu", "hun");
		// Set replaces the whole mapping and sets "ita" as the new fallback, so "de" no longer
		// gives "ger".
		language.Set(map, "ita");
		assertEquals("hun", language.GetLanguage("hu"));
		assertEquals("ita", language.GetLanguage("de"));
		// A null map leaves every code on the fallback, here "spa".
		language.Set(null, "spa");
		assertEquals("spa", language.GetLanguage("hu"));
	}

	@Test
	public void givesTheFirstGoogleAccountOnlyWithPermission() {
		MainActivity activity = Engine.launch().get();
		ShadowAccountManager accounts = shadowOf(AccountManager.get(activity));
		// This account comes first but has another type, so it is skipped.
		accounts.addAccount(new Account("amy@work.com", "com.work"));
		accounts.addAccount(new Account("bob@gmail.com", "com.google"));
		// GET_ACCOUNTS not granted yet
		assertEquals("", activity.getUserEmail());
		shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.GET_ACCOUNTS);
		assertEquals("bob@gmail.com", activity.getUserEmail());
		assertEquals("Pinball", activity.GetSimpleName(activity));
	}
}
