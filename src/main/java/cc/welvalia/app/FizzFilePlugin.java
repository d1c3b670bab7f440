/*
 * Downloads a chat attachment from an allow-listed HTTP(S) origin into app storage and hands it to
 * another app through a FileProvider view intent; it also reads and clears a stored share-capture
 * entry. openRemoteFile validates the request, then a background thread runs run, which either
 * reuses a cached copy or streams the body from open into a .part file, checks it, renames it and
 * posts openDownloadedFile to the UI thread. Progress goes out through notifyProgress. cancel sets
 * a per-id flag in a shared map, and the streaming loop consumes that flag. peekRestoredCapture
 * and ackRestoredCapture work on the same capture preferences: the first promotes and reports the
 * entry, the second drops it.
 */
package cc.welvalia.app;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.webkit.MimeTypeMap;

import androidx.core.content.FileProvider;

import com.getcapacitor.annotation.CapacitorPlugin;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.DeferredTask;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ConcurrentHashMap;

import capture.CapturePrefs;

import support.CancelledException;
import support.CaptureEntry;
import app.bridge.CaptureSupport;
import app.bridge.FileSafety;
import app.bridge.StatusException;
import support.UntrustedException;

/**
 * 聊天文件打开：从受信任来源下载服务端附件到应用目录，再经 [FileProvider]
 * 交给系统应用打开。
 *
 * 下载先落到 `.part`，校验长度后再改名；重定向逐跳重验白名单；设超时；
 * 按 URL 哈希子目录防同名文件覆盖；大文件流式下载带进度事件与可取消。
 * 另提供分享捕获（pending / restored）的读取与确认。
 */
@CapacitorPlugin(name = "FizzFile")
public class FizzFilePlugin extends Plugin {

    // 内置白名单（规范化后的来源）。
    private static final List<String> ALLOWED_ORIGINS;
    /**
     * Used both as the connect timeout and as the per-read timeout in open, so a stalled stream
     * fails after 30 seconds without data, not after 30 seconds in total.
     */
    private static final int TIMEOUT_MS = 30_000;
    /**
     * Hops 0 to 5 allow up to six requests, so at most five redirects are followed; a redirect on
     * the last hop ends in the too-many-redirects error.
     */
    private static final int MAX_REDIRECTS = 5;
    /**
     * 500 MiB, enforced twice: against the declared Content-Length in open, and against the
     * running byte count while streaming, because the declared length can be absent.
     */
    private static final long MAX_BYTES = 500L * 1024 * 1024;
    /**
     * With the 16 KiB read buffer, a progress event goes out about every fourth full read.
     */
    private static final long PROGRESS_STEP = 64L * 1024;

    /**
     * Cancel flags keyed by download id, written by cancel calls and consumed by download threads,
     * hence a concurrent map.
     */
    private final ConcurrentHashMap<String, Boolean> cancelled = new ConcurrentHashMap<>();

    static {
        // Each built-in origin is normalized the same way request URLs are, so the contains checks
        // compare like with like; entries that fail to normalize are dropped and duplicates are
        // skipped.
        ArrayList<String> list = new ArrayList<>();
        String[] origins = "https://api.app-host.example,https://minio.app-host.example,https://object.app-host.example"
            .split(",");
        for (String origin : origins) {
            String normalized = FileSafety.normalizeHttpOrigin(origin.trim());
            if (normalized != null && !list.contains(normalized)) list.add(normalized);
        }
        ALLOWED_ORIGINS = list;
    }

