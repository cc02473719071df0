/*
 * On creation, shows a bundled asset page in the WebView of the shared webview layout.
 */
package com.melvimex.docky;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;

/**
 * Shows the bundled terms of use.
 */
public class TermsActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Same layout as the privacy page; only the loaded asset differs.
        setContentView(R.layout.webview);
        ((WebView) findViewById(R.id.wv)).loadUrl("file:///android_asset/terms.html");
    }
}
