package androidhost;

import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.media.MediaCrypto;
import android.view.Surface;

import java.nio.ByteBuffer;

import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaCodecList;

/**
 * Stand-in for the device's AAC decoder, which Robolectric does not have: each coded frame that
 * comes in goes out as one frame's length of 16-bit PCM (1024 samples a channel), silent.
 */
final class AacDecoderStandIn implements ShadowMediaCodec.CodecConfig.Codec {
    private static final String NAME = "host.aac.decoder";
    private static final int SAMPLES_PER_FRAME = 1024;
    private int channels = 1;

    /** Lists the decoder in MediaCodecList and lets MediaCodec create it. */
    static void register() {
        MediaFormat format = MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AAC, 48000, 2);
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder()
            .setName(NAME)
            .setCapabilities(MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder()
                .setMediaFormat(format)
                .setProfileLevels(new MediaCodecInfo.CodecProfileLevel[0])
                .build())
            .build());
        ShadowMediaCodec.addDecoder(NAME, new ShadowMediaCodec.CodecConfig(8192, SAMPLES_PER_FRAME * 2 * 8, new AacDecoderStandIn()));
    }

    @Override
    public void onConfigured(MediaFormat format, Surface surface, MediaCrypto crypto, int flags) {
        channels = format.getInteger(MediaFormat.KEY_CHANNEL_COUNT);
    }

    @Override
    public void process(ByteBuffer in, ByteBuffer out) {
        if (in.hasRemaining()) {
            out.put(new byte[SAMPLES_PER_FRAME * channels * 2]);
        }
    }
}
