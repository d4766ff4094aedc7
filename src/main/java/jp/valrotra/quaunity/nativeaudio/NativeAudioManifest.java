/*
 * Reads the audio service's notification, channel and browser-root settings from the application's
 * manifest meta-data, under keys that all begin with the log tag. Each public getter goes through
 * a required-value helper. When the key is missing or empty, the helper logs a sample meta-data
 * entry and still returns the lookup result: null for strings and 0 for integers. Callers must
 * therefore handle those fallback values themselves. Every lookup fetches ApplicationInfo again
 * with GET_META_DATA, so nothing is cached between calls.
 */
package jp.valrotra.quaunity.nativeaudio;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.util.Log;

public class NativeAudioManifest {
    private static final String TAG = "quaunity.native-audio";

    /**
     * The key is the tag plus a suffix, giving "quaunity.native-audio.notification.start-id"; the
     * other keys are built the same way.
     */
    private static final String META_DATA_NAME_NOTIFICATION_START_ID = TAG + ".notification.start-id";
    public static int getNotificationStartId (Context context) {
        return getRequiredMetadataInt (context, META_DATA_NAME_NOTIFICATION_START_ID);
    }

    private static final String META_DATA_NAME_NOTIFICATION_REQUEST_CODE = TAG + ".notification.request-code";
    public static int getNotificationRequestCode (Context context) {
        return getRequiredMetadataInt (context, META_DATA_NAME_NOTIFICATION_REQUEST_CODE);
    }

    private static final String META_DATA_NAME_ROOT_ID = TAG + ".root-id";
    public static String getRootId (Context context) {
        return getRequiredMetadataString (context, META_DATA_NAME_ROOT_ID);
    }

    private static final String META_DATA_NAME_NOTIFICATION_SERVICE_CHANNEL_ID = TAG + ".notification-service-channel.id";
    public static String getNotificationChannelId (Context context) {
        return getRequiredMetadataString (context, META_DATA_NAME_NOTIFICATION_SERVICE_CHANNEL_ID);
    }

    private static final String META_DATA_NAME_NOTIFICATION_SERVICE_CHANNEL_NAME = TAG + ".notification-service-channel.name";
    public static String getNotificationChannelName (Context context) {
        return getRequiredMetadataString (context, META_DATA_NAME_NOTIFICATION_SERVICE_CHANNEL_NAME);
    }

    /**
     * Treats an empty string the same as a missing one for logging, but returns the value
     * unchanged, so callers such as onGetRoot and CreateNotification repeat the null-or-empty
     * check themselves.
     */
    private static String getRequiredMetadataString (Context context, String key) {
        String res = getMetadataString (context, key);
        if (res == null || res.isEmpty ()) {
            Log.e (TAG, "applicationタグにmeta-dataが足りません\nex) <meta-data android:name=\"" + key + "\" android:value=\"HogeStringValue\" />");
        }
        return res;
    }

    /**
     * Checks for the key separately because Bundle.getInt returns 0 for an absent key, which is
     * otherwise indistinguishable from a configured 0.
     */
    private static int getRequiredMetadataInt (Context context, String key) {
        if (!hasMetadataKey (context, key)) {
            Log.e (TAG, "applicationタグにmeta-dataが足りません\nex) <meta-data android:name=\"" + key + "\" android:value=\"12345\" />");
        }
        // Runs even when the key is missing and then yields 0, which the service reads as "no
        // foreground notification" for the start id and replaces with 1 for the request code.
        return getMetadataInt (context, key);
    }

    private static String getMetadataString (Context context, String key) {
        String res = null;
        ApplicationInfo ai = getMetaDataApplicationInfo (context);
        if (ai != null) {
            res = ai.metaData.getString (key);
        }
        return res;
    }

    private static int getMetadataInt (Context context, String key) {
        int res = 0;
        ApplicationInfo ai = getMetaDataApplicationInfo (context);
        if (ai != null) {
            res = ai.metaData.getInt (key);
        }
        return res;
    }

    private static boolean hasMetadataKey (Context context, String key) {
        boolean res = false;
        ApplicationInfo ai = getMetaDataApplicationInfo (context);
        if (ai != null) {
            res = ai.metaData.containsKey (key);
        }
        return res;
    }

    /**
     * A NameNotFoundException is only printed; the null result makes each caller fall back to
     * null, 0 or false.
     */
    private static ApplicationInfo getMetaDataApplicationInfo (Context context) {
        ApplicationInfo res = null;
        try {
            res = context.getPackageManager ().getApplicationInfo (context.getPackageName (), PackageManager.GET_META_DATA);
        }
        catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace ();
        }
        return res;
    }
}
