/*
 * A stand-in for the app's HTTPS hosts (https://updates.example and the three
 * https://*.app-host.example origins), which cannot be had here. It is a small static file server on
 * 127.0.0.1:443: path -> file under a root folder, with Range (206, 416 past the end), 404,
 * configured redirects, an optional declared Content-Length longer than the body, an optional slow
 * body, and a log of the requests it saw. The JVM settings that surefire passes
 * (-Djdk.net.hosts.file, -Djavax.net.ssl.trustStore) point those names at it; its certificate is
 * <build dir>/stub-tls/server.p12 (password changeit), made by build/prepare.sh.
 */
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.security.KeyStore;
import java.security.Provider;
import java.security.Security;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/** Static HTTPS file server for runs and tests. */
public final class StubHttpsServer {

  /** One logged request. range is the Range header or null. */
  public static final class Request {
    public final String method;
    public final String path;
    public final String query;
    public final String range;

    Request(String method, String path, String query, String range) {
      this.method = method;
      this.path = path;
      this.query = query;
      this.range = range;
    }

    @Override
    public String toString() {
      return method + " " + path + (range != null ? " Range: " + range : "");
    }
  }

  private static final Pattern RANGE = Pattern.compile("bytes=(\\d+)-(\\d*)");

  private final File root;
  private final HttpsServer server;
  private final Map<String, String> redirects = new ConcurrentHashMap<>();
  private final Map<String, Long> extraLength = new ConcurrentHashMap<>();
  private final Map<String, long[]> slow = new ConcurrentHashMap<>();
  private final List<Request> log = new ArrayList<>();

  private StubHttpsServer(File root, HttpsServer server) {
    this.root = root;
    this.server = server;
  }

  /** Serves root on 127.0.0.1:443 (-Dstubserver.address picks another loopback address). */
  public static StubHttpsServer start(File root) throws Exception {
    return start(root, 443);
  }

  /**
   * Serves root on 127.0.0.1:port. Other builds on this machine may hold the port for a while, so
   * binding is retried for up to two minutes.
   */
  public static StubHttpsServer start(File root, int port) throws Exception {
    SSLContext ssl = SSLContext.getInstance("TLS", "SunJSSE");
    KeyStore ks = KeyStore.getInstance("PKCS12");
    try (InputStream in = new FileInputStream(new File(buildDir(), "stub-tls/server.p12"))) {
      ks.load(in, "changeit".toCharArray());
    }
    KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509", "SunJSSE");
    kmf.init(ks, "changeit".toCharArray());
    ssl.init(kmf.getKeyManagers(), null, null);
    // Under Robolectric, Conscrypt comes first among the providers, and JSSE cannot build its
    // tables of named groups from Conscrypt's EC parameters: make one engine without it.
    Provider[] providers = Security.getProviders();
    for (int i = 0; i < providers.length; i++) {
      if (!"Conscrypt".equals(providers[i].getName())) continue;
      Security.removeProvider("Conscrypt");
      try {
        ssl.createSSLEngine();
      } finally {
        Security.insertProviderAt(providers[i], i + 1);
      }
    }
    HttpsServer hs = HttpsServer.create();
    long giveUp = System.currentTimeMillis() + 120_000;
    while (true) {
      try {
        hs.bind(new InetSocketAddress(System.getProperty("stubserver.address", "127.0.0.1"), port), 50);
        break;
      } catch (BindException e) {
        if (System.currentTimeMillis() > giveUp) throw e;
        Thread.sleep(500);
      }
    }
    hs.setHttpsConfigurator(new HttpsConfigurator(ssl));
    StubHttpsServer s = new StubHttpsServer(root, hs);
    hs.createContext("/", s::handle);
    hs.setExecutor(Executors.newCachedThreadPool());
    hs.start();
    return s;
  }

  /**
   * The build directory: -Dfizz.build when set, else the folder two levels above the trust store
   * (<build dir>/stub-tls/trust.p12), else target.
   */
  public static File buildDir() {
    String b = System.getProperty("fizz.build");
    if (b != null && !b.isEmpty()) return new File(b);
    String trust = System.getProperty("javax.net.ssl.trustStore");
    if (trust != null) return new File(trust).getAbsoluteFile().getParentFile().getParentFile();
    return new File("target");
  }

