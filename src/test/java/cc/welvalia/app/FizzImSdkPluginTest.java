/*
 * Exercises the FizzImSdk bridge plugin through a FizzHost running under Robolectric. Page-style
 * calls go in as JSON options and come back as JSON answers, while SDK listener events are
 * injected with imEvent and read back from listened channels. setUp calls
 * OpenImBridgeTest.resetProcess before starting a fresh host, so static state in OpenImBridge,
 * Open_im_sdk and CompatUiHelper starts over for each test. The tests cover the generic invoke
 * dispatcher, per-user database cleanup on login, session-end forwarding, the login issued at app
 * start, the runtime choice kept for the next start, and chunked file staging with its limits and
 * periodic sweep.
 */
package cc.welvalia.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import java.io.File;
import java.time.Duration;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.bridge.CompatUiHelper;
import app.bridge.OpenImBridge;
import app.bridge.OpenImBridgeTest;
import app.start.FizzHost;
import open_im_sdk.Open_im_sdk;

@RunWith(RobolectricTestRunner.class)
public class FizzImSdkPluginTest {
    /**
     * Init config passed to initSDK as a JSON string inside the JSON args array, so its quotes
     * carry one more level of escaping than the surrounding array's.
     */
    private static final String CONFIG = "{\\\"apiAddr\\\":\\\"https://api.app-host.example\\\","
            + "\\\"wsAddr\\\":\\\"wss://api.app-host.example/ws\\\",\\\"platformID\\\":2}";
    /**
     * Recreated in setUp and replaced whenever a test calls restart, which returns a new host.
     */
    private FizzHost host;

    @Before
    public void setUp() throws Exception {
        OpenImBridgeTest.resetProcess();
        host = FizzHost.start();
    }

    /**
     * Wraps a method name and a raw JSON args array into the generic invoke call and returns only
     * the answer's data object, which holds the SDK result fields errCode, errMsg and data; it is
     * null when the answer has no data object.
     */
    private JSONObject invoke(String method, String args) {
        String options = "{\"method\":\"" + method + "\",\"args\":" + args + "}";
        return host.call("FizzImSdk", "invoke", options).optJSONObject("data");
    }

    /**
     * Calls a named plugin method directly and returns the whole answer, so callers can read
     * either data or error.
     */
    private JSONObject call(String method, String options) {
        return host.call("FizzImSdk", method, options);
    }

    /**
     * Defaulting errCode to -1 makes a missing field fail the check instead of passing as 0; the
     * token is derived from the uid so each user gets its own.
     */
    private void initAndLogin(String uid) {
        assertEquals(0, invoke("initSDK", "[\"op\",\"" + CONFIG + "\"]").optInt("errCode", -1));
        assertEquals(0, invoke("login", "[\"op\",\"" + uid + "\",\"tk-" + uid + "\"]").optInt("errCode", -1));
    }

    @Test
    public void invokeRunsInitLoginAnySdkMethodAndLogout() throws Exception {
        // initSDK with no arguments is answered through invoke with the SDK error code 10000
        // rather than a bridge error.
        assertEquals(10000, invoke("initSDK", "[]").optInt("errCode"));
        initAndLogin("u1");
        assertEquals("u1", invoke("getLoginUserID", "[]").getString("data"));
        // An unknown method name comes back in errMsg instead of failing the call.
        assertTrue(invoke("nope", "[]").getString("errMsg").contains("no such method nope"));
        Context ctx = FizzHost.app();
        // Marks the push side as logged in so the logout below can be seen clearing those prefs.
        ctx.getSharedPreferences("fz_push_prefs", 0).edit().putBoolean("loggedIn", true).commit();
        assertEquals(0, invoke("logout", "[\"op\"]").optInt("errCode", -1));
        // Lets the host idle so the work logout leaves for later turns has run before the checks.
        host.idle(200);
        // After logout the SDK reports no user, the stored uid is gone, every push pref is removed
        // and the logged-in user's database file is deleted.
        assertEquals("", invoke("getLoginUserID", "[]").getString("data"));
        assertNull(OpenImBridge.secureStore.get("uid"));
        assertTrue(ctx.getSharedPreferences("fz_push_prefs", 0).getAll().isEmpty());
        assertFalse(new File(ctx.getFilesDir(), "openim/OpenIM_v3_u1.db").exists());
    }

    @Test
    public void loginDeletesOnlyOtherUsersDatabases() throws Exception {
        // Seeds the SDK data directory with two other users' databases, a WAL file of the user
        // about to log in, and a non-database file.
        File dir = new File(FizzHost.app().getFilesDir(), "openim");
        dir.mkdirs();
        for (String n : new String[]{"OpenIM_v3_u7.db", "OpenIM_v3_u10.db", "OpenIM_v3_u1.db-wal", "notes.txt"}) {
            new File(dir, n).createNewFile();
        }
        initAndLogin("u1");
        // u10 is removed even though its name starts with the u1 database name, so matching is on
        // the whole user id; the own .db and the logs entry are created during init and login.
        assertEquals(List.of("OpenIM_v3_u1.db", "OpenIM_v3_u1.db-wal", "logs", "notes.txt"),
                List.of(dir.list()).stream().sorted().toList());
    }

