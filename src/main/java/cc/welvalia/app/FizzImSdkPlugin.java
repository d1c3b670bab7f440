/*
 * Bridges a Capacitor web layer to a native IM layer through OpenImBridge: invoke hands every SDK
 * call to a background executor, and attach registers forwardEvent so native callbacks return to
 * the web layer as "im" events. The web side can also upload a file as base64 chunks through
 * stageFileOpen, stageFileAppend and stageFileClose, which return a local path in the cache's
 * fz-stage directory. The staged map, keyed by a random UUID, is the state these three calls
 * share. A main-looper timer, started in load and stopped in handleOnDestroy, deletes leftover
 * temporary files older than a day.
 */
package cc.welvalia.app;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import app.bridge.StagedFile;
import app.bridge.CompatUiHelper;
import app.bridge.BootTrace;
import app.bridge.OpenImBridge;
import app.bridge.OpenImFileNames;
import app.bridge.PluginResultCallback;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;

/**
 * IM 插件：invoke({method, args, progressKey?}) 为单一出入口；attach 时消费 pendingEnd；
 * stageFile* 将前端分块传来的文件暂存为本地路径。
 */
@CapacitorPlugin(name = "FizzImSdk")
public class FizzImSdkPlugin extends Plugin {

    private static final long SWEEP_INTERVAL_MS = 30 * 60 * 1000L;   // 暂存清扫周期

    /**
     * The sweep's disk work runs on the main looper, so it shares the UI thread.
     */
    private final Handler sweepTimer = new Handler(Looper.getMainLooper());
    // 清扫过期临时文件后按周期重新排程
    private final Runnable sweepTick = () -> {
        sweepStageDir();
        sweepTimer.postDelayed(this.sweepTick, SWEEP_INTERVAL_MS);
    };

    // ============================== 分块暂存 ==============================

    /** 单个暂存分块上限（1 MiB）。 */
    private static final int STAGE_MAX_CHUNK = 1 << 20;

    /** 单个暂存文件上限（2 GiB）。 */
    private static final long STAGE_MAX_BYTES = 2L << 30;

    /** 同时暂存文件数上限。 */
    private static final int STAGE_MAX_OPEN = 16;

    /** 在写暂存文件：id → [文件, 已写字节]。 */
    private final Map<String, StagedFile> staged = new ConcurrentHashMap<>();

    /** 核销 staged 登记并删盘。 */
    private void discard(String id) {
        // A null id is handled before the lookup because ConcurrentHashMap rejects null keys; an
        // unknown id yields null, so discarding twice does nothing.
        StagedFile e = id == null ? null : staged.remove(id);
        if (e != null) e.file.delete();
    }

    /** 将原生侧回调以 notifyListeners("im", {m, a}) 转发给 Web 层。 */
    private void forwardEvent(String method, Object[] args) {
        JSObject body = new JSObject();
        body.put("m", method);
        JSArray arr = new JSArray();
        // Arguments keep their original order, so the web side reads them by index from "a".
        for (Object a : args) arr.put(a);
        body.put("a", arr);
        notifyListeners("im", body);
    }

    /** 扩展名白名单。取末段点后小写、≤10、[a-z0-9]+；无/不合 → ""。 */
    public static String safeExt(String name) {
        if (name == null) return "";
        int dot = name.lastIndexOf('.');
        if (dot < 0 || dot == name.length() - 1) return "";
        String e = name.substring(dot + 1).toLowerCase(Locale.ROOT);
        // Only the last segment counts: "a.tar.GZ" gives ".gz", "x.jp-g" gives "" because of the
        // hyphen, and an eleven-character extension also gives "".
        return (e.length() <= 10 && e.matches("[a-z0-9]+")) ? "." + e : "";
    }

    /** fz-stage 目录（不存在则创建）。 */
    private File stageDir() {
        File d = new File(getContext().getCacheDir(), "fz-stage");
        d.mkdirs();
        return d;
    }

