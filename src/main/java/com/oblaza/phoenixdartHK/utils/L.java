/*
 * Wraps android.util.Log so the verbose, info, warn, debug and error helpers write only while
 * G.getInstance().DEBUG_MODE is true, and otherwise drop the message.
 */
package com.oblaza.phoenixdartHK.utils;

import android.util.Log;

import com.oblaza.phoenixdartHK.G;

public class L {

    public L(){;}

    public static void v(String tag, String text)
    {
        // The flag is read again on every call, so changing DEBUG_MODE at runtime takes effect
        // from the next log call.
        if(G.getInstance().DEBUG_MODE)
            Log.v(tag, text);
    }
    public static void i(String tag, String text)
    {
        if(G.getInstance().DEBUG_MODE)
            Log.i(tag, text);
    }

    public static void w(String tag, String text)
    {
        if(G.getInstance().DEBUG_MODE)
            Log.w(tag, text);
    }

    public static void d(String tag, String text)
    {
        if(G.getInstance().DEBUG_MODE)
            Log.d(tag, text);
    }
    public static void e(String tag, String text)
    {
        if(G.getInstance().DEBUG_MODE)
            Log.e(tag,text);

    }
}
