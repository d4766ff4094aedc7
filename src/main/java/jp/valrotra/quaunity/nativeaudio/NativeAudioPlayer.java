/*
 * Drives audio playback held by NativeAudioPlayerService from the app side. play stores the file
 * path and a media id in the shared NativeAudioPlayerMetadata singleton, connects a
 * MediaBrowserCompat to that service and, once connected, sends playFromMediaId through a
 * MediaControllerCompat built from the session token. Pause, resume and stop go through that
 * controller, while duration, time, seek, loop mode and volume calls go straight to the service's
 * static accessors. Stop, pause, resume, duration, time, seek and loop mode do nothing and return
 * false or 0 unless the browser is connected and a service instance exists. Device-wide media
 * volume is read and set through AudioManager.
 */
package jp.valrotra.quaunity.nativeaudio;

import android.app.Activity;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.media.AudioManager;
import android.support.v4.media.MediaBrowserCompat;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.util.Log;

import com.unity3d.player.UnityPlayer;

import java.io.File;
import java.util.List;

/// <summary>
/// バックグランド再生、OS のメディアコントローラとの連携に対応した
/// AndroidNativeのプレイヤーです.
/// </summary>
public class NativeAudioPlayer
{
    private static final String TAG = "quaunity.native-audio";

    /**
     * Context for the browser, the controller and the notification channel, held for the player's
     * lifetime.
     */
    private final Activity _activity;
    /**
     * Null when no connection exists or is under way; non-null while isConnected is false means a
     * connect is pending, which startService checks so it does not connect a second time.
     */
    private MediaBrowserCompat _browser;

    /**
     * Built in onConnected and not cleared by stopService, so it outlives the browser that
     * produced it.
     */
    private MediaControllerCompat _controller;
    /**
     * Single pending action, run once the browser is connected; a later startService call replaces
     * it, so only the most recent request runs.
     */
    private Runnable _onConnectedCallback;

    private final MediaBrowserCompat.ConnectionCallback _connectionCallback = new MediaBrowserCompat.ConnectionCallback()
    {
        @Override
        public void onConnected()
        {
            Log.d(TAG, "onConnected!");

            try
            {
                // The session token only exists after connection, which is why the controller is
                // created here and not in startService.
                _controller = new MediaControllerCompat(_activity, _browser.getSessionToken());
                _controller.registerCallback(_controllerCallback);

                // 既に再生中のセッションへ接続した場合は現在の状態を反映する
                PlaybackStateCompat state = _controller.getPlaybackState();
                // Current metadata and state are replayed into the callback only when
                // NativeAudioPlayerService.isPlaying accepts the session's state.
                if(state != null && NativeAudioPlayerService.isPlaying(state.getState()))
                {
                    _controllerCallback.onMetadataChanged(_controller.getMetadata());
                    _controllerCallback.onPlaybackStateChanged(_controller.getPlaybackState());
                }

                // Runs the queued action, such as play's playFromMediaId, now that _controller
                // exists; it is skipped if building the controller threw.
                invokeConnectedCallback();
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }

            // Placed outside the try, so the subscription is made even when building the
            // controller failed.
            _browser.subscribe(_browser.getRoot(), _subscriptionCallback);
        }

        @Override
        public void onConnectionFailed()
        {
            // A failed browser is dropped, so the next play connects anew.
            _browser = null;
        }
    };

    private final MediaControllerCompat.Callback _controllerCallback = new MediaControllerCompat.Callback()
    {
        @Override
        public void onPlaybackStateChanged(PlaybackStateCompat state) {}

        @Override
        public void onMetadataChanged(MediaMetadataCompat metadata) {}
    };

    private final MediaBrowserCompat.SubscriptionCallback _subscriptionCallback = new MediaBrowserCompat.SubscriptionCallback()
    {
        @Override
        public void onChildrenLoaded(String parentId, List<MediaBrowserCompat.MediaItem> children)
        {
            // Only logs, and only while the session has no playback state yet.
            if(_controller.getPlaybackState() == null)
            {
                Log.i(TAG, "init controller");
            }
        }
    };

    public NativeAudioPlayer(Activity activity)
    {
        this._activity = activity;
        this.initChannel();
    }

    private static AudioManager getAudioManager()
    {
        return (AudioManager)UnityPlayer.currentActivity.getSystemService(Context.AUDIO_SERVICE);
    }

