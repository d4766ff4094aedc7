/*
 * Static bridge that forwards playback calls to one NativeAudioPlayer, which is built lazily from
 * UnityPlayer.currentActivity. Every public method except dispose calls initializeIfNeeded first,
 * either directly or through play(String), so the first call of any kind creates the player. The
 * callback proxy is kept in a static field of NativeAudioPlayerService, which this class sets and
 * clears. dispose releases the player and resets the flag, so the next call builds a new player.
 */
package jp.valrotra.quaunity.nativeaudio;

import android.util.Log;

import com.unity3d.player.UnityPlayer;

public class NativeAudioPlugin
{
    public static final String TAG = "quaunity.native-audio";
    private static NativeAudioPlayer _player;

    /**
     * This flag, not a null check on _player, decides whether to build the player, so dispose must
     * reset it along with _player.
     */
    private static boolean _isInitialized = false;

    /**
     * The activity is captured only at first use, so a newer activity is not seen until dispose
     * runs and a later call builds the player again.
     */
    private static void initializeIfNeeded()
    {
        if(_isInitialized) return;

        _player = new NativeAudioPlayer(UnityPlayer.currentActivity);
        _isInitialized = true;
    }

    public static void setCallbackProxy(NativeAudioJavaProxy proxy)
    {
        initializeIfNeeded();

        NativeAudioPlayerService.callbackProxy = proxy;
    }

    public static boolean play(String path)
    {
        initializeIfNeeded();
        return _player.play(path);
    }

    /**
     * Artist, title and thumbnail are set before play(soundPath), so they are in place when
     * playback starts; the return value is play's result.
     */
    public static boolean playTrack(NativeAudioTrackStruct track) {
        initializeIfNeeded();
        Log.d(TAG, "artist: " + track.artist);
        Log.d(TAG, "title: " + track.title);
        Log.d(TAG, "thumbnailPath: " + track.thumbnailPath);
        Log.d(TAG, "soundPath: " + track.soundPath);

        setArtist(track.artist);
        setTitle(track.title);
        setThumbnail(track.thumbnailPath);

        return play(track.soundPath);
    }

    public static boolean play(String path, String title, String artist)
    {
        return play(path);
    }

    public static boolean stop()
    {
        initializeIfNeeded();
        return _player.stop();
    }

    public static boolean pause()
    {
        initializeIfNeeded();
        return _player.pause();
    }

    public static boolean resume()
    {
        initializeIfNeeded();
        return _player.resume();
    }

    public static void setTitle(String title)
    {
        initializeIfNeeded();
        _player.setTitle(title);
    }

    public static void setArtist(String artist)
    {
        initializeIfNeeded();
        _player.setArtist(artist);
    }

    public static void setThumbnail(String thumbnailPath)
    {
        initializeIfNeeded();
        _player.setThumbnail(thumbnailPath);
    }

    public static float getDuration()
    {
        initializeIfNeeded();
        return _player.getDuration();
    }

    public static float getCurrentTime()
    {
        initializeIfNeeded();
        return _player.getCurrentTime();
    }

    public static boolean setCurrentTime(float currentTime)
    {
        initializeIfNeeded();
        return _player.setCurrentTime(currentTime);
    }

    public static boolean setLoopMode(int mode)
    {
        initializeIfNeeded();
        return _player.setLoopMode(mode);
    }

    public static float getVolume()
    {
        initializeIfNeeded();
        return _player.getVolume();
    }

    public static boolean setVolume(float volume)
    {
        initializeIfNeeded();
        return _player.setVolume(volume);
    }

    /**
     * Device volume goes through a static method of NativeAudioPlayer rather than _player, yet
     * initialization still runs first.
     */
    public static float getDeviceVolume() {
        initializeIfNeeded();
        return NativeAudioPlayer.getDeviceVolume();
    }
    public static boolean setDeviceVolume(float volume) {
        initializeIfNeeded();
        return NativeAudioPlayer.setDeviceVolume(volume);
    }

    public static void dispose()
    {
        // When no player exists, for example before any other call or after a second dispose, this
        // skips releasing it and only clears the proxy and the flag.
        if(_player != null)
        {
            _player.dispose();
            _player = null;
        }
        // The proxy is cleared here, so after dispose setCallbackProxy must be called again to
        // receive callbacks.
        NativeAudioPlayerService.callbackProxy = null;
        _isInitialized = false;
    }
}