    /**
     * Checks the URL scheme, the origin allow-list and the executable extension on the calling
     * thread, and only then starts one download thread per request; the call is settled later from
     * that thread or from the UI thread.
     */
    @PluginMethod
    public void openRemoteFile(PluginCall call) {
        String id = call.getString("id", null);
        String url = call.getString("url", null);
        String fileName = null;
        if (url != null) {
            // A name that sanitizes to empty becomes file and skips the extension rewrite.
            fileName = FileSafety.sanitizeFileName(call.getString("fileName", null), "");
            if (fileName.isEmpty()) {
                fileName = "file";
            } else {
                // fileName 是可被篡改的显示字段；`/object/` 路径下按 URL 路径扩展名为准（防改名钓鱼）。
                fileName = applyExtensionFromUrlPath(url, fileName);
            }
        }
        if (id == null || url == null
            || !(url.startsWith("http://") || url.startsWith("https://"))) {
            call.reject("文件地址无效", "BAD_URL", (Exception) null);
            return;
        }
        String origin = FileSafety.normalizeHttpOrigin(url);
        if (origin == null || !ALLOWED_ORIGINS.contains(origin)) {
            call.reject("文件地址不在受信任的存储范围内", "UNTRUSTED", (Exception) null);
            return;
        }
        // Runs on the rewritten name, so under an /object/ path the real extension from the URL
        // decides whether the file is blocked, not the display name.
        if (FileSafety.hasExecutableExtension(fileName)) {
            call.reject("此类文件不支持在手机上打开", "BLOCKED", (Exception) null);
            return;
        }
        final String name = fileName;
        new Thread(() -> run(call, id, url, name), "remote-file").start();
    }

    @PluginMethod
    public void cancel(PluginCall call) {
        String id = call.getString("id", null);
        // This only sets a flag; the download loop sees it after its next read returns, so
        // cancellation waits for the next chunk or a read timeout.
        if (id != null) cancelled.put(id, Boolean.TRUE);
        call.resolve();
    }

    // ── 分享捕获：读取 restored 条目，确认后清除 ──

    @PluginMethod
    public void peekRestoredCapture(PluginCall call) {
        // Runs on its own thread because the body can sleep for up to 20 seconds.
        new Thread(() -> peekRestoredBody(call), "fz-capture-peek").start();
    }

    // 先等待计数器归零（最多 20 秒），再视情况把 pending 提升为 restored。
    private void peekRestoredBody(PluginCall call) {
        long deadline = System.currentTimeMillis() + 20_000;
        // Polls every 100 ms; an interrupt ends the wait early, and the promotion below still
        // runs.
        while (CaptureSupport.pendingCopies.get() > 0 && System.currentTimeMillis() < deadline) {
            try { Thread.sleep(100); } catch (InterruptedException e) { break; }
        }
        // pending 条目未过期（24 小时内）、文件非空且距最后修改已满 3 秒时，才提升为 restored。
        Context ctx = getContext();
        CapturePrefs prefs = CaptureSupport.getCapturePrefs(ctx);
        {
            CaptureEntry pendingEntry = prefs.find("pending.");
            if (pendingEntry != null) {
                File pendingFile = new File(pendingEntry.path);
                long checkedAt = System.currentTimeMillis();
                // A missing file counts as size 0 and is never promoted; its lastModified of 0
                // would give a huge age, but the size test already rules it out.
                long size = pendingFile.isFile() ? pendingFile.length() : 0;
                long age = checkedAt - pendingFile.lastModified();
                // 再次读取 pending 条目
                CaptureEntry reread = prefs.find("pending.");
                // Example: a pending file last written 2 seconds ago stays pending and is not
                // reported; a later call past the 3-second mark promotes it, storing it under
                // restored before removing pending.
                if (reread != null && checkedAt - reread.time <= 86_400_000L && size > 0 && age >= 3000) {
                    prefs.store("restored.", reread);
                    prefs.remove("pending.");
                    CaptureSupport.traceLog(ctx, "promote pending -> " + pendingFile.getName());
                }
            }
        }
        // 重新读取（搬运后），过期的 restored 条目直接清除
        prefs = CaptureSupport.getCapturePrefs(getContext());
        long now = System.currentTimeMillis();
        CaptureEntry restoredEntry = prefs.find("restored.");
        // Entries older than 24 hours are removed here; an entry whose file is missing or empty is
        // kept but not reported.
        if (restoredEntry != null && now - restoredEntry.time > 86_400_000L) {
            prefs.remove("restored.");
            restoredEntry = null;
        }
        JSObject data = new JSObject();
        // When there is nothing to report, the call resolves with an empty object, so callers test
        // for path instead of expecting an error.
        if (restoredEntry != null) {
            File file = new File(restoredEntry.path);
            if (file.isFile() && file.length() > 0) {
                data.put("kind", restoredEntry.kind);
                data.put("mime", restoredEntry.mime);
                data.put("path", restoredEntry.path);
                data.put("name", file.getName());
                data.put("size", file.length());
            }
        }
        CaptureSupport.traceLog(getContext(),
            "peekRestored -> " + (data.has("path") ? data.getString("path") : "none"));
        call.resolve(data);
    }

