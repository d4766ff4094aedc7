/*
 * Checks the player volume, which can be set before the service exists and is applied once it
 * plays. It also checks the device's media stream volume, which the plugin maps between 0 and 1
 * and the stream's steps.
 */
package jp.valrotra.quaunity.nativeaudio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.media.AudioManager;

import androidhost.AndroidHost;

import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The player's volume and the device's media volume. */
@RunWith(RobolectricTestRunner.class)
public class VolumeTest extends PluginTest {
    @Test
    public void aVolumeSetBeforeTheServiceExistsReachesThePlayer() throws Exception {
        // Only Unity's activity exists here; the host and its service start after the volume is
        // set.
        UnityPlayer.currentActivity = Robolectric.buildActivity(Activity.class).setup().get();
        assertTrue(NativeAudioPlugin.setVolume(0.25f));
        startPlaying(2);
        assertEquals(0.25f, NativeAudioPlayerService.getPlayer().getVolume(), 0f);

        assertTrue(NativeAudioPlugin.setVolume(0.5f));
        AndroidHost.run(50);
        assertEquals(0.5f, NativeAudioPlugin.getVolume(), 0f);
        assertEquals(0.5f, NativeAudioPlayerService.getPlayer().getVolume(), 0f);
    }

    @Test
    public void theDeviceVolumeIsClampedAndRoundedToTheStreamSteps() {
        AndroidHost.start();
        AudioManager audio = (AudioManager) UnityPlayer.currentActivity.getSystemService(Context.AUDIO_SERVICE);
        int max = audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC);

        assertTrue(NativeAudioPlugin.setDeviceVolume(0.5f));
        // With a max of 15, for example, 0.5 gives round(7.5) = 8 steps, which reads back as 8 /
        // 15, about 0.533.
        assertEquals(Math.round(max * 0.5f), audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        assertEquals((float) Math.round(max * 0.5f) / max, NativeAudioPlugin.getDeviceVolume(), 1e-6f);

        // Values above 1 clamp to the maximum step, and values below 0 clamp to 0.
        NativeAudioPlugin.setDeviceVolume(1.7f);
        assertEquals(max, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        NativeAudioPlugin.setDeviceVolume(-0.3f);
        assertEquals(0f, NativeAudioPlugin.getDeviceVolume(), 0f);
    }
}