    private void sweepStageDir() {
        File cache = getContext().getCacheDir();
        File filesDir = getContext().getFilesDir();
        // The cutoff is 86,400,000 ms before now, compared against each file's last-modified time.
        long cutoff = System.currentTimeMillis() - 24 * 60 * 60 * 1000L;
        // 缓存目录下的两个临时目录：删除 24h 前的文件
        File[] staleDirs = new File[] { new File(cache, "fz-stage"), new File(cache, "fz-capture") };
        for (File dir : staleDirs) {
            File[] files = dir.listFiles();
            // listFiles returns null when the directory does not exist yet, for example before any
            // file has been staged.
            if (files == null) continue;
            for (File f : files) {
                // Only plain files directly inside the directory are deleted; subdirectories are
                // left alone.
                if (f.isFile() && f.lastModified() < cutoff) f.delete();
            }
        }
        // filesDir 为持久目录，故只清扫名称匹配且 24h 前的文件
        File[] saves = filesDir.listFiles();
        if (saves == null) return;
        for (File f : saves) {
            if (f.isFile() && OpenImFileNames.SAVED_NAME.matcher(f.getName()).matches() && f.lastModified() < cutoff) f.delete();
        }
    }

    @PluginMethod
    public void attach(PluginCall call) {
        // Replaces any earlier listener, so the most recently attached plugin instance receives
        // all native callbacks.
        OpenImBridge.sessionListener = this::forwardEvent;
        BootTrace.markNow("native:im-bridge-attached");

        // 一次性消费上次记录的会话结束原因（读后即删），非空才发一条 sessionEnd 并携上它
        String pending = null;
        Context ctx = OpenImBridge.appContext;
        if (ctx != null) {
            SharedPreferences sp = ctx.getSharedPreferences("fz_native_im", Context.MODE_PRIVATE);
            pending = sp.getString("pendingEnd", null);
            // The stored value is removed before the event is sent, so the reason is delivered at
            // most once even if the web layer attaches again.
            if (pending != null) sp.edit().remove("pendingEnd").apply();
        }
        if (pending != null) {
            JSObject extra = new JSObject();
            extra.put("reason", pending);
            // The true flag asks Capacitor to retain the event for listeners that register later,
            // so a web layer that subscribes after attach still receives it.
            notifyListeners("sessionEnd", extra, true);
        }
        call.resolve();
    }

    @Override
    public void handleOnDestroy() {
        // Without this, the self-reposting Runnable would keep running on the main looper after
        // the plugin is gone.
        sweepTimer.removeCallbacks(sweepTick);
    }

    /** 唯一出入口。 */
    @PluginMethod
    public void invoke(PluginCall call) {
        final String method = call.getString("method", "");
        final JSArray args = call.getArray("args", new JSArray());
        final String progressKey = call.getString("progressKey", null);
        // The callback wraps the call so dispatch can resolve or reject it later from the executor
        // thread; this method returns without waiting.
        PluginResultCallback cb = new PluginResultCallback(call);
        // 在后台线程执行，避免阻塞调用线程
        OpenImBridge.executor.execute(
                () -> OpenImBridge.dispatch(method, args, cb, progressKey));
    }

    @Override
    public void load() {
        OpenImBridge.init(getContext());
        // The first sweep is posted right away rather than after 30 minutes, so leftovers from
        // earlier runs are cleared at startup.
        sweepTimer.post(sweepTick);
    }

    // ============================== 远程 Web runtime 切换 ==============================

    /**
     * 远程 SDK runtime 切换。规范化后的值写入 SharedPreferences（为 null 时移除），
     * 供下次冷启读取。返回 {current,next}。
     */
    @PluginMethod
    public void setRemoteRuntime(PluginCall call) {
        Context ctx = getContext();
        String value = CompatUiHelper.normalizeRuntimeName(call.getString("value", ""));
        SharedPreferences.Editor editor = ctx.getApplicationContext()
                .getSharedPreferences("fz_sdk_runtime", Context.MODE_PRIVATE)
                .edit();
        // When normalization returns null, the stored choice is cleared instead of storing an
        // empty string.
        if (value == null) editor.remove("remote");
        else editor.putString("remote", value);
        editor.apply();

        JSObject out = new JSObject();
        String cur = CompatUiHelper.runtimeName;
        // Both fields are always strings: a missing provider is reported as "native" and a cleared
        // next choice as "".
        out.put("current", cur != null ? cur : "native");
        out.put("next", value != null ? value : "");
        call.resolve(out);
    }

    // ============================== 分块暂存 ==============================

