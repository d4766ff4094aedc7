/*
 * Runs the app's background audio playback as a media browser service that owns one
 * MediaSessionCompat and one ExoPlayer, published through a static instance so the session
 * callback and outside callers can reach them. Transport commands go to
 * NativeAudioSessionCallback, which publishes a session playback state. The controller callback
 * registered in onCreate then rebuilds the notification and drives the player's playWhenReady and
 * the session's active flag. A player listener maps ExoPlayer state back into the session, and two
 * self-reposting handlers poll the player to sync metadata duration and cache the position that
 * getCurrentTime reads. The static accessors dereference the instance, so they need onCreate to
 * have run and onDestroy not to have.
 */
package jp.valrotra.quaunity.nativeaudio;

import android.app.PendingIntent;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.media.MediaBrowserCompat;
import android.support.v4.media.MediaDescriptionCompat;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.util.Log;
import android.view.KeyEvent;

import androidx.core.app.NotificationCompat;
import androidx.media.MediaBrowserServiceCompat;
import androidx.media.session.MediaButtonReceiver;
import androidx.media3.common.Player;
import androidx.media3.common.Tracks;
import androidx.media3.exoplayer.ExoPlayer;

import com.unity3d.player.UnityPlayer;

import java.util.ArrayList;
import java.util.List;

public class NativeAudioPlayerService extends MediaBrowserServiceCompat {
    public static NativeAudioPlayerService getInstance () { return _instance; }
    public static boolean hasInstance () { return _instance != null; }
    private static final String TAG = "quaunity.native-audio";
    private static NativeAudioPlayerService _instance;
    /**
     * Static so that a volume set before the service exists is kept and applied when the player is
     * built in onCreate.
     */
    private static float _volume = 1.0f;
    private MediaSessionCompat _session;
    private AudioManager _am;
    private ExoPlayer _exoPlayer;
    public static MediaSessionCompat getSession () {
        return getInstance ()._session;
    }
    public static AudioManager getAudioManager () { return getInstance ()._am; }
    public static ExoPlayer getPlayer () { return getInstance ()._exoPlayer; }

    /** シーク要求中の再生位置.
     * 次の位置更新までは getCurrentTime がこの値を返す。-1 は未設定。
     */
    private long _pendingCurrentPosition = -1;

    @Override
    public void onCreate() {
        super.onCreate();
        // Set first so that the static accessors used by the session callback and setSessionState
        // resolve to this service from here on.
        _instance = this;
        _am = (AudioManager)getSystemService (AUDIO_SERVICE);

        // 再生セッションの作成
        _session = new MediaSessionCompat (
            getApplicationContext (),
            TAG
        );
        // Lets controllers work with the queue that is set from the metadata singleton further
        // down.
        _session.setFlags (
            MediaSessionCompat.FLAG_HANDLES_QUEUE_COMMANDS
        );
        // セッションコールバックの登録
        _session.setCallback (new NativeAudioSessionCallback ());
        // Browser clients that connect build controllers from this token, so their transport
        // commands reach NativeAudioSessionCallback.
        setSessionToken (_session.getSessionToken ());

        // 通知タスクバーの生成
        _session.getController ().registerCallback (new MediaControllerCompat.Callback () {
            @Override
            public void onMetadataChanged (MediaMetadataCompat metadata) {
                // Passing null makes CreateNotification read the current playback state from the
                // controller.
                CreateNotification (null);
            }

            @Override
            public void onPlaybackStateChanged (PlaybackStateCompat state) {
                CreateNotification (state);

                // Playing sets playWhenReady and activates the session. Paused only clears
                // playWhenReady, leaving the session and its notification active. Stopped is
                // handled below, and buffering or none fall through with no action.
                int s = state.getState ();
                boolean isPlaying = isPlaying (s);

                boolean isStopped = s == PlaybackStateCompat.STATE_STOPPED;
                boolean isPaused = s == PlaybackStateCompat.STATE_PAUSED;

                if (isPlaying) {
                    // PlaybackState
                    SetPlayWhenReady(true);

                    // MediaSession
                    SetSessionActive(true);
                    return;
                }

                if (isPaused) {
                    SetPlayWhenReady(false);
                    return;
                }

                if (isStopped) {
                    // Read before seekToDefaultPosition moves the position, so the end-of-track
                    // check below sees where playback actually stopped.
                    long current = _exoPlayer.getCurrentPosition ();

                    // リピートモードがOFFの時
                    if (_exoPlayer.getRepeatMode () == Player.REPEAT_MODE_OFF) {
                        SetPlayWhenReady(false);
                        SetSessionActive(false);
                        _exoPlayer.seekToDefaultPosition ();

                        // サービスをフォアグラウンドから剥す。
                        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.S) {
                            stopForeground (false/*false: keep notification*/);
                        }
                    }

                    Log.i (TAG, "duration:" + _exoPlayer.getDuration () + " current:" + current);
                    // For example, a duration of 180000 ms with the position captured at 180000
                    // fires onLoopPoint, while a stop at 60000 does not.
                    if (_exoPlayer.getDuration () <= current) {
                        // 再生位置が終端に達していればループポイントを通知する
                        if (callbackProxy != null) callbackProxy.onLoopPoint ();
                    }
                    return;
                }
            }

            // Skips the call when the flag already matches, so repeated state reports don't
            // re-issue the same command to the player.
            private void SetPlayWhenReady (boolean play) {
                // フラグ通りのときは状態が変化しないので何もしない
                if (_exoPlayer.getPlayWhenReady() == play) {
                    return;
                }

                _exoPlayer.setPlayWhenReady (play);
            }

            // Same guard for the session's active flag; deactivating also makes CreateNotification
            // skip later rebuilds.
            private void SetSessionActive (boolean active) {
                // フラグ通りのときは状態が変化しないので何もしない
                if (_session.isActive() == active) {
                    return;
                }

                _session.setActive (active);
            }
        });
        // If the metadata singleton can't supply a queue, the exception is printed and the session
        // runs without one.
        try {
            _session.setQueue (NativeAudioPlayerMetadata.getInstance ().getMediaQueue ());
        }
        catch (Exception e) { e.printStackTrace (); }

