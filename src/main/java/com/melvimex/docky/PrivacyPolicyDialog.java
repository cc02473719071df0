/*
 * Alert dialog that shows the bundled privacy policy HTML asset in a WebView.
 */
package com.melvimex.docky;

import android.app.AlertDialog;
import android.content.Context;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

public class PrivacyPolicyDialog extends AlertDialog {
    public PrivacyPolicyDialog(Context context) {
        super(context);

        View content = getLayoutInflater().inflate(R.layout.webview, null);

        WebView webView = content.findViewById(R.id.wv);
        // Without a WebViewClient, link clicks would be handed to an outside app instead of
        // loading inside this dialog.
        webView.setWebViewClient(new WebViewClient());
        webView.loadUrl("file:///android_asset/privacy_policy.html");
        // building alert
        setView(content);
    }
}
