/*
 * Reads each setting through NativeAudioManifest from the application's meta-data. It first checks
 * the values as the test manifest declares them, then removes two keys from the package manager's
 * live copy and reads again.
 */
package jp.valrotra.quaunity.nativeaudio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;
import android.os.Bundle;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The settings come from the meta-data under the application tag. */
@RunWith(RobolectricTestRunner.class)
public class NativeAudioManifestTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void readsEverySettingFromTheManifest() {
        // The expected values are the ones the test manifest declares; the session tests expect
        // the same notification ids and channel.
        assertEquals("native-audio-root", NativeAudioManifest.getRootId(context));
        assertEquals("native-audio", NativeAudioManifest.getNotificationChannelId(context));
        assertEquals("Background audio", NativeAudioManifest.getNotificationChannelName(context));
        assertEquals(1001, NativeAudioManifest.getNotificationStartId(context));
        assertEquals(1002, NativeAudioManifest.getNotificationRequestCode(context));
    }

    @Test
    public void aMissingSettingComesBackAsNullOrZero() {
        Bundle metaData = PluginTest.manifestMetaData();
        metaData.remove("quaunity.native-audio.root-id");
        metaData.remove("quaunity.native-audio.notification.start-id");

        // A missing string setting reads as null and a missing int setting as 0.
        assertNull(NativeAudioManifest.getRootId(context));
        assertEquals(0, NativeAudioManifest.getNotificationStartId(context));
    }
}
