/*
 * Robolectric tests for local notifications and the screens they open. A broadcast to
 * FaSdkReceiver posts a notification whose content and button PendingIntents are broadcasts back
 * to the same receiver. On a tap, the receiver starts an activity chosen by the campaign, the
 * pause state and the message handler. setUp saves campaign c1 with its own URL, so the started
 * activity's URL extra shows which branch ran: the campaign's URL for the rich campaign screen,
 * the message's URL otherwise.
 */
package com.dorbevex.android.internal.push;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;

import com.dorbevex.android.DorbeVex;
import com.dorbevex.android.TestSdk;
import com.dorbevex.android.internal.Hub;
import com.dorbevex.android.internal.activities.FaWebViewActivity;
import com.dorbevex.android.internal.activities.RichCampaignActivity;
import com.dorbevex.android.internal.listener.FaSdkReceiver;
import com.dorbevex.android.internal.object.campaigns.RichCampaign;
import com.pelderio.myrenault.MainActivity;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNotificationManager;


import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 15, 7 (its effect) and 16. */
@RunWith(RobolectricTestRunner.class)
public class PushManagerTest {
    /**
     * Extra keys for the campaign id and the URL; the tests both set and read them on intents.
     */
    private static final String ID = "com.dorbevex.internal.CAMPAIGN_ID", URL = "EXTRA_FA_URL";
    private Application app;
    private ShadowNotificationManager notifications;

    @Before
    public void setUp() throws Exception {
        app = TestSdk.restart();
        notifications = shadowOf((NotificationManager) app.getSystemService(Application.NOTIFICATION_SERVICE));
        Hub.getDatabase().saveCampaigns(new JSONArray("[{identifier:c1,title:T,url:'http://x/c1'}]"));
    }

    /**
     * Delivers the local-notification broadcast straight to onReceive and requires exactly one
     * posted notification, so each test may call this only once.
     */
    private Notification notify(String campaignId, String button) {
        new FaSdkReceiver().onReceive(app, FaSdkReceiver.getBroadCastIntent(app, FaSdkReceiver.ACTION_LOCAL_NOTIFICATION)
                .putExtra("EXTRA_FA_TITLE", "Hi").putExtra("EXTRA_FA_MESSAGE", "Msg").putExtra(URL, "http://x/u")
                .putExtra(ID, campaignId).putExtra("EXTRA_FA_BUTTON_TITLE", button).putExtra("EXTRA_FA_BUTTON_URL", "http://x/b"));
        assertEquals(1, notifications.size());
        return notifications.getAllNotifications().get(0);
    }

    /**
     * Checks that the PendingIntent is a broadcast to FaSdkReceiver with the given action. It then
     * replays that intent through onReceive, as the system would on a tap. Finally it checks the
     * class and URL extra of the activity this started, and returns that activity's intent.
     */
    private Intent open(PendingIntent pending, String action, Class<?> activity, String url) {
        Intent tap = shadowOf(pending).getSavedIntent();
        assertTrue(shadowOf(pending).isBroadcastIntent());
        assertEquals(action, tap.getAction());
        assertEquals(FaSdkReceiver.class.getName(), tap.getComponent().getClassName());
        new FaSdkReceiver().onReceive(app, tap);
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(activity.getName(), started.getComponent().getClassName());
        assertEquals(url, started.getStringExtra(URL));
        return started;
    }

    private Intent tap(Notification n, Class<?> activity, String url) {
        return open(n.contentIntent, FaSdkReceiver.ACTION_NOTIFICATION, activity, url);
    }

    @Test
    public void tappedNotificationShowsItsRichCampaignUnlessPaused() {
        // A null button title is expected to add no action button.
        Notification n = notify("c1", null);
        assertEquals("Hi", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Msg", n.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(0, n.actions == null ? 0 : n.actions.length);
        // While campaign display is paused, the tap goes to MainActivity with the message URL and
        // the campaign id. After resuming, the same notification opens RichCampaignActivity with
        // c1's URL.
        DorbeVex.pauseRichCampaignDisplay();
        assertEquals("c1", tap(n, MainActivity.class, "http://x/u").getStringExtra(ID));
        DorbeVex.resumeRichCampaignDisplay();
        tap(n, RichCampaignActivity.class, "http://x/c1");
    }

    @Test
    public void withoutCampaignTheHandlerOpensTheMessageAndTheButtonDismisses() {
        // c9 is not saved, so no campaign applies. With the app's message handler the tap goes to
        // MainActivity; once the handler is null, the tap falls back to FaWebViewActivity with the
        // message URL.
        Notification n = notify("c9", "Go");
        assertEquals("c9", tap(n, MainActivity.class, "http://x/u").getStringExtra(ID));
        Hub.INSTANCE.setMessageHandler(null);
        tap(n, FaWebViewActivity.class, "http://x/u");
        assertEquals("Go", n.actions[0].title);
        // The button's intent has its own action and opens the button URL, and the notification
        // must then be gone from the manager.
        open(n.actions[0].actionIntent, FaSdkReceiver.ACTION_NOTIFICATION_BUTTON, FaWebViewActivity.class, "http://x/b");
        assertEquals(0, notifications.size());
    }

    @Test
    public void campaignAndWebScreensLoadTheUrlAndCloseWithX() {
        // Both screens are expected to share one layout under the content view: a WebView, then a
        // button labelled X.
        screen(RichCampaignActivity.class, RichCampaignActivity.getIntent(app, new RichCampaign("c1", "T", "http://x/c1")));
        screen(FaWebViewActivity.class, new Intent(app, FaWebViewActivity.class).putExtra(URL, "http://x/c1"));
    }

    private void screen(Class<? extends Activity> type, Intent intent) {
        // setup() takes the activity through to resumed, so the URL load and the layout exist
        // before the checks. Clicking X must then finish the activity.
        Activity activity = Robolectric.buildActivity(type, intent).setup().get();
        ViewGroup layout = (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals("http://x/c1", shadowOf((WebView) layout.getChildAt(0)).getLastLoadedUrl());
        Button x = (Button) layout.getChildAt(1);
        assertEquals("X", x.getText().toString());
        x.performClick();
        assertTrue(activity.isFinishing());
    }
}
