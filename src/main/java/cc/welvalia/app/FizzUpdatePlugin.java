/*
 * Implements in-app updating as Capacitor plugin methods that the web layer calls. check fetches a
 * JSON manifest and compares its build numbers with localBuild. download streams the package into
 * cache/updates with resume support, size limits and SHA-256 verification. install hands a
 * re-verified file to a system installer through a FileProvider URI. Every URL, including each
 * redirect hop, must pass allowed(). download and cancel share the downloading flag, the current
 * connection and cancelRequested, so one transfer runs at a time and another thread can interrupt
 * it.
 */
package cc.welvalia.app;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

import androidx.core.content.FileProvider;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.DeferredTask;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;

/** 应用内更新。 */
@CapacitorPlugin(name = "FizzUpdate")
public class FizzUpdatePlugin extends Plugin {

  /**
   * Used as both the connect and the read timeout. A read that stalls for 30 s throws an
   * IOException, which downloadUpdate treats as a plain failure and keeps the .part.
   */
  private static final int TIMEOUT_MS = 30_000;
  /**
   * The loop runs for i = 0..5, so one request plus up to five redirect hops are made before open
   * gives up.
   */
  private static final int MAX_REDIRECTS = 5;
  /**
   * 300 MiB cap, checked against the declared total and again against the bytes actually read.
   */
  private static final long MAX_APK_BYTES = 300L * 1024 * 1024;
  /**
   * 64 KiB cap on the manifest body, enforced by readLimited.
   */
  private static final long MAX_MANIFEST_BYTES = 64L * 1024;

  // 允许的下载 host(取自 manifest 地址)。
  private static String manifestHost() {
    try {
      // Parsed on every allowed() call, so the permitted host is always the host that check
      // requests the manifest from.
      return new URL("https://updates.example/downloads/latest.json").getHost();
    } catch (Exception e) {
      return "";
    }
  }

  /**
   * The host comparison is exact apart from case, so subdomains never match. The port and path are
   * not checked.
   */
  private static boolean allowed(URL url) {
    String proto = url.getProtocol();
    if ("https".equals(proto) && url.getHost().equalsIgnoreCase(manifestHost())) return true;
    // 仅调试变体放行本机(联调 / Playwright)。
    return devVariant()
        && "http".equals(proto)
        && ("127.0.0.1".equals(url.getHost()) || "localhost".equals(url.getHost()));
  }

  /**
   * Fixed build number of the running app. check compares it with the manifest, so build 303
   * against 302 gives hasUpdate true.
   */
  private static long localBuild() {
    return 302L;
  }

  // 上报下载进度。
  private void emitProgress(long loaded, long total) {
    // total is -1 while the server gave no Content-Length. Only the final emit after the loop
    // substitutes the byte count.
    JSObject d = new JSObject();
    d.put("received", loaded);
    d.put("total", total);
    notifyListeners("downloadProgress", d);
  }

  // 单路下载句柄，供 cancel 打断。
  private final AtomicBoolean downloading = new AtomicBoolean(false);
  /**
   * The worker sets current for each connection it opens and clears it in its finally block, while
   * cancel reads it from another thread, hence volatile. The downloading flag is set in download
   * and released in that same finally.
   */
  private volatile HttpURLConnection current;
  /**
   * download resets this before starting the worker. It is read between reads and in the catch
   * block, so a disconnect caused by cancel is reported as CANCELLED and not as a failure.
   */
  private volatile boolean cancelRequested = false;

  /**
   * Sends no Range header, so only a 200 reply is accepted here.
   */
  private static HttpURLConnection open(URL url) throws IOException {
    return open(url, 0);
  }

