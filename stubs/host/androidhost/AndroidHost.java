package androidhost;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import androidx.media.MediaBrowserServiceCompat;

import com.unity3d.player.UnityPlayer;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import jp.valrotra.quaunity.nativeaudio.NativeAudioPlayerService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/**
 * Stand-in for the parts of Android that Robolectric leaves to the test: it starts the Unity
 * activity, lists the AAC decoder stand-in, creates NativeAudioPlayerService and binds it for
 * MediaBrowserCompat, hands started intents to the service's onStartCommand, and runs the loopers
 * while time passes.
 */
public final class AndroidHost {
    private static ServiceController<NativeAudioPlayerService> service;
    private static int startId;

    private AndroidHost() {}

    /** Sets UnityPlayer.currentActivity and makes the service bindable; returns the service's controller. */
    public static ServiceController<NativeAudioPlayerService> start() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        UnityPlayer.currentActivity = activity;
        AacDecoderStandIn.register();
        Application application = RuntimeEnvironment.getApplication();
        service = Robolectric.buildService(NativeAudioPlayerService.class).create();
        // The playback looper runs only while run() idles it, never beside a task of the main
        // looper, so each run goes the same way.
        shadowOf(NativeAudioPlayerService.getPlayer().getPlaybackLooper()).pause();
        shadowOf(application).setComponentNameAndServiceForBindService(
            new ComponentName(application, NativeAudioPlayerService.class),
            service.get().onBind(new Intent(MediaBrowserServiceCompat.SERVICE_INTERFACE)));
        return service;
    }

    /** Destroys the service, as Android does once nothing holds it. */
    public static void stop() {
        if (service != null) {
            // The player's release waits for its playback looper.
            shadowOf(NativeAudioPlayerService.getPlayer().getPlaybackLooper()).unPause();
            service.destroy();
            service = null;
        }
        UnityPlayer.currentActivity = null;
    }

    /**
     * Runs the main looper and the player's playback looper for the given real time. Robolectric's
     * clock moves in step with the real clock, which the player's audio position follows.
     */
    public static void run(long millis) {
        runUntil(() -> false, millis);
    }

    /** Runs the loopers as run does until done holds or the time is up; tells whether done holds. */
    public static boolean runUntil(BooleanSupplier done, long timeoutMillis) {
        long last = System.nanoTime();
        long end = last + timeoutMillis * 1_000_000L;
        while (true) {
            long now = System.nanoTime();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofNanos(now - last));
            last = now;
            Intent started;
            while (service != null && (started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
                service.withIntent(started).startCommand(0, ++startId);
            }
            if (NativeAudioPlayerService.hasInstance()) {
                shadowOf(NativeAudioPlayerService.getPlayer().getPlaybackLooper()).idle();
                shadowOf(Looper.getMainLooper()).idle();
            }
            if (done.getAsBoolean()) return true;
            if (now >= end) return false;
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return false;
            }
        }
    }
}
