/*
 * Stands behind every SDK listener the bridge makes: each call goes to OpenImBridge.sessionListener
 * as (method name, args), with the listener's id first when it has one. Some events also need
 * native work that nothing else does: a connect success stamps NotificationChannelSetup.connectedAt,
 * a new message may be a call invite, and a kick or an expired token ends the session here,
 * recording the reason as pendingEnd when no page is attached to hear it.
 */
package app.bridge;

import android.content.Context;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;

import org.json.JSONException;
import org.json.JSONObject;

import handlers.EventHandler;

public final class ListenerProxy implements InvocationHandler {
    private final Class<?> listenerClass;
    private final String listenerId;

    public ListenerProxy(Class<?> listenerClass, String listenerId) {
        this.listenerClass = listenerClass;
        this.listenerId = listenerId;
    }

    @Override
    public Object invoke(Object proxy, Method method, Object[] args) {
        Object[] a = args == null ? new Object[0] : args;
        String name = method.getName();
        if (method.getDeclaringClass() == Object.class) {
            if (name.equals("equals")) return proxy == a[0];
            if (name.equals("hashCode")) return System.identityHashCode(proxy);
            return listenerClass.getSimpleName() + "(" + listenerId + ")";
        }
        Context ctx = OpenImBridge.appContext;
        switch (name) {
            case "onConnectSuccess":
                NotificationChannelSetup.connectedAt = System.currentTimeMillis();
                break;
            case "onRecvNewMessage":
                try {
                    CallInviteNotifier.handleInvite(ctx, new JSONObject((String) a[0]), OpenImBridge.currentUserId);
                } catch (JSONException ignored) {
                }
                break;
            case "onKickedOffline":
            case "onUserTokenExpired":
                if (OpenImBridge.sessionListener == null) {
                    ctx.getSharedPreferences("fz_native_im", Context.MODE_PRIVATE).edit()
                            .putString("pendingEnd", name).apply();
                }
                OpenImBridge.logout(OpenImBridge.currentUserId, false);
                break;
            default:
                break;
        }
        emit(listenerId, name, a);
        return null;
    }

    /** Hands an event to the attached page, the listener id (when set) before its arguments. */
    public static void emit(String listenerId, String method, Object[] args) {
        EventHandler handler = OpenImBridge.sessionListener;
        if (handler == null) return;
        if (listenerId != null) {
            Object[] withId = new Object[args.length + 1];
            withId[0] = listenerId;
            System.arraycopy(args, 0, withId, 1, args.length);
            args = withId;
        }
        handler.onEvent(method, args);
    }
}
