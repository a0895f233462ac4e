/*
 * Stand-in for Unity's player activity (Unity's player is not rebuilt here): a plain Activity
 * that the app's MainActivity extends.
 */
package com.unity3d.player;

import android.app.Activity;

public class UnityPlayerActivity extends Activity {
}
