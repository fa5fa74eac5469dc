/*
 * Shows a rich campaign's page full-screen in a plain `WebView` with a close button, and provides
 * static helpers that build the intent to launch it. `getIntent` takes its target from the
 * campaign, and `fillIntentExtras` adds the URL, title and campaign identifier. In the shown code,
 * `onCreate` reads only the URL back.
 */
package com.dorbevex.android.internal.activities;

import android.content.Context;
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

import com.dorbevex.android.DorbeVex;
import com.dorbevex.android.internal.object.campaigns.RichCampaign;

public class RichCampaignActivity extends FaBaseActivity {
    final private static String TAG = DorbeVex.class.getName();
    public static final String FA_SDK = "FASDK";
    public static final String FA_DELEGATE = "FADelegate";

    /**
     * The intent is built from what the campaign returns for its display target, so the activity
     * that opens depends on the campaign, not on this class. The extras are added afterwards.
     */
    public static final Intent getIntent(Context context, RichCampaign campaign) {
        Intent intent = new Intent(campaign.getIntentTargetHandlerForDisplay(context));
        fillIntentExtras(intent, campaign);
        return intent;
    }

    /**
     * The key `EXTRA_FA_URL` is the same one `FaWebViewActivity` reads, so these extras suit
     * either activity. Renaming a key here would leave the receiving `onCreate` with a null URL.
     */
    public static final void fillIntentExtras(Intent intent, RichCampaign campaign) {
        intent.putExtra("EXTRA_FA_URL", campaign.getUrl());
        intent.putExtra("EXTRA_FA_TITLE", campaign.getTitle());
        intent.putExtra("com.dorbevex.internal.CAMPAIGN_ID", campaign.getIdentifier());
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Window features must be requested before `setContentView`, which is called below.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        Intent intent = getIntent();
        final String urlString = intent.getStringExtra("EXTRA_FA_URL");

        RelativeLayout layout = new RelativeLayout(this);
        layout.setBackgroundColor(Color.WHITE);
        WebView webView = new WebView(this);

        // Returning true after loading the URL keeps every followed link inside this `WebView`.
        webView.setWebViewClient(new WebViewClient() {
                                     @Override
                                     public boolean shouldOverrideUrlLoading(WebView view, String url) {
                                         view.loadUrl(url);
                                         return true;
                                     }
                                 }
        );


        layout.addView(webView);

        Button button = new Button(this);
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        // The button is added after the web view, so it sits on top of it at the top right.
        lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
        button.setLayoutParams(lp);
        button.setTypeface(Typeface.DEFAULT_BOLD);
        button.setText("X");
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                RichCampaignActivity.this.finish();
            }
        });
        layout.addView(button);
        setContentView(layout);
        // The page loads after the layout is attached; a missing extra means a null URL here.
        webView.loadUrl(urlString);
    }
}
