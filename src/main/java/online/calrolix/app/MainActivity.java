package online.calrolix.app;

import android.content.pm.ApplicationInfo;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsControllerCompat;

import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {

    // Window background colours for the dark and light page themes.
    private static final int DARK_BG  = 0xFF0A0A17;
    private static final int LIGHT_BG = 0xFFF7F3F1;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Only debuggable builds skip FLAG_SECURE, so screenshots still work there.
        boolean isTestBuild = (getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
        if (!isTestBuild) {
            // Prevent screenshots and hide app preview in Recents on release builds.
            getWindow().setFlags(
                    WindowManager.LayoutParams.FLAG_SECURE,
                    WindowManager.LayoutParams.FLAG_SECURE
            );
        }

        WebView webView = getBridge().getWebView();
        // Page scripts reach setTheme through window.ChampWindow, so this name must match the web
        // code.
        webView.addJavascriptInterface(new WindowBridge(), "ChampWindow");

        // Re-synchronise the window with the page's theme a couple of times after start-up.
        webView.postDelayed(this::syncWindowWithPage, 1500L);
        webView.postDelayed(this::syncWindowWithPage, 4000L);
    }

    @Override
    public void onResume() {
        super.onResume();
        syncWindowWithPage();
    }

    /**
     * Reads whether the page currently uses the dark theme and applies it
     * to the decor view and the nav / status bars.
     */
    private void syncWindowWithPage() {
        if (getBridge() == null || getBridge().getWebView() == null) return;
        // evaluateJavascript passes the result JSON-encoded, so a true result is the string
        // "true"; null or any other value falls back to the light theme.
        getBridge().getWebView().evaluateJavascript(
                "document.documentElement.classList.contains('theme-dark')",
                value -> applyWindowTheme("true".equals(value)));
    }

    private void applyWindowTheme(boolean dark) {
        Window window = getWindow();
        View decor = window.getDecorView();
        decor.setBackgroundColor(dark ? DARK_BG : LIGHT_BG);

        WindowInsetsControllerCompat controller = WindowCompat.getInsetsController(window, decor);
        // Light bar appearance draws dark icons, which suit the light background.
        controller.setAppearanceLightNavigationBars(!dark);
        controller.setAppearanceLightStatusBars(!dark);
    }

    /** JavaScript bridge so the web app can ask the native window to switch themes. */
    public class WindowBridge {
        @JavascriptInterface
        public void setTheme(boolean dark) {
            // JavascriptInterface calls arrive on a background thread, not the UI thread, so
            // window changes must be posted to the UI thread.
            runOnUiThread(() -> applyWindowTheme(dark));
        }
    }
}
