/*
 * Holds the track's media id, file path, title, artist, thumbnail path and duration in one
 * process-wide instance created on the first getInstance call; the player fills it before playback
 * and it is turned into MediaMetadataCompat and browse or queue items. build returns null until a
 * non-empty media id is set, and getMediaItems and getMediaQueue then return empty lists. The
 * thumbnail bitmap is decoded only when build asks for it, and each decode recycles the bitmap
 * returned before.
 */
package jp.valrotra.quaunity.nativeaudio;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.support.v4.media.MediaBrowserCompat;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaSessionCompat;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class NativeAudioPlayerMetadata {
    private static NativeAudioPlayerMetadata _instance;

    private String _mediaId;
    private String _title;
    private String _artist;
    private String _thumbnailPath;
    private String _audioFilePath;
    /**
     * Written to metadata only when greater than 0, so 0 stands for an unknown duration.
     */
    private long _duration;

    /**
     * Last decoded thumbnail; recycled and replaced on every build that loads a thumbnail.
     */
    private Bitmap _thumbnailBitmap;

    public static NativeAudioPlayerMetadata getInstance()
    {
        if(_instance == null)
        {
            _instance = new NativeAudioPlayerMetadata();
        }

        return _instance;
    }

    public List<MediaSessionCompat.QueueItem> getMediaQueue()
    {
        List<MediaBrowserCompat.MediaItem> items = getMediaItems();
        List<MediaSessionCompat.QueueItem> queue = new ArrayList<>();
        for(MediaBrowserCompat.MediaItem item : items)
        {
            // Queue ids come from the list size before each add, so they run 0, 1, ...;
            // getMediaItems yields at most one item, so the only id is 0.
            queue.add(new MediaSessionCompat.QueueItem(item.getDescription(), queue.size()));
        }

        return queue;
    }

    public List<MediaBrowserCompat.MediaItem> getMediaItems()
    {
        List<MediaBrowserCompat.MediaItem> items = new ArrayList<>();
        // Built without the thumbnail, so browse items carry no decoded bitmap and no file is
        // read.
        MediaMetadataCompat metadata = build(false);
        if(metadata == null)
        {
            return items;
        }
        items.add(new MediaBrowserCompat.MediaItem(metadata.getDescription(), MediaBrowserCompat.MediaItem.FLAG_PLAYABLE));
        return items;
    }

    public void setAudioFilePath(String path)
    {
        _audioFilePath = path;
    }

    public String getAudioFilePath()
    {
        return _audioFilePath;
    }

    public void setMediaId(String mediaId)
    {
        _mediaId = mediaId;
    }

    public void setTitle(String title) { _title = title; }

    public void setArtist(String artist) { _artist = artist; }

    public void setThumbnail(String thumbnailPath)
    {
        _thumbnailPath = thumbnailPath;
    }

    public void setDuration(long duration)
    {
        _duration = duration;
    }

    public long getDuration()
    {
        return _duration;
    }

    // メディアIDが未設定の場合は null を返す. サムネイル画像は isAllowCreateThumbnail が true の時のみ読み込む
    public MediaMetadataCompat build(boolean isAllowCreateThumbnail)
    {
        MediaMetadataCompat.Builder builder = new MediaMetadataCompat.Builder();
        if(this._mediaId == null || this._mediaId.isEmpty())
        {
            return null;
        }

        builder.putString(MediaMetadataCompat.METADATA_KEY_MEDIA_ID, this._mediaId);

        if(this._artist != null)
        {
            builder.putString(MediaMetadataCompat.METADATA_KEY_ARTIST, this._artist);
        }

        if(this._title != null)
        {
            builder.putString(MediaMetadataCompat.METADATA_KEY_TITLE, this._title);
        }

        // The art URI is set even when the file is missing or fails to decode; only the bitmap is
        // left out in that case.
        if(this._thumbnailPath != null && isAllowCreateThumbnail)
        {
            builder.putString(MediaMetadataCompat.METADATA_KEY_ALBUM_ART_URI, this._thumbnailPath);

            final Bitmap thumbnail = createThumbnail(this._thumbnailPath);
            if(thumbnail != null)
            {
                builder.putBitmap(MediaMetadataCompat.METADATA_KEY_ALBUM_ART, thumbnail);
            }
        }

        if (this._duration > 0) {
            builder.putLong(MediaMetadataCompat.METADATA_KEY_DURATION, this._duration);
        }
        return builder.build();
    }

    private Bitmap createThumbnail(String thumbnailPath)
    {
        // Callers must not keep a bitmap from an earlier build: it is recycled here before the new
        // decode.
        if (this._thumbnailBitmap != null)
        {
            this._thumbnailBitmap.recycle();
            this._thumbnailBitmap = null;
        }

        // A missing file leaves the result null; decodeFile also returns null for data it cannot
        // decode.
        if(new File(thumbnailPath).exists())
        {
            this._thumbnailBitmap = BitmapFactory.decodeFile(thumbnailPath);
        }

        return this._thumbnailBitmap;
    }
}
