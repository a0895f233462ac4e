/*
 * Stand-in for the iFlytek MSC speech SDK (not on Maven Central; its cloud cannot be reached
 * here), with only the members the app calls.
 */
package com.iflytek.cloud;

import android.content.Context;

public class SpeechUtility {
    private static SpeechUtility sUtility;

    public static synchronized SpeechUtility createUtility(Context context, String params) {
        if (sUtility == null) {
            sUtility = new SpeechUtility();
        }
        return sUtility;
    }
}
