/*
 * Saves a chat image or video into the device's shared media collection, taking the bytes either
 * from a base64 string in the call or by downloading an http(s) URL. The two plugin methods check
 * legacy storage permission below Android 10, then doSave picks the source and moves the blocking
 * work to a new thread, where save works out the MIME type and extension, inserts a MediaStore
 * row, streams the bytes into it and publishes it. The video flag is carried through every step
 * and selects the size cap, MIME set, extension, collection and folder. Every failure after the
 * insert deletes the row before rejecting.
 */
package cc.welvalia.app;

import android.Manifest;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;

import app.bridge.FileSafety;
import app.bridge.MediaStoreTask;
import app.bridge.TooLargeException;

import com.getcapacitor.JSObject;
import com.getcapacitor.PermissionState;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;
import com.getcapacitor.annotation.PermissionCallback;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;

/**
 * 把聊天里的图片 / 视频直接保存到系统相册（Android），经 MediaStore insert 落盘。
 *
 * <p>图片：{@link #saveImage}。视频：{@link #saveVideo} —— 同机制，MIME/目录
 * 换成 video/* + Movies/WelvaLia，复用同一套 url/data 双来源与原子落盘。
 * 支持两种来源：
 * <ul>
 *   <li>JS 传 base64（{@code data}），零额外网络请求</li>
 *   <li>JS 传 url（{@code url}），插件自己下载</li>
 * </ul>
 *
 * <p>Android <= 9（API 28）需 WRITE_EXTERNAL_STORAGE：未授权时先请求权限，
 * 授权后在回调里再保存。
 */
@CapacitorPlugin(
    name = "FizzMediaStore",
    permissions = {
        @Permission(alias = "legacyStorage",
            strings = { Manifest.permission.WRITE_EXTERNAL_STORAGE })
    }
)
public class FizzMediaStorePlugin extends Plugin {

    // Used as both the connect and the read timeout on every redirect hop, so a stalled server
    // surfaces as SocketTimeoutException, which save reports as TIMEOUT.
    private static final int TIMEOUT_MS = 30_000;
    // open makes at most MAX_REDIRECTS + 1 requests, the original plus five redirects; a sixth
    // redirect fails with "too many redirects".
    private static final int MAX_REDIRECTS = 5;
    /** 单张图片硬上限 50MB，超了不存。 */
    private static final long MAX_BYTES = 50L * 1024 * 1024;
    /** 单段视频硬上限 200MB，超了不存。 */
    private static final long MAX_VIDEO_BYTES = 200L * 1024 * 1024;

