/*
 * Drives the activity's dictation and voice-clip playback with test media installed before the
 * activity starts, and checks the exact order of messages sent to Unity and the files written to a
 * temporary folder. Recording writes raw PCM and a numbered AMR clip into the directory given to
 * StartSpeech. Play takes either bytes or, when they are null, the clip in the given directory,
 * and always uses the activity's single media player.
 */
package com.welranix.outsidepiano;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.MediaPlayer;
import android.os.Looper;

import com.iflytek.cloud.SpeechRecognizer;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import standin.HostMedia;

@RunWith(RobolectricTestRunner.class)
public class SpeechAndVoiceJobsTest {
    @Rule
    public TemporaryFolder mFolder = new TemporaryFolder();

    private MainActivity mActivity;
    private String mDir;

    @Before
    public void setUp() {
        // Must come before the activity is built, since building it already creates the
        // recognizer, as the init messages in MainActivityTest show.
        HostMedia.install();
        mActivity = Robolectric.buildActivity(MainActivity.class).setup().get();
        mDir = mFolder.getRoot().getPath() + "/";
    }

    /** The messages sent to Unity since the activity started. */
    private static List<String> speechMessages() {
        // Drops the recognizer's setup messages so each test sees only what its own calls caused.
        return MainActivityTest.unityMessages().stream()
                .filter(m -> !m.startsWith("SDK.SpeechInitCallBack")).collect(Collectors.toList());
    }

    /**
     * Builds a square wave by setting only the high byte of each 16-bit sample: +0x40 for bytes 0
     * to 31 of every 64 and -0x40 for bytes 32 to 63, so byte 1 gets 0x40 and byte 33 gets -0x40.
     * Writing pcm[i + 1] needs an even frame size.
     */
    private static byte[] pcm(int frames) {
        byte[] pcm = new byte[frames * HostMedia.PCM_FRAME];
        for (int i = 0; i < pcm.length; i += 2) {
            pcm[i + 1] = (byte) (i % 64 < 32 ? 0x40 : -0x40);
        }
        return pcm;
    }

    @Test
    public void dictationSendsStatusesClipAndText() throws Exception {
        byte[] audio = pcm(5);
        SpeechRecognizer.setSpeech(audio, "今天", "好");

        mActivity.StartSpeech(mDir);
        mActivity.StopSpeech();

        // Status 0 opens the session, one volume report of 15 follows for this audio, and the clip
        // is numbered 1 before the joined text arrives.
        assertEquals(Arrays.asList("SDK.SpeechStatus: 0", "SDK.OnSpeechVolumeChange: 15",
                "SDK.SpeechStatus: 2", "SDK.SpeechStatus: 1", "SDK.AddVoice: mAudio1.amr",
                "SDK.SpeechResult: 今天好"), speechMessages());
        assertArrayEquals(audio, Files.readAllBytes(new File(mDir + "mAudio.pcm").toPath()));
        byte[] amr = Files.readAllBytes(new File(mDir + "mAudio1.amr").toPath());
        assertEquals("#!AMR\n", new String(amr, 0, 6, "US-ASCII"));
        // Six header bytes plus one AMR frame per PCM frame: 6 + 5 * AMR_FRAME.
        assertEquals(6 + 5 * HostMedia.AMR_FRAME, amr.length);
        for (int frame = 6; frame < amr.length; frame += HostMedia.AMR_FRAME) {
            assertEquals(0x3C, amr[frame]);
        }
    }

    @Test
    public void noSpeechEndsInError() {
        mActivity.StartSpeech(mDir);
        mActivity.StopSpeech();

        // With no speech set, the session ends in status -1 with no volume, clip or text.
        assertEquals(Arrays.asList("SDK.SpeechStatus: 0", "SDK.SpeechStatus: -1"),
                speechMessages());
    }

    @Test
    public void cancelGivesNoResult() {
        SpeechRecognizer.setSpeech(pcm(2), "好");

        mActivity.StartSpeech(mDir);
        mActivity.CancelSpeech();
        mActivity.StopSpeech();

        assertEquals(Arrays.asList("SDK.SpeechStatus: 0"), speechMessages());
        assertFalse(new File(mDir + "mAudio.pcm").exists());
    }

    @Test
    public void playedBytesCompleteAndStop() throws Exception {
        File clip = mFolder.newFile("clip.amr");
        Files.write(clip.toPath(), new byte[]{0x23, 0x21, 0x41, 0x4D, 0x52, 0x0A});
        MediaPlayer player = ReflectionHelpers.getField(mActivity, "_mediaPlayer");

        mActivity.Play(Files.readAllBytes(clip.toPath()), null);
        assertTrue(player.isPlaying());
        // Moving the looper clock 50 ms past the clip's duration fires the completion message.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(HostMedia.DURATION + 50));
        assertEquals(Arrays.asList("mainGame.mediaComplete: "), speechMessages());

        // With null bytes the player falls back to mAudio1.amr in the directory.
        mActivity.Play(null, mDir);
        assertEquals(DataSource.toDataSource(mDir + "mAudio1.amr"),
                shadowOf(player).getDataSource());
        assertTrue(player.isPlaying());
        mActivity.StopMusic();
        assertEquals(ShadowMediaPlayer.State.STOPPED, shadowOf(player).getState());
    }
}
