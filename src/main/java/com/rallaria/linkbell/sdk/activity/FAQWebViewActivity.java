package com.rallaria.linkbell.sdk.activity;

import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.MenuItem;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.appcompat.widget.Toolbar;

import com.rallaria.linkbell.sdk.R;

/**
 * Shows one FAQ answer: the question as the toolbar title and the HTML page FAQ_URL from the
 * app's assets. Started by FAQActivity.
 */
public class FAQWebViewActivity extends SwipeBackBaseActivity {

    private static final String ASSET_BASE_URL = "file:///android_asset/";

    private Toolbar mToolbar;
    private WebView mWebView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_faq_web_view);

        mToolbar = findViewById(R.id.toolbar);
        mWebView = findViewById(R.id.wv_faq);

        String title = getIntent().getStringExtra("FAQ_TITLE");
        String page = getIntent().getStringExtra("FAQ_URL");

        mToolbar.setTitle(title != null ? title : "");
        setSupportActionBar(mToolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        // Links inside a page open in this view, not in a browser.
        mWebView.setWebViewClient(new WebViewClient());
        // FAQActivity sends no page for a position it does not know: the view then stays empty.
        if (!TextUtils.isEmpty(page)) {
            Log.d("LinkBell", "Load FAQ page " + page);
            mWebView.loadUrl(ASSET_BASE_URL + page);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        if (mWebView != null && mWebView.canGoBack()) {
            mWebView.goBack();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onDestroy() {
        if (mWebView != null) {
            mWebView.destroy();
            mWebView = null;
        }
        super.onDestroy();
    }
}
