// Stands in for Capacitor's BridgeActivity: hosts the app's WebView and loads no page.
package com.getcapacitor;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;

public class BridgeActivity extends Activity {

    private Bridge bridge;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        WebView webView = new WebView(this);
        webView.getSettings().setJavaScriptEnabled(true);
        bridge = new Bridge(webView);
        setContentView(webView);
    }

    public Bridge getBridge() {
        return bridge;
    }
}
