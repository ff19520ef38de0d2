/*
 * A job that makes sure the EULA has been accepted, stored as version number 1 under the key
 * "EULA" in the "ZEN_PINBALL_THD" preferences. When the stored version is lower, amazon and plasma
 * builds accept silently, while other builds show a dialog that cannot be cancelled, whose text
 * comes from an asset file. Either way, the outcome reaches native code through
 * JniLib.onJobFinished with this job's ID: 0 for accepted, -1 for refused. NeedToShowEULA makes
 * the same version check without side effects.
 */
package com.lanlerel.ZenPinball;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;

import com.lanlerel.px.JniLib;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

public class ShowEULAIfNeededJob implements Runnable
{
    static boolean first = true;

    /**
     * Job ID passed back in every onJobFinished call, so native code can match the result to its
     * request.
     */
    private int m_ID;
    private String m_Title;
    private String m_Accept;
    private String m_Refuse;
    private String m_TextFile;

    public ShowEULAIfNeededJob(int ID, String title, String accept, String refuse, String textFile)
    {
        m_ID = ID;
        m_Title = title;
        m_Accept = accept;
        m_Refuse = refuse;
        m_TextFile = textFile;
    }

    private static final String PREFERENCE_EULA_ACCEPTED = "EULA";

    /**
     * A missing key reads as 0, so a fresh install gives 0 < 1 and returns true.
     */
    public static boolean NeedToShowEULA(Context context)
    {
        SharedPreferences preferences = context.getSharedPreferences("ZEN_PINBALL_THD", Context.MODE_PRIVATE);

        // Raising this number makes users who accepted an older version see the EULA again. run
        // uses its own copy, which must stay equal.
        final int eulaVersionNeeded = 1;
        int eulaVersionFound = preferences.getInt(PREFERENCE_EULA_ACCEPTED, 0);
        return eulaVersionFound < eulaVersionNeeded;
    }

    @Override
    public void run()
    {
        // The activity is cast to MainActivity on acceptance, and the dialog must be built on a
        // thread with a Looper, normally the UI thread.
        Activity activity = JniLib.getActivity();

        // Access the preferences and check whether the EULA has been accepted
        final SharedPreferences preferences = activity.getSharedPreferences("ZEN_PINBALL_THD", Context.MODE_PRIVATE);
        final int eulaVersionNeeded = 1;
        int eulaVersionFound = preferences.getInt(PREFERENCE_EULA_ACCEPTED, 0);
        if (eulaVersionFound < eulaVersionNeeded)
        {
            // These builds skip the dialog and record acceptance directly.
            if(JniLib.amazon || JniLib.plasma)
            {
                SharedPreferences.Editor editor = preferences.edit();
                editor.putInt(PREFERENCE_EULA_ACCEPTED, eulaVersionNeeded);
                // commit writes synchronously, so the preference is stored before native code
                // hears the result.
                editor.commit();

                ((MainActivity)JniLib.getActivity()).OnEULAAccepted(true);
                JniLib.onJobFinished(m_ID,0, null);
            }
            else
            {
                final AlertDialog.Builder eula = new AlertDialog.Builder(activity);
                eula.setTitle(m_Title);

                eula.setPositiveButton(m_Accept, new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int which)
                    {
                        SharedPreferences.Editor editor = preferences.edit();
                        editor.putInt(PREFERENCE_EULA_ACCEPTED, eulaVersionNeeded);
                        editor.commit();

                        ((MainActivity)JniLib.getActivity()).OnEULAAccepted(true);
                        JniLib.onJobFinished(m_ID,0, null);
                    }
                });
                // Refusal stores nothing, so the next run shows the dialog again.
                eula.setNegativeButton(m_Refuse, new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int which)
                    {
                        JniLib.onJobFinished(m_ID, -1, null);
                    }
                });

                BufferedReader in = null;
                try
                {
                    in = new BufferedReader(new InputStreamReader(activity.getAssets().open(m_TextFile)));

                    StringBuilder buf = new StringBuilder();
                    // The asset is read in chunks of 1024 chars until read returns -1, and each
                    // chunk is appended to build the whole text.
                    char[] cbuf = new char[1024];
                    int l;
                    while ((l = in.read(cbuf, 0, cbuf.length)) != -1)
                    {
                        buf.append(cbuf, 0, l);
                    }

                    eula.setMessage(buf);
                }
                catch (IOException e)
                {
                    // A missing or unreadable asset still shows the dialog, with an empty message.
                    eula.setMessage("");
                }
                finally
                {
                    if (in != null)
                        try
                        {
                            in.close();
                        }
                        catch (IOException e)
                        {
                            // Ignore
                        }
                }

                // Back and outside touches cannot dismiss it, so a result is reported only through
                // one of the two buttons.
                eula.setCancelable(false);

                // Launch the dialog
                eula.create().show();
            }
        }
        else
        {
            // Already accepted: reports success at once without showing anything.
            JniLib.onJobFinished(m_ID,0, null);
        }
    }
}
