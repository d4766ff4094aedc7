package unityexample;

import androidhost.AndroidHost;

import jp.valrotra.quaunity.nativeaudio.NativeAudioJavaProxy;
import jp.valrotra.quaunity.nativeaudio.NativeAudioPlugin;
import jp.valrotra.quaunity.nativeaudio.NativeAudioTrackStruct;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Does Unity's part, under Robolectric as the Android host: hands in a proxy that prints every
 * event, plays the track named by -Dtrack (with -Dtitle, -Dartist, -Dthumbnail), polls the
 * duration and position as a game loop would, then stops and disposes.
 */
@RunWith(RobolectricTestRunner.class)
public class PlayTrackExample {
    @Test
    public void play() {
        AndroidHost.start();
        NativeAudioPlugin.setCallbackProxy(new NativeAudioJavaProxy() {
            @Override public void onStateChanged(int state) { System.out.println("onStateChanged(" + state + ")"); }
            @Override public void onSeeked(float time) { System.out.println("onSeeked(" + time + ")"); }
            @Override public void onNextTrackCommand() { System.out.println("onNextTrackCommand()"); }
            @Override public void onPreviousTrackCommand() { System.out.println("onPreviousTrackCommand()"); }
            @Override public void onLoopPoint() { System.out.println("onLoopPoint()"); }
        });

        NativeAudioTrackStruct track = new NativeAudioTrackStruct();
        track.soundPath = System.getProperty("track");
        track.title = System.getProperty("title", "Example");
        track.artist = System.getProperty("artist", "Example artist");
        track.thumbnailPath = System.getProperty("thumbnail");
        System.out.println("playTrack: " + NativeAudioPlugin.playTrack(track));

        for (int i = 0; i < 10; i++) {
            AndroidHost.run(500);
            System.out.printf("duration %.2f s, current time %.2f s%n", NativeAudioPlugin.getDuration(), NativeAudioPlugin.getCurrentTime());
        }
        System.out.println("stop: " + NativeAudioPlugin.stop());
        AndroidHost.run(100);
        NativeAudioPlugin.dispose();
    }
}