  // rangeFrom>0 时发 Range: bytes=N- 续传；服务端回 206 走 append，
  // 回 200 则整文件重下。调用方按响应码区分。
  private static HttpURLConnection open(URL url, long rangeFrom) throws IOException {
    // Each hop is checked before connecting, so a redirect to another host fails with "host not
    // allowed" without any request reaching it.
    URL u = url;
    for (int i = 0; i <= MAX_REDIRECTS; i++) {
      if (!allowed(u)) {
        throw new IllegalStateException("host not allowed: " + u.getHost());
      }
      HttpURLConnection c = (HttpURLConnection) u.openConnection();
      c.setConnectTimeout(TIMEOUT_MS);
      c.setReadTimeout(TIMEOUT_MS);
      c.setInstanceFollowRedirects(false); // 手动处理重定向,逐跳校验 host
      c.setRequestProperty("Cache-Control", "no-cache");
      if (rangeFrom > 0) c.setRequestProperty("Range", "bytes=" + rangeFrom + "-");
      // getResponseCode sends the request and blocks until the status line arrives.
      int code = c.getResponseCode();
      if (code >= 300 && code < 400) {
        String loc = c.getHeaderField("Location");
        c.disconnect();
        if (loc == null) throw new IllegalStateException("redirect without Location");
        // Location is resolved against the current URL, so relative redirects work. The Range
        // header is set again on the next hop.
        u = new URL(u, loc);
        continue;
      }
      // 200 = 整文件；206 = Range 续传命中。416(已下满/越界)也放过，由调用方整文件重下。
      if (code == 200 || (rangeFrom > 0 && (code == 206 || code == 416))) return c;
      // Any other status ends here as an error, including 206 or 416 to a request without Range.
      // The caller reads the code again to choose between append and restart.
      c.disconnect();
      throw new IllegalStateException("HTTP " + code);
    }
    // Reached only after six responses in a row were redirects.
    throw new IllegalStateException("too many redirects");
  }

  /**
   * Closes the stream in every case. The limit is tested before each write, so with max 65536 a
   * 65537-byte body throws and no more than max bytes are buffered.
   */
  private static String readLimited(InputStream in, long max) throws IOException {
    try (InputStream s = in) {
      ByteArrayOutputStream bos = new ByteArrayOutputStream();
      byte[] buf = new byte[8192];
      long total = 0;
      int n;
      while ((n = s.read(buf)) != -1) {
        total += n;
        if (total > max) throw new IllegalStateException("manifest too large");
        bos.write(buf, 0, n);
      }
      return new String(bos.toByteArray(), StandardCharsets.UTF_8);
    }
  }

  /**
   * Hashes in 64 KiB chunks and returns 64 lowercase hex characters, the form every caller
   * lower-cases its expected hash to before comparing.
   */
  public static String sha256(File f) throws IOException, NoSuchAlgorithmException {
    MessageDigest md = MessageDigest.getInstance("SHA-256");
    try (InputStream in = new FileInputStream(f)) {
      byte[] buf = new byte[65536];
      int n;
      while ((n = in.read(buf)) != -1) md.update(buf, 0, n);
    }
    StringBuilder sb = new StringBuilder();
    for (byte b : md.digest()) sb.append(String.format(Locale.ROOT, "%02x", b));
    return sb.toString();
  }

  /**
   * Runs on its own thread. Any network, JSON or validation error rejects with CHECK_FAILED.
   */
  @PluginMethod
  public void check(PluginCall call) {
    new Thread(
            () -> {
              HttpURLConnection c = null;
              try {
                // The timestamp query, together with Cache-Control: no-cache, keeps intermediaries
                // from serving a stale manifest.
                URL u =
                    new URL(
                        "https://updates.example/downloads/latest.json?t="
                            + System.currentTimeMillis());
                c = open(u);
                JSONObject m = new JSONObject(readLimited(c.getInputStream(), MAX_MANIFEST_BYTES));
                // 接受字符串或数字形式的 build。
                long build = Long.parseLong(m.get("build").toString().trim());
                // A missing or non-numeric build, or a non-numeric minBuild, throws and rejects
                // the call. An absent minBuild defaults to 0, which turns force off.
                long minBuild = m.has("minBuild") ? Long.parseLong(m.get("minBuild").toString().trim()) : 0L;
                String pkgUrl = m.optString("url", "");
                String sha256 = m.optString("sha256", "").toLowerCase(Locale.ROOT);
                // The hash and URL are validated here, so download later receives values it
                // accepts. A missing url fails in the URL constructor.
                if (!sha256.matches("[0-9a-f]{64}"))
                  throw new IllegalStateException("manifest sha256 invalid");
                if (!allowed(new URL(pkgUrl)))
                  throw new IllegalStateException("manifest url host not allowed");

                JSObject r = new JSObject();
                r.put("hasUpdate", localBuild() < build);
                // With minBuild 305 and local build 302, force is true.
                r.put("force", minBuild > 0 && localBuild() < minBuild);
                r.put("version", m.optString("version", ""));
                r.put("build", build);
                r.put("url", pkgUrl);
                r.put("sha256", sha256);
                r.put("notes", m.optString("notes", ""));
                // notes_i18n 为可选多语言更新说明映射
                // {"zh_CN":"...","en":"..."};无则不带。
                if (m.has("notes_i18n")) r.put("notes_i18n", m.optJSONObject("notes_i18n"));
                call.resolve(r);
              } catch (Exception e) {
                call.reject("检查更新失败：" + e.getMessage(), "CHECK_FAILED", (Exception) null);
              } finally {
                if (c != null) c.disconnect();
              }
            },
            "fz-update-check")
        .start();
  }

