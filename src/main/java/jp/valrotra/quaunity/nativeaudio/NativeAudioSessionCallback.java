/*
 * Turns transport commands reaching the media session, from the notification, media buttons or
 * browser clients, into player, audio-focus and session-state changes, then reports them to the
 * static callbackProxy. Playing from a media id loads the path held by the metadata singleton,
 * prepares the player and goes through onPlay. Here playback proceeds only if audio focus is
 * granted. The state this class publishes is what makes the service's controller callback start or
 * pause the player. All work goes through the service's static accessors, so the service must
 * already be created.
 */
package jp.valrotra.quaunity.nativeaudio;

import android.content.Intent;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.util.Log;
import android.view.KeyEvent;

import androidx.media3.common.MediaItem;
import androidx.media3.datasource.DefaultDataSource;
import androidx.media3.exoplayer.hls.HlsMediaSource;
import androidx.media3.exoplayer.source.BaseMediaSource;
import androidx.media3.exoplayer.source.ProgressiveMediaSource;

public class NativeAudioSessionCallback extends MediaSessionCompat.Callback {
    private static final String TAG = "quaunity.native-audio";


    @Override /* MediaBrowserCompat.getTransportControls ().playFromMediaId (...) */
    public void onPlayFromMediaId (String mediaId, Bundle extras) {
        Log.i (TAG, "onPlayFromMediaId.mediaId: " + mediaId);
        NativeAudioPlayerService service = NativeAudioPlayerService.getInstance ();
        // The media id is only logged; the path to play always comes from the metadata singleton.
        String url = NativeAudioPlayerMetadata.getInstance().getAudioFilePath ();

        DefaultDataSource.Factory dataSourceFactory = new DefaultDataSource.Factory (service.getApplicationContext ());
        MediaItem mediaItem = MediaItem.fromUri (Uri.parse (url));
        BaseMediaSource mediaSource;
        // Any http or https path, for example one starting "https:", is loaded as HLS; anything
        // else, such as a local file path, is loaded progressively.
        if (url.startsWith ("https:") || url.startsWith ("http:")) {
            // http(s)始まりの場合は、HLSストリームとみなす
            HlsMediaSource.Factory hlsFactory = new HlsMediaSource.Factory (dataSourceFactory);
            mediaSource = hlsFactory.createMediaSource (mediaItem);
        }
        else {
            ProgressiveMediaSource.Factory mediaFactory = new ProgressiveMediaSource.Factory (dataSourceFactory);
            mediaSource = mediaFactory.createMediaSource (mediaItem);
        }

        NativeAudioPlayerService.getPlayer ().setMediaSource (mediaSource);
        NativeAudioPlayerService.getPlayer ().prepare ();
        // Activated before onPlay because CreateNotification skips inactive sessions.
        NativeAudioPlayerService.getSession ().setActive (true);

        // onPlay publishes the playing state, and the service's controller callback then sets
        // playWhenReady.
        onPlay ();

        // durationを未確定(-1)としてメタデータを更新しておく
        service.updateSessionMetadata (-1);
    }

    @Override
    public void onSkipToQueueItem (long queueId) {
    }


    @Override
    public void onPlay () {
        // フォーカスを取れるかチェック
        AudioFocusRequest request = new AudioFocusRequest.Builder (AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK)
            .setFocusGain (AudioManager.AUDIOFOCUS_GAIN)
            .setOnAudioFocusChangeListener (_afChangeListener)
            .build ();

        // If focus is not granted, nothing changes: no state is published and the player is never
        // started.
        int requestResult = NativeAudioPlayerService.getAudioManager ().requestAudioFocus (request);
        if (requestResult == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
            NativeAudioPlayerService.setSessionState (PlaybackStateCompat.STATE_PLAYING);
            invokeStateChanged (NativeAudioJavaProxy.STATE_PLAYING);
        }
    }

