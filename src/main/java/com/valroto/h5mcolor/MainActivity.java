/*
 * Shows the H5 page passed in the ossweburl intent extra in a WebView with JavaScript enabled,
 * then starts UpgradeAppManager's automatic version check.
 */
package com.valroto.h5mcolor;

import android.os.Bundle;
import android.text.TextUtils;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.appcompat.app.AppCompatActivity;

public class MainActivity extends AppCompatActivity {

    private WebView webView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        webView = (WebView)findViewById(R.id.webview);
        webView.getSettings().setJavaScriptEnabled(true);
        // Links open inside the app, not in a browser.
        webView.setWebViewClient(new WebViewClient());

        // WelcomeActivity may hand on null when the OSS request has not answered.
        String ossWebUrl = getIntent().getStringExtra("ossweburl");
        // A missing or empty address leaves the WebView blank, but the upgrade check below still
        // runs.
        if (!TextUtils.isEmpty(ossWebUrl)) {
            webView.loadUrl(ossWebUrl);
        }

        //自动检测升级
        UpgradeAppManager.getInstance(this).checkVersionUpgrade();
    }
}