    @Test
    public void attachForwardsSdkEventsAndASessionEndOnce() throws Exception {
        // Listens on the im channel before attach, so every forwarded SDK event is recorded.
        String im = host.listen("FizzImSdk", "im");
        call("attach", "{}");
        initAndLogin("u1");
        // A kick-offline connection event is forwarded with its callback name in the m field of
        // the newest im event.
        host.imEvent("OnConnListener", "onKickedOffline");
        JSONObject last = host.events(im).get(host.events(im).size() - 1);
        assertEquals("onKickedOffline", last.getString("m"));

        initAndLogin("u1");
        // Clearing the session listener leaves the token-expiry end below with no live receiver;
        // it reaches the page only through the later attach.
        OpenImBridge.sessionListener = null;
        host.imEvent("OnConnListener", "onUserTokenExpired");
        String end = host.listen("FizzImSdk", "sessionEnd");
        // Attaching twice still yields exactly one sessionEnd event, so a held session end is
        // delivered once and then dropped; the stored uid is already cleared by then.
        call("attach", "{}");
        call("attach", "{}");
        assertEquals(1, host.events(end).size());
        assertEquals("onUserTokenExpired", host.events(end).get(0).getString("reason"));
        assertNull(OpenImBridge.secureStore.get("uid"));
    }

    @Test
    public void earlyLoginAtStartParksAPageLoginForTheSameUser() throws Exception {
        initAndLogin("u1");
        // A 3 s SDK latency keeps the login started during restart in flight while the page sends
        // its own login.
        Open_im_sdk.latencyMs = 3000;
        // restart(null) restarts with no boot flag; with u1 still stored, the start issues its own
        // login.
        host = host.restart(null);
        // send does not wait for the answer and returns the callback id used to find it later.
        String id = host.send("FizzImSdk", "invoke", "{\"method\":\"login\",\"args\":[\"op\",\"u1\",\"tk-u1\"]}");
        host.idle(300);
        // After 300 ms the page's login for the same user is parked as one pending callback
        // instead of being sent to the SDK again.
        assertEquals(1, OpenImBridge.pendingCallbacks.size());
        // Once the early login completes, the parked callback is answered with errCode 10102 while
        // the session stays logged in as u1.
        host.idle(3500);
        JSONObject answer = host.received().stream().filter(a -> id.equals(a.optString("callbackId"))).findFirst().get();
        assertEquals(10102, answer.getJSONObject("data").getInt("errCode"));
        assertEquals("u1", OpenImBridge.currentUserId);
    }

    @Test
    public void aSessionEndDuringTheEarlyLoginKeepsTheUserLoggedOut() throws Exception {
        initAndLogin("u1");
        Open_im_sdk.latencyMs = 3000;
        host = host.restart(null);
        host.idle(300);
        // Token expiry arrives while the early login is still in flight; once it completes, the
        // user must stay logged out in the bridge, the secure store and the SDK rather than be
        // restored by the late result.
        host.imEvent("OnConnListener", "onUserTokenExpired");
        host.idle(3500);
        assertNull(OpenImBridge.currentUserId);
        assertNull(OpenImBridge.secureStore.get("uid"));
        assertEquals("", Open_im_sdk.getLoginUserID());
    }

    @Test
    public void remoteRuntimeIsTheNextStartsChoiceUnlessABootFlagSaysOtherwise() throws Exception {
        initAndLogin("u1");
        // The value is trimmed and lowercased; the answer keeps the running runtime as current and
        // the choice only as next.
        JSONObject r = call("setRemoteRuntime", "{\"value\":\" WASM \"}").getJSONObject("data");
        assertEquals("native", r.getString("current"));
        assertEquals("wasm", r.getString("next"));
        // On restart the stored choice is applied and the stored uid has been cleared, so the new
        // runtime starts logged out.
        host = host.restart(null);
        host.idle(200);
        assertEquals("wasm", CompatUiHelper.runtimeName);
        assertNull(OpenImBridge.secureStore.get("uid"));
        // The native=1 boot flag overrides the stored wasm choice.
        host = host.restart("native=1");
        assertEquals("native", CompatUiHelper.runtimeName);
    }

