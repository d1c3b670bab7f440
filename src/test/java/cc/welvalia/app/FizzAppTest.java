/*
 * Starts the app host under Robolectric and checks how boot flags and a stored preference choose
 * the SDK runtime, and which boot marks end up in bootmarks.txt in the external files directory.
 * Each test reassigns host, and the @After method restarts it with no flags so the next test
 * begins from a plain boot.
 */
package cc.welvalia.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import app.bridge.BootTrace;
import app.bridge.CompatUiHelper;
import app.bridge.WebBootBridge;
import app.start.FizzHost;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FizzAppTest {
    private FizzHost host;

    @After
    public void plainStart() {
        host.restart(null);
    }

    @Test
    public void bootFlagsPickTheRuntimeAndWriteTheMarks() throws Exception {
        host = FizzHost.start();
        File marks = new File(FizzHost.app().getExternalFilesDir(null), "bootmarks.txt");
        // Deleting the file first means the read below sees only marks from the following restart.
        marks.delete();
        host = host.restart("wasm=1 prewarm=1");
        WebBootBridge boot = (WebBootBridge) shadowOf(host.bridge().getWebView()).getJavascriptInterface("FizzBoot");
        assertEquals("wasm", boot.runtime());
        assertEquals("wasm=1 prewarm=1", boot.flags());
        // The fractional time 1234.9 is expected in the file as 1234.
        boot.mark("web:boot-painted", 1234.9);
        host.idle(500);
        // The test waits on an empty task on the log executor before reading, so mark writes
        // queued ahead of it get the chance to finish.
        BootTrace.logExecutor.submit(() -> { }).get();

        List<String> names = new ArrayList<>();
        for (String line : Files.readAllLines(marks.toPath())) names.add(line.split(" ")[0]);
        assertEquals(List.of("native:process-start", "native:app-onCreate", "native:sdk-runtime-wasm",
                "native:webview-startup-requested"), names.subList(0, 4));
        assertTrue(Files.readAllLines(marks.toPath()).contains("web:boot-painted 1234"));
        assertTrue(names.contains("native:webview-startup-done"));
    }

    @Test
    public void storedRuntimeIsUsedUnlessAFlagForcesOne() {
        // The stored value has spaces and upper case, so the expected wasm shows it is trimmed and
        // lower-cased; the preference is cleared at the end so other tests see no stored runtime.
        FizzHost.app().getSharedPreferences("fz_sdk_runtime", 0).edit().putString("remote", " WASM ").commit();
        host = FizzHost.start().restart(null);
        assertEquals("wasm", CompatUiHelper.runtimeName);
        host = host.restart("native=1");
        assertEquals("native", CompatUiHelper.runtimeName);
        FizzHost.app().getSharedPreferences("fz_sdk_runtime", 0).edit().clear().commit();
    }
}