    @Override
    public void onPause () {
        // Both pause and stop give up focus first and then publish their state, which the
        // service's controller callback turns into pausing the player or the stop handling.
        pauseAudio ();
        NativeAudioPlayerService.setSessionState (PlaybackStateCompat.STATE_PAUSED);
        invokeStateChanged (NativeAudioJavaProxy.STATE_PAUSED);
    }

    @Override
    public void onStop () {
        pauseAudio ();
        NativeAudioPlayerService.setSessionState (PlaybackStateCompat.STATE_STOPPED);
        invokeStateChanged (NativeAudioJavaProxy.STATE_STOPPED);
    }

    private void pauseAudio () {
        AudioFocusRequest request = new AudioFocusRequest.Builder (AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK)
            .setOnAudioFocusChangeListener (_afChangeListener)
            .build ();

        // オーディオフォーカスを手放す
        NativeAudioPlayerService.getAudioManager ().abandonAudioFocusRequest (request);
    }

    @Override
    public void onSeekTo (long pos) {
        // The position is in milliseconds and the proxy gets seconds, so 30000 becomes 30.0.
        NativeAudioPlayerService.getPlayer ().seekTo (pos);
        NativeAudioJavaProxy proxy = NativeAudioPlayerService.callbackProxy;
        if (proxy != null) {
            proxy.onSeeked (pos / 1000.0f);
        }
    }

    @Override
    public boolean onMediaButtonEvent (Intent mediaButtonIntent) {
        KeyEvent keyEvent = mediaButtonIntent.getParcelableExtra (Intent.EXTRA_KEY_EVENT);
        // An intent without a key event is reported as unhandled instead of reaching the default
        // dispatch.
        if (keyEvent == null) {
            return false;
        }

        Log.d (TAG, String.valueOf (keyEvent.getKeyCode ()));
        return super.onMediaButtonEvent (mediaButtonIntent);
    }

    @Override
    public void onSkipToNext () {
        Log.d (TAG, "onSkipToNext");
        NativeAudioJavaProxy proxy = NativeAudioPlayerService.callbackProxy;
        if (proxy != null) {
            proxy.onNextTrackCommand ();
        }
    }

    @Override
    public void onSkipToPrevious () {
        Log.d (TAG, "onSkipToPrevious");
        NativeAudioJavaProxy proxy = NativeAudioPlayerService.callbackProxy;
        if (proxy != null) {
            proxy.onPreviousTrackCommand ();
        }
    }

    /**
     * Public so other classes can report states; without a proxy it only logs.
     */
    public static void invokeStateChanged (int state) {
        Log.i (TAG, "invokeStateChanged: " + state);
        NativeAudioJavaProxy proxy = NativeAudioPlayerService.callbackProxy;
        if (proxy == null) {
            return;
        }

        proxy.onStateChanged (state);
    }

    private final AudioManager.OnAudioFocusChangeListener _afChangeListener = new AudioManager.OnAudioFocusChangeListener() {
        public void onAudioFocusChange(int focusChange) {
            // A lasting loss pauses through the transport controls, so the normal onPause path runs
            // and gives up focus. A brief loss pauses but keeps focus, so the gain comes back and
            // resumes through onPlay, which requests focus again.
            if (focusChange == AudioManager.AUDIOFOCUS_LOSS) {
                // 完全にフォーカスを失ったので一時停止
                NativeAudioPlayerService.getSession ().getController ().getTransportControls ().pause ();
            }
            else if (focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT) {
                // 一時的にフォーカスを失ったので一時停止
                NativeAudioPlayerService.setSessionState (PlaybackStateCompat.STATE_PAUSED);
                invokeStateChanged (NativeAudioJavaProxy.STATE_PAUSED);
            }
            else if (focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK) {
                // 音量を抑えれば再生を継続できるので何もしない
            }
            else if (focusChange == AudioManager.AUDIOFOCUS_GAIN) {
                // フォーカスを再取得したので再生を再開
                NativeAudioPlayerService.getSession ().getController ().getTransportControls ().play ();
            }
        }
    };
}
