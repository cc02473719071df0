/*
 * On creation, loads an HTML page from the app's assets into the layout's WebView.
 */
package com.melvimex.docky;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;

/**
 * Shows the bundled privacy policy.
 */
public class PrivacyPolicyActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set first, or findViewById finds no wv.
        setContentView(R.layout.webview);
        ((WebView) findViewById(R.id.wv)).loadUrl("file:///android_asset/privacy_policy.html");
    }
}
