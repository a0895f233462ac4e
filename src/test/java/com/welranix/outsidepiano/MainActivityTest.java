package com.welranix.outsidepiano;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    static List<String> unityMessages() {
        List<String> messages = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(UnityPlayer.TAG)) {
            messages.add(item.msg);
        }
        return messages;
    }

    @Test
    public void startsAndKnowsItsLauncher() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        List<String> messages = unityMessages();
        assertTrue(messages.contains("SDK.SpeechInitCallBack: mIat创建中"));
        assertTrue(messages.contains("SDK.SpeechInitCallBack: mIat创建成功"));
        Intent launcher = activity.getPackageManager()
                .getLaunchIntentForPackage(activity.getPackageName());
        assertEquals(MainActivity.class.getName(), launcher.getComponent().getClassName());
    }
}
