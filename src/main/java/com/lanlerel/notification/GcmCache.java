/*
 * Keeps pending push messages as "id;text;payload" strings in a static list mirrored to the
 * private file gcmcache.dat. HashToFile saves the file's hash after each rewrite and checks it
 * before each reload. NotificationInstance adds messages, AdmService reads them and hands new ones
 * to native code, and claimed ones are removed.
 */
package com.lanlerel.notification;

import android.content.Context;
import android.util.Log;

import com.lanlerel.px.JniLib;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.List;

public class GcmCache {
    public static List<String> m_GcmCache = new ArrayList<String>();

    public static boolean ClaimMessage(Context context, String id) {
        boolean bResult = false;

        // Walks backwards so removing an entry does not skip the next one; every entry whose first
        // field equals the id is removed.
        for (int i = m_GcmCache.size() - 1; i >= 0; i--) {
            String entry = m_GcmCache.get(i);
            String[] values = entry.split(";");
            if (id.equals(values[0])) {
                m_GcmCache.remove(i);
                bResult = true;
            }
        }

        RefreshCache(context);
        return bResult;
    }

    public static void AddMessage(Context context, String id, String text, String payload) {
        String entry = id + ";" + text + ";" + payload;

        // Reloads first so the entries in the file, if its hash checks, are kept when it is
        // rewritten with the new one.
        ReadMessages(context);

        m_GcmCache.add(entry);
        RefreshCache(context);
    }

    public static int GetCacheSize() {
        return m_GcmCache.size();
    }

    public static void NotifyNative(Context context, int lastIndex) {
        if (lastIndex < 0) {
            return;
        }

        // Sends each entry from lastIndex to the end; a lastIndex at or past the size sends
        // nothing.
        for (; lastIndex < m_GcmCache.size(); lastIndex++) {
            String entry = m_GcmCache.get(lastIndex);
            JniLib.ProcessPushNotification(entry);
        }
    }

    public static void ReadMessages(Context context) {
        // If the file's hash does not match the saved one, the in-memory list is left as it is.
        if (!HashToFile.VerifyHash(context, "gcmcache.dat")) {
            return;
        }

        try {
            InputStream inputStream = context.openFileInput("gcmcache.dat");

            if (inputStream != null) {
                m_GcmCache.clear();
                InputStreamReader inputStreamReader = new InputStreamReader(inputStream);
                BufferedReader bufferedReader = new BufferedReader(inputStreamReader);
                String receiveString = "";

                while ((receiveString = bufferedReader.readLine()) != null) {
                    if (!receiveString.isEmpty()) {
                        m_GcmCache.add(receiveString);
                    }
                }

                inputStream.close();
            }
        } catch (FileNotFoundException e) {
            Log.e("login activity", "File not found: " + e.toString());
        } catch (IOException e) {
            Log.e("login activity", "Can not read file: " + e.toString());
        }
    }

    private static void RefreshCache(Context context) {
        try (OutputStreamWriter outputStreamWriter = new OutputStreamWriter(context.openFileOutput("gcmcache.dat", Context.MODE_PRIVATE))) {
            for (int i = 0; i < m_GcmCache.size(); i++) {
                outputStreamWriter.write(m_GcmCache.get(i) + "\n");
            }
        } catch (IOException e) {
            Log.e("Exception", "File write failed: " + e.toString());
        }

        // The hash is updated even when the write failed, so it then matches whatever the file
        // holds.
        HashToFile.UpdateHash(context, "gcmcache.dat");
    }
}
