/*
 * Detects changes to app-private files by storing a SHA-1 hex digest of each file's contents in
 * shared preferences named after the app label, keyed by the digest of the file name. UpdateHash
 * records the digest after a write and VerifyHash compares it with the current contents; GcmCache
 * uses the pair around gcmcache.dat.
 */
package com.lanlerel.notification;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class HashToFile {
    /**
     * Lowercase hex SHA-1 of the UTF-8 bytes; if the digest or encoding is unavailable, "" is
     * returned.
     */
    private static String SHA1(String source) {

        String sha1 = "";
        try {
            MessageDigest crypt = MessageDigest.getInstance("SHA-1");
            crypt.update(source.getBytes("UTF-8"));
            sha1 = convertToHex(crypt.digest());
        } catch (NoSuchAlgorithmException e) {
        } catch (UnsupportedEncodingException e) {
        }

        return sha1;
    }

    private static String convertToHex(byte[] data) {
        StringBuilder buf = new StringBuilder();
        for (byte b : data) {
            // >>> on the sign-extended byte still leaves the high nibble after masking: byte 0xAF
            // (-81) gives 10, written as 'a', then the low nibble 15 gives 'f'.
            int halfbyte = (b >>> 4) & 0x0F;
            int two_halfs = 0;
            // The body runs exactly twice: the test 0 < 1 passes, then 1 < 1 ends the loop.
            do {
                buf.append((0 <= halfbyte) && (halfbyte <= 9) ? (char) ('0' + halfbyte)
                        : (char) ('a' + (halfbyte - 10)));
                halfbyte = b & 0x0F;
            } while (two_halfs++ < 1);
        }
        return buf.toString();
    }

    /**
     * Lines are rejoined with "\n" after each one, so the digest covers a normalised copy; a
     * missing or unreadable file gives "".
     */
    private static String getContentOfFile(Context context, String szFilename) {
        String ret = "";

        try {
            InputStream inputStream = context.openFileInput(szFilename);

            if (inputStream != null) {
                InputStreamReader inputStreamReader = new InputStreamReader(inputStream);
                BufferedReader bufferedReader = new BufferedReader(inputStreamReader);
                String receiveString = "";
                StringBuilder stringBuilder = new StringBuilder();

                while ((receiveString = bufferedReader.readLine()) != null) {
                    stringBuilder.append(receiveString).append("\n");
                }

                inputStream.close();
                ret = stringBuilder.toString();
            }
        } catch (FileNotFoundException e) {
        } catch (IOException e) {
        }

        return ret;
    }

    private static String getSavedHashForFile(Context context, String szFilename) {
        SharedPreferences sp = getSharedPrefs(context);
        return sp != null ? sp.getString(SHA1(szFilename), "") : "";
    }

    /**
     * Returns null when the package lookup fails; callers then skip saving and treat the saved
     * hash as "".
     */
    private static SharedPreferences getSharedPrefs(Context context) {
        ApplicationInfo applicationInfo;
        SharedPreferences sp = null;
        try {
            applicationInfo = context.getPackageManager().getApplicationInfo(context.getPackageName(), 0);
            sp = context.getSharedPreferences((String) context.getPackageManager().getApplicationLabel(applicationInfo), 0);
        } catch (PackageManager.NameNotFoundException e) {
        }


        return sp;
    }

    private static void setSavedHashForFile(Context context, String szFilename) {
        SharedPreferences sp = getSharedPrefs(context);
        if (sp != null) {
            SharedPreferences.Editor editor = sp.edit();
            // apply writes to disk in the background, but later reads in this process see the
            // value at once.
            editor.putString(SHA1(szFilename), SHA1(getContentOfFile(context, szFilename)));
            editor.apply();
        }
    }

    public static void UpdateHash(Context context, String szFilename) {
        setSavedHashForFile(context, szFilename);
    }

    public static boolean VerifyHash(Context context, String szFilename) {
        return SHA1(getContentOfFile(context, szFilename)).equals(getSavedHashForFile(context, szFilename));
    }
}
