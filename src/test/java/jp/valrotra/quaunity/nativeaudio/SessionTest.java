/*
 * Checks what the media session shows and accepts while the plugin plays: now-playing metadata and
 * album art, the foreground notification and its actions, media buttons, and audio focus. The host
 * starts and the proxy is handed in before every test, so tests call play rather than
 * startPlaying. The notification's expected id, channel and request code are values from the test
 * manifest's meta-data.
 */
package jp.valrotra.quaunity.nativeaudio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.os.Bundle;
import android.support.v4.media.MediaMetadataCompat;
import android.view.KeyEvent;

import androidhost.AndroidHost;

import androidx.media.session.MediaButtonReceiver;

import com.unity3d.player.UnityPlayer;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.imageio.ImageIO;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPendingIntent;

/** Now playing, remote controls and audio focus, through the media session. */
@RunWith(RobolectricTestRunner.class)
public class SessionTest extends PluginTest {
    /**
     * The service's live instance, taken from the controller the host returns, so its shadow shows
     * what it posted.
     */
    private NativeAudioPlayerService service;

    @Before
    public void startHost() {
        service = AndroidHost.start().get();
        NativeAudioPlugin.setCallbackProxy(proxy);
    }

    private Notification notification() {
        // Null while the service has posted no foreground notification.
        return shadowOf(service).getLastForegroundNotification();
    }

    private List<String> actionTitles() {
        List<String> titles = new ArrayList<>();
        for (Notification.Action action : notification().actions) titles.add(action.title.toString());
        return titles;
    }

    @Test
    public void nowPlayingBecomesTheSessionMetadataAndTheForegroundNotification() throws Exception {
        File thumbnail = folder.newFile("thumbnail.png");
        // A 3 by 2 image, so the album art's size shows it was read from this file.
        ImageIO.write(new BufferedImage(3, 2, BufferedImage.TYPE_INT_RGB), "png", thumbnail);
        // Set before play; the session metadata after play carries them.
        NativeAudioPlugin.setTitle("Title");
        NativeAudioPlugin.setArtist("Artist");
        NativeAudioPlugin.setThumbnail(thumbnail.getPath());
        play(3);

        MediaMetadataCompat metadata = NativeAudioPlayerService.getSession().getController().getMetadata();
        assertEquals("Title", metadata.getString(MediaMetadataCompat.METADATA_KEY_TITLE));
        assertEquals("Artist", metadata.getString(MediaMetadataCompat.METADATA_KEY_ARTIST));
        Bitmap art = metadata.getBitmap(MediaMetadataCompat.METADATA_KEY_ALBUM_ART);
        assertEquals(3, art.getWidth());
        assertEquals(2, art.getHeight());

        assertEquals(1001, shadowOf(service).getLastForegroundNotificationId());
        assertEquals("native-audio", notification().getChannelId());
        assertEquals("Title", notification().extras.getString(Notification.EXTRA_TITLE));
        // Actions come in the order previous, play or pause, next, and the middle one names what a
        // press would do.
        assertEquals(Arrays.asList("Previous", "Pause", "Next"), actionTitles());
        ShadowPendingIntent content = shadowOf(notification().contentIntent);
        assertEquals(1002, content.getRequestCode());
        // Tapping the notification opens Unity's current activity.
        assertEquals(UnityPlayer.currentActivity.getClass().getName(), content.getSavedIntent().getComponent().getClassName());

        NativeAudioPlugin.pause();
        await("state 2", 2000);
        assertEquals(Arrays.asList("Previous", "Play", "Next"), actionTitles());
    }

    @Test
    public void withoutAStartIdOrAChannelIdNoNotificationIsPosted() throws Exception {
        Bundle metaData = manifestMetaData();
        metaData.remove("quaunity.native-audio.notification.start-id");
        // Without a start id the service plays but posts nothing in the foreground.
        play(3);
        assertNull(notification());

        metaData.putInt("quaunity.native-audio.notification.start-id", 1001);
        // With the start id restored but the channel id removed, the pause still posts nothing.
        metaData.remove("quaunity.native-audio.notification-service-channel.id");
        NativeAudioPlugin.pause();
        await("state 2", 2000);
        assertNull(notification());
    }

    @Test
    public void mediaButtonsAndNotificationActionsReachTheSession() throws Exception {
        play(3);
        Intent playPause = new Intent(Intent.ACTION_MEDIA_BUTTON)
            .putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE));
        // Each press of play/pause toggles: the first pauses, the second plays again.
        new MediaButtonReceiver().onReceive(RuntimeEnvironment.getApplication(), playPause);
        await("state 2", 2000);
        new MediaButtonReceiver().onReceive(RuntimeEnvironment.getApplication(), playPause);
        assertTrue(AndroidHost.runUntil(() -> events.size() == 3, 2000));
        assertEquals(Arrays.asList("state 1", "state 2", "state 1"), events);

        // Actions are used by index: 2 is next and 0 is previous, which only reach the proxy, and
        // 1 is pause, which makes the sixth event state 2.
        notification().actions[2].actionIntent.send();
        await("next", 2000);
        notification().actions[0].actionIntent.send();
        await("previous", 2000);
        notification().actions[1].actionIntent.send();
        assertTrue(AndroidHost.runUntil(() -> events.size() == 6, 2000));
        assertEquals("state 2", events.get(5));

        // A media button intent without a key event is left unhandled.
        assertFalse(new NativeAudioSessionCallback().onMediaButtonEvent(new Intent(Intent.ACTION_MEDIA_BUTTON)));
    }

    @Test
    public void audioFocusLossPausesAndItsReturnPlaysAgain() throws Exception {
        play(3);
        AudioManager audio = (AudioManager) service.getSystemService(Context.AUDIO_SERVICE);
        AudioManager.OnAudioFocusChangeListener listener = shadowOf(audio).getLastAudioFocusRequest().listener;
        // The service asks for lasting focus, and the listener it registered comes from that
        // request.
        assertEquals(AudioManager.AUDIOFOCUS_GAIN, shadowOf(audio).getLastAudioFocusRequest().durationHint);

        // A full loss pauses, and a later gain plays again as the third event.
        listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
        await("state 2", 2000);
        listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertTrue(AndroidHost.runUntil(() -> events.size() == 3, 2000));
        // Whatever request was last abandoned before the brief loss must still be the last one
        // afterwards.
        AudioFocusRequest abandoned = shadowOf(audio).getLastAbandonedAudioFocusRequest();
        listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        assertTrue(AndroidHost.runUntil(() -> events.size() == 4, 2000));
        // A brief loss keeps focus, so the system hands it back with a gain.
        assertSame(abandoned, shadowOf(audio).getLastAbandonedAudioFocusRequest());
        // A loss that allows ducking neither pauses nor reports anything, so the events stay at
        // four.
        listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK);
        AndroidHost.run(100);
        assertEquals(Arrays.asList("state 1", "state 2", "state 1", "state 2"), events);
    }
}
