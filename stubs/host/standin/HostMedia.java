/*
 * Stand-ins for the host's codec and player. Robolectric has no AMR-NB encoder, so
 * android.media.AmrInputStream finds none: this one is registered under the name of its MIME
 * type "audio/3gpp" and turns each 320-byte PCM frame into one 32-byte frame headed 0x3C
 * (AMR-NB 12.2 kbit/s); the body is taken from the samples and is not real AMR. Robolectric's
 * MediaPlayer plays only sources it is told about: every source gets a short duration.
 */
package standin;

import android.media.MediaCodecInfo;
import android.media.MediaFormat;

import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaCodecList;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.nio.ByteBuffer;

public class HostMedia {
    public static final String AMR_NB = MediaFormat.MIMETYPE_AUDIO_AMR_NB;
    public static final int PCM_FRAME = 320;
    public static final int AMR_FRAME = 32;
    /** How long every source plays, in ms. */
    public static final int DURATION = 200;

    /** Registers the encoder and the player's media info; Robolectric resets both per test. */
    public static void install() {
        MediaFormat format = new MediaFormat();
        format.setString(MediaFormat.KEY_MIME, AMR_NB);
        MediaCodecInfo.CodecCapabilities capabilities =
                MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder()
                        .setMediaFormat(format).setIsEncoder(true).build();
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName(AMR_NB)
                .setIsEncoder(true).setCapabilities(capabilities).build());
        ShadowMediaCodec.addEncoder(AMR_NB,
                new ShadowMediaCodec.CodecConfig(PCM_FRAME, AMR_FRAME, HostMedia::encode));
        ShadowMediaPlayer.setMediaInfoProvider(
                source -> new ShadowMediaPlayer.MediaInfo(DURATION, 0));
    }

    private static void encode(ByteBuffer in, ByteBuffer out) {
        if (!in.hasRemaining()) {
            return;
        }
        out.put((byte) 0x3C);
        int samples = in.remaining() / 2;
        for (int i = 1; i < AMR_FRAME; i++) {
            // The high byte of a 16-bit little-endian sample spread over the frame
            out.put(samples == 0 ? 0 : in.get(in.position() + 2 * (i * samples / AMR_FRAME) + 1));
        }
        in.position(in.limit());
    }
}
