package com.mivevex.app3.activity;

import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.mivevex.app3.R;

/**
 * Shows the help page named by the "URL" extra (terms of use, privacy policy).
 */
public class HelpWebView extends AppBaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.helpwebview);

        WebView webView = (WebView) findViewById(R.id.webview);
        // Links on the page open in this view rather than in a browser.
        webView.setWebViewClient(new WebViewClient());
        webView.loadUrl(getIntent().getStringExtra("URL"));
    }
}
