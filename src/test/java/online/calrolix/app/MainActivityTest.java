/*
 * Robolectric tests that launch MainActivity through the package's launcher intent and check the
 * WebView it hosts, its "ChampWindow" JavaScript interface, the secure-window flag, and the window
 * theme. The theme is read from the decor view's background colour and the light-bar bits of the
 * insets controller. Theme changes come either from the bridge called on another thread, or from
 * the callback of a JavaScript check of the page's theme class.
 */
package online.calrolix.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.view.WindowInsetsController;
import android.view.WindowManager;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWebView;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * Mask of both light-bar bits, so assertTheme compares only these bits and ignores any other
     * appearance flags.
     */
    private static final int LIGHT_BARS = WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS
            | WindowInsetsController.APPEARANCE_LIGHT_NAVIGATION_BARS;

    private MainActivity launch() {
        Intent intent = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("online.calrolix.app");
        // Confirms that the launcher intent resolves to MainActivity, so the tests go through the
        // manifest entry rather than just the class.
        assertEquals(MainActivity.class.getName(), intent.getComponent().getClassName());
        // setup() runs create, start and resume, so anything the activity does on resume has
        // already happened when this returns.
        return Robolectric.buildActivity(MainActivity.class, intent).setup().get();
    }

    private static void assertTheme(MainActivity activity, int colour, int bars) {
        // The cast assumes the activity sets a plain ColorDrawable as the decor background.
        assertEquals(colour, ((ColorDrawable) activity.getWindow().getDecorView().getBackground()).getColor());
        assertEquals(bars, activity.getWindow().getInsetsController().getSystemBarsAppearance() & LIGHT_BARS);
    }

    @Test
    public void launcherStartsActivityHostingWebViewWithChampWindow() {
        WebView webView = launch().getBridge().getWebView();
        assertTrue(webView.isShown());
        assertTrue(shadowOf(webView).getJavascriptInterface("ChampWindow") instanceof MainActivity.WindowBridge);
    }

    @Test
    public void releaseWindowIsSecureAndDebuggableIsNot() {
        assertTrue((launch().getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_SECURE) != 0);
        // A second launch after marking the app debuggable must leave FLAG_SECURE off.
        RuntimeEnvironment.getApplication().getApplicationInfo().flags |= ApplicationInfo.FLAG_DEBUGGABLE;
        assertEquals(0, launch().getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_SECURE);
    }

    @Test
    public void pageSetsThemeFromBackgroundThread() throws Exception {
        MainActivity activity = launch();
        MainActivity.WindowBridge bridge = (MainActivity.WindowBridge)
                shadowOf(activity.getBridge().getWebView()).getJavascriptInterface("ChampWindow");
        setThemeFromBackground(bridge, true);
        // Dark gives the dark colour with no light bars; light gives the light colour with both
        // bars set.
        assertTheme(activity, 0xFF0A0A17, 0);
        setThemeFromBackground(bridge, false);
        assertTheme(activity, 0xFFF7F3F1, LIGHT_BARS);
    }

    private static void setThemeFromBackground(MainActivity.WindowBridge bridge, boolean dark) throws Exception {
        Thread thread = new Thread(() -> bridge.setTheme(dark));
        thread.start();
        thread.join();
        // join only waits for the bridge call; idling the main looper runs any work it posted to
        // the main thread before the asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void resumeAndStartUpSyncWithPageThemeClass() {
        MainActivity activity = launch();
        ShadowWebView webView = shadowOf(activity.getBridge().getWebView());
        // Right after launch, the last script evaluated is the theme-class check.
        assertEquals("document.documentElement.classList.contains('theme-dark')",
                webView.getLastEvaluatedJavascript());
        ValueCallback<String> onResume = webView.getLastEvaluatedJavascriptCallback();
        onResume.onReceiveValue("true");
        assertTheme(activity, 0xFF0A0A17, 0);
        // Advancing the clock by 1.5 s must start a fresh check; assertNotSame proves a new
        // callback was registered.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        assertNotSame(onResume, webView.getLastEvaluatedJavascriptCallback());
        // The string "null", unlike "true", switches back to the light theme.
        webView.getLastEvaluatedJavascriptCallback().onReceiveValue("null");
        assertTheme(activity, 0xFFF7F3F1, LIGHT_BARS);
    }
}
