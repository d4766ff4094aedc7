package androidhost;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.media.AudioTrack;

import java.nio.ByteBuffer;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

/**
 * Stand-in for the audio device behind AudioTrack. Robolectric's ShadowAudioTrack reports every
 * written frame as played at once; here frames play at the track's sample rate in real time while
 * the track plays, and a write takes only what the track's buffer has room for. Registered in
 * robolectric.properties.
 */
@Implements(AudioTrack.class)
public class RealTimeAudioTrack extends ShadowAudioTrack {
    @RealObject private AudioTrack track;
    private long writtenFrames;
    private long playedFrames;
    private long playingSinceNanos = -1;

    private long played() {
        if (playingSinceNanos < 0) return playedFrames;
        long sincePlay = (System.nanoTime() - playingSinceNanos) * track.getSampleRate() / 1_000_000_000L;
        return Math.min(writtenFrames, playedFrames + sincePlay);
    }

    /** Counts from now on what has been played so far, so an empty buffer does not run ahead. */
    private void rebase() {
        playedFrames = played();
        if (playingSinceNanos >= 0) playingSinceNanos = System.nanoTime();
    }

    @Implementation
    @Override
    protected int native_write_native_bytes(ByteBuffer data, int position, int sizeInBytes, int format, boolean blocking) {
        rebase();
        int frameSize = track.getFormat().getFrameSizeInBytes();
        long room = (track.getBufferSizeInFrames() - (writtenFrames - playedFrames)) * frameSize;
        int taken = (int) Math.max(0, Math.min(sizeInBytes, room));
        taken -= taken % frameSize;
        writtenFrames += taken / frameSize;
        return taken;
    }

    @Implementation
    @Override
    protected int getPlaybackHeadPosition() {
        return (int) played();
    }

    @Implementation
    @Override
    protected void play() {
        super.play();
        playedFrames = played();
        playingSinceNanos = System.nanoTime();
    }

    @Implementation
    protected void pause() {
        playedFrames = played();
        playingSinceNanos = -1;
        reflector(AudioTrackReflector.class, track).pause();
    }

    @Implementation
    @Override
    protected void flush() {
        super.flush();
        writtenFrames = playedFrames = 0;
        rebase();
    }

    @ForType(AudioTrack.class)
    private interface AudioTrackReflector {
        @Direct
        void pause();
    }
}
