/*
 * Runs the FizzUpdate plugin against a StubHttpsServer serving a temp site whose downloads folder
 * holds a 300,000-byte package of seeded random bytes and, once written, a latest.json manifest.
 * The package's SHA-256 ties the flow together: check reports it from the manifest, download
 * verifies it and names the cached file after its first 16 hex characters, and pending and install
 * look that file up and recheck it. The tests also pin the host allowlist, range resume from a
 * .part file, cancellation, the choice of installer intent, and two private helpers called by
 * reflection.
 */
package cc.welvalia.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.provider.Settings;

import app.start.FizzHost;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import stubserver.StubHttpsServer;

@RunWith(RobolectricTestRunner.class)
public class FizzUpdatePluginTest {
  private static final String APK_URL = "https://updates.example/downloads/a.apk";
  /**
   * Filled from Random(7), so every run serves the same bytes and the same hash.
   */
  private final byte[] apk = new byte[300_000];
  private StubHttpsServer server;
  private FizzHost host;
  private File root;
  private String sha;

  @Before
  public void setUp() throws Exception {
    root = Files.createTempDirectory("updates-site").toFile();
    new File(root, "downloads").mkdirs();
    new Random(7).nextBytes(apk);
    File a = new File(root, "downloads/a.apk");
    Files.write(a.toPath(), apk);
    // Hash of the package as served, computed with the plugin's own helper.
    sha = FizzUpdatePlugin.sha256(a);
    server = StubHttpsServer.start(root);
    host = FizzHost.start();
  }

  @After
  public void tearDown() {
    server.stop();
  }

  private JSONObject call(String method, String options) {
    return host.call("FizzUpdate", method, options);
  }

  private JSONObject download(String url, String hash) {
    return call("download", "{\"url\":\"" + url + "\",\"sha256\":\"" + hash + "\"}");
  }

  private static String code(JSONObject answer) throws Exception {
    return answer.getJSONObject("error").getString("code");
  }

  private File updates() {
    return new File(host.activity().getCacheDir(), "updates");
  }

  /**
   * Cached package path: cache/updates/welvalia- plus the first 16 hex characters of the hash plus
   * .apk.
   */
  private File apkFile() {
    return new File(updates(), "welvalia-" + sha.substring(0, 16) + ".apk");
  }

  /**
   * Writes a manifest with build 303 and minBuild 305; against the installed build 302 that
   * getInfo reports, this is both an update and a forced one.
   */
  private void manifest(String hash, String url) throws IOException {
    String json = "{\"build\":303,\"minBuild\":305,\"version\":\"2.0.3\",\"url\":\"" + url + "\",\"sha256\":\"" + hash + "\"}";
    Files.write(new File(root, "downloads/latest.json").toPath(), json.getBytes());
  }

  @Test
  public void checkComparesBuildsAndRejectsABadManifest() throws Exception {
    manifest(sha, APK_URL);
    JSONObject d = call("check", "{}").getJSONObject("data");
    assertTrue(d.getBoolean("hasUpdate"));
    assertTrue(d.getBoolean("force"));
    assertEquals("2.0.3", d.getString("version"));
    assertEquals(sha, d.getString("sha256"));
    // A malformed hash, or a package URL on a host other than the manifest's, makes check fail
    // with CHECK_FAILED.
    manifest("abc", APK_URL);
    assertEquals("CHECK_FAILED", code(call("check", "{}")));
    manifest(sha, "https://evil.example/downloads/a.apk");
    assertEquals("CHECK_FAILED", code(call("check", "{}")));
  }

  @Test
  public void downloadReportsProgressThenThePathAndReusesAVerifiedFile() throws Exception {
    String events = host.listen("FizzUpdate", "downloadProgress");
    JSONObject d = download(APK_URL, sha).getJSONObject("data");
    assertEquals(apkFile().getAbsolutePath(), d.getString("path"));
    assertEquals(sha, FizzUpdatePlugin.sha256(apkFile()));
    // The last progress event reports the full 300,000 bytes as both received and total.
    List<JSONObject> progress = host.events(events);
    JSONObject last = progress.get(progress.size() - 1);
    assertEquals(apk.length, last.getLong("received"));
    assertEquals(apk.length, last.getLong("total"));

    // After clearing the request log, a second download with the same hash returns the cached path
    // without any request, reusing the verified file.
    server.clearLog();
    assertEquals(d.getString("path"), download(APK_URL, sha).getJSONObject("data").getString("path"));
    assertTrue(server.requests().isEmpty());
  }

