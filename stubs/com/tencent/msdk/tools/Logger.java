// Stand-in for the sign-in SDK's Logger (not the real SDK): forwards to android.util.Log.
package com.tencent.msdk.tools;

import android.util.Log;

public class Logger {
    public static void d(String tag, String msg) {
        Log.d(tag, msg);
    }
}