    @Test
    public void stagedChunksMakeOneFileWithTheSafeExtension() throws Exception {
        // The upper-case extension survives lowercased, as the closed path ending in .png shows.
        String id = call("stageFileOpen", "{\"name\":\"a.PNG\"}").getJSONObject("data").getString("id");
        // Chunks are base64; the two accepted chunks carry 5 and 1 bytes by their padding, which
        // gives the closed size of 6.
        call("stageFileAppend", "{\"id\":\"" + id + "\",\"data\":\"aGVsbG8=\"}");
        call("stageFileAppend", "{\"id\":\"" + id + "\",\"data\":\"IQ==\"}");
        // A single base64 character is not a whole group, so the chunk is refused with
        // STAGE_BAD_DATA and, as the size below shows, nothing from it is written.
        assertEquals("STAGE_BAD_DATA",
                call("stageFileAppend", "{\"id\":\"" + id + "\",\"data\":\"A\"}").getJSONObject("error").getString("code"));
        JSONObject closed = call("stageFileClose", "{\"id\":\"" + id + "\"}").getJSONObject("data");
        assertTrue(closed.getString("path").endsWith(".png"));
        assertEquals(6, closed.getInt("size"));
        // The reported size matches the file length on disk.
        assertEquals(6, new File(closed.getString("path")).length());
        // Release takes a list of paths and deletes each staged file.
        call("stageFileRelease", "{\"paths\":[\"" + closed.getString("path") + "\"]}");
        assertFalse(new File(closed.getString("path")).exists());
    }

    /**
     * Returns the error code of a failed answer; it throws if the answer has no error object.
     */
    private String code(JSONObject answer) throws Exception {
        return answer.getJSONObject("error").optString("code");
    }

    @Test
    public void stageLimitsOpenFilesChunkAndDeclaredSize() throws Exception {
        // A declared size of 3,000,000,000 bytes is refused at open, before any data is sent.
        assertEquals("TOO_LARGE", code(call("stageFileOpen", "{\"name\":\"x\",\"size\":3000000000}")));
        String id = call("stageFileOpen", "{}").getJSONObject("data").getString("id");
        // One byte over 1 MiB in a single chunk is refused as TOO_LARGE.
        String big = android.util.Base64.encodeToString(new byte[(1 << 20) + 1], android.util.Base64.NO_WRAP);
        assertEquals("TOO_LARGE", code(call("stageFileAppend", "{\"id\":\"" + id + "\",\"data\":\"" + big + "\"}")));
        // The oversized chunk also dropped the staged file, so even an empty chunk for that id is
        // STAGE_NOT_FOUND.
        assertEquals("STAGE_NOT_FOUND", code(call("stageFileAppend", "{\"id\":\"" + id + "\",\"data\":\"\"}")));
        // With that file gone, 16 more opens fill the table and the next open is refused with
        // STAGE_BUSY.
        for (int i = 0; i < 16; i++) call("stageFileOpen", "{}");
        assertEquals("STAGE_BUSY", code(call("stageFileOpen", "{}")));
    }

    @Test
    public void sweepEvery30MinDeletesDayOldStagedAndSavedFiles() throws Exception {
        Context ctx = FizzHost.app();
        File stage = new File(ctx.getCacheDir(), "fz-stage");
        stage.mkdirs();
        // 25 hours ago, past the one-day age the sweep deletes at.
        long old = System.currentTimeMillis() - 25 * 3600_000L;
        // Expected deletions: an old staged file and an old saved file whose name is a random UUID
        // with an image extension.
        File[] gone = {new File(stage, "old.bin"), new File(ctx.getFilesDir(), java.util.UUID.randomUUID() + ".png")};
        // Expected survivors: a fresh staged file and an old file in the files directory whose
        // name is not of the saved-file form, so the sweep there goes by name as well as age.
        File[] kept = {new File(stage, "new.bin"), new File(ctx.getFilesDir(), "keep.txt")};
        for (File f : gone) f.createNewFile();
        for (File f : kept) f.createNewFile();
        for (File f : gone) f.setLastModified(old);
        kept[1].setLastModified(old);
        // Advancing the main looper by 30 minutes runs one scheduled sweep.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(30));
        for (File f : gone) assertFalse(f.exists());
        for (File f : kept) assertTrue(f.exists());
    }

    @Test
    public void safeExtKeepsOnlyAShortAlphanumericLastExtension() {
        // Only the last extension is kept, lowercased, with its dot.
        assertEquals(".gz", FizzImSdkPlugin.safeExt("a.tar.GZ"));
        // A hyphen makes the extension unsafe, 11 characters is too long, and a trailing dot or a
        // null name gives the empty string.
        assertEquals("", FizzImSdkPlugin.safeExt("x.jp-g"));
        assertEquals("", FizzImSdkPlugin.safeExt("x.abcdefghijk"));
        assertEquals("", FizzImSdkPlugin.safeExt("dot."));
        assertEquals("", FizzImSdkPlugin.safeExt(null));
    }
}
