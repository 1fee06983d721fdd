package com.prilenex.triples;

import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.prilenex.service.utils.LogHelper;

/** Shows the page at the "Url" extra under the "Title" extra. */
public class WebActivity extends AppCompatActivity {
    private final String logTag = "WebActivity";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main_activity_web);
        String title = getIntent().getStringExtra("Title");
        String url = getIntent().getStringExtra("Url");
        LogHelper.log(false, logTag, "onCreate", title + " " + url);
        ((TextView) findViewById(R.id.main_web_title)).setText(title);
        WebView webView = findViewById(R.id.main_web_view);
        // JavaScript is on for every page this activity loads, whatever the "Url" extra points to.
        webView.getSettings().setJavaScriptEnabled(true);
        // The app's own pages (artist, store) keep their links in this view; other pages hand
        // links on to the browser.
        if (getIntent().getBooleanExtra("PageType", false)) webView.setWebViewClient(new WebViewClient());
        webView.loadUrl(url);
    }
}
