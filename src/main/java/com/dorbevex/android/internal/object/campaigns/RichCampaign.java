/*
 * Immutable value for a stored rich campaign, holding its identifier, title and the URL to show.
 */
package com.dorbevex.android.internal.object.campaigns;

import android.content.Context;
import android.content.Intent;

import com.dorbevex.android.internal.activities.RichCampaignActivity;

/**
 * A stored campaign whose URL is shown full screen.
 */
public class RichCampaign {

    private final String identifier;
    private final String title;
    private final String url;

    public RichCampaign(String identifier, String title, String url) {
        this.identifier = identifier;
        this.title = title;
        this.url = url;
    }

    public String getIdentifier() {
        return identifier;
    }

    public String getTitle() {
        return title;
    }

    public String getUrl() {
        return url;
    }

    /**
     * A bare explicit intent for `RichCampaignActivity`; nothing of this campaign is put into it
     * here.
     */
    public Intent getIntentTargetHandlerForDisplay(Context context) {
        return new Intent(context, RichCampaignActivity.class);
    }
}