    /**
     * Always drops the restored entry, expired or not; the file is deleted only when the entry was
     * still live.
     */
    @PluginMethod
    public void ackRestoredCapture(PluginCall call) {
        // 清除 restored 条目；文件仅在位于缓存 fz-capture 目录下时才删除
        CapturePrefs prefs = CaptureSupport.getCapturePrefs(getContext());
        long now = System.currentTimeMillis();
        CaptureEntry entry = prefs.find("restored.");
        if (entry != null && now - entry.time > 86_400_000L) {
            prefs.remove("restored.");
            entry = null;
        }
        prefs.remove("restored.");
        if (entry != null) {
            try {
                // Canonical paths resolve symbolic links and .. segments before the comparison;
                // only a file directly inside cache/fz-capture matches, not one in a subfolder,
                // and resolution errors are ignored.
                File file = new File(entry.path).getCanonicalFile();
                File root = new File(getContext().getCacheDir(), "fz-capture").getCanonicalFile();
                if (file.getParentFile() != null && file.getParentFile().equals(root)) file.delete();
            } catch (IOException ignored) { }
        }
        call.resolve();
    }

    // 用 `/object/` URL 路径的真实扩展名重定落盘名，使保存/打开均以该扩展名为准。
    // 取到非空扩展名时替换显示名的扩展名；解析不出则原样返回。
    private static String applyExtensionFromUrlPath(String url, String displayName) {
        String ext = null;
        try {
            // A malformed URL throws here and leaves ext null, so the display name is returned
            // unchanged.
            String path = new URI(url).getPath();
            if (path != null && path.startsWith("/object/")) {
                // The last path segment is the stored object name; outside /object/ ext stays null
                // and the display name passes through.
                String seg = path.substring(path.lastIndexOf('/') + 1);
                ext = FileSafety.splitExtension(seg)[1];
            }
        } catch (Exception ignored) {
            // 解析失败不抛错
        }
        if (ext == null) return displayName;
        String[] parts = FileSafety.splitExtension(displayName);
        // The comparison ignores case, so a display name ending in .PDF over a pdf object keeps
        // its own spelling.
        if (parts[1].equalsIgnoreCase(ext)) return displayName; // 显示扩展名已与真实一致，放行
        if (ext.isEmpty()) return parts[0].isEmpty() ? "file" : parts[0]; // 路径无扩展名，只保留主体
        // 扩展名同样做文件名安全处理，[base][realExt] 上限 200 字节
        String safeWithDot = FileSafety.sanitizeFileName("x" + ext, "");
        String realExt = safeWithDot.isEmpty() ? "" : safeWithDot.substring(1);
        if (realExt.isEmpty()) return parts[0].isEmpty() ? "file" : parts[0];
        String base = parts[0];
        byte[] utf8 = base.concat(realExt).getBytes(StandardCharsets.UTF_8);
        if (utf8.length > 200) {
            // 按 codePoint 边界从后逐字符截断，避免切开 UTF-16 代理对。
            int[] cps = base.codePoints().toArray();
            int endCp = cps.length;
            while (endCp > 0) {
                String trimmed = new String(cps, 0, endCp) + realExt;
                if (trimmed.getBytes(StandardCharsets.UTF_8).length <= 200) break;
                endCp--;
            }
            // Spaces and dots left trailing by the cut are stripped; an empty result falls back to
            // file below.
            base = new String(cps, 0, endCp).replaceAll("[ .]+$", "");
        }
        if (base.isEmpty()) base = "file";
        return base + realExt;
    }

