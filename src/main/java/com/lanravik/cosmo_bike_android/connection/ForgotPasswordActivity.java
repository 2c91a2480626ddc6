/*
 * Shows the password-reset web page, whose URL comes from a string resource, in a
 * JavaScript-enabled WebView. It closes the activity with RESULT_OK once the page navigates to a
 * different host. onResume reloads the page each time the activity comes to the front and stores
 * the URL that the client later compares hosts against.
 */
package com.lanravik.cosmo_bike_android.connection;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.lanravik.cosmo_bike_android.R;
import com.lanravik.cosmo_bike_android.util.LocaleHelper;

public class ForgotPasswordActivity extends AppCompatActivity {

    private static final String TAG = ForgotPasswordActivity.class.getSimpleName();

    private WebView webView;

    private String loadedUrl;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.i(TAG, "onCreate");
        setContentView(R.layout.activity_forgot_password);

        webView = (WebView) findViewById(R.id.webview);

        webView.setWebViewClient(new MyWebViewClient());
        final WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);

    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // Passes the base context through LocaleHelper.onAttach, so the layout and getString calls
        // resolve resources through the context it returns.
        super.attachBaseContext(LocaleHelper.onAttach(newBase));
    }

    @Override
    protected void onResume() {
        super.onResume();
        Log.i(TAG, "onResume");
        // shouldOverrideUrlLoading parses loadedUrl, so it must be set before any page loads.
        loadedUrl = getString(R.string.forgot_password_url);
        // Loading about:blank first clears the previous page, so the reset page starts fresh on
        // each resume.
        webView.loadUrl("about:blank");
        webView.loadUrl(loadedUrl);
    }

    private class MyWebViewClient extends WebViewClient {

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            final Uri uri = Uri.parse(url);
            String urlHost = uri.getHost();
            // Stay in the web view while navigating on the loaded page's host. A link without a
            // host (mailto:, tel:) leaves it.
            if (Uri.parse(loadedUrl).getHost().equals(urlHost)) {
                return false;
            }
            // A navigation to any other host counts as the end of the reset flow. An empty result
            // intent is returned with RESULT_OK, and returning true stops the WebView from loading
            // that URL.
            final Intent intentBack = new Intent();
            setResult(RESULT_OK, intentBack);
            finish();
            return true;

        }
    }
}
