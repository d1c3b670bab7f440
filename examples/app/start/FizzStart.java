/*
 * The start: runs FizzApp and MainActivity under Robolectric and plays the lines of a file, each
 * a plugin call as the page makes it or an outside event; prints every answer and event the page
 * receives, every notification posted (+) or cancelled (-), and every activity or service the app
 * starts. Run: mvn -q test -Dtest=FizzStart -Dinput=FILE (README lists the line forms).
 */
package app.start;

import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import stubserver.StubHttpsServer;

@RunWith(RobolectricTestRunner.class)
public class FizzStart {
    private FizzHost host;
    private int seen;
    private StubHttpsServer server;
    /** The plain fields of the answers so far: a later line's ${name} stands for the latest value. */
    private final Map<String, String> values = new LinkedHashMap<>();

    @Test
    public void run() throws Exception {
        String input = System.getProperty("input");
        if (input == null) throw new IllegalArgumentException("give -Dinput=FILE");
        host = FizzHost.start();
        report();
        for (String line : Files.readAllLines(Paths.get(input), StandardCharsets.UTF_8)) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#")) continue;
            for (Map.Entry<String, String> v : values.entrySet()) line = line.replace("${" + v.getKey() + "}", v.getValue());
            System.out.println("> " + line);
            try {
                play(new JSONObject(line));
            } catch (Exception e) {
                System.out.println("! " + e);
            }
            report();
        }
        if (server != null) server.stop();
    }

    private void play(JSONObject line) throws Exception {
        if (line.has("pluginId")) {
            String options = line.optJSONObject("options") == null ? "{}" : line.getJSONObject("options").toString();
            if (line.optBoolean("nowait")) {
                host.send(line.getString("pluginId"), line.getString("methodName"), options);
                host.idle(100);
            } else if ("addListener".equals(line.getString("methodName"))) {
                host.listen(line.getString("pluginId"), new JSONObject(options).getString("eventName"));
            } else if (host.call(line.getString("pluginId"), line.getString("methodName"), options) == null) {
                System.out.println("! no answer in 30 s");
            }
        } else if (line.has("intent")) {
            JSONObject spec = line.getJSONObject("intent");
            Intent intent = new Intent(FizzHost.app(), cc.welvalia.app.MainActivity.class).setAction(spec.optString("action", null));
            if (spec.has("data")) intent.setData(Uri.parse(spec.getString("data")));
            JSONObject extras = spec.optJSONObject("extras");
            for (Iterator<String> keys = extras == null ? null : extras.keys(); keys != null && keys.hasNext(); ) {
                String key = keys.next();
                intent.putExtra(key, extras.get(key).toString());
            }
            host.deliver(intent);
        } else if (line.has("tap")) {
            JSONObject spec = line.getJSONObject("tap");
            List<Notification> shown = host.notifications();
            if (shown.isEmpty()) throw new IllegalStateException("no notification to tap");
            host.tap(shown.get(spec.optInt("index", shown.size() - 1)), spec.optString("action", null));
        } else if (line.has("push")) {
            host.push(strings(line.getJSONObject("push")));
        } else if (line.has("im")) {
            JSONObject spec = line.getJSONObject("im");
            JSONArray args = spec.optJSONArray("args");
            Object[] values = new Object[args == null ? 0 : args.length()];
            for (int i = 0; i < values.length; i++) values[i] = args.get(i) instanceof String ? args.get(i) : args.get(i).toString();
            host.imEvent(spec.getString("listener"), spec.getString("method"), values);
        } else if (line.has("restart")) {
            JSONObject spec = line.getJSONObject("restart");
            host = host.restart(spec.optString("bootflags", null));
            seen = 0;
        } else if (line.has("background")) {
            host.background(line.getBoolean("background"));
        } else if (line.has("grant")) {
            JSONArray permissions = line.getJSONArray("grant");
            for (int i = 0; i < permissions.length(); i++) shadowOf(FizzHost.app()).grantPermissions(permissions.getString(i));
        } else if (line.has("prefs")) {
            JSONObject spec = line.getJSONObject("prefs");
            FizzHost.app().getSharedPreferences(spec.getString("file"), Context.MODE_PRIVATE).edit()
                    .putString(spec.getString("key"), spec.getString("value")).commit();
        } else if (line.has("js")) {
            // The page calls a JavaScript interface that the app added to the WebView.
            JSONObject spec = line.getJSONObject("js");
            Object target = shadowOf(host.bridge().getWebView()).getJavascriptInterface(spec.getString("interface"));
            JSONArray args = spec.optJSONArray("args");
            for (java.lang.reflect.Method m : target.getClass().getMethods()) {
                if (m.getName().equals(spec.getString("method")) && m.getParameterCount() == (args == null ? 0 : args.length())) {
                    Object[] values = new Object[m.getParameterCount()];
                    for (int i = 0; i < values.length; i++) {
                        values[i] = m.getParameterTypes()[i] == double.class ? args.getDouble(i) : args.get(i).toString();
                    }
                    System.out.println("page <- " + spec.getString("interface") + "." + m.getName() + " = " + m.invoke(target, values));
                }
            }
            host.idle(50);
        } else if (line.has("cat")) {
            // A file the app wrote in its external files folder (e.g. bootmarks.txt).
            host.idle(100);
            for (String text : Files.readAllLines(new File(FizzHost.app().getExternalFilesDir(null), line.getString("cat")).toPath())) {
                System.out.println("file <- " + text);
            }
        } else if (line.has("installs")) {
            shadowOf(FizzHost.app().getPackageManager()).setCanRequestPackageInstalls(line.getBoolean("installs"));
        } else if (line.has("copy")) {
            // A file already in the app's cache: the first "bytes" bytes of "from" at cache/"to".
            JSONObject spec = line.getJSONObject("copy");
            byte[] data = Files.readAllBytes(Paths.get(spec.getString("from")));
            File to = new File(FizzHost.app().getCacheDir(), spec.getString("to"));
            to.getParentFile().mkdirs();
            Files.write(to.toPath(), java.util.Arrays.copyOf(data, spec.optInt("bytes", data.length)));
        } else if (line.has("notifications")) {
            shadowOf(FizzHost.app().getSystemService(NotificationManager.class)).setNotificationsEnabled(line.getBoolean("notifications"));
        } else if (line.has("serve")) {
            JSONObject spec = line.getJSONObject("serve");
            if (server != null) server.stop();
            server = StubHttpsServer.start(new File(spec.getString("root")));
            JSONObject redirects = spec.optJSONObject("redirect");
            for (Iterator<String> keys = redirects == null ? null : redirects.keys(); keys != null && keys.hasNext(); ) {
                String path = keys.next();
                server.redirect(path, redirects.getString(path));
            }
            JSONObject longer = spec.optJSONObject("declareLonger");
            for (Iterator<String> keys = longer == null ? null : longer.keys(); keys != null && keys.hasNext(); ) {
                String path = keys.next();
                server.declareLonger(path, longer.getLong(path));
            }
            JSONObject slow = spec.optJSONObject("slow");
            for (Iterator<String> keys = slow == null ? null : slow.keys(); keys != null && keys.hasNext(); ) {
                String path = keys.next();
                server.slow(path, slow.getJSONArray(path).getInt(0), slow.getJSONArray(path).getLong(1));
            }
        } else if (line.has("requests")) {
            for (StubHttpsServer.Request request : server.requests()) System.out.println("server <- " + request);
            server.clearLog();
        } else if (line.has("chooser")) {
            // The page's <input type=file accept=… capture>: the WebView asks its chrome client.
            JSONObject spec = line.getJSONObject("chooser");
            JSONArray types = spec.getJSONArray("accept");
            String[] accept = new String[types.length()];
            for (int i = 0; i < accept.length; i++) accept[i] = types.getString(i);
            boolean capture = spec.optBoolean("capture");
            WebView web = host.bridge().getWebView();
            shadowOf(web).getWebChromeClient().onShowFileChooser(web,
                    uris -> System.out.println("chooser <- " + Arrays.toString(uris)), new WebChromeClient.FileChooserParams() {
                        @Override public int getMode() { return MODE_OPEN; }
                        @Override public String[] getAcceptTypes() { return accept; }
                        @Override public boolean isCaptureEnabled() { return capture; }
                        @Override public CharSequence getTitle() { return null; }
                        @Override public String getFilenameHint() { return null; }
                        @Override public Intent createIntent() { return new Intent(Intent.ACTION_GET_CONTENT).setType(accept[0]); }
                    });
        } else if (line.has("camera")) {
            // The camera app started for a result: writes "bytes" bytes to its EXTRA_OUTPUT, then
            // returns "result" (none when absent: the camera is still open).
            JSONObject spec = line.getJSONObject("camera");
            ShadowActivity.IntentForResult asked = shadowOf(host.activity()).peekNextStartedActivityForResult();
            Uri out = asked.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
            try (java.io.OutputStream o = FizzHost.app().getContentResolver().openOutputStream(out)) {
                o.write(new byte[spec.optInt("bytes")]);
            }
            if (spec.has("result")) {
                shadowOf(host.activity()).getNextStartedActivityForResult();
                shadowOf(host.activity()).receiveResult(asked.intent, spec.getInt("result"), null);
                host.idle(100);
            }
        } else if (line.has("wait")) {
            host.idle(line.getLong("wait"));
        } else {
            throw new IllegalArgumentException("unknown line");
        }
    }

    private static Map<String, String> strings(JSONObject object) throws Exception {
        Map<String, String> out = new LinkedHashMap<>();
        for (Iterator<String> keys = object.keys(); keys.hasNext(); ) {
            String key = keys.next();
            out.put(key, object.get(key).toString());
        }
        return out;
    }

    private void report() {
        List<JSONObject> received = host.received();
        for (int i = seen; i < received.size(); i++) {
            System.out.println("page <- " + received.get(i));
            JSONObject data = received.get(i).optJSONObject("data");
            for (Iterator<String> keys = data == null ? null : data.keys(); keys != null && keys.hasNext(); ) {
                String key = keys.next();
                if (!(data.opt(key) instanceof JSONObject) && !(data.opt(key) instanceof JSONArray)) values.put(key, data.opt(key).toString());
            }
        }
        seen = received.size();
        for (String start : host.starts()) System.out.println(start);
        for (String change : host.notificationChanges()) System.out.println(change);
    }
}
