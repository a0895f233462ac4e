/*
 * Writes debug and error messages under one tag, each level switched by its own public static
 * flag; setDebugEnable changes only the debug flag.
 */
package com.welranix.piano.utils;

import android.util.Log;

/**
 * common logger for log console.
 *
 */
public class Logger {
    private static final String TAG = "WelraNixPianoSdk";

    public static boolean d = true;
    public static boolean e = true;

    private Logger() {

    }

    public static void setDebugEnable(boolean enable) {
        d = enable;
    }

    public static void d() {
        if (d) {
            // On Android, frame 3 is the method that called d(), past the stack-walk frames and
            // d() itself.
            final StackTraceElement[] ste = Thread.currentThread().getStackTrace();
            assert ste.length >=4;
            Log.d(TAG, " at " + ste[3].toString());
        }
    }

    public static void d(String msg) {
        if (d) {
            Log.d(TAG, msg);
        }
    }

    public static void e(String msg) {
        if (e) {
            Log.e(TAG, msg);
        }
    }

}
