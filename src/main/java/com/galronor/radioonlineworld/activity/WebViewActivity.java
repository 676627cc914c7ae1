package com.galronor.radioonlineworld.activity;

import android.annotation.TargetApi;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import androidx.appcompat.app.AppCompatActivity;

import com.galronor.radioonlineworld.R;
import com.galronor.radioonlineworld.util.AppUtils;

import java.util.HashMap;
import java.util.Map;

public class WebViewActivity extends AppCompatActivity {
    private WebView webView;
    private ProgressBar progressBar;
    @Override
    public void onBackPressed() {

            if (webView.canGoBack()) {
                webView.goBack();
            } else {
                super.onBackPressed();
            }
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {

            Window w = getWindow();
            w.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            w.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            w.setStatusBarColor(getResources().getColor(R.color.statusBarGray));

        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            getWindow().setStatusBarColor(getResources().getColor(R.color.statusBarWhite));
            if ("dark".equals(AppUtils.getPreference(this, "themePref", "light"))) {
                getWindow().getDecorView().setSystemUiVisibility(0);
            } else {
                getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
            }
        }
        setContentView(R.layout.webview_activity);
        progressBar = findViewById(R.id.progressbar_Horizontal);
        webView = findViewById(R.id.webView);
        if(android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q  && AppUtils.isDarkTheme(this)) {
            webView.getSettings().setForceDark(WebSettings.FORCE_DARK_ON);
        }
        webView.setBackgroundColor(getResources().getColor(R.color.backgroundWhite));
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setLoadWithOverviewMode(true);
        webView.getSettings().setUseWideViewPort(true);
        webView.setWebViewClient(new WebViewClient() {

            private void showErrorPage(WebView view, int errCode,String description, Uri failingUrl) {
                view.loadData("<html><body style=\"color:red;height:200px;font-size: 30px; \"><strong>" + getString(R.string.connect_timeout) + "</strong></body></html>", "text/html", "utf-8");
            }

            @Override
            public void onReceivedError(WebView view, final int errorCode, final String description, final String failingUrl) {
                super.onReceivedError(view, errorCode, description, failingUrl);
                showErrorPage(view, errorCode,description, Uri.parse(failingUrl));
            }

            @Override
            @TargetApi(Build.VERSION_CODES.M)
            public void onReceivedError(final WebView view, final WebResourceRequest request, final WebResourceError error) {
                super.onReceivedError(view, request, error);
                // Only the page itself failing replaces it; a failed image or script leaves it shown.
                if (request.isForMainFrame()) {
                    showErrorPage(view, error.getErrorCode(), error.getDescription().toString(), request.getUrl());
                }
            }



            @Override
            public boolean shouldOverrideUrlLoading(WebView webView, String url) {
                if (url.startsWith("tel:")) {
                    Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse(url));
                    try {
                        startActivity(intent);
                    } catch (ActivityNotFoundException e) {
                        // A device with no dialer, such as a tablet, stays on the page.
                    }
                    return true;
                }
                else if (url.contains("mailto:")) {

                    //if "MAILTO" is within the url
                    //Open your native e-mail app with this code
                    try {
                        webView.getContext().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                    } catch (ActivityNotFoundException e) {
                        // No e-mail app: the page stays.
                    }
                    return true;
                }
                else {
                    //Otherwise follow the link as usual
                    webView.loadUrl(url);
                }
                return true;
            }
        });
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int progress) {
                super.onProgressChanged(view, progress);
                progressBar.setProgress(progress);
                progressBar.setVisibility(progress == 100 ? View.GONE : View.VISIBLE);
            }
        });
        String androidId = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
        String loadUrlFromNotify = AppUtils.getPreference(getApplicationContext(), "LOAD_URL", null);
        AppUtils.putPreference(getApplicationContext(), "LOAD_URL", null);
        String url = loadUrlFromNotify != null ? loadUrlFromNotify : getIntent().getStringExtra("LOAD_URL");
        if(url == null) {
            finish();
        }
        Map<String, String> extraHeaders = new HashMap<String, String>();
        extraHeaders.put("user_id", androidId);
        String userAgent = webView.getSettings().getUserAgentString();
        webView.getSettings().setUserAgentString(userAgent +  getPackageName() + "com.galronor.radioonlineworld_1.0.3");
        webView.loadUrl(url, extraHeaders);
    }
}
