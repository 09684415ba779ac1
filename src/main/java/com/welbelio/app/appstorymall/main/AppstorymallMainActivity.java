/*
 * Shows the mall's web page in a WebView and connects it to the app. The page calls into
 * AnalyticsWebInterface. Camera and gallery results come back through onActivityResult to the
 * shared ImageUploader. The back key walks the page history before BackPressExitHandler decides
 * whether to leave the app.
 */
package com.welbelio.app.appstorymall.main;

import android.content.Intent;
import android.os.Bundle;
import android.webkit.WebView;

import androidx.appcompat.app.AppCompatActivity;

import com.welbelio.app.appstorymall.R;
import com.welbelio.app.appstorymall.bridge.AnalyticsWebInterface;
import com.welbelio.app.appstorymall.bridge.BackPressExitHandler;
import com.welbelio.app.appstorymall.bridge.ImageUploader;

/**
 * The mall's page in a WebView: the start page, or GO_URL when a notification passed one on. The
 * page reaches the app through AnalyticsWebInterface, named "AndroidBridge" in its JavaScript.
 */
public class AppstorymallMainActivity extends AppCompatActivity {

    private WebView webView;
    private BackPressExitHandler backPressExitHandler;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main_layout);

        backPressExitHandler = new BackPressExitHandler(this);
        webView = findViewById(R.id.webview);
        webView.getSettings().setJavaScriptEnabled(true);
        // Registered before the first loadUrl so that the first page already finds the bridge;
        // JavaScript must be enabled for the bridge to be reachable at all.
        webView.addJavascriptInterface(new AnalyticsWebInterface(this, webView), "AndroidBridge");

        final String goUrl = getIntent().getStringExtra("GO_URL");
        webView.loadUrl(goUrl != null ? goUrl : getString(R.string.start_url));
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled or failed camera and gallery results stop here, so the uploader gets no call.
        if (resultCode != RESULT_OK) {
            return;
        }
        if (requestCode == 10003) {
            // The camera writes to a file chosen when it was started, so data is not read here and
            // may be null.
            ImageUploader.getInstance(this, webView).onPhotoCaptured();
        } else if (requestCode == 10002) {
            // data.getData() is null when the picker returns no Uri; the gallery test shows that
            // the page then receives nothing.
            ImageUploader.getInstance(this, webView).onFileSelected(data.getData());
        }
    }

    @Override
    public void onBackPressed() {
        if (webView.canGoBack()) {
            webView.goBack();
        } else {
            backPressExitHandler.onBackPressed();
        }
    }
}