  @Test
  public void resumeAppendsFromThePartAndRestartsAfter416() throws Exception {
    updates().mkdirs();
    File part = new File(apkFile() + ".part");
    // A .part holding the first half, 150,000 bytes.
    Files.write(part.toPath(), Arrays.copyOf(apk, apk.length / 2));
    String events = host.listen("FizzUpdate", "downloadProgress");
    assertTrue(download(APK_URL, sha).getBoolean("success"));
    // The download resumes with a Range request starting at the part's length.
    assertEquals("bytes=150000-", server.requests().get(0).range);
    assertEquals(sha, FizzUpdatePlugin.sha256(apkFile()));
    // Every progress event reports the full size as total, not the remaining range.
    for (JSONObject e : host.events(events)) assertEquals(apk.length, e.getLong("total"));

    // A .part as long as the file: 416, then the whole file again without Range.
    apkFile().renameTo(part);
    // Clearing the log first makes the two logged requests this download's own.
    server.clearLog();
    assertTrue(download(APK_URL, sha).getBoolean("success"));
    List<StubHttpsServer.Request> log = server.requests();
    assertEquals(2, log.size());
    assertEquals("bytes=300000-", log.get(0).range);
    assertNull(log.get(1).range);
    assertEquals(sha, FizzUpdatePlugin.sha256(apkFile()));
  }

  @Test
  public void downloadFailures() throws Exception {
    // Flips the last hex digit to get a well-formed hash that does not match.
    String other = sha.substring(0, 63) + (sha.endsWith("0") ? "1" : "0");
    // A hash mismatch fails with CHECKSUM_ERROR and leaves nothing in the updates folder.
    assertEquals("CHECKSUM_ERROR", code(download(APK_URL, other)));
    assertEquals(0, updates().list().length);

    // A body shorter than its Content-Length fails and keeps the .part for a resume.
    server.declareLonger("/downloads/a.apk", 1000);
    assertEquals("DOWNLOAD_FAILED", code(download(APK_URL, sha)));
    // The .part length equals the whole package, since every byte that was sent is kept.
    assertEquals(apk.length, new File(apkFile() + ".part").length());

    // A redirect hop to another host is refused before it is requested; the .part goes.
    server.redirect("/downloads/r.apk", "https://evil.example/a.apk");
    assertEquals("DOWNLOAD_FAILED", code(download("https://updates.example/downloads/r.apk", sha)));
    assertFalse(new File(apkFile() + ".part").exists());
    // A hash that is not well formed is rejected with BAD_ARGS.
    assertEquals("BAD_ARGS", code(download(APK_URL, "xyz")));
  }

  @Test
  public void onlyHttpsToTheManifestHostIsAllowed() throws Exception {
    // Refused: another host, plain http, a subdomain, and a host that only begins with the
    // manifest host's name.
    for (String url : new String[] {"https://evil.example/a.apk", "http://updates.example/a.apk",
        "https://cdn.updates.example/a.apk", "https://updates.example.evil.example/a.apk"}) {
      assertEquals(url, "URL_NOT_ALLOWED", code(download(url, sha)));
      assertEquals(url, "URL_NOT_ALLOWED", code(call("openInBrowser", "{\"url\":\"" + url + "\"}")));
    }
    // Host matching ignores case, and the browser intent keeps the url exactly as given.
    assertTrue(call("openInBrowser", "{\"url\":\"https://UPDATES.example/x\"}").getBoolean("success"));
    Intent i = shadowOf(host.activity()).getNextStartedActivity();
    assertEquals(Intent.ACTION_VIEW, i.getAction());
    assertEquals("https://UPDATES.example/x", i.getDataString());
    // None of the refused urls reached the server.
    assertTrue(server.requests().isEmpty());
  }

