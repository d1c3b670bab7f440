/*
 * Packages one deferred task as a Runnable so it can run on another thread. Each constructor
 * stores its arguments in the generic fields target, key, arg and extra and records a tag, and
 * run casts those fields back according to that tag. The tasks are: invoking a plugin method
 * through the bridge and keeping the call, copying a content URI into a capture file, sending a custom IM
 * message while a latch tracks completion, and dispatching named calls to OpenImBridge. The rest
 * forward to FizzFilePlugin and FizzUpdatePlugin helpers. Callers must pass the types
 * that the chosen tag expects, or run fails with a ClassCastException.
 */
package com.getcapacitor;

import android.content.Context;
import android.net.Uri;
import android.util.Log;

import capture.CaptureResultCallback;

import cc.welvalia.app.FizzFilePlugin;
import cc.welvalia.app.FizzUpdatePlugin;

import java.io.File;
import java.util.concurrent.CountDownLatch;

import messaging.SendCallback;

import app.bridge.LogoutCallback;
import support.CaptureEntry;
import app.bridge.CaptureSupport;
import app.bridge.OpenImBridge;
import app.bridge.PluginResultCallback;

import open_im_sdk.Open_im_sdk;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Runnable that keeps its arguments in fields; {@link #tag} selects the task.
 */
public final class DeferredTask implements Runnable {

    /**
     * Task tag: 0 and 2 to 5 select a case in run, and any other value reaches the default branch, such
     * as the 6 set by the update constructor.
     */
    public final int tag;
    public final Object target;
    public final Comparable key;
    public final Object arg;
    public final Object extra;

    /**
     * Stores the call in arg and the value in extra, which is how the default branch of run reads them
     * back.
     */
    public DeferredTask(FizzUpdatePlugin plugin, String name, PluginCall call, String value) {
        this.tag = 6;
        this.target = plugin;
        this.key = name;
        this.arg = call;
        this.extra = value;
    }

    /**
     * The caller picks the tag, so the argument types must match the case it selects. For example,
     * tag 2 needs a Context, a CaptureEntry, a Uri and a CaptureResultCallback.
     */
    public DeferredTask(Object target, Object extra, Comparable key, Object arg, int tag) {
        this.tag = tag;
        this.target = target;
        this.extra = extra;
        this.key = key;
        this.arg = arg;
    }

    /**
     * Same as the general constructor but typed with a String key and argument, which matches the
     * message-sending and bridge-dispatch cases.
     */
    public DeferredTask(String key, Object target, Object extra, String arg, int tag) {
        this.tag = tag;
        this.key = key;
        this.target = target;
        this.extra = extra;
        this.arg = arg;
    }

    /** Rethrows the given throwable unchanged, without wrapping it. */
    private static <T extends Throwable> RuntimeException sneakyThrow(final Throwable thrown) throws T {
        // The unchecked cast lets a checked throwable leave run, which cannot declare checked
        // exceptions. The return type exists only so callers can write throw sneakyThrow(...).
        throw (T) thrown;
    }

    @Override
    public final void run() {
        try {
            switch (this.tag) {
                case 0: {
                    Bridge bridge = (Bridge) this.target;
                    PluginHandle handle = (PluginHandle) this.extra;
                    String methodName = (String) this.key;
                    final PluginCall call = (PluginCall) this.arg;
                    try {
                        handle.invoke(methodName, call);
                        // save the call if it was succesful
                        if (call.isKeptAlive()) {
                            // A keep-alive call is stored in savedCalls under its callback id.
                            // Nothing is saved when the handle throws.
                            bridge.saveCall(call);
                        }
                    } catch (PluginLoadException | InvalidPluginMethodException ex) {
                        Logger.error("Unable to execute plugin method", ex);
                    } catch (Exception ex) {
                        Logger.error("Serious error executing plugin", ex);
                        throw new RuntimeException(ex);
                    }
                    return;
                }
                case 2: {
                    Context context = (Context) this.target;
                    CaptureEntry info = (CaptureEntry) this.extra;
                    Uri uri = (Uri) this.key;
                    CaptureResultCallback callback = (CaptureResultCallback) this.arg;
                    try {
                        // The flag passed when creating the file is true only when the entry's
                        // kind equals "video".
                        File out = CaptureSupport.createCaptureFile(
                                context, "video".equals(info.kind));
                        // URI -> 文件：流拷贝，不读进内存。
                        try (java.io.InputStream in =
                                     context.getContentResolver().openInputStream(uri);
                             java.io.OutputStream outStream =
                                     new java.io.FileOutputStream(out)) {
                            // openInputStream can return null. Turning that into an IOException
                            // routes it to the shared catch, which logs it and skips the callback.
                            if (in == null) {
                                throw new java.io.IOException("null stream");
                            }
                            byte[] buf = new byte[64 * 1024];
                            // Copies in 64 KiB chunks until read returns -1 at the end of the
                            // stream.
                            for (int n; (n = in.read(buf)) > 0; ) {
                                outStream.write(buf, 0, n);
                            }
                        }
                        // The resolver's MIME type takes precedence, and the original entry's
                        // mime is used only when the resolver reports none.
                        String mime = context.getContentResolver().getType(uri);
                        callback.onCaptured("restored.",
                                new CaptureEntry(
                                        info.kind,
                                        mime != null ? mime : info.mime,
                                        out.getAbsolutePath(),
                                        System.currentTimeMillis()));
                    } catch (Exception ex) {
                        Log.w("MediaCapture", "copy captured data failed: " + ex);
                    } finally {
                        // Runs on success and on every failure, so the pendingCopies counter drops by
                        // exactly one per task.
                        CaptureSupport.pendingCopies.decrementAndGet();
                    }
                    return;
                }
                case 3:
                    FizzFilePlugin.handleFile((FizzFilePlugin) this.target, (File) this.extra, (String) this.key, (PluginCall) this.arg);
                    return;
                case 4: {
                    String data = (String) this.key;
                    CountDownLatch latch = (CountDownLatch) this.target;
                    boolean[] result = (boolean[]) this.extra;
                    String receiverId = (String) this.arg;
                    try {
                        String message = Open_im_sdk.createCustomMessage("fz-call-decline", data,
                                        "", "");
                        JSONObject json = new JSONObject();
                        json.put("title", "You has a new message.");
                        json.put("desc", "You has a new message.");
                        json.put("ex", "");
                        json.put("iOSPushSound", "+1");
                        json.put("iOSBadgeCount", true);
                        // The SendCallback is handed the same latch and result array that the
                        // caller waits on.
                        Open_im_sdk.sendMessage(
                                new SendCallback(latch, result), "fz-call-decline", message, receiverId,
                                "", json.toString(), false);
                    } catch (Throwable t) {
                        // Any failure, including during message creation, counts the latch down so
                        // a waiting thread is released. The result array is left untouched on this
                        // path.
                        latch.countDown();
                    }
                    return;
                }
                case 5: {
                    String name = (String) this.key;
                    JSONArray args = (JSONArray) this.target;
                    PluginResultCallback callback = (PluginResultCallback) this.extra;
                    String sessionId = (String) this.arg;
                    try {
                        // Three names get dedicated handling. Every other name goes to callNative
                        // with its args and the session id.
                        switch (name) {
                            case "initSDK":
                                // A missing first argument defaults to an empty string and a
                                // missing second argument to "{}".
                                OpenImBridge.initSdk(
                                        args.optString(0, ""),
                                        args.optString(1, "{}"),
                                        callback);
                                break;
                            case "login":
                                OpenImBridge.login(
                                        args.optString(0, ""),
                                        args.optString(1, ""),
                                        args.optString(2, ""),
                                        callback);
                                break;
                            case "logout":
                                // 先取得 userId，再交给包装后的 callback。
                                String userId = OpenImBridge.currentUserId;
                                // The SDK is queried only when no user id is cached. A failure
                                // there is ignored, so LogoutCallback may receive null.
                                if (userId == null) {
                                    try {
                                        userId = Open_im_sdk.getLoginUserID();
                                    } catch (Throwable ignore) {
                                    }
                                }
                                // Unlike the default branch, logout passes a null session id
                                // instead of sessionId.
                                OpenImBridge.callNative(
                                        "logout",
                                        args,
                                        null,
                                        new LogoutCallback(userId, callback));
                                break;
                            default:
                                OpenImBridge.callNative(name, args, sessionId, callback);
                                break;
                        }
                    } catch (Throwable t) {
                        // Any throwable from dispatch is reported through the callback instead of
                        // escaping run.
                        callback.onError(10000, "native bridge: " + name + " " + t);
                    }
                    return;
                }
                default:
                    FizzUpdatePlugin.downloadUpdate((FizzUpdatePlugin) this.target, (String) this.key, (PluginCall) this.arg, (String) this.extra);
                    return;
            }
        } catch (Throwable outer) {
            // Rethrows whatever escaped a case without adding another wrapper, including the
            // RuntimeException built in case 0.
            throw sneakyThrow(outer);
        }
    }
}
