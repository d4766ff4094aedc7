package jp.valrotra.quaunity.nativeaudio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import androidhost.AndroidHost;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Job 1: Unity plays a track through NativeAudioPlugin. */
@RunWith(RobolectricTestRunner.class)
public class PlayTrackTest {
    @Rule public TemporaryFolder folder = new TemporaryFolder();
    private final Recorder proxy = new Recorder();

    @After
    public void dispose() {
        NativeAudioPlugin.dispose();
    }

    @Test
    public void playTrackPlaysTheFileAndReportsItsLengthAndPosition() throws Exception {
        AndroidHost.start();
        NativeAudioPlugin.setCallbackProxy(proxy);
        NativeAudioTrackStruct track = new NativeAudioTrackStruct();
        track.soundPath = Recorder.sineWav(folder.getRoot(), 2).getPath();
        track.title = "Sine";
        track.artist = "Test";

        assertTrue(NativeAudioPlugin.playTrack(track));
        AndroidHost.run(600);
        assertTrue(proxy.events.toString(), proxy.events.contains("state 1"));
        assertEquals(2f, NativeAudioPlugin.getDuration(), 0.01f);
        float first = NativeAudioPlugin.getCurrentTime();
        AndroidHost.run(500);
        float second = NativeAudioPlugin.getCurrentTime();
        assertTrue(first + " then " + second, second - first > 0.3f && second < 2f);
    }
}
