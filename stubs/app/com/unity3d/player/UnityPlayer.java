/*
 * Stand-in for Unity's player (Unity's player is not rebuilt here): every message sent to
 * Unity's scripts is logged under the tag "UnitySendMessage" as "gameObject.method: message", so
 * a run can read what Unity was sent.
 */
package com.unity3d.player;

import android.util.Log;

public class UnityPlayer {
    public static final String TAG = "UnitySendMessage";

    public static void UnitySendMessage(String gameObject, String method, String message) {
        Log.i(TAG, gameObject + "." + method + ": " + message);
    }
}
