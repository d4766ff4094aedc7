package jp.valrotra.quaunity.nativeaudio;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Bundle;

import androidhost.AndroidHost;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.robolectric.RuntimeEnvironment;

/** Unity's side for the tests: the proxy it hands in, recording every event, and its own audio file. */
abstract class PluginTest {
    @Rule public TemporaryFolder folder = new TemporaryFolder();
    final List<String> events = new CopyOnWriteArrayList<>();
    final NativeAudioJavaProxy proxy = new NativeAudioJavaProxy() {
        @Override public void onStateChanged(int state) { events.add("state " + state); }
        @Override public void onSeeked(float time) { events.add("seeked " + time); }
        @Override public void onNextTrackCommand() { events.add("next"); }
        @Override public void onPreviousTrackCommand() { events.add("previous"); }
        @Override public void onLoopPoint() { events.add("loop"); }
    };

    @After
    public void disposeAndStopHost() {
        NativeAudioPlugin.dispose();
        AndroidHost.stop();
        // The volume is kept across services, so the next test starts from the default.
        NativeAudioPlayerService.setVolume(1f);
    }

    /** Starts the host, hands in the proxy and plays a sine of the given length until it is heard. */
    void startPlaying(double seconds) throws IOException {
        AndroidHost.start();
        NativeAudioPlugin.setCallbackProxy(proxy);
        play(seconds);
    }

    void play(double seconds) throws IOException {
        assertTrue(NativeAudioPlugin.play(sineWav(seconds).getPath()));
        awaitPlaying();
    }

    /** Runs the host until the player reports its duration, as it does once it plays. */
    void awaitPlaying() {
        boolean playing = AndroidHost.runUntil(() -> NativeAudioPlugin.getDuration() > 0, 5000);
        assertTrue(events.toString(), playing);
    }

    /** Runs the host until the proxy hears the event. */
    void await(String event, long timeoutMillis) {
        boolean heard = AndroidHost.runUntil(() -> events.contains(event), timeoutMillis);
        assertTrue(events.toString(), heard);
    }

    /** The application's meta-data as the package manager hands it out, for a test to change. */
    static Bundle manifestMetaData() {
        Context context = RuntimeEnvironment.getApplication();
        return shadowOf(context.getPackageManager()).getInternalMutablePackageInfo(context.getPackageName()).applicationInfo.metaData;
    }

    /** Writes a 16-bit mono WAV of a 440 Hz sine, 8 kHz, of the given length. */
    File sineWav(double seconds) throws IOException {
        int rate = 8000;
        int frames = (int) (rate * seconds);
        ByteBuffer b = ByteBuffer.allocate(44 + frames * 2).order(ByteOrder.LITTLE_ENDIAN);
        b.put("RIFF".getBytes()).putInt(36 + frames * 2).put("WAVEfmt ".getBytes()).putInt(16)
            .putShort((short) 1).putShort((short) 1).putInt(rate).putInt(rate * 2)
            .putShort((short) 2).putShort((short) 16).put("data".getBytes()).putInt(frames * 2);
        for (int i = 0; i < frames; i++) {
            b.putShort((short) (8000 * Math.sin(2 * Math.PI * 440 * i / rate)));
        }
        File file = folder.newFile();
        Files.write(file.toPath(), b.array());
        return file;
    }
}
