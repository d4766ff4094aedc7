/*
 * Drives the plugin's transport, seek, loop and dispose calls against a playing sine and checks
 * both the proxy's events and the player's own state. Each test but the first starts through
 * startPlaying, so the proxy is set and the track is already heard. Player positions are read from
 * the service's player in milliseconds, while the plugin reports seconds.
 */
package jp.valrotra.quaunity.nativeaudio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v4.media.session.MediaControllerCompat;

import androidhost.AndroidHost;

import androidx.media3.common.Player;

import java.time.Duration;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Transport, position, looping and dispose, as Unity calls them. */
@RunWith(RobolectricTestRunner.class)
public class PlaybackControlTest extends PluginTest {
    private static long playerPositionMs() {
        return NativeAudioPlayerService.getPlayer().getCurrentPosition();
    }

    @Test
    public void transportCallsFailWhileNothingIsConnected() {
        AndroidHost.start();
        // The host has created the service, but no track has been played, so every call reports
        // false and the duration is 0.
        assertFalse(NativeAudioPlugin.pause());
        assertFalse(NativeAudioPlugin.resume());
        assertFalse(NativeAudioPlugin.stop());
        assertFalse(NativeAudioPlugin.setCurrentTime(1f));
        assertFalse(NativeAudioPlugin.setLoopMode(Player.REPEAT_MODE_ONE));
        assertEquals(0f, NativeAudioPlugin.getDuration(), 0f);
    }

    @Test
    public void pauseResumeAndStopReachTheProxyAndThePlayer() throws Exception {
        startPlaying(3);
        assertTrue(NativeAudioPlugin.pause());
        await("state 2", 2000);
        // Lets the pause settle before the position is sampled, so the 300 ms that follow must
        // leave it unchanged.
        AndroidHost.run(50);
        long paused = playerPositionMs();
        AndroidHost.run(300);
        assertEquals(paused, playerPositionMs());

        assertTrue(NativeAudioPlugin.resume());
        // Playing again must carry the position more than 200 ms past the paused one within 2 s.
        assertTrue(AndroidHost.runUntil(() -> playerPositionMs() > paused + 200, 2000));

        assertTrue(NativeAudioPlugin.stop());
        await("state 0", 2000);
        assertEquals(0, playerPositionMs());
        assertFalse(NativeAudioPlayerService.getPlayer().getPlayWhenReady());
        // The events give the state numbers as the proxy sees them: 1 playing, 2 paused, 0
        // stopped.
        assertEquals(Arrays.asList("state 1", "state 2", "state 1", "state 0"), events);
    }

    @Test
    public void seeksFromUnityAndFromAControllerMoveThePosition() throws Exception {
        startPlaying(3);
        assertTrue(NativeAudioPlugin.setCurrentTime(1.5f));
        shadowOf(Looper.getMainLooper()).idle();
        // Once the main looper has run, the plugin reports exactly the time just set.
        assertEquals(1.5f, NativeAudioPlugin.getCurrentTime(), 0f);
        AndroidHost.run(100);
        assertTrue(playerPositionMs() >= 1500);

        // A separate controller seeks through the session to 500 ms. The proxy hears it in seconds
        // as seeked 0.5, and the position falls back below 1400 ms.
        new MediaControllerCompat(RuntimeEnvironment.getApplication(), NativeAudioPlayerService.getSession().getSessionToken())
            .getTransportControls().seekTo(500);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(events.toString(), events.contains("seeked 0.5"));
        assertTrue(playerPositionMs() < 1400);
    }

    @Test
    public void withRepeatOffTheEndReportsTheLoopPointStopsAndRewinds() throws Exception {
        startPlaying(1);
        // With repeat off, the end of the 1 s track reports a loop point, then rewinds to 0, stops
        // wanting to play and deactivates the session.
        await("loop", 3000);
        assertEquals(0, playerPositionMs());
        assertFalse(NativeAudioPlayerService.getPlayer().getPlayWhenReady());
        assertFalse(NativeAudioPlayerService.getSession().isActive());
    }

    @Test
    public void withRepeatOnTheEndReportsTheLoopPointAndPlaysOn() throws Exception {
        startPlaying(1);
        // The Player repeat constant goes through unchanged, as the player's repeat mode shows.
        assertTrue(NativeAudioPlugin.setLoopMode(Player.REPEAT_MODE_ONE));
        await("loop", 3000);
        assertEquals(Player.REPEAT_MODE_ONE, NativeAudioPlayerService.getPlayer().getRepeatMode());
        assertTrue(NativeAudioPlayerService.getPlayer().isPlaying());
        assertTrue(NativeAudioPlayerService.getSession().isActive());
    }

    @Test
    public void disposeDropsTheProxyAndTheNextCallPlaysAgain() throws Exception {
        startPlaying(3);
        NativeAudioPlugin.dispose();
        AndroidHost.run(100);
        // After dispose no further event reaches the proxy, though the player has stopped wanting
        // to play.
        assertEquals(Arrays.asList("state 1"), events);
        assertFalse(NativeAudioPlayerService.getPlayer().getPlayWhenReady());

        // Play works again after dispose without a new proxy being handed in.
        assertTrue(NativeAudioPlugin.play(sineWav(3).getPath()));
        assertTrue(AndroidHost.runUntil(() -> NativeAudioPlayerService.getPlayer().isPlaying(), 5000));
        assertTrue(NativeAudioPlugin.pause());

        // Once the service is destroyed, none of its work is left on the main looper.
        NativeAudioPlugin.dispose();
        AndroidHost.stop();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(Duration.ZERO, shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime());
    }
}