  public File root() {
    return root;
  }

  /** Answers path with a 302 to location. */
  public void redirect(String path, String location) {
    redirects.put(path, location);
  }

  /** Declares a Content-Length extra bytes longer than the file at path, then ends the body. */
  public void declareLonger(String path, long extra) {
    extraLength.put(path, extra);
  }

  /** Sends the body of path in chunks of chunkBytes with delayMs between them. */
  public void slow(String path, int chunkBytes, long delayMs) {
    slow.put(path, new long[] {chunkBytes, delayMs});
  }

  /** The requests seen so far, oldest first. */
  public List<Request> requests() {
    synchronized (log) {
      return new ArrayList<>(log);
    }
  }

  public void clearLog() {
    synchronized (log) {
      log.clear();
    }
  }

  public void stop() {
    server.stop(0);
    ((java.util.concurrent.ExecutorService) server.getExecutor()).shutdownNow();
  }

  private void handle(HttpExchange ex) throws IOException {
    String path = ex.getRequestURI().getPath();
    String range = ex.getRequestHeaders().getFirst("Range");
    Request r = new Request(ex.getRequestMethod(), path, ex.getRequestURI().getQuery(), range);
    synchronized (log) {
      log.add(r);
    }
    if (Boolean.getBoolean("stubserver.verbose")) System.out.println("[stub-https] " + r);
    try {
      String loc = redirects.get(path);
      if (loc != null) {
        ex.getResponseHeaders().set("Location", loc);
        ex.sendResponseHeaders(302, -1);
        return;
      }
      File f = new File(root, path);
      if (path.contains("..") || !f.isFile()) {
        ex.sendResponseHeaders(404, -1);
        return;
      }
      long len = f.length();
      long from = 0;
      long to = len - 1;
      int code = 200;
      Matcher m = range != null ? RANGE.matcher(range.trim()) : null;
      if (m != null && m.matches()) {
        from = Long.parseLong(m.group(1));
        if (!m.group(2).isEmpty()) to = Math.min(to, Long.parseLong(m.group(2)));
        if (from >= len || from > to) {
          ex.getResponseHeaders().set("Content-Range", "bytes */" + len);
          ex.sendResponseHeaders(416, -1);
          return;
        }
        code = 206;
        ex.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + to + "/" + len);
      }
      long count = to - from + 1;
      ex.getResponseHeaders()
          .set("Content-Type", path.endsWith(".json") ? "application/json" : "application/octet-stream");
      ex.getResponseHeaders().set("Accept-Ranges", "bytes");
      // sendResponseHeaders takes 0 for "chunked", so an empty body is declared as -1.
      long declared = count + extraLength.getOrDefault(path, 0L);
      ex.sendResponseHeaders(code, declared == 0 ? -1 : declared);
      if ("HEAD".equals(ex.getRequestMethod()) || count == 0) return;
      long[] pace = slow.get(path);
      byte[] buf = new byte[pace != null ? (int) pace[0] : 65536];
      OutputStream out = ex.getResponseBody();
      try (InputStream in = new FileInputStream(f)) {
        in.skipNBytes(from);
        long left = count;
        while (left > 0) {
          int n = in.read(buf, 0, (int) Math.min(buf.length, left));
          if (n < 0) break;
          out.write(buf, 0, n);
          left -= n;
          if (pace != null) {
            out.flush();
            Thread.sleep(pace[1]);
          }
        }
      }
    } catch (InterruptedException e) {
      Thread.currentThread().interrupt();
    } catch (IOException e) {
      // The client went away (a cancel) or the body fell short of the declared length.
    } finally {
      // Closing short of a declared length drops the connection, which the client sees as an
      // early end.
      try {
        ex.close();
      } catch (RuntimeException ignored) {
      }
    }
  }

  /** Serves a folder until killed: StubHttpsServer <root> [port]. */
  public static void main(String[] args) throws Exception {
    System.setProperty("stubserver.verbose", "true");
    start(new File(args[0]), args.length > 1 ? Integer.parseInt(args[1]) : 443);
    System.out.println("[stub-https] serving " + args[0]);
  }
}
