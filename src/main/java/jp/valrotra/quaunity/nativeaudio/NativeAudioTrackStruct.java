/*
 * Plain holder for one track's metadata and sound path, read by playTrack.
 */
package jp.valrotra.quaunity.nativeaudio;

public class NativeAudioTrackStruct {
    public String artist;
    public String title;
    public String thumbnailPath;
    public String soundPath;
}
