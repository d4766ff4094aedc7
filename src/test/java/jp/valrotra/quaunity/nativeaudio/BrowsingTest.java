/*
 * Checks how NativeAudioPlayerService answers a MediaBrowserCompat from outside the plugin, bound
 * through the host's service mapping. Connection callbacks land in the shared events list from
 * PluginTest, and subscription results land in a map keyed by parent id. Both arrive only while
 * the host runs its loopers. One test plays a track and then browses; the other removes the root
 * id from the manifest meta-data before the service starts and expects a refusal.
 */
package jp.valrotra.quaunity.nativeaudio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.ComponentName;
import android.content.Context;
import android.support.v4.media.MediaBrowserCompat;

import androidhost.AndroidHost;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Another app browses the service. */
@RunWith(RobolectricTestRunner.class)
public class BrowsingTest extends PluginTest {
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Keyed by parent id, so a subscription that loaded an empty list still counts as loaded.
     */
    private final Map<String, List<MediaBrowserCompat.MediaItem>> children = new HashMap<>();

    private MediaBrowserCompat connectAnotherBrowser() {
        MediaBrowserCompat browser = new MediaBrowserCompat(context, new ComponentName(context, NativeAudioPlayerService.class),
            new MediaBrowserCompat.ConnectionCallback() {
                @Override public void onConnected() { events.add("connected"); }
                @Override public void onConnectionFailed() { events.add("refused"); }
            }, null);
        browser.connect();
        // Returns the browser either way after at most 2 s, so callers decide from events whether
        // it connected.
        AndroidHost.runUntil(() -> events.contains("connected") || events.contains("refused"), 2000);
        return browser;
    }

    private void subscribe(MediaBrowserCompat browser, String parentId) {
        browser.subscribe(parentId, new MediaBrowserCompat.SubscriptionCallback() {
            @Override
            public void onChildrenLoaded(String parentId, List<MediaBrowserCompat.MediaItem> items) {
                children.put(parentId, items);
            }
        });
        assertTrue(AndroidHost.runUntil(() -> children.containsKey(parentId), 2000));
    }

    @Test
    public void aBrowserGetsTheRootAndTheCurrentTrackUnderIt() throws Exception {
        startPlaying(2);
        MediaBrowserCompat browser = connectAnotherBrowser();
        assertTrue(events.toString(), events.contains("connected"));
        // The root is the root-id meta-data, native-audio-root in the test manifest.
        assertEquals("native-audio-root", browser.getRoot());

        subscribe(browser, "native-audio-root");
        List<MediaBrowserCompat.MediaItem> items = children.get("native-audio-root");
        assertEquals(1, items.size());
        // The single child is the playing file, named by its file name alone rather than its full
        // path.
        assertEquals(new File(NativeAudioPlayerMetadata.getInstance().getAudioFilePath()).getName(), items.get(0).getMediaId());
        assertTrue(items.get(0).isPlayable());

        subscribe(browser, "elsewhere");
        // Any other parent id loads an empty list rather than no answer.
        assertEquals(0, children.get("elsewhere").size());
    }

    @Test
    public void withoutARootIdBrowsersAreRefused() {
        // Removed before the host starts, so the service has no root id when the browser connects,
        // and refusal is the only event.
        manifestMetaData().remove("quaunity.native-audio.root-id");
        AndroidHost.start();
        connectAnotherBrowser();
        assertEquals("[refused]", events.toString());
    }
}