    // Below API 29 the write permission must already be granted; otherwise the call is parked and
    // resumed in legacyStoragePerm. From Q on there is no permission check at all.
    @PluginMethod
    public void saveImage(PluginCall call) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q
            && getPermissionState("legacyStorage") != PermissionState.GRANTED) {
            requestPermissionForAlias("legacyStorage", call, "legacyStoragePerm");
            return;
        }
        doSave(call, false);
    }

    /** 保存视频到系统相册 Movies/WelvaLia（入参 url 或 data base64，逻辑复用图片） */
    @PluginMethod
    public void saveVideo(PluginCall call) {
        // Same gate as saveImage, but it resumes through a separate callback because the callback
        // receives only the call, and that is how the video flag survives the permission dialog.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q
            && getPermissionState("legacyStorage") != PermissionState.GRANTED) {
            requestPermissionForAlias("legacyStorage", call, "legacyStoragePermVideo");
            return;
        }
        doSave(call, true);
    }

    private void doSave(PluginCall call, boolean video) {
        String url = call.getString("url");
        String fileName = call.getString("fileName");
        // 数据来源二选一：传 base64（data）时直接解码，否则传 url 由插件下载。
        String data = call.getString("data");
        if (data != null && !data.isEmpty()) {
            // base64 已在内存，解码+落盘放 IO 线程
            new Thread(new MediaStoreTask(this, call, data, fileName, video, 1), "fizz-mediastore").start();
            return;
        }
        if (url == null || (!url.startsWith("http://") && !url.startsWith("https://"))) {
            call.reject(video ? "视频地址无效" : "图片地址无效", "BAD_URL");
            return;
        }
        // 下载 + 写 ContentResolver 都是阻塞调用，放 IO 线程
        new Thread(new MediaStoreTask(this, call, url, fileName, video, MediaStoreTask.ACTION_FROM_URL),
                "fizz-mediastore").start();
    }

    /** data（base64）来源：无下载，解码后复用 save(data=) 落盘；MIME 由 JS 传 mimeType */
    public static void saveFromData(FizzMediaStorePlugin plugin, PluginCall call, String data, String fileName,
                                    boolean video) {
        // mimeType is read only on this path; a missing or unrecognised value falls back to
        // image/jpeg or video/mp4 in the normalizers.
        plugin.save(call, null, data, call.getString("mimeType"), fileName, video);
    }

    /** url 来源：插件自己下载 */
    public static void saveFromUrl(FizzMediaStorePlugin plugin, PluginCall call, String url, String fileName,
                                   boolean video) {
        plugin.save(call, url, null, null, fileName, video);
    }

    // ── 运行时权限回调（API 28 及以下）──

    @PermissionCallback
    private void legacyStoragePerm(PluginCall call) {
        // The state is checked again after the dialog; a denial rejects with PERMISSION_DENIED
        // rather than asking again.
        if (getPermissionState("legacyStorage") == PermissionState.GRANTED) {
            doSave(call, false);
        } else {
            call.reject("没有存储权限，无法保存图片", "PERMISSION_DENIED");
        }
    }

    @PermissionCallback
    private void legacyStoragePermVideo(PluginCall call) {
        if (getPermissionState("legacyStorage") == PermissionState.GRANTED) {
            doSave(call, true);
        } else {
            call.reject("没有存储权限，无法保存视频", "PERMISSION_DENIED");
        }
    }

    // Drops parameters after ';' and folds case before matching, e.g. "Image/PNG; charset=x"
    // becomes "image/png"; null, image/heic or any other value becomes image/jpeg.
    private static String normalizeMime(String ct) {
        if (ct == null) return "image/jpeg";
        String m = ct.split(";")[0].trim().toLowerCase(Locale.ROOT);
        switch (m) {
            case "image/png":
                return "image/png";
            case "image/gif":
                return "image/gif";
            case "image/webp":
                return "image/webp";
            default:
                return "image/jpeg";
        }
    }

    /** 视频 content-type → MediaStore 合法 MIME（未知回退 mp4）。 */
    private static String normalizeVideoMime(String ct) {
        if (ct == null) return "video/mp4";
        String m = ct.split(";")[0].trim().toLowerCase(Locale.ROOT);
        switch (m) {
            case "video/webm":
                return "video/webm";
            case "video/3gpp":
                return "video/3gpp";
            case "video/quicktime":
                return "video/quicktime";
            default:
                return "video/mp4";
        }
    }

    // Follows redirects by hand so every hop gets the same timeouts and checks; a relative
    // Location is resolved against the URL that returned it. Any final status other than 200,
    // including 204 or 206, throws. The returned connection is still open, and the caller must
    // disconnect it.
    private HttpURLConnection open(String targetUrl, long maxBytes)
            throws IOException, TooLargeException {
        String current = targetUrl;
        for (int i = 0; i <= MAX_REDIRECTS; i++) {
            HttpURLConnection conn = (HttpURLConnection) new URL(current).openConnection();
            conn.setConnectTimeout(TIMEOUT_MS);
            conn.setReadTimeout(TIMEOUT_MS);
            conn.setInstanceFollowRedirects(false);
            int code = conn.getResponseCode();
            if (code >= 300 && code < 400) {
                String loc = conn.getHeaderField("Location");
                conn.disconnect();
                if (loc == null) throw new IllegalStateException("redirect without Location");
                current = new URL(new URL(current), loc).toString();
                continue;
            }
            if (code != 200) {
                conn.disconnect();
                throw new IllegalStateException("HTTP " + code);
            }
            // getContentLengthLong returns -1 when the header is absent, which passes this check;
            // the byte count in save's copy loop enforces the cap in that case.
            if (conn.getContentLengthLong() > maxBytes) {
                conn.disconnect();
                throw new TooLargeException();
            }
            return conn;
        }
        throw new IllegalStateException("too many redirects");
    }

    /**
     * 下载（或解码 data）→ 写入相册。阻塞调用，仅在 IO 线程调（doSave 已包线程）。
     * 流式拷贝，图片上限 50MB、视频上限 200MB，超限丢弃半成品并 reject TOO_LARGE。
     *
     * @param url  媒体地址（为 null 时用 data）
     * @param data 媒体 base64（与 url 二选一；非 null 时直接解码，不发起网络请求）
     */
    private void save(PluginCall call, String url, String data, String dataMime,
                      String fileName, boolean video) {
        ContentResolver resolver = getContext().getContentResolver();
        HttpURLConnection conn = null;
        Uri uri = null;
        try {
            long maxBytes = video ? MAX_VIDEO_BYTES : MAX_BYTES;
            byte[] imageBytes = null;
            if (data != null) {
                // base64 解码路径：无网络；解码前按长度兜底防超大（base64 长度 * 3/4 ≈ 字节数）
                if (data.length() > maxBytes * 4 / 3 + 16) throw new TooLargeException();
                // Android's decoder throws IllegalArgumentException on malformed input, which the
                // outer catch turns into SAVE_FAILED before any row is inserted.
                imageBytes = android.util.Base64.decode(data, android.util.Base64.DEFAULT);
            } else {
                conn = open(url, maxBytes);
            }
            // For data the type comes only from the caller's mimeType; for a URL it comes from the
            // response Content-Type.
            String contentType = (imageBytes != null) ? dataMime : conn.getContentType();
            String mime = video ? normalizeVideoMime(contentType) : normalizeMime(contentType);
            // mime is always one of the normalizers' outputs, so the default branches correspond
            // exactly to mp4 and jpeg.
            String ext;
            if (video) {
                switch (mime) {
                    case "video/webm": ext = "webm"; break;
                    case "video/3gpp": ext = "3gp"; break;
                    case "video/quicktime": ext = "mov"; break;
                    default: ext = "mp4"; break;
                }
            } else {
                switch (mime) {
                    case "image/png": ext = "png"; break;
                    case "image/gif": ext = "gif"; break;
                    case "image/webp": ext = "webp"; break;
                    default: ext = "jpg"; break;
                }
            }

            String safeName = FileSafety.sanitizeFileName(fileName, "WelvaLia_" + System.currentTimeMillis());
            // 文件名没有合法扩展名时按 mime 补上
            String allowedNames = video ? ".*\\.(mp4|m4v|mov|webm|3gp|mkv)$" : ".*\\.(jpg|jpeg|png|gif|webp)$";
            if (!safeName.toLowerCase(Locale.ROOT).matches(allowedNames)) {
                safeName = safeName + "." + ext;
            }

            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.DISPLAY_NAME, safeName);
            values.put(MediaStore.MediaColumns.MIME_TYPE, mime);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // 图片落 Pictures/WelvaLia，视频落 Movies/WelvaLia
                values.put(MediaStore.MediaColumns.RELATIVE_PATH,
                    video ? "Movies/WelvaLia" : "Pictures/WelvaLia");
                // IS_PENDING=1 keeps the row hidden from other apps until the bytes are written
                // and the flag is cleared below; before Q there is no such flag.
                values.put(MediaStore.MediaColumns.IS_PENDING, 1);
            }

            Uri collection = video
                ? MediaStore.Video.Media.EXTERNAL_CONTENT_URI
                : MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
            // From here on a non-null uri means a row exists, which every failure path must delete
            // through cleanup.
            uri = resolver.insert(collection, values);
            if (uri == null) throw new IllegalStateException("insert null");

            long written = 0;
            // These handlers catch everything thrown while opening streams or copying, so the
            // outer handlers see only failures from decoding, opening the connection or inserting.
            try {
                InputStream in = (imageBytes != null) ? new ByteArrayInputStream(imageBytes)
                                                      : conn.getInputStream();
                try (InputStream input = in; OutputStream output = resolver.openOutputStream(uri)) {
                    if (output == null) throw new IllegalStateException("no output stream");
                    byte[] buf = new byte[16 * 1024];
                    int n;
                    while ((n = input.read(buf)) != -1) {
                        written += n;
                        // The count is checked before the chunk is written, so nothing past the
                        // cap reaches storage; a 16 KB chunk that lifts an image total to
                        // 52,428,801 bytes aborts the save.
                        if (written > maxBytes) throw new TooLargeException();
                        output.write(buf, 0, n);
                    }
                }
                // An empty body, or data that decodes to nothing, fails, and the empty row is
                // deleted.
                if (written == 0) throw new IllegalStateException("empty");

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    ContentValues done = new ContentValues();
                    done.put(MediaStore.MediaColumns.IS_PENDING, 0);
                    // Clearing IS_PENDING publishes the finished file; the number of updated rows
                    // is not checked.
                    resolver.update(uri, done, null, null);
                }

                JSObject result = new JSObject();
                result.put("uri", uri.toString());
                call.resolve(result);
            } catch (TooLargeException e) {
                cleanup(resolver, uri); uri = null;
                // uri is nulled after cleanup so no later handler deletes it again. A null
                // exception message shows up as the text "null" in SAVE_FAILED messages.
                call.reject(video ? "视频超过 200MB，无法保存" : "图片超过 50MB，无法保存", "TOO_LARGE");
            } catch (java.net.SocketTimeoutException e) {
                cleanup(resolver, uri); uri = null;
                call.reject(video ? "下载视频超时，请检查网络后重试" : "下载图片超时，请检查网络后重试", "TIMEOUT");
            } catch (Exception e) {
                cleanup(resolver, uri); uri = null;
                call.reject((video ? "保存视频失败：" : "保存图片失败：") + e.getMessage(), "SAVE_FAILED");
            }
        } catch (TooLargeException e) {
            // Reached from the base64 length check or from open's Content-Length check; uri is
            // usually still null here, which makes cleanup a no-op.
            cleanup(resolver, uri);
            call.reject(video ? "视频超过 200MB，无法保存" : "图片超过 50MB，无法保存", "TOO_LARGE");
        } catch (java.net.SocketTimeoutException e) {
            cleanup(resolver, uri);
            call.reject(video ? "下载视频超时，请检查网络后重试" : "下载图片超时，请检查网络后重试", "TIMEOUT");
        } catch (Exception e) {
            cleanup(resolver, uri);
            call.reject((video ? "保存视频失败：" : "保存图片失败：") + e.getMessage(), "SAVE_FAILED");
        } finally {
            // Runs on every path, including success, after the input stream has already been
            // closed.
            if (conn != null) conn.disconnect();
        }
    }

    // Deletion errors are swallowed so that the reject describing the original failure is still
    // sent.
    private static void cleanup(ContentResolver resolver, Uri uri) {
        if (uri != null) {
            try { resolver.delete(uri, null, null); } catch (Exception ignored) {}
        }
    }
}