  /**
   * Arguments are checked synchronously before the worker starts. compareAndSet claims the single
   * slot, and a concurrent call is rejected with BUSY without touching cancelRequested.
   */
  @PluginMethod
  public void download(PluginCall call) {
    final String url = call.getString("url", "");
    final String sha256 = call.getString("sha256", "").toLowerCase(Locale.ROOT);
    if (!sha256.matches("[0-9a-f]{64}")) {
      call.reject("sha256 无效", "BAD_ARGS", (Exception) null);
      return;
    }
    try {
      if (!allowed(new URL(url))) {
        call.reject("下载地址不在允许范围", "URL_NOT_ALLOWED", (Exception) null);
        return;
      }
    } catch (Exception e) {
      call.reject("下载地址无效", "BAD_ARGS", (Exception) null);
      return;
    }
    if (!downloading.compareAndSet(false, true)) {
      call.reject("已有下载在进行", "BUSY", (Exception) null);
      return;
    }
    // Cleared only after the slot is won, so a cancel flag left over from an earlier run cannot
    // stop this one.
    cancelRequested = false;
    new Thread(new DeferredTask(this, sha256, call, url), "fz-update-download").start();
  }

  /** The download thread's body (DeferredTask runs it). */
  public static void downloadUpdate(FizzUpdatePlugin plugin, String sha256, PluginCall call, String url) {
    // The same directory is scanned by install's path check and by pending.
    File dir = new File(plugin.getContext().getCacheDir(), "updates");
    //noinspection ResultOfMethodCallIgnored
    dir.mkdirs();
    // Names use the first 16 hex characters of the expected hash, so each package has its own .apk
    // and .part pair.
    File out = new File(dir, "welvalia-" + sha256.substring(0, 16) + ".apk");
    File part = new File(dir, out.getName() + ".part");

    HttpURLConnection c = null;
    try {
      // cache 命中 → 跳过下载。
      if (out.exists() && sha256.equals(sha256(out))) {
        // A complete file whose hash matches is returned without any network request.
        resolvePath(call, out);
        return;
      }

      // 清除 .part 以外的旧文件，避免堆积。
      File[] old = dir.listFiles();
      // Removes older packages and the .part files of other hashes. Only this hash's .part
      // survives for resume.
      if (old != null)
        for (File f : old) if (!f.getName().equals(part.getName())) f.delete();

      // 续传：.part 已有内容则发 Range 续传。
      long rangeFrom = part.exists() ? part.length() : 0L;
      // A 4 MiB .part produces "Range: bytes=4194304-".
      c = open(new URL(url), rangeFrom);
      plugin.current = c;
      int code = c.getResponseCode();
      // The second open uses rangeFrom 0, so it accepts only 200 and throws on anything else.
      if (code == 416) {
        // Range 越界(.part 超/等于远端大小)：丢弃断点，整文件重下。
        c.disconnect();
        //noinspection ResultOfMethodCallIgnored
        part.delete();
        rangeFrom = 0L;
        c = open(new URL(url), 0L);
        plugin.current = c;
        code = c.getResponseCode();
      }
      // A 200 reply to a Range request carries the whole file, so rangeFrom drops to 0 and the
      // .part is overwritten instead of appended.
      boolean resumed = (code == 206) && rangeFrom > 0;
      if (!resumed) rangeFrom = 0L;

      long cl = c.getContentLengthLong();
      // For a 206, Content-Length counts only the remaining bytes. 4 MiB on disk plus 6 MiB
      // remaining gives a total of 10 MiB.
      long total = (cl >= 0) ? (rangeFrom + cl) : -1L;
      if (total > MAX_APK_BYTES) throw new IllegalStateException("too large");

      // 续传时先把已下部分喂进 digest，最后再追加新包——整文件仍校验一致性。
      MessageDigest md = MessageDigest.getInstance("SHA-256");
      // Feeding the existing bytes into the digest first makes the final hash cover the whole
      // file, not just the new range.
      if (resumed) {
        try (InputStream prev = new FileInputStream(part)) {
          byte[] pb = new byte[65536];
          int pn;
          while ((pn = prev.read(pb)) != -1) md.update(pb, 0, pn);
        }
      }

      // The append flag follows resumed, so a restart truncates the .part.
      try (InputStream in = c.getInputStream();
          OutputStream os = new FileOutputStream(part, resumed)) {
        byte[] buf = new byte[65536];
        // 从已下部分起算，进度自续传点继续，避免从 0 重来。
        long copied = rangeFrom;
        int n;
        long lastEmit = 0;
        while ((n = in.read(buf)) != -1) {
          // Checked after a read returns, so the chunk just read is dropped and is neither counted
          // nor written.
          if (plugin.cancelRequested) break; // 早退，由收尾分支统一判定取消。
          copied += n;
          // 限包大小:即使声明了 Content-Length,实际读到的字节超限也拦下。
          if (copied > MAX_APK_BYTES) throw new IllegalStateException("too large");
          md.update(buf, 0, n);
          os.write(buf, 0, n);
          long now = System.currentTimeMillis();
          // Limits progress events to about four per second.
          if (now - lastEmit > 250) {
            plugin.emitProgress(copied, total);
            lastEmit = now;
          }
        }
        // cancel() 已断连接(断点保留供续传),此处取消判定优先于截断校验。
        if (plugin.cancelRequested) {
          // Returning here leaves the .part on disk for a later Range resume. The finally block
          // still disconnects and frees the slot.
          os.close();
          in.close();
          call.reject("已取消下载", "CANCELLED", (Exception) null);
          return;
        }
        // Carries the final byte count out of the try block, where copied goes out of scope.
        rangeFrom = copied;
      }
      long copied = rangeFrom;
      // 读循环中途掉线时 copied < total，按截断处理；
      // total 未知(-1，服务端未回 Content-Length)时无可比，读满即视为完整。
      if (total > 0 && copied < total) {
        // An IOException is thrown rather than IllegalStateException, so the catch keeps the .part
        // and the next call resumes from it.
        throw new IOException("connection closed early " + copied + "/" + total);
      }
      // When the total is unknown, the last event reports copied as both values so the UI can show
      // completion.
      plugin.emitProgress(copied, total > 0 ? total : copied);
      // 校验并原子落到 out
      if (!sha256.equals(hex(md.digest()))) {
        // Deleting on a mismatch makes the next attempt start from zero, not resume from corrupt
        // bytes.
        part.delete();
        call.reject("安装包校验失败（sha256 不一致），已删除", "CHECKSUM_ERROR", (Exception) null);
        return;
      }
      // Renaming within the same directory makes the .apk appear only after the whole file has
      // been verified.
      if (!part.renameTo(out)) throw new IllegalStateException("rename failed");
      resolvePath(call, out);
    } catch (Exception e) {
      // cancel 主动断连接时读流会抛异常，按取消处理。
      if (plugin.cancelRequested) {
        // Catches the exception that the read throws when cancel disconnects the stream; the .part
        // is kept.
        call.reject("已取消下载", "CANCELLED", (Exception) null);
        return;
      }
      // No-space errors and IllegalStateException (size limits, HTTP status, host checks, rename)
      // delete the .part. Other IOException failures, such as timeouts or an early close, keep it
      // for resume.
      if (isNoSpace(e)) {
        part.delete();
        call.reject("存储空间不足", "STORAGE_FAILED", (Exception) null);
      } else if (e instanceof IllegalStateException) {
        part.delete();
        call.reject("下载失败：" + e.getMessage(), "DOWNLOAD_FAILED", (Exception) null);
      } else {
        call.reject("下载失败：" + e.getMessage(), "DOWNLOAD_FAILED", (Exception) null);
      }
    } finally {
      // Always releases the slot, so a failed or cancelled run never blocks the next download.
      if (c != null) c.disconnect();
      plugin.current = null;
      plugin.downloading.set(false);
    }
  }

