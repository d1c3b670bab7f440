package cc.welvalia.app;

import static org.robolectric.Shadows.shadowOf;

import app.start.FizzHost;
import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import stubserver.StubHttpsServer;

@RunWith(RobolectricTestRunner.class)
public class UpdateRunScratch {
  FizzHost host; StubHttpsServer s; int seen;
  void p(String what, JSONObject r) {
    System.out.println("> " + what + "\n  <- " + r);
    System.out.println("  requests " + s.requests()); s.clearLog();
    for (String x : host.starts()) System.out.println("  " + x);
  }
  @Test public void run() throws Exception {
    File root = Files.createTempDirectory("upd").toFile(); new File(root, "downloads").mkdirs();
    byte[] apk = new byte[300_000]; new java.util.Random(1).nextBytes(apk);
    Files.write(new File(root, "downloads/a.apk").toPath(), apk);
    String sha = FizzUpdatePlugin.sha256(new File(root, "downloads/a.apk"));
    s = StubHttpsServer.start(root);
    try {
      host = FizzHost.start();
      String lj = "{\"build\":303,\"minBuild\":305,\"version\":\"2.0.3\",\"url\":\"https://updates.example/downloads/a.apk\",\"sha256\":\"%s\"}";
      File latest = new File(root, "downloads/latest.json");
      Files.write(latest.toPath(), String.format(lj, sha).getBytes());
      p("check", host.call("FizzUpdate", "check", "{}"));
      Files.write(latest.toPath(), String.format(lj, "zz").getBytes());
      p("check bad sha", host.call("FizzUpdate", "check", "{}"));
      Files.write(latest.toPath(), String.format(lj, sha).replace("updates.example/d", "evil.example/d").getBytes());
      p("check other host", host.call("FizzUpdate", "check", "{}"));
      String ev = host.listen("FizzUpdate", "downloadProgress");
      String args = "{\"url\":\"https://updates.example/downloads/a.apk\",\"sha256\":\"" + sha + "\"}";
      JSONObject r = host.call("FizzUpdate", "download", args);
      p("download", r); System.out.println("  events " + host.events(ev));
      String path = r.getJSONObject("data").getString("path");
      p("download again", host.call("FizzUpdate", "download", args));
      new File(path).delete();
      File part = new File(path + ".part");
      Files.write(part.toPath(), Arrays.copyOf(apk, apk.length / 2));
      r = host.call("FizzUpdate", "download", args);
      p("download with half .part", r);
      System.out.println("  hash ok " + sha.equals(FizzUpdatePlugin.sha256(new File(path))));
      String bad = sha.substring(0, 63) + (sha.endsWith("0") ? "1" : "0");
      p("download wrong sha", host.call("FizzUpdate", "download", args.replace(sha, bad)));
      System.out.println("  dir " + Arrays.toString(new File(path).getParentFile().list()));
      p("download other host", host.call("FizzUpdate", "download", args.replace("updates.example", "evil.example")));
      s.slow("/downloads/a.apk", 8192, 50);
      new File(path).delete();
      String first = host.send("FizzUpdate", "download", args);
      host.idle(300);
      p("second download", host.call("FizzUpdate", "download", args));
      p("cancel", host.call("FizzUpdate", "cancel", "{}"));
      host.idle(500);
      for (JSONObject a : host.received()) if (first.equals(a.optString("callbackId"))) System.out.println("  first <- " + a);
      System.out.println("  dir " + Arrays.toString(new File(path).getParentFile().list()));
      p("install outside", host.call("FizzUpdate", "install", "{\"path\":\"/etc/passwd\",\"sha256\":\"" + sha + "\"}"));
      s.slow("/downloads/a.apk", 65536, 0);
      host.call("FizzUpdate", "download", args);
      p("pending", host.call("FizzUpdate", "pending", "{\"sha256\":\"" + sha + "\"}"));
      p("canInstall", host.call("FizzUpdate", "canInstall", "{}"));
      p("install not allowed", host.call("FizzUpdate", "install", "{\"path\":\"" + path + "\",\"sha256\":\"" + sha + "\"}"));
      shadowOf(host.activity().getPackageManager()).setCanRequestPackageInstalls(true);
      p("install allowed", host.call("FizzUpdate", "install", "{\"path\":\"" + path + "\",\"sha256\":\"" + sha + "\"}"));
      System.out.println("  activity started " + shadowOf(host.activity()).getNextStartedActivity());
      p("openInstallSettings", host.call("FizzUpdate", "openInstallSettings", "{}"));
      p("openInBrowser", host.call("FizzUpdate", "openInBrowser", "{\"url\":\"https://updates.example/downloads/a.apk\"}"));
      p("getInfo", host.call("FizzUpdate", "getInfo", "{}"));
    } finally { s.stop(); }
  }
}
