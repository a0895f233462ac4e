/*
 * Collects what the activity sends to Unity from the log under the Unity player's tag, and gives
 * the other tests a polling helper that runs the main looper while worker threads catch up. The
 * one test starts the activity and checks the speech setup messages and that the package's launch
 * intent names this activity.
 */
package com.welranix.outsidepiano;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    static List<String> unityMessages() {
        List<String> messages = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(UnityPlayer.TAG)) {
            messages.add(item.msg);
        }
        return messages;
    }

    /** Runs the main looper until the condition holds, for at most 3 s. */
    static boolean await(BooleanSupplier condition) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 3000; System.currentTimeMillis() < end; ) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return true;
            }
            Thread.sleep(10);
        }
        return false;
    }

    static boolean unitySent(String message) throws InterruptedException {
        return await(() -> unityMessages().contains(message));
    }

    @Test
    public void startsAndKnowsItsLauncher() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        // Each message reaches the log as "object.method: argument", so whole strings are
        // compared.
        List<String> messages = unityMessages();
        assertTrue(messages.contains("SDK.SpeechInitCallBack: mIat创建中"));
        assertTrue(messages.contains("SDK.SpeechInitCallBack: mIat创建成功"));
        Intent launcher = activity.getPackageManager()
                .getLaunchIntentForPackage(activity.getPackageName());
        assertEquals(MainActivity.class.getName(), launcher.getComponent().getClassName());
    }
}