  @PluginMethod
  public void cancel(PluginCall call) {
    // Only resolves when no download runs. Disconnecting on a separate thread makes the worker's
    // blocked read throw, and the catch then reports CANCELLED because the flag is already set.
    if (downloading.get()) {
      cancelRequested = true;
      HttpURLConnection c = this.current;
      // 异步断连接,别阻塞调用线程。
      if (c != null) new Thread(c::disconnect, "fz-update-cancel").start();
      // .part 已落盘，下次 download 走 Range 续传，无需在此清。
    }
    call.resolve();
  }

  /**
   * The hash is recomputed at install time, so a file that changed after download is deleted
   * instead of installed.
   */
  @PluginMethod
  public void install(PluginCall call) {
    String path = call.getString("path", "");
    String sha256 = call.getString("sha256", "").toLowerCase(Locale.ROOT);
    File f = new File(path);
    File dir = new File(getContext().getCacheDir(), "updates");
    // Canonical paths resolve ".." and symlinks before the prefix test. The separator suffix stops
    // a sibling directory such as updates2 from matching.
    try {
      // 仅允许 cache/updates/ 下的文件(防任意文件安装)。
      if (!f.getCanonicalPath().startsWith(dir.getCanonicalPath() + File.separator)
          || !f.exists()) {
        call.reject("安装包不存在", "NOT_FOUND", (Exception) null);
        return;
      }

      // 校验失败则删除并中止。
      if (!sha256.equals(sha256(f))) {
        // Any sha256 argument that differs from the computed hash, including a malformed one,
        // deletes the file.
        f.delete();
        call.reject("安装包校验失败（sha256 不一致），已删除", "CHECKSUM_ERROR", (Exception) null);
        return;
      }
      // From Android 8 the app needs the per-app unknown-sources permission. canInstall reports
      // it, and openInstallSettings opens its settings screen.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
          && !getContext().getPackageManager().canRequestPackageInstalls()) {
        call.reject("需要允许本应用安装未知应用", "INSTALL_NOT_ALLOWED", (Exception) null);
        return;
      }
      // getUriForFile throws unless a FileProvider with this authority covers the cache path. That
      // exception lands in the catch as INSTALL_FAILED.
      Uri uri =
          FileProvider.getUriForFile(getContext(), getContext().getPackageName() + ".fileprovider", f);
      // 优先 ACTION_INSTALL_PACKAGE，无可处理者时回退 ACTION_VIEW(见 installIntent)。
      Intent i = installIntent(uri);
      // If no activity can handle the intent, startActivity throws and the call rejects with
      // INSTALL_FAILED.
      getActivity().startActivity(i);
      call.resolve();
    } catch (Exception e) {
      call.reject("无法打开安装器：" + e.getMessage(), "INSTALL_FAILED", (Exception) null);
    }
  }

  /** 打开外部浏览器下载更新。仅放行允许 host，复用 allowed() 校验。 */
  @PluginMethod
  public void openInBrowser(PluginCall call) {
    // A malformed url also rejects, with OPEN_FAILED instead of URL_NOT_ALLOWED.
    String url = call.getString("url", "");
    try {
      if (!allowed(new URL(url))) {
        call.reject("下载地址不在允许范围", "URL_NOT_ALLOWED", (Exception) null);
        return;
      }
      Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
      // NEW_TASK is needed because the activity is started from a context.
      i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
      getContext().startActivity(i);
      call.resolve();
    } catch (Exception e) {
      call.reject("无法打开浏览器", "OPEN_FAILED", (Exception) null);
    }
  }

  /** 查找 cache 中已下载的安装包；传入有效 sha256 时须哈希一致才返回其路径。 */
  @PluginMethod
  public void pending(PluginCall call) {
    // With a valid hash, every candidate is hashed in full until one matches. Listing order is
    // unspecified, so several stale files may be read.
    String sha = call.getString("sha256", "").toLowerCase(Locale.ROOT);
    JSObject r = new JSObject();
    try {
      File dir = new File(getContext().getCacheDir(), "updates");
      File[] files = dir.listFiles();
      if (files != null)
        for (File f : files) {
          String n = f.getName();
          if (n.startsWith("welvalia-") && n.endsWith(".apk")) {
            // 提供了有效 sha 时须 sha256 相等；未提供时仅看文件是否存在。
            if (!sha.matches("[0-9a-f]{64}") || sha.equals(sha256(f))) {
              r.put("path", f.getAbsolutePath());
              break;
            }
          }
        }
    } catch (Exception ignored) {
    }
    // Resolves with an empty object when nothing matches or on any error, so callers must test for
    // path.
    call.resolve(r);
  }

  @PluginMethod
  public void canInstall(PluginCall call) {
    JSObject r = new JSObject();
    // Before Android 8 no per-app permission exists, so the result is always true there.
    boolean allowed =
        Build.VERSION.SDK_INT < Build.VERSION_CODES.O
            || getContext().getPackageManager().canRequestPackageInstalls();
    r.put("allowed", allowed);
    call.resolve(r);
  }

  @PluginMethod
  public void openInstallSettings(PluginCall call) {
    try {
      // Where no activity handles this action, startActivity throws and the call rejects with
      // NO_SETTINGS.
      Intent i =
          new Intent(
              Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
              Uri.parse("package:" + getContext().getPackageName()));
      i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
      getContext().startActivity(i);
      call.resolve();
    } catch (Exception e) {
      call.reject("无法打开设置页", "NO_SETTINGS", (Exception) null);
    }
  }

  /**
   * Returns localBuild, so the web layer shows the same build number that check compares against.
   */
  @PluginMethod
  public void getInfo(PluginCall call) {
    JSObject r = new JSObject();
    r.put("version", "2.0.2");
    r.put("build", localBuild());
    r.put("variant", "release");
    r.put("manifestUrl", "https://updates.example/downloads/latest.json");
    call.resolve(r);
  }

  /**
   * Resolves with the absolute path that install and pending work with.
   */
  private static void resolvePath(PluginCall call, File f) {
    JSObject r = new JSObject();
    r.put("path", f.getAbsolutePath());
    call.resolve(r);
  }

  /**
   * Same lowercase two-digit format as sha256(File), so both can be compared with equals.
   */
  private static String hex(byte[] b) {
    StringBuilder sb = new StringBuilder();
    for (byte x : b) sb.append(String.format(Locale.ROOT, "%02x", x));
    return sb.toString();
  }

  /**
   * Walks the cause chain and matches on message text. String.valueOf turns a null message into
   * "null", so contains never throws.
   */
  private static boolean isNoSpace(Throwable t) {
    while (t != null) {
      String m = String.valueOf(t.getMessage());
      if (m.contains("ENOSPC") || m.contains("No space left")) return true;
      t = t.getCause();
    }
    return false;
  }

  /** 是否调试变体(放行本机 host)。 */
  private static boolean devVariant() {
    // Returns false, so allowed() never passes http or local hosts.
    return false;
  }

  /**
   * 构造安装意图：优先标准 ACTION_INSTALL_PACKAGE；无可处理者时回退 ACTION_VIEW(仅接受
   * PackageInstaller)。选中处理者时显式指定其组件。
   */
  private Intent installIntent(Uri uri) {
    // Any system handler is accepted for ACTION_INSTALL_PACKAGE, but the ACTION_VIEW fallback only
    // takes a package installer. When neither query finds one, the ACTION_VIEW intent is returned
    // without a component and the system resolves it.
    final String APK = "application/vnd.android.package-archive";
    Intent intent =
        new Intent(Intent.ACTION_INSTALL_PACKAGE)
            .setDataAndType(uri, APK)
            .putExtra(Intent.EXTRA_RETURN_RESULT, false)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
    // EXTRA_RETURN_RESULT false means no result is expected back from the installer.
    ResolveInfo info = systemHandler(intent, /*fallback=*/ true);
    if (info == null) {
      intent =
          new Intent(Intent.ACTION_VIEW)
              .setDataAndType(uri, APK)
              .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
      info = systemHandler(intent, /*fallback=*/ false);
    }
    if (info != null) {
      ActivityInfo activityInfo = info.activityInfo;
      intent.setClassName(activityInfo.packageName, activityInfo.name);
    }
    return intent;
  }

  /**
   * 查询系统应用中可处理该意图的 Activity。优先 PackageInstaller:有则返回;否则仅
   * {@code fallback=true} 时返回第一个处理者，{@code fallback=false} 时返回 null。
   */
  @SuppressWarnings("deprecation")
  private ResolveInfo systemHandler(Intent intent, boolean fallback) {
    // MATCH_SYSTEM_ONLY restricts candidates to system apps. Android 13 and later need the
    // ResolveInfoFlags overload, older versions the int flags.
    PackageManager pm = getContext().getPackageManager();
    int flags = PackageManager.MATCH_DEFAULT_ONLY | PackageManager.MATCH_SYSTEM_ONLY;
    java.util.List<ResolveInfo> infos =
        Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
            ? pm.queryIntentActivities(intent, PackageManager.ResolveInfoFlags.of(flags))
            : pm.queryIntentActivities(intent, flags);
    ResolveInfo firstExternal = null;
    for (ResolveInfo r : infos) {
      if (r.activityInfo == null) continue;
      String pkg = r.activityInfo.packageName;
      // A substring test on the package name, so any system package containing "packageinstaller"
      // beats handlers listed earlier.
      if (pkg.contains("packageinstaller")) return r; // PackageInstaller:标准安装器,胜出
      if (firstExternal == null) firstExternal = r;
    }
    // Returns null when the list is empty, in either mode.
    return fallback ? firstExternal : null;
  }
}