    /** 开分块暂存文件（fz-stage/<uuid><ext>，扩展名走白名单）。 */
    @PluginMethod
    public void stageFileOpen(PluginCall call) {
        // The limit counts only files that are open and not yet closed or discarded; closing
        // removes the entry even though the data stays on disk.
        if (staged.size() >= STAGE_MAX_OPEN) {
            call.reject("同时暂存的文件过多", "STAGE_BUSY"); return; }
        // The declared size is optional and is checked only when it arrives as a Long;
        // stageFileAppend enforces the same limit again for each chunk.
        Long size = (call.getData().opt("size") instanceof Long) ? (Long) call.getData().opt("size") : null;
        if (size != null && size > STAGE_MAX_BYTES) {
            call.reject("文件过大", "TOO_LARGE"); return; }
        String id = UUID.randomUUID().toString();
        // The file name comes from a random UUID, and only the whitelisted extension is taken from
        // the caller's name.
        File f = new File(stageDir(), id + safeExt(call.getString("name", null)));
        try {
            // A false return is treated like an I/O error, so an existing file is never reused.
            if (!f.createNewFile()) throw new IOException("exists");
        } catch (IOException e) {
            call.reject("无法创建暂存文件", "STAGE_IO"); return;
        }
        staged.put(id, new StagedFile(f));
        JSObject r = new JSObject();
        r.put("id", id);
        call.resolve(r);
    }

    /** 追加分块（≤1 MiB）。 */
    @PluginMethod
    public void stageFileAppend(PluginCall call) {
        StagedFile e = staged.get(call.getString("id", ""));
        if (e == null) {
            call.reject("暂存文件不存在", "STAGE_NOT_FOUND"); return; }
        byte[] bytes;
        try {
            // An empty data string decodes to zero bytes, which appends nothing but still
            // resolves.
            bytes = Base64.decode(call.getString("data", ""), Base64.DEFAULT);
        } catch (IllegalArgumentException ex) {
            call.reject("数据不是合法 base64", "STAGE_BAD_DATA"); return;
        }
        // bytesWritten holds the bytes written so far. Example: with 2,147,000,000 bytes written, a
        // 600,000-byte chunk would pass 2,147,483,648, so the whole staged file is dropped and
        // later appends for this id get STAGE_NOT_FOUND.
        if (bytes.length > STAGE_MAX_CHUNK || e.bytesWritten + bytes.length > STAGE_MAX_BYTES) {
            discard(call.getString("id", null));
            call.reject("文件过大", "TOO_LARGE"); return;
        }
        // The file is opened in append mode and closed after each chunk, so no handle stays open
        // between calls.
        try (FileOutputStream fos = new FileOutputStream(e.file, true)) {
            fos.write(bytes);
            // The counter advances only after a successful write, so it matches the file length
            // reported on close.
            e.bytesWritten += bytes.length;
            call.resolve();
        } catch (IOException ex) {
            // 写入失败（常见于盘满）：登记与盘上文件一并核销
            discard(call.getString("id", null));
            call.reject("写入暂存文件失败（存储空间不足？）", "STAGE_IO");
        }
    }

    /** 关闭暂存文件，返回 {path, size}。 */
    @PluginMethod
    public void stageFileClose(PluginCall call) {
        // Removing the entry ends staging for this id but leaves the file in place; the returned
        // path stays on disk until stageFileRelease or the daily sweep deletes it.
        StagedFile e = staged.remove(call.getString("id", ""));
        if (e == null) {
            call.reject("暂存文件不存在", "STAGE_NOT_FOUND"); return; }
        JSObject r = new JSObject();
        r.put("path", e.file.getAbsolutePath());
        r.put("size", e.bytesWritten);
        call.resolve(r);
    }

    /** 核销暂存文件（不存在也返回成功）。 */
    @PluginMethod
    public void stageFileDiscard(PluginCall call) {
        discard(call.getString("id", ""));
        call.resolve();
    }

    /** 删除给定路径中直接位于 fz-stage 目录下的文件。 */
    @PluginMethod
    public void stageFileRelease(PluginCall call) {
        JSONArray paths = call.getArray("paths", new JSArray());
        for (int i = 0; i < paths.length(); i++) {
            File stageRoot = new File(getContext().getCacheDir(), "fz-stage");
            String p = paths.optString(i, "");
            if (p == null || p.isEmpty()) continue;
            try {
                // Canonicalizing resolves ".." and symbolic links, so a path such as fz-stage/../x
                // resolves outside the stage root and is skipped.
                File f = new File(p).getCanonicalFile();
                // A file qualifies only if its parent is exactly the stage root; files in
                // subdirectories or anywhere else, and directories, are left untouched.
                if (stageRoot.getCanonicalFile().equals(f.getParentFile()) && f.isFile()) f.delete();
            } catch (IOException ignored) { /* 非法路径跳过 */ }
        }
        call.resolve();
    }

}
