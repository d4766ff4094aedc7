package androidhost;

import android.content.Intent;
import android.media.MediaMetadata;
import android.media.session.ISession;
import android.media.session.ISessionCallback;
import android.media.session.ISessionController;
import android.media.session.ISessionControllerCallback;
import android.media.session.MediaController;
import android.media.session.MediaSession;
import android.media.session.MediaSessionManager;
import android.media.session.PlaybackState;
import android.os.Binder;
import android.os.Bundle;
import android.os.IInterface;
import android.os.Process;
import android.view.KeyEvent;

import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaSessionManager;

/**
 * Stand-in for Android's media session service, which Robolectric does not have. A session made
 * through MediaSessionManager lives in this process: its controller hands transport calls and media
 * buttons to the session's callback, and the session's metadata and playback state to the
 * controllers and their registered callbacks. Registered in robolectric.properties.
 */
@Implements(MediaSessionManager.class)
public class MediaSessionServiceStandIn extends ShadowMediaSessionManager {

    @Implementation
    protected ISession createSession(MediaSession.CallbackStub callback, String tag, Bundle sessionInfo) {
        return new Session(callback).session;
    }

    /**
     * Lets the framework's MediaController call the session through its binder, in place of
     * Robolectric's ShadowMediaController, which answers from fields of its own.
     */
    @Implements(MediaController.class)
    public static class Controller {}

    private interface Calls {
        Object call(Method method, Object[] args) throws Exception;
    }

    private static final class Session {
        private final String packageName = RuntimeEnvironment.getApplication().getPackageName();
        private final ISessionCallback callback;
        private final List<ISessionControllerCallback> listeners = new CopyOnWriteArrayList<>();
        private MediaMetadata metadata;
        private PlaybackState state;
        private final ISessionController controller = binder(ISessionController.class, this::onController);
        final ISession session = binder(ISession.class, this::onSession);

        Session(ISessionCallback callback) {
            this.callback = callback;
        }

        private Object onSession(Method method, Object[] args) throws Exception {
            switch (method.getName()) {
                case "getController":
                    return controller;
                case "getBinderForSetQueue":
                    return new Binder();
                case "setMetadata":
                    metadata = (MediaMetadata) args[0];
                    for (ISessionControllerCallback listener : listeners) listener.onMetadataChanged(metadata);
                    return null;
                case "setPlaybackState":
                    state = (PlaybackState) args[0];
                    for (ISessionControllerCallback listener : listeners) listener.onPlaybackStateChanged(state);
                    return null;
                case "destroySession":
                    for (ISessionControllerCallback listener : listeners) listener.onSessionDestroyed();
                    listeners.clear();
                    return null;
                default:
                    // Calls not named above, such as setActive or setFlags, are not recorded and
                    // answer false, zero or null, whereas Android's session service keeps them as
                    // session state.
                    return defaultValue(method);
            }
        }

        private Object onController(Method method, Object[] args) throws Exception {
            switch (method.getName()) {
                case "registerCallback":
                    // Registering the same callback twice adds it twice here, so it hears each
                    // change twice; Android's service keeps one entry per callback binder.
                    listeners.add((ISessionControllerCallback) args[1]);
                    return null;
                case "unregisterCallback":
                    listeners.removeIf(l -> l.asBinder() == ((ISessionControllerCallback) args[0]).asBinder());
                    return null;
                case "getMetadata":
                    return metadata;
                case "getPlaybackState":
                    return state;
                case "getPackageName":
                    return packageName;
                case "sendMediaButton":
                    // Here and in forwardToCallback the pid and uid handed to the session's
                    // callback are this process's own, whereas Android's service reports those of
                    // the controller that made the call.
                    callback.onMediaButtonFromController(args[0].toString(), Process.myPid(), Process.myUid(),
                        new Intent(Intent.ACTION_MEDIA_BUTTON).putExtra(Intent.EXTRA_KEY_EVENT, (KeyEvent) args[1]));
                    return true;
                default:
                    return forwardToCallback(method, args);
            }
        }

        /** play(pkg) becomes onPlay(pkg, pid, uid), seekTo(pkg, pos) onSeekTo(pkg, pid, uid, pos), and so on. */
        private Object forwardToCallback(Method method, Object[] args) throws Exception {
            String name = "on" + Character.toUpperCase(method.getName().charAt(0)) + method.getName().substring(1);
            for (Method target : ISessionCallback.class.getMethods()) {
                if (target.getName().equals(name) && args != null && target.getParameterCount() == args.length + 2) {
                    Object[] forwarded = new Object[args.length + 2];
                    forwarded[0] = args[0];
                    forwarded[1] = Process.myPid();
                    forwarded[2] = Process.myUid();
                    System.arraycopy(args, 1, forwarded, 3, args.length - 1);
                    return target.invoke(callback, forwarded);
                }
            }
            return defaultValue(method);
        }
    }

    /** An in-process binder whose interface answers through calls. */
    private static <T extends IInterface> T binder(Class<T> type, Calls calls) {
        Binder binder = new Binder();
        T proxy = type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, (self, method, args) -> {
            if (method.getName().equals("asBinder")) return binder;
            if (method.getDeclaringClass() == Object.class) return method.invoke(binder, args);
            return calls.call(method, args);
        }));
        binder.attachInterface(proxy, type.getName());
        return proxy;
    }

    private static Object defaultValue(Method method) {
        Class<?> type = method.getReturnType();
        if (type == boolean.class) return false;
        if (type == long.class) return 0L;
        if (type == int.class) return 0;
        if (type == float.class) return 0f;
        return null;
    }
}
