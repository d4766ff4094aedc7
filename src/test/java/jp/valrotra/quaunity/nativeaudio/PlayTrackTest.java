/*
 * Plays a 2 s sine through playTrack with a track struct, the way Unity passes title and artist.
 * It then checks the reported duration and that the position advances with time.
 */
package jp.valrotra.quaunity.nativeaudio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import androidhost.AndroidHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Unity plays a track through NativeAudioPlugin. */
@RunWith(RobolectricTestRunner.class)
public class PlayTrackTest extends PluginTest {
    @Test
    public void playTrackPlaysTheFileAndReportsItsLengthAndPosition() throws Exception {
        AndroidHost.start();
        NativeAudioPlugin.setCallbackProxy(proxy);
        NativeAudioTrackStruct track = new NativeAudioTrackStruct();
        track.soundPath = sineWav(2).getPath();
        track.title = "Sine";
        track.artist = "Test";

        assertTrue(NativeAudioPlugin.playTrack(track));
        awaitPlaying();
        assertTrue(events.toString(), events.contains("state 1"));
        assertEquals(2f, NativeAudioPlugin.getDuration(), 0.01f);
        float first = NativeAudioPlugin.getCurrentTime();
        AndroidHost.run(500);
        float second = NativeAudioPlugin.getCurrentTime();
        // The host clock follows real time, so 500 ms of running moves the position by more than
        // 0.3 s yet keeps it short of the 2 s end.
        assertTrue(first + " then " + second, second - first > 0.3f && second < 2f);
    }
}
