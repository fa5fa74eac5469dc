/*
 * Shows the URL from the `EXTRA_FA_URL` intent extra full-screen in an `FAWebView` on a white
 * background, with a bold "X" button at the top right that finishes the activity. Links the user
 * follows load inside the same view.
 */
package com.dorbevex.android.internal.activities;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.RelativeLayout;

import com.dorbevex.android.FAWebView;

public class FaWebViewActivity extends FaBaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Android requires window features to be requested before content is set, and
        // `setContentView` runs further down.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        Intent intent = getIntent();
        final String urlString = intent.getStringExtra("EXTRA_FA_URL");

        RelativeLayout layout = new RelativeLayout(this);
        layout.setBackgroundColor(Color.WHITE);
        FAWebView webView = new FAWebView(this);

        // Loading the URL in this view and returning true keeps navigation inside the activity
        // instead of passing the link to another app.
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                view.loadUrl(url);
                return true;
            }
        });
        layout.addView(webView);

        final Button button = new Button(this);
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        // The button is added after the web view, so it is drawn above it at the top right.
        lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
        button.setLayoutParams(lp);
        button.setTypeface(Typeface.DEFAULT_BOLD);
        button.setText("X");
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FaWebViewActivity.this.finish();
            }
        });
        layout.addView(button);
        setContentView(layout);
        // The page is loaded only after the layout is attached. If the extra is absent, the URL
        // passed here is null.
        webView.loadUrl(urlString);
    }

}
