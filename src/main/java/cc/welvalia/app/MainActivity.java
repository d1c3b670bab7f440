/*
 * The app's single activity: Capacitor's bridge with the seven Fizz plugins, the boot bridge on
 * the page as "FizzBoot", the capture chooser, and the window settings that incoming calls and
 * FLAG_SECURE need.
 */
package cc.welvalia.app;

import android.app.KeyguardManager;
import android.content.Intent;
import android.os.Bundle;
import android.webkit.WebView;

import com.getcapacitor.BridgeActivity;

import app.bridge.BootTrace;
import app.bridge.CaptureChromeClient;
import app.bridge.ChannelSettings;
import app.bridge.FirstPaintReporter;
import app.bridge.WebBootBridge;

public class MainActivity extends BridgeActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        registerPlugin(FizzCallPlugin.class);
        registerPlugin(FizzDevicePlugin.class);
        registerPlugin(FizzFilePlugin.class);
        registerPlugin(FizzImSdkPlugin.class);
        registerPlugin(FizzMediaStorePlugin.class);
        registerPlugin(FizzPushPlugin.class);
        registerPlugin(FizzUpdatePlugin.class);
        super.onCreate(savedInstanceState);
        WebView webView = getBridge().getWebView();
        webView.addJavascriptInterface(new WebBootBridge(), "FizzBoot");
        webView.setWebChromeClient(new CaptureChromeClient(getBridge()));
        BootTrace.paintedListener = new FirstPaintReporter(this);
        FizzDevicePlugin.reapplySecure(this);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        // Read before the plugins see the intent: FizzCall clears the action it handles. load()
        // also hands the starting intent here.
        String action = intent == null ? null : intent.getAction();
        super.onNewIntent(intent);
        boolean accept = "cc.welvalia.app.CALL_ACCEPT".equals(action);
        if (accept || "cc.welvalia.app.CALL_INCOMING".equals(action)) {
            setShowWhenLocked(true);
            setTurnScreenOn(true);
            if (accept) {
                ChannelSettings.dismissKeyguard(getSystemService(KeyguardManager.class), this);
            }
        }
    }
}