    /**
     * Queues onConnected and makes sure a connection exists: it runs at once if already connected,
     * waits if a connect is pending, and otherwise creates and starts a browser bound to
     * NativeAudioPlayerService.
     */
    private void startService(Runnable onConnected)
    {
        Log.d(TAG, "startService!");

        this._onConnectedCallback = onConnected;

        if(this.isConnected())
        {
            this.invokeConnectedCallback();
            return;
        }

        // 接続処理中は接続完了時にコールバックが呼ばれる
        if(this._browser != null)
        {
            // A browser whose connection failed is cleared in onConnectionFailed, so it does not end
            // up here.
            return;
        }

        // The final null is the root hints bundle, so no extra options are sent to the service.
        this._browser = new MediaBrowserCompat(this._activity,
                                               new ComponentName(this._activity,
                                                                 NativeAudioPlayerService.class),
                                               this._connectionCallback,
                                               null);
        this._browser.connect();
        Log.d(TAG, "connect!");
    }

    private boolean isConnected()
    {
        return this._browser != null && this._browser.isConnected();
    }

    /**
     * Disconnects, forgets the browser and drops any pending action, so the next play starts a
     * fresh connection.
     */
    private void stopService()
    {
        if(this.isConnected())
        {
            this._browser.disconnect();
        }
        this._browser = null;
        
        // The controller from the last connection is still held here, so the stop command is sent
        // through it after the browser has been released.
        if(this._controller != null && this._controller.getTransportControls() != null)
        {
            this._controller.getTransportControls().stop();
        }
        
        this._onConnectedCallback = null;
    }

    /**
     * Cleared after running so a later connection event cannot run the same action twice.
     */
    private void invokeConnectedCallback()
    {
        if(this._onConnectedCallback != null)
        {
            this._onConnectedCallback.run();
            this._onConnectedCallback = null;
        }
    }

    /**
     * Skipped when the manifest gives no channel id; low importance with lights and vibration off
     * keeps the playback notification silent.
     */
    private void initChannel()
    {
        String channelId = NativeAudioManifest.getNotificationChannelId(this._activity);
        if(channelId == null || channelId.isEmpty())
        {
            return;
        }

        String channelName = NativeAudioManifest.getNotificationChannelName(this._activity);
        NotificationManager notificationManager
            = (NotificationManager)this._activity.getSystemService(Context.NOTIFICATION_SERVICE);
        NotificationChannel channel
            = new NotificationChannel(channelId, channelName, NotificationManager.IMPORTANCE_LOW);
        channel.enableLights(false);
        channel.enableVibration(false);
        notificationManager.createNotificationChannel(channel);
    }

    /// <summary>
    /// 再生を開始します.
    /// </summary>
    /// <param name="filePath"> 再生するコンテンツのファイルパスを指定 </param>
    /// <returns> 常に true. </returns>
    public boolean play(String filePath)
    {
        Log.i(TAG, "play" + "-----------------------------------------------\n" + filePath);

        // The media id is the file name alone, e.g. /data/music/song.ogg gives song.ogg; the full
        // path is stored alongside it in the metadata singleton.
        String mediaId = new File(filePath).getName();
        NativeAudioPlayerMetadata.getInstance().setAudioFilePath(filePath);
        NativeAudioPlayerMetadata.getInstance().setMediaId(mediaId);

        // The command waits for the connection, so the returned true only means the request was
        // queued, not that playback began.
        this.startService(() ->
        {
            this._controller.getTransportControls().playFromMediaId(mediaId, null);
        });

        return true;
    }

    /// <summary>
    /// 再生を停止します. 再生をやり直す場合は <method name="Play"> を呼んでください.
    /// </summary>
    /// <returns> true: 成功, false: 失敗. </returns>
    public boolean stop()
    {
        // stopService also clears the browser, so afterwards every connection-gated call returns
        // false until play connects again.
        if(this.isConnected() && NativeAudioPlayerService.hasInstance())
        {
            this.stopService();
            return true;
        }

        return false;
    }

    /// <summary>
    /// 再生を一時停止します.
    /// </summary>
    /// <returns> true: 成功, false: 失敗. </returns>
    public boolean pause()
    {
        if(this.isConnected() && NativeAudioPlayerService.hasInstance())
        {
            MediaControllerCompat.TransportControls controls = this._controller.getTransportControls();
            // Missing transport controls are reported as failure even while connected.
            if(controls == null)
            {
                return false;
            }

            controls.pause();
            return true;
        }

        return false;
    }

    /// <summary>
    /// 再生を再開します. この関数は <method name="Pause"> から再開する場合に呼び出します.
    /// 再生を先頭から再生し直す場合は <method name="Play"> を呼んでください.
    /// </summary>
    /// <returns> true: 成功, false: 失敗. </returns>
    public boolean resume()
    {
        if(this.isConnected() && NativeAudioPlayerService.hasInstance())
        {
            MediaControllerCompat.TransportControls controls = this._controller.getTransportControls();
            if(controls == null)
            {
                return false;
            }

            // Resuming uses the controller's play command, unlike play(String), which sends
            // playFromMediaId for a file.
            controls.play();
            return true;
        }

        return false;
    }