        // exoplayerの作成
        _exoPlayer = new ExoPlayer.Builder (getApplicationContext ()).build ();
        // Applies the volume stored statically before the player existed.
        _exoPlayer.setVolume (_volume);
        _exoPlayer.addListener (_playerEventListener);

        // メタデータハンドラの設定
        _applicationLoopHandler = new Handler (_exoPlayer.getApplicationLooper ());
        _metadataHandler = new Handler (_exoPlayer.getApplicationLooper ());
        _metadataHandler.postDelayed(new Runnable() {
            @Override
            public void run () {
                // Acts only while actually playing. It re-publishes the session state with a fresh
                // position, and when the player's duration differs from the stored one it
                // publishes new metadata. For example, the -1 stored at play start is replaced by
                // 215000 once the player knows the duration, which in turn rebuilds the
                // notification.
                if (_exoPlayer.getPlaybackState() == Player.STATE_READY && _exoPlayer.getPlayWhenReady()) {
                    setSessionState (ExoPlayerStateToSessionState ());
                    long dur = _exoPlayer.getDuration();
                    long metaDur = NativeAudioPlayerMetadata.getInstance().getDuration();
                    if (metaDur != dur) {
                        updateSessionMetadata (dur);
                    }
                }
                // 一定間隔でメタデータの確認を繰り返す
                _metadataHandler.postDelayed (this, 500/*ミリ秒*/);
            }
        }, 500);
        // Position is sampled every 33 ms, about 30 times a second.
        _positionHandler = new Handler (_exoPlayer.getApplicationLooper ());
        _positionHandler.postDelayed(new Runnable() {
            @Override
            public void run () {
                updatePosition ();
                _positionHandler.postDelayed (this, 33/*ミリ秒。約30fpsで更新する*/);
            }
        }, 33);
    }

    /**
     * Converts milliseconds to seconds, so 90500 ms becomes 90.5. While paused or buffering the
     * cached values freeze and any pending seek position keeps being reported.
     */
    private void updatePosition () {
        if (_exoPlayer.getPlaybackState () == Player.STATE_READY && _exoPlayer.getPlayWhenReady()) {
            _duration = _exoPlayer.getDuration () / 1000.0f;
            _currentTime = _exoPlayer.getCurrentPosition () / 1000.0f;
            _pendingCurrentPosition = -1;
        }
    }

    private float _duration;
    private float _currentTime;

    /** プレイヤーのアプリケーションルーパー上で処理を実行するハンドラ. */
    private Handler _applicationLoopHandler;
    private Handler _metadataHandler;
    private Handler _positionHandler;

    // onStart
    @Override
    public int onStartCommand (Intent intent, int flags, int startId) {
        // MediaButtonReceiver passes a media-button key from the start intent to the session,
        // which dispatches it to the session callback.
        KeyEvent key = MediaButtonReceiver.handleIntent (_session, intent);

        if (key != null) {
            Log.d (TAG, "onStartCommand: keyEvent: " + key);
        }

        // AndroidOSがサービスを終了させても再起動しない
        return START_NOT_STICKY;
    }

    // サービスを接続する
    // オーディオサービスのIDをクライアントへ発行する
    @Override
    public BrowserRoot onGetRoot (String client, int clientUid, Bundle rootHint) {
        Log.d (TAG,"onGetRoot:" + client + " uid:" + clientUid);

        // Returning null refuses the browser connection when the manifest has no root id.
        String id = NativeAudioManifest.getRootId (getApplicationContext ());
        if (id == null || id.isEmpty ()) {
            return null;
        }

        return new BrowserRoot (id, null);
    }

    // クライアントへメディアアイテムの一覧を返す
    @Override
    public void onLoadChildren (String parentId, Result<List<MediaBrowserCompat.MediaItem>> result) {

        String id = NativeAudioManifest.getRootId (getApplicationContext ());
        if (id == null || id.isEmpty ()) {
            return;
        }

        // Only the root id has children; any other parent id gets an empty list.
        if (parentId.equals (id)) {
            result.sendResult (NativeAudioPlayerMetadata.getInstance().getMediaItems());
        }
        else {
            result.sendResult (new ArrayList<> ());
        }
    }

    @Override
    public void onDestroy () {
        Log.d (TAG, "onDestroy");
        // The self-reposting pollers, the session and the player are torn down first. _instance is
        // cleared last so static accessors stay valid during teardown.
        _metadataHandler.removeCallbacksAndMessages (null);
        _positionHandler.removeCallbacksAndMessages (null);
        _session.setActive (false);
        _session.release ();
        _exoPlayer.stop ();
        _exoPlayer.release ();
        _instance = null;
    }

    public float getDuration () {
        return _duration;
    }
    /**
     * A requested seek wins until playback reports a real position. For example,
     * setCurrentTime(12.5) makes this return 12.5 even before the player has moved.
     */
    public float getCurrentTime () {
        if (_pendingCurrentPosition > -1) {
            return _pendingCurrentPosition / 1000.0f;
        }
        return _currentTime;
    }
    /**
     * Returns true once the seek is posted, not when it completes; it returns false only before
     * onCreate has created the handler.
     */
    public boolean setCurrentTime (float time) {
        if (_positionHandler != null) {
            _positionHandler.post (() -> {
                if (_exoPlayer != null) {
                    // Seconds are converted to whole milliseconds by truncation, so 12.3456 seeks
                    // to 12345.
                    _exoPlayer.seekTo ((long)(time * 1000.0f));
                    _pendingCurrentPosition = (long)(time * 1000.0f);
                }
            });
            return true;
        }
        return false;
    }

    /** 再生ループモードを変更する. */
    public boolean setLoopMode (int loopMode) {
        if (_positionHandler != null) {
            _positionHandler.post (() -> {
                if (_exoPlayer != null) {
                    _exoPlayer.setRepeatMode (loopMode);
                }
            });
            return true;
        }
        return false;
    }
    /**
     * Setting metadata fires the controller's onMetadataChanged, which rebuilds the notification;
     * updatePosition then refreshes the cached times.
     */
    public void updateSessionMetadata (long duration) {
        NativeAudioPlayerMetadata.getInstance().setDuration (duration);
        _session.setMetadata (NativeAudioPlayerMetadata.getInstance().build (true));
        updatePosition ();
    }

    private final Player.Listener _playerEventListener = new Player.Listener () {

        // Zeroes the cached times so a new track doesn't show the previous track's duration and
        // position before the next poll.
        @Override
        public void onTracksChanged(Tracks tracks) {
            // トラック変更時に再生位置をリセットする
            getInstance().resetPosition();
        }

        @Override
        public void onPlaybackStateChanged(@Player.State int state) {
            // stateを変更する
            setSessionState (ExoPlayerStateToSessionState ());
        }

        // Automatic transitions happen when repeat wraps back to the start. A single track with
        // repeat off ends in STATE_ENDED instead and takes the stopped path in the controller
        // callback.
        @Override
        public void onPositionDiscontinuity(Player.PositionInfo oldPosition, Player.PositionInfo newPosition, @Player.DiscontinuityReason int reason) {
            // リピート再生で終端から先頭に戻ったらループポイントを通知する
            if (reason == Player.DISCONTINUITY_REASON_AUTO_TRANSITION && callbackProxy != null) callbackProxy.onLoopPoint ();
        }
    };

    private void resetPosition () {
        _duration = 0;
        _currentTime = 0;
    }

    /** ExoPlayerのステータスをセッションステータスに変換する
     * @return {@link android.support.v4.media.session.PlaybackStateCompat} の状態
     */
    private int ExoPlayerStateToSessionState () {
        int result = PlaybackStateCompat.STATE_NONE;

        switch (_exoPlayer.getPlaybackState ()) {
            case Player.STATE_BUFFERING:
                result = PlaybackStateCompat.STATE_BUFFERING;
                break;
            case Player.STATE_READY:
                result = _exoPlayer.getPlayWhenReady () ? PlaybackStateCompat.STATE_PLAYING : PlaybackStateCompat.STATE_PAUSED;
                break;
            case Player.STATE_ENDED:
                result = PlaybackStateCompat.STATE_STOPPED;
                break;
            case Player.STATE_IDLE:
            default:
                break;
        }

        return result;
    }

    /** セッションのプレイステータス設定を変更する.
     * @param state セッションステータス
     */
    public static void setSessionState (int state) {
        ExoPlayer player = getPlayer ();
        MediaSessionCompat session = getSession ();

        session.setPlaybackState (
            new PlaybackStateCompat.Builder ()
                .setActions (
                    PlaybackStateCompat.ACTION_PLAY
                    | PlaybackStateCompat.ACTION_PAUSE
                    | PlaybackStateCompat.ACTION_STOP
                    | PlaybackStateCompat.ACTION_SEEK_TO
                    | PlaybackStateCompat.ACTION_SKIP_TO_NEXT
                    | PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS)
                .setState (
                    state,
                    player.getCurrentPosition (),
                    player.getPlaybackParameters ().speed
                )
                .build ()
        );
    }

    // 通知作成
    private void CreateNotification (PlaybackStateCompat state) {
        // Actions are added in the order previous, play or pause, next, so index 1 in the compact
        // view is the play/pause button.
        MediaControllerCompat controller = _session.getController ();
        MediaMetadataCompat metadata = controller.getMetadata();

        // メタデータがない、またはセッションが非アクティブの場合は通知を作らない
        if (metadata == null || !_session.isActive ()) {
            return;
        }

        String channelId = NativeAudioManifest.getNotificationChannelId (getApplicationContext ());
        if (channelId == null || channelId.isEmpty ()) {
            return;
        }

        MediaDescriptionCompat description = metadata.getDescription ();
        NotificationCompat.Builder builder = new NotificationCompat.Builder (
            getApplicationContext (),
            channelId
        );
        builder.setDefaults (0); // デフォルトの音・バイブレーション・ライトを使わない
        builder
            .setContentTitle (description.getTitle ())
            .setContentText (description.getSubtitle ())
            .setSubText (description.getDescription ())
            .setLargeIcon (description.getIconBitmap ())
            .setContentIntent (createContentIntent ())
            .setDeleteIntent (MediaButtonReceiver.buildMediaButtonPendingIntent (getApplicationContext (), PlaybackStateCompat.ACTION_STOP))
            .setVisibility (NotificationCompat.VISIBILITY_PUBLIC)
            .setSmallIcon (R.drawable.media3_notification_play)
            .setStyle (new androidx.media.app.NotificationCompat.MediaStyle ()
                .setMediaSession (_session.getSessionToken ())
                .setShowActionsInCompactView (1/*圧縮表示では再生/一時停止ボタンを表示。0からカウント*/)
            );
        builder.addAction (
            new NotificationCompat.Action (
                R.drawable.media3_notification_seek_to_previous,
                getResources ().getString (R.string.media3_controls_seek_to_previous_description),
                MediaButtonReceiver.buildMediaButtonPendingIntent (
                    getApplicationContext (), PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS)
            )
        );

        // Metadata changes pass null, so the state is read from the controller.
        if (state == null) {
            state = controller.getPlaybackState ();
        }
        boolean playing = isPlaying (state.getState ());

        if (playing) {
            builder.addAction (
                new NotificationCompat.Action (
                    R.drawable.media3_notification_pause,
                    getResources ().getString (R.string.media3_controls_pause_description),
                    MediaButtonReceiver.buildMediaButtonPendingIntent (
                        getApplicationContext (), PlaybackStateCompat.ACTION_PAUSE)
                )
            );
        }
        else {
            builder.addAction (
                new NotificationCompat.Action (
                    R.drawable.media3_notification_play,
                    getResources ().getString (R.string.media3_controls_play_description),
                    MediaButtonReceiver.buildMediaButtonPendingIntent (
                        getApplicationContext (), PlaybackStateCompat.ACTION_PLAY)
                )
            );
        }

        builder.addAction (
            new NotificationCompat.Action (
                R.drawable.media3_notification_seek_to_next,
                getResources ().getString (R.string.media3_controls_seek_to_next_description),
                MediaButtonReceiver.buildMediaButtonPendingIntent (
                    getApplicationContext (), PlaybackStateCompat.ACTION_SKIP_TO_NEXT))
        );
        // Posting happens only through startForeground, so a start id of 0, including the 0
        // returned for missing meta-data, means no notification is shown at all.
        int notificationStartId = NativeAudioManifest.getNotificationStartId(getApplicationContext ());
        if (notificationStartId != 0) {
            startForeground (
                notificationStartId,
                builder.build (),
                ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK
            );

            // 一時停止時フォアグランドから抜ける
            if (!playing && android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.S/*android12未満のみ*/) {
                // フォアグランドから抜ける
                stopForeground (false/*false: keep notification*/);
            }
        }
    }

    /**
     * The target activity class is taken from UnityPlayer.currentActivity, so a current activity
     * must exist when a notification is built. SINGLE_TOP reuses that activity when it is already
     * on top.
     */
    private PendingIntent createContentIntent () {
        // 通知タップ時に開く Activity を指定
        Intent openActivityIntent = new Intent (
            getApplicationContext (),
            UnityPlayer.currentActivity.getClass ()
        );

        openActivityIntent.setFlags (Intent.FLAG_ACTIVITY_SINGLE_TOP);

        int requestCode = NativeAudioManifest.getNotificationRequestCode (getApplicationContext ());
        // A missing request code reads as 0 and is replaced by 1.
        if (requestCode == 0) {
            requestCode = 1;
        }

        // FLAG_CANCEL_CURRENT replaces the previous intent on every rebuild; from Android 12 a
        // mutability flag must be given explicitly.
        int flags = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
            ? PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_MUTABLE
            : PendingIntent.FLAG_CANCEL_CURRENT;

        return PendingIntent.getActivity (
            getApplicationContext (),
            requestCode,
            openActivityIntent,
            flags
        );
    }

    public static float getVolume () {
        return _volume;
    }

    /**
     * Stores the value even with no running service and always returns true. The posted task reads
     * the static value when it runs, so quick successive calls end with the latest volume.
     */
    public static boolean setVolume (float newValue) {
        _volume = newValue;
        if (_instance != null && _instance._applicationLoopHandler != null) {
            _instance._applicationLoopHandler.post (() -> {
                if (_instance != null && _instance._exoPlayer != null) {
                    _instance._exoPlayer.setVolume (_volume);
                }
            });
        }
        return true;
    }

    /**
     * Set from outside this class; every use checks it for null, so playback works without a
     * listener.
     */
    public static NativeAudioJavaProxy callbackProxy;

    /**
     * Takes a long, but is called with the int states from PlaybackStateCompat.
     */
    public static boolean isPlaying (long state) {
        return state == PlaybackStateCompat.STATE_PLAYING;
    }
}