    private void run(PluginCall call, String id, String url, String fileName) {
        // The app-specific external Downloads folder is preferred; cache/downloads is used when
        // external storage is unavailable.
        File base = getContext().getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
        if (base == null) base = new File(getContext().getCacheDir(), "downloads");
        if (!base.exists() && !base.mkdirs()) {
            call.reject("无法创建下载目录", "DOWNLOAD_FAILED", (Exception) null);
            return;
        }

        String safeName = FileSafety.sanitizeFileName(fileName, "file");
        // 按 URL 哈希分目录，防止不同 URL 同名覆盖。
        String urlHash = Integer.toHexString(url.hashCode());
        File hashDir = new File(base, urlHash);
        if (!hashDir.exists() && !hashDir.mkdirs()) {
            call.reject("无法创建下载目录", "DOWNLOAD_FAILED", (Exception) null);
            return;
        }
        File target = new File(hashDir, safeName);
        // 先写到 .part，校验成功后再改名 —— 失败/中断不会留下半截文件。
        File tmp = new File(hashDir, target.getName() + ".part");

        HttpURLConnection connection = null;
        try {
            // 已有完整缓存：直接复用，不再重新下载。
            if (target.exists() && target.length() != 0) {
                notifyProgress(id, target.length(), target.length());
            } else {
                connection = open(url);
                // Is -1 when the server declares no length; notifyProgress reports that as 0.
                long total = connection.getContentLengthLong();
                long written = 0;
                try (InputStream in = connection.getInputStream();
                     OutputStream out = new FileOutputStream(tmp)) {
                    byte[] buffer = new byte[16 * 1024];
                    long lastNotified = 0;
                    // 首个事件；总大小未知时报 0/0。
                    notifyProgress(id, 0, total);
                    int n;
                    while ((n = in.read(buffer)) != -1) {
                        // remove both tests and consumes the flag in one step.
                        if (cancelled.remove(id) != null) {
                            throw new CancelledException();
                        }
                        written += n;
                        // Counted before the write, so the chunk that crosses the limit never
                        // reaches disk.
                        if (written > MAX_BYTES) {
                            throw new IllegalStateException("too large");
                        }
                        out.write(buffer, 0, n);
                        if (written - lastNotified >= PROGRESS_STEP) {
                            lastNotified = written;
                            notifyProgress(id, written, total);
                        }
                    }
                }
                // These checks run after try-with-resources has closed both streams, so the .part
                // file is complete before it is renamed.
                if (written == 0) {
                    throw new IllegalStateException("empty");
                }
                // 声明长度校验（声明 >0 且不一致 = 截断）；声明未知则放过。
                if (total > 0 && written != total) {
                    throw new IllegalStateException("truncated");
                }
                // renameTo signals failure by returning false, not by throwing.
                if (!tmp.renameTo(target)) {
                    throw new IllegalStateException("rename failed");
                }
                // The final event sets total to the written count, even when the size was never
                // declared.
                notifyProgress(id, written, written);
            }

            // The type comes from the file name, not from the server's Content-Type.
            String mime = mimeOf(safeName);
            // 可执行文件（扩展名或 MIME 命中）不交给系统打开。
            if (FileSafety.hasExecutableExtension(target.getName())
                || FileSafety.isExecutableMimeType(mime)) {
                target.delete();
                call.reject("此类文件不支持在手机上打开", "BLOCKED", (Exception) null);
                return;
            }
            // The viewer is started on the UI thread, and the call is settled there.
            getActivity().runOnUiThread(new DeferredTask(this, target, mime, call, 3));
        } catch (CancelledException e) {
            tmp.delete();
            call.reject("已取消", "CANCELLED", (Exception) null);
        } catch (UntrustedException e) {
            tmp.delete();
            call.reject("文件地址不在受信任的存储范围内", "UNTRUSTED", (Exception) null);
        } catch (SocketTimeoutException e) {
            tmp.delete();
            call.reject("下载超时，请检查网络后重试", "TIMEOUT", (Exception) null);
        } catch (StatusException e) {
            tmp.delete();
            call.reject("下载失败：HTTP " + e.code, "HTTP", (Exception) null);
        } catch (Exception e) {
            tmp.delete();
            call.reject("下载失败：" + e.getMessage(), "DOWNLOAD_FAILED", (Exception) null);
        } finally {
            // Clears a cancel that arrived after the last read, so it cannot abort a later
            // download that reuses the id.
            cancelled.remove(id);
            if (connection != null) connection.disconnect();
        }
    }