  @Test
  public void cancelStopsARunningDownloadAndASecondOneIsBusy() throws Exception {
    // Throttles the package response so the download is still running after 400 ms.
    server.slow("/downloads/a.apk", 8192, 100);
    String first = host.send("FizzUpdate", "download", "{\"url\":\"" + APK_URL + "\",\"sha256\":\"" + sha + "\"}");
    host.idle(400);
    // A second download while one runs is refused with BUSY.
    assertEquals("BUSY", code(download(APK_URL, sha)));
    assertTrue(call("cancel", "{}").getBoolean("success"));
    JSONObject answer = null;
    // Polls up to 100 rounds of 50 ms for the answer to the first download.
    for (int i = 0; i < 100 && answer == null; i++) {
      host.idle(50);
      for (JSONObject a : host.received()) if (first.equals(a.optString("callbackId"))) answer = a;
    }
    assertEquals("CANCELLED", code(answer));
    // Cancelling keeps the partial bytes for a resume and leaves no finished package.
    assertTrue(new File(apkFile() + ".part").length() > 0);
    assertFalse(apkFile().exists());
  }

  @Test
  public void pendingFindsTheDownloadedPackageByHash() throws Exception {
    // Before any download no package is cached, so data has no path.
    assertFalse(call("pending", "{}").getJSONObject("data").has("path"));
    download(APK_URL, sha);
    assertEquals(apkFile().getAbsolutePath(),
        call("pending", "{\"sha256\":\"" + sha + "\"}").getJSONObject("data").getString("path"));
    // A different hash finds nothing even though a package is cached.
    String other = sha.substring(0, 63) + (sha.endsWith("0") ? "1" : "0");
    assertFalse(call("pending", "{\"sha256\":\"" + other + "\"}").getJSONObject("data").has("path"));
  }