    /// <summary>
    /// "アーティスト" を設定します.
    /// </summary>
    /// <param name="artist"> アーティスト名 </param>
    public void setArtist(String artist)
    {
        // Only stores the value in the shared metadata singleton, with no connection check.
        NativeAudioPlayerMetadata.getInstance().setArtist(artist);
    }

    /// <summary>
    /// "一曲のタイトル" を設定します.
    /// </summary>
    /// <param name="title"> タイトル名 </param>
    public void setTitle(String title)
    {
        NativeAudioPlayerMetadata.getInstance().setTitle(title);
    }

    /// <summary>
    /// "サムネイル" を設定します.
    /// </summary>
    /// <param name="thumbnailPath"> サムネイル画像のファイルパスを指定 </param>
    public void setThumbnail(String thumbnailPath)
    {
        NativeAudioPlayerMetadata.getInstance().setThumbnail(thumbnailPath);
    }

    /// <summary>
    /// 再生中の音声の長さを取得します. 未接続の場合は 0 を返却します.
    /// </summary>
    /// <returns> 再生終了時刻. </returns>
    public float getDuration()
    {
        if(this.isConnected() && NativeAudioPlayerService.hasInstance())
        {
            return NativeAudioPlayerService.getInstance().getDuration();
        }
        // 0 is the result when not connected or when no service instance exists.
        return 0f;
    }

    /// <summary>
    /// 現在の再生時刻を取得します. 未接続の場合は 0 を返却します.
    /// </summary>
    /// <returns> 現在時刻. </returns>
    public float getCurrentTime()
    {
        if(this.isConnected() && NativeAudioPlayerService.hasInstance())
        {
            return NativeAudioPlayerService.getInstance().getCurrentTime();
        }
        return 0f;
    }

    /// <summary>
    /// 音声の再生時刻をシークを指定します.
    /// </summary>
    /// <param name="position"> 再生するコンテンツ位置 </param>
    /// <returns> true: 成功, false: 失敗. </returns>
    public boolean setCurrentTime(float position)
    {
        if(this.isConnected() && NativeAudioPlayerService.hasInstance())
        {
            return NativeAudioPlayerService.getInstance().setCurrentTime(position);
        }
        return false;
    }

    /// <summary>
    /// 再生ループモードを設定します.
    /// </summary>
    /// <param name="mode"> ループモード指定 </param>
    /// <returns> true: 成功, false: 失敗. </returns>
    public boolean setLoopMode(int mode)
    {
        if(this.isConnected() && NativeAudioPlayerService.hasInstance())
        {
            return NativeAudioPlayerService.getInstance().setLoopMode(mode);
        }
        return false;
    }

    /// <summary>
    /// 再生中の音声の音量を取得します.
    /// </summary>
    /// <returns> 音量; 0.0 - 1.0. </returns>
    public float getVolume()
    {
        // Read statically from the service with no connection check, unlike the other playback
        // queries.
        return NativeAudioPlayerService.getVolume();
    }

    /// <summary>
    /// 音声の再生音量を設定します.
    /// </summary>
    /// <param name="volume"> 音量; 0.0 - 1.0. </param>
    /// <returns> true: 成功, false: 失敗. </returns>
    public boolean setVolume(float volume)
    {
        return NativeAudioPlayerService.setVolume(volume);
    }

    /// <summary>
    /// 端末のメディアボリュームを取得するPublic static関数です.
    /// </summary>
    /// <returns> 音量; 0.0 - 1.0. </returns>
    public static float getDeviceVolume()
    {
        AudioManager manager = getAudioManager();
        if (manager == null)
        {
            return 0f;
        }

        // The float cast avoids integer division; e.g. level 7 of a 15-step range gives about
        // 0.47.
        return ((float)manager.getStreamVolume(AudioManager.STREAM_MUSIC))
                / manager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
    }

    /// <summary>
    /// 端末のメディアボリュームを設定するPublic static関数です.
    /// </summary>
    /// <param name="volume"> 音量; 0.0 - 1.0. </param>
    /// <returns> true: 成功, false: 失敗. </returns>
    public static boolean setDeviceVolume(float volume)
    {
        AudioManager manager = getAudioManager();
        if (manager == null)
        {
            return false;
        }

        // Clamped to 0..1, then scaled to the stream's step count and rounded: 0.5 with 15 steps
        // gives 7.5, stored as 8.
        volume = Math.min(1f, Math.max(0f, volume));
        // Flags of 0 request no volume panel or sound with the change.
        manager.setStreamVolume(
                AudioManager.STREAM_MUSIC,
                Math.round(volume * manager.getStreamMaxVolume(AudioManager.STREAM_MUSIC)),
                0);

        return true;
    }

    /// <summary>
    /// サービスとの接続を解除し、再生を停止します.
    /// </summary>
    public void dispose()
    {
        // Same teardown as stop, but without requiring a connection or a service instance, so it
        // runs whatever the current state.
        this.stopService();
    }
}