    /** 手动跟随重定向（逐跳重验白名单），返回已发起但未读 body 的连接。 */
    private HttpURLConnection open(String url) throws IOException, StatusException, UntrustedException {
        String current = url;
        for (int hop = 0; hop <= MAX_REDIRECTS; hop++) {
            // Automatic redirects are off, so every hop's target is checked against the allow-list
            // before it is contacted.
            HttpURLConnection c = (HttpURLConnection) new URL(current).openConnection();
            c.setConnectTimeout(TIMEOUT_MS);
            c.setReadTimeout(TIMEOUT_MS);
            c.setInstanceFollowRedirects(false);

            int code = c.getResponseCode();
            if (code >= 300 && code < 400) {
                String location = c.getHeaderField("Location");
                c.disconnect();
                if (location == null) throw new IllegalStateException("redirect without Location");
                // A relative Location is resolved against the current URL, so a path-only value
                // keeps the current scheme and host.
                URL next = new URL(new URL(current), location);
                String nextStr = next.toString();
                current = nextStr;
                String origin = FileSafety.normalizeHttpOrigin(nextStr);
                if (origin == null || !ALLOWED_ORIGINS.contains(origin)) {
                    throw new UntrustedException();
                }
                continue;
            }
            // Only 200 is accepted; codes such as 206 fall through to StatusException, just as 4xx
            // and 5xx do.
            if (code == HttpURLConnection.HTTP_OK) {
                long total = c.getContentLengthLong();
                if (total > MAX_BYTES) {
                    c.disconnect();
                    throw new IllegalStateException("too large");
                }
                // The connection is returned open; run reads the body and disconnects it in its
                // finally block.
                return c;
            }
            c.disconnect();
            throw new StatusException(code);
        }
        throw new IllegalStateException("too many redirects");
    }

    private static String mimeOf(String fileName) {
        // 空格替换为下划线后再取扩展名，避免含空格的文件名识别失败。
        String encoded = fileName.replace(" ", "_");
        String extension = MimeTypeMap.getFileExtensionFromUrl(encoded);
        if (extension == null || extension.isEmpty()) {
            // 回退：从文件名最后一个点之后直接提取扩展名。
            int dot = fileName.lastIndexOf('.');
            extension = dot >= 0 ? fileName.substring(dot + 1) : "";
        }
        String mime = MimeTypeMap.getSingleton().getMimeTypeFromExtension(
            extension.toLowerCase(Locale.ROOT)
        );
        return mime != null ? mime : "*/*";
    }

    /** The UI-thread task of run (DeferredTask case 3). */
    public static void handleFile(FizzFilePlugin plugin, File target, String mime, PluginCall call) {
        plugin.openDownloadedFile(target, mime, call);
    }

    /** 经 FileProvider 把已下载文件交给系统应用打开，并返回本地路径。 */
    private void openDownloadedFile(File target, String mime, PluginCall call) {
        try {
            // The authority must match a FileProvider configured for the app and covering this
            // path, otherwise getUriForFile throws and the call fails with DOWNLOAD_FAILED.
            Uri uri = FileProvider.getUriForFile(getContext(),
                getContext().getPackageName() + ".fileprovider",
                target);
            Intent intent = new Intent(Intent.ACTION_VIEW)
                .setDataAndType(uri, mime)
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_ACTIVITY_NEW_TASK);
            getContext().startActivity(intent);
            JSObject result = new JSObject();
            // 返回本地路径。
            result.put("path", target.getAbsolutePath());
            call.resolve(result);
        } catch (ActivityNotFoundException e) {
            call.reject("没有可打开此文件的应用", "NO_APP", (Exception) null);
        } catch (Exception e) {
            call.reject("打开文件失败：" + e.getMessage(), "DOWNLOAD_FAILED", (Exception) null);
        }
    }

    /**
     * Sends id, loaded and total to progress listeners, with a negative total reported as 0.
     */
    private void notifyProgress(String id, long received, long total) {
        JSObject data = new JSObject();
        data.put("id", id); data.put("loaded", received); data.put("total", Math.max(total, 0L));
        notifyListeners("progress", data);
    }

}
