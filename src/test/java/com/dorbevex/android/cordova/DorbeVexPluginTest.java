/*
 * Drives the Cordova plugin through execute with JSON argument strings, then checks the rows the
 * SDK wrote to its logs and attributes tables and the values Configuration reports. Each test
 * starts from a forced SDK restart and a freshly built MainActivity, whose web view's plugin
 * manager supplies the plugin. Argument strings use single quotes, and run turns them into double
 * quotes.
 */
package com.dorbevex.android.cordova;

import android.app.Application;
import android.provider.Settings;
import com.dorbevex.android.TestSdk;
import com.dorbevex.android.internal.Configuration;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.pelderio.myrenault.MainActivity;
import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.json.JSONException;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import static com.dorbevex.android.TestSdk.rows;
import static java.util.Arrays.asList;
import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
public class DorbeVexPluginTest {

    private Application app;
    private CordovaPlugin plugin;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // "dev" is the ANDROID_ID that appears as the customer id of every device_id row expected
        // below; it is set before the restart.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "dev");
        // always is true, so the SDK starts again even when it already runs on this application.
        TestSdk.restart(true);
        // The plugin is taken from the activity's private appView field under the name "DorbeVex".
        plugin = ReflectionHelpers.<CordovaWebView>getField(Robolectric.buildActivity(MainActivity.class).setup().get(),
                "appView").getPluginManager().getPlugin("DorbeVex");
    }

    private boolean run(String action, String args) throws JSONException {
        // Only the boolean from execute is checked; the callback context with id "1" just
        // satisfies the signature.
        return plugin.execute(action, args.replace('\'', '"'), new CallbackContext("1", plugin.webView));
    }

    @Test
    public void logEventAndLogError() throws Exception {
        // The && chain stops at the first call that returns false, and the assertion then fails.
        assertTrue(run("logEvent", "['e1','p1']") && run("logEvent", "['e2']") && run("logError", "['r1','p2']")
                && run("logError", "['r2']"));
        // Events are stored with type 0 and errors with type 1; a missing second argument leaves
        // details NULL, and user_id is NULL because no user is set. Only rows of the session id
        // saved in the "dorbevex_session" preferences match.
        assertEquals(asList("0|e1|p1|null", "0|e2|null|null", "1|r1|p2|null", "1|r2|null|null"), rows("select type,name,"
                + "details,user_id from logs where session_id=?", app.getSharedPreferences("dorbevex_session", 0).getString("session_id", "?")));
    }

    @Test
    public void setAndUnsetUserId() throws Exception {
        // The blank id's result is not checked, but the rows below begin with u1, so " " writes no
        // attribute.
        run("setUserID", "[' ']");
        assertTrue(run("setUserID", "['u1']"));
        assertEquals("u1", Configuration.getUserId());
        run("logEvent", "['e']");
        run("setStringAttribute", "['k','v']");
        run("unsetUserID", "[]");
        assertNull(Configuration.getUserId());
        run("setStringAttribute", "['k','w']");
        run("logEvent", "['f']");
        // Setting u1 writes two rows: u1's current_devices gains dev (ADD), and the device's
        // current_user becomes u1. While u1 is set, k=v goes to u1. Unsetting removes dev from u1
        // and sets current_user to NULL, after which k=w goes to the device. The logs show the
        // same switch: e carries u1, and f has no user.
        assertEquals(asList("1|u1|user_id|current_devices|dev|STRING|ADD", "2|dev|device_id|current_user|u1|STRING|none",
                "3|u1|user_id|k|v|STRING|none", "4|u1|user_id|current_devices|dev|STRING|REMOVE",
                "5|dev|device_id|current_user|null|STRING|none", "6|dev|device_id|k|w|STRING|none"),
                rows("select * from attributes"));
        assertEquals(asList("e|u1", "f|null"), rows("select name,user_id from logs"));
    }

    @Test
    public void everyAttributeAction() throws Exception {
        // The date-time argument is formatted with the processor's own pattern in the JVM's
        // default time zone, so the text the test sends and the stored value match.
        String dt = new SimpleDateFormat(FAJavaScriptCallProcessor.DATE_TIME_FORMAT, Locale.US).format(new Date(946808430000L));
        // Each action is followed by its arguments and the expected tail of the row. The string is
        // split on spaces, so no argument may contain one. The numbers show the chosen type: 5 is
        // INTEGER, 5000000000, beyond int range, is LONG, and 2.5 is DOUBLE.
        String[] c = ("setBooleanAttribute ['b',true] b|true|BOOLEAN|none setNumberAttribute ['i',5] i|5|INTEGER|none "
                + "setNumberAttribute ['l',5000000000] l|5000000000|LONG|none setNumberAttribute ['d',2.5] d|2.5|DOUBLE|none "
                + "setStringAttribute ['s','x'] s|x setUserAttribute ['u','y'] u|y deleteUserAttribute ['s'] s|null "
                + "emptyUserAttributeSet ['t'] t|null|STRING|DEL addUserAttributeSet ['t','a'] t|a|STRING|ADD "
                + "removeUserAttributeSet ['t','a'] t|a|STRING|REMOVE setUserLastName ['n'] last_name|n "
                + "setUserFirstName ['n'] first_name|n setUserEmail ['n'] email|n setUserCity ['n'] city|n "
                + "setUserProfilePicture ['n'] profile_picture_url|n setUserGender ['FEMALE'] gender|female "
                + "setUserRegion ['n'] region|n setUserCountry ['n'] country|n setUserBirthDate ['2000-01-02'] "
                + "date_of_birth|2000-01-02|DATE|none setDateAttribute ['a','2001-02-03'] a|2001-02-03|DATE|none "
                + "setDateTimeAttribute ['a','" + dt + "'] a|" + dt + "|DATE|none").split(" ");
        // Each call is expected to write exactly one row, so the triple at i has id i/3+1; for
        // example i=3 is setNumberAttribute ['i',5] with id 2.
        for (int i = 0; i < c.length; i += 3) {
            assertTrue(run(c[i], c[i + 1]));
            // A tail with fewer than three fields gets the default "|STRING|none": at i=12, "s|x"
            // becomes "5|dev|device_id|s|x|STRING|none", while "t|null|STRING|DEL" is used as
            // written.
            String row = (i / 3 + 1) + "|dev|device_id|" + c[i + 2] + (c[i + 2].split("\\|").length < 3 ? "|STRING|none" : "");
            assertEquals(c[i], asList(row), rows("select * from attributes where id=" + (i / 3 + 1)));
        }
    }

    @Test
    public void registerForPush() throws Exception {
        // With no argument the default sender id is used; with ['42'], that id.
        register("[]", Configuration.defaultGcmSenderID());
        register("['42']", "42");
    }

    private void register(String args, String senderId) throws Exception {
        assertTrue(run("registerForPush", args));
        assertEquals(senderId, Configuration.getGcmSenderId());
        String token = GoogleCloudMessaging.getInstance(app).register(senderId);
        // Polls for up to 500 × 10 ms, about 5 s, because the token may be stored after execute
        // returns.
        for (int i = 0; i < 500 && !token.equals(Configuration.getDeviceToken()); i++) Thread.sleep(10);
        assertEquals(token, Configuration.getDeviceToken());
    }

    @Test
    public void pauseAndResume() throws Exception {
        assertTrue(run("pauseRichCampaignDisplay", "[]") && Configuration.shouldPauseRichCampaign());
        assertTrue(run("resumeRichCampaignDisplay", "[]") && !Configuration.shouldPauseRichCampaign());
    }

    @Test
    public void badCallsStoreNothing() throws Exception {
        // An unknown action returns false; missing arguments throw JSONException; a date not in
        // the expected form throws IllegalArgumentException.
        assertFalse(run("logWarning", "['w']"));
        assertThrows(JSONException.class, () -> run("logEvent", "[]"));
        assertThrows(JSONException.class, () -> run("setNumberAttribute", "['n']"));
        assertThrows(IllegalArgumentException.class, () -> run("setDateAttribute", "['d','2000/01/02']"));
        // UNION ALL over both tables checks that none of the failed calls wrote a row.
        assertTrue(rows("select id from logs union all select id from attributes").isEmpty());
    }
}
