package com.melvimex.docky;

import android.app.AlertDialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

public class PrivacyPolicyDialog extends AlertDialog {
    public PrivacyPolicyDialog(Context context) {
        super(context);

        LayoutInflater inflater = getLayoutInflater();
        View lego = inflater.inflate(R.layout.webview, null);

        WebView webView = (WebView) lego.findViewById(R.id.wv);
        // A plain WebViewClient keeps link navigation inside this WebView instead of handing it to
        // another app.
        webView.setWebViewClient(new WebViewClient());
        webView.loadUrl("file:///android_asset/privacy_policy.html");
        // building alert
        setView(lego);
    }
}
