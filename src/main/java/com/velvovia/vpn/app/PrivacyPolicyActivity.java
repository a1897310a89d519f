/*
 * Shows the privacy policy page in a WebView with a transparent background, single-column layout,
 * largest text and software rendering. Link taps are kept inside the same view.
 */
package com.velvovia.vpn.app;

import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import usa.vpn.unblock.proxy.usa.R;

public class PrivacyPolicyActivity extends BaseActivity {
    private WebView webView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_privacy_policy);
        webView = (WebView) findViewById(R.id.privacy_policy_webview);
        // Uses software rendering for this view instead of the hardware layer.
        webView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);

        setupWebView();
    }

    private void setupWebView() {
        WebSettings webSettings = webView.getSettings();
        webSettings.setLoadWithOverviewMode(true);
        webSettings.setUseWideViewPort(true);
        webSettings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
        webSettings.setTextSize(WebSettings.TextSize.LARGEST);
        webSettings.setJavaScriptEnabled(true);
        webSettings.setDefaultZoom(WebSettings.ZoomDensity.FAR);
        webView.setBackgroundColor(Color.TRANSPARENT);
        webView.loadUrl("http://app-docs.example/privacy-policy.html?m=1");

        // The client is set after loadUrl. Each link tap is loaded here, and returning true tells
        // the WebView the app has handled the navigation.
        webView.setWebViewClient(new WebViewClient(){
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                view.loadUrl(url);
                return true;
            }
        });
    }
}
