package com.renbevex.smarttagsample;

import android.util.Log;

/**
 * Log dell'uso dello SmartTag (come DebugUtil di com.renbevex.smarttag).
 */
public final class Common
{

    private static final String TAG = "SmartTagSample";

    private Common()
    {
    }

    /**
     * Scrive una riga di log con {@link Log#i}.
     * @param message il messaggio
     */
    public static void addLogi(String message)
    {
        Log.i(TAG, message);
    }
}