  @Test
  public void installChecksPathHashAndPermissionThenStartsTheInstaller() throws Exception {
    download(APK_URL, sha);
    String opts = "{\"path\":\"" + apkFile() + "\",\"sha256\":\"" + sha + "\"}";
    // A path that climbs out of the updates folder with .. is treated as not found.
    assertEquals("NOT_FOUND", code(call("install", "{\"path\":\"" + updates() + "/../x.apk\",\"sha256\":\"" + sha + "\"}")));
    // Without the install-packages permission the install is refused and canInstall reports false.
    assertEquals("INSTALL_NOT_ALLOWED", code(call("install", opts)));
    assertFalse(call("canInstall", "{}").getJSONObject("data").getBoolean("allowed"));

    shadowOf(host.activity().getPackageManager()).setCanRequestPackageInstalls(true);
    assertTrue(call("canInstall", "{}").getJSONObject("data").getBoolean("allowed"));
    assertTrue(call("install", opts).getBoolean("success"));
    Intent i = shadowOf(host.activity()).getNextStartedActivity();
    // The installer gets a FileProvider content URI under the updates path, with read permission
    // granted.
    assertEquals("content://cc.welvalia.app.fileprovider/updates/" + apkFile().getName(), i.getDataString());
    assertTrue((i.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);

    // A hash that no longer matches fails with CHECKSUM_ERROR and deletes the cached package.
    assertEquals("CHECKSUM_ERROR", code(call("install", opts.replace(sha, "0" + sha.substring(1)))));
    assertFalse(apkFile().exists());
  }

  /**
   * Builds a resolver entry for an activity in the given package, with FLAG_SYSTEM set when system
   * is true.
   */
  private static ResolveInfo handler(String pkg, boolean system) {
    ResolveInfo r = new ResolveInfo();
    r.activityInfo = new ActivityInfo();
    r.activityInfo.packageName = pkg;
    r.activityInfo.name = pkg + ".Install";
    r.activityInfo.applicationInfo = new ApplicationInfo();
    r.activityInfo.applicationInfo.packageName = pkg;
    r.activityInfo.applicationInfo.flags = system ? ApplicationInfo.FLAG_SYSTEM : 0;
    return r;
  }

  @Test
  public void installIntentPrefersThePackageInstaller() throws Exception {
    Uri uri = Uri.parse("content://cc.welvalia.app.fileprovider/updates/a.apk");
    String type = "application/vnd.android.package-archive";
    ShadowPackageManager pm = shadowOf(host.activity().getPackageManager());
    // installIntent is private, so it is called on the live plugin instance by reflection.
    FizzUpdatePlugin plugin = (FizzUpdatePlugin) host.bridge().getPlugin("FizzUpdate").getInstance();
    ClassParameter<Uri> arg = ClassParameter.from(Uri.class, uri);

    // With only a view handler registered, installIntent falls back to an implicit ACTION_VIEW
    // intent with no component.
    Intent view = new Intent(Intent.ACTION_VIEW).setDataAndType(uri, type);
    pm.addResolveInfoForIntent(view, handler("com.example.viewer", true));
    Intent i = ReflectionHelpers.callInstanceMethod(plugin, "installIntent", arg);
    assertEquals(Intent.ACTION_VIEW, i.getAction());
    assertNull(i.getComponent());

    Intent install = new Intent(Intent.ACTION_INSTALL_PACKAGE).setDataAndType(uri, type);
    // With two system handlers for ACTION_INSTALL_PACKAGE, the platform package installer is
    // picked explicitly even though it was added second.
    pm.addResolveInfoForIntent(install, handler("com.example.store", true));
    pm.addResolveInfoForIntent(install, handler("com.android.packageinstaller", true));
    i = ReflectionHelpers.callInstanceMethod(plugin, "installIntent", arg);
    assertEquals(Intent.ACTION_INSTALL_PACKAGE, i.getAction());
    assertEquals("com.android.packageinstaller", i.getComponent().getPackageName());
  }

  @Test
  public void installSettingsAndInfo() throws Exception {
    // Opens the unknown-sources settings for this app's own package.
    assertTrue(call("openInstallSettings", "{}").getBoolean("success"));
    Intent i = shadowOf(host.activity()).getNextStartedActivity();
    assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, i.getAction());
    assertEquals("package:cc.welvalia.app", i.getDataString());
    // The running app is version 2.0.2, build 302, below the manifest builds used in check.
    JSONObject d = call("getInfo", "{}").getJSONObject("data");
    assertEquals("2.0.2", d.getString("version"));
    assertEquals(302, d.getLong("build"));
  }

  /**
   * Calls the private static readLimited by reflection; it reads the stream into a string of at
   * most max bytes.
   */
  private static String readLimited(InputStream in, long max) {
    return ReflectionHelpers.callStaticMethod(FizzUpdatePlugin.class, "readLimited",
        ClassParameter.from(InputStream.class, in), ClassParameter.from(long.class, max));
  }

  @Test
  public void readLimitedAndIsNoSpace() {
    byte[] body = new byte[65537];
    Arrays.fill(body, (byte) 'a');
    // Exactly 65536 bytes at a limit of 65536 is read in full; one byte more throws
    // IllegalStateException with the message manifest too large.
    assertEquals(65536, readLimited(new ByteArrayInputStream(body, 0, 65536), 65536).length());
    try {
      readLimited(new ByteArrayInputStream(body), 65536);
      throw new AssertionError("no limit");
    } catch (IllegalStateException expected) {
      assertEquals("manifest too large", expected.getMessage());
    }
    // isNoSpace finds ENOSPC in the message of a wrapped cause, while an IOException with a null
    // message is not a no-space error.
    Throwable full = new RuntimeException(new IOException("write failed: ENOSPC (No space left on device)"));
    for (Object[] c : new Object[][] {{full, true}, {new IOException((String) null), false}}) {
      assertEquals(c[1], ReflectionHelpers.callStaticMethod(FizzUpdatePlugin.class, "isNoSpace",
          ClassParameter.from(Throwable.class, c[0])));
    }
  }
}
