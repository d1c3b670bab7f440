/*
 * Performs application start-up. It reads optional boot flags from a text file, records timing
 * marks, and sets up the global context, activity tracking, the messaging bridge and notification
 * channels. It then chooses the SDK runtime and starts early work for it. The runtime choice is
 * cached in a static on CompatUiHelper under a lock on that class, so the first caller fixes it
 * for the rest of the process. Flags can skip the early login or request a background prewarm.
 */
package cc.welvalia.app;

import android.app.Application;
import android.os.Process;
import android.os.SystemClock;
import android.util.Log;

import androidx.webkit.WebViewCompat;
import androidx.webkit.WebViewStartUpConfig;

import core.AppContext;

import java.io.File;
import java.io.FileInputStream;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import app.account.ServiceExecutor;
import app.account.StartupTask;

import app.bridge.ActivityTracker;
import app.bridge.CompatUiHelper;
import app.bridge.BootTrace;
import app.bridge.ModeTask;
import app.bridge.NotificationChannelSetup;
import app.bridge.OpenImBridge;

public class FizzApp extends Application {
    @Override
    public final void onCreate() {
        super.onCreate();
        // Captured before the file reads below, so the onCreate mark shows entry time rather than
        // the time after disk I/O.
        long wallClock = System.currentTimeMillis();
        // 外部目录存在 bootflags.txt 时读取启动标志，并启用 bootmarks.txt 记录
        try {
            File externalDir = getExternalFilesDir(null);
            File flagsFile;
            if (externalDir == null) {
                flagsFile = null;
            } else {
                flagsFile = new File(externalDir, "bootflags.txt");
            }
            // The marks file is enabled whenever the flags file exists, even if reading that file
            // then fails.
            if (externalDir != null && flagsFile != null && flagsFile.exists()) {
                BootTrace.logFile = new File(externalDir, "bootmarks.txt");
            }
            if (flagsFile != null && flagsFile.exists()) {
                // The buffer is capped at 4096 bytes and filled by a single read, so only a prefix
                // of a longer file is used. An empty file gives a zero-length buffer, read returns
                // 0, and flags become empty.
                byte[] buffer = new byte[(int) Math.min(flagsFile.length(), 4096L)];
                try (FileInputStream stream = new FileInputStream(flagsFile)) {
                    int read = stream.read(buffer);
                    BootTrace.flags = read > 0 ? new String(buffer, 0, read, StandardCharsets.UTF_8).trim() : "";
                }
            }
        } catch (Exception e) {
            // Any failure resets flags to empty rather than keeping the earlier value.
            BootTrace.flags = "";
        }
        Log.i("FizzBoot", "flags [" + BootTrace.flags.replace('\n', ' ') + "]");
        // Gives process start in wall-clock time as now minus the uptime elapsed since the process
        // began. For example, now 1,000,000 ms, uptime 50,000 and start uptime 48,000 give
        // 998,000.
        BootTrace.writeMark("native:process-start",
                System.currentTimeMillis() - (SystemClock.uptimeMillis() - Process.getStartUptimeMillis()));
        BootTrace.writeMark("native:app-onCreate", wallClock);
        AppContext.context = getApplicationContext();
        registerActivityLifecycleCallbacks(new ActivityTracker());
        OpenImBridge.init(this);
        NotificationChannelSetup.ensureChannels(this);
        String runtime;
        synchronized (CompatUiHelper.class) {
            if (CompatUiHelper.runtimeName != null) {
                runtime = CompatUiHelper.runtimeName;
            } else {
                String remote = getApplicationContext().getSharedPreferences("fz_sdk_runtime", MODE_PRIVATE)
                        .getString("remote", null);
                // Order of precedence: the wasm flag wins, then the native flag forces native.
                // Otherwise the stored remote value is used if normalizeRuntimeName accepts it, then
                // the normalized form of native, and finally plain native.
                boolean forceWasm = BootTrace.isFlagSet("wasm");
                boolean forceNative = BootTrace.isFlagSet("native");
                String selected = "native";
                if (forceWasm) {
                    selected = "wasm";
                } else if (!forceNative) {
                    String normalized = CompatUiHelper.normalizeRuntimeName(remote);
                    if (normalized == null) {
                        normalized = CompatUiHelper.normalizeRuntimeName("native");
                        if (normalized != null) {
                            selected = normalized;
                        }
                    } else {
                        selected = normalized;
                    }
                }
                CompatUiHelper.runtimeName = selected;
                BootTrace.markNow("native:sdk-runtime-" + CompatUiHelper.runtimeName);
                runtime = CompatUiHelper.runtimeName;
            }
        }
        // Only the native runtime tries an early automatic login, and the noearly flag turns it
        // off. Any other runtime queues a ModeTask on the bridge executor instead.
        if ("native".equals(runtime)) {
            if (!BootTrace.isFlagSet("noearly")) {
                OpenImBridge.tryAutoLogin(this);
            }
        } else {
            OpenImBridge.executor.execute(new ModeTask(3));
        }
        if (BootTrace.isFlagSet("prewarm")) {
            ExecutorService service = Executors.newSingleThreadExecutor();
            ServiceExecutor prewarmExec = new ServiceExecutor(service);
            StartupTask startupTask = new StartupTask();
            service.execute(() -> WebViewCompat.startUpWebView(this,
                    new WebViewStartUpConfig.Builder(prewarmExec).build(), startupTask));
            BootTrace.markNow("native:webview-startup-requested");
        }
    }
}
