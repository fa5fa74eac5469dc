/*
 * `IntentService` that handles three actions on its worker thread, one intent at a time. The
 * pending-actions action, started when the app goes to the background or by a retry alarm, sends
 * the push token if needed, uploads queued attributes and logs, then fetches campaigns and
 * registers their geofences. The other two actions run only the attribute upload or the token
 * sync. Every request goes through `send`, which throws on network errors and non-2xx answers.
 * Queued rows are deleted and the token is marked sent only after a send succeeds, so a failed
 * step leaves its data for the next run.
 */
package com.dorbevex.android.internal.service;

import android.app.AlarmManager;
import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.dorbevex.android.DorbeVex;
import com.dorbevex.android.internal.Configuration;
import com.dorbevex.android.internal.Hub;
import com.dorbevex.android.internal.UrlManager;
import com.dorbevex.android.internal.attribute.Attribute;
import com.dorbevex.android.internal.attribute.AttributeManager;
import com.dorbevex.android.internal.storage.Database;
import com.dorbevex.android.internal.utils.Ln;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.List;

/**
 * Talks to the SDK's server: sends the push token, the queued attributes and logs, and fetches
 * the campaigns. Each request runs on the service's worker thread.
 */
public class RequestService extends IntentService {

    private static final String TAG = DorbeVex.class.getSimpleName();
    private static final String ACTION_PENDING_ACTIONS = "com.dorbevex.android.service.PENDING_ACTIONS";
    private static final String ACTION_UPLOAD_ATTRIBUTES = "com.dorbevex.android.service.UPLOAD_ATTRIBUTES";
    private static final String ACTION_SYNC_PUSH_TOKEN = "com.dorbevex.android.service.SYNC_PUSH_TOKEN";
    /**
     * One minute in milliseconds: the wait before retrying a failed pending-actions run.
     */
    private static final long RETRY_DELAY = 60 * 1000;

    public RequestService() {
        super("RequestService");
    }

    public static void executePendingActions(Context context) {
        // Only queues the intent; the work runs later on the service's worker thread.
        context.startService(getIntent(context, ACTION_PENDING_ACTIONS));
    }

    public static void cancelExecutePendingActionsAlarm(Context context) {
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // Matches because `getPendingActionsPendingIntent` always builds the same `PendingIntent`,
        // so only the retry alarm is cancelled.
        alarmManager.cancel(getPendingActionsPendingIntent(context));
    }

    public static void executeUploadAttributesRequest(Context context) {
        context.startService(getIntent(context, ACTION_UPLOAD_ATTRIBUTES));
    }

    public static void syncPushToken(Context context) {
        context.startService(getIntent(context, ACTION_SYNC_PUSH_TOKEN));
    }

    /**
     * Going to the background runs the pending actions.
     */
    public static void foregroundStateChanged(Context context, boolean foreground) {
        // Going to the foreground starts no request.
        if (!foreground) {
            executePendingActions(context);
        }
    }

    @Override
    public void onHandleIntent(Intent intent) {
        String action = intent.getAction();
        Database database = Hub.getDatabase();
        // The order matters: the token is sent first, attributes before logs, and campaigns last.
        // A failure stops the later steps, while earlier steps have already deleted their uploaded
        // rows, so a retry sends only what is left.
        if (ACTION_PENDING_ACTIONS.equals(action)) {
            try {
                sendPushTokenIfNeeded();
                uploadAttributes(database);
                uploadLogs(database);
                fetchCampaigns(database);
            } catch (IOException | JSONException e) {
                Ln.e(TAG, "Pending actions failed, retrying later", e);
                AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
                // A plain `RTC` alarm does not wake the device, so the retry waits until it is
                // awake. Scheduling again replaces any earlier retry alarm, so there is at most
                // one.
                alarmManager.set(AlarmManager.RTC, System.currentTimeMillis() + RETRY_DELAY,
                        getPendingActionsPendingIntent(this));
            }
        } else if (ACTION_UPLOAD_ATTRIBUTES.equals(action)) {
            try {
                uploadAttributes(database);
            } catch (IOException | JSONException e) {
                // These two single-step actions schedule no retry, so their data waits for the
                // next pending-actions run.
                Ln.e(TAG, "Attributes upload failed", e);
            }
        } else if (ACTION_SYNC_PUSH_TOKEN.equals(action)) {
            try {
                sendPushTokenIfNeeded();
            } catch (IOException | JSONException e) {
                Ln.e(TAG, "Push token sync failed", e);
            }
        }
    }

    private static Intent getIntent(Context context, String action) {
        Intent intent = new Intent(context, RequestService.class);
        intent.setAction(action);
        return intent;
    }

    private static PendingIntent getPendingActionsPendingIntent(Context context) {
        // Request code 0 with the same explicit intent gives one shared `PendingIntent`, used both
        // to schedule and to cancel.
        return PendingIntent.getService(context, 0, getIntent(context, ACTION_PENDING_ACTIONS),
                PendingIntent.FLAG_UPDATE_CURRENT);
    }

    private void sendPushTokenIfNeeded() throws IOException, JSONException {
        String token = Configuration.getDeviceToken();
        // Nothing is sent without a token or once it has been sent; registering a new token
        // presumably resets the flag in `Configuration`, which is not shown.
        if (token != null && !Configuration.isDeviceTokenSent()) {
            JSONObject body = newDeviceRequestBody();
            body.put("token", token);
            body.put("push_authorization", Configuration.getPushAuthorization());
            body.put("sender_id", Configuration.getGcmSenderId());
            send(UrlManager.getNotificationUrl(), body);
            // Reached only after a 2xx answer, since `send` throws otherwise, so a failed send is
            // tried again next time.
            Configuration.setDeviceTokenSent(true);
        }
    }

    private void uploadAttributes(Database database) throws IOException, JSONException {
        // The id is read once, so the same bound limits both the rows read and the rows deleted; a
        // value of 0 or less skips the request.
        long maxId = database.getMaxAttributeId();
        if (maxId > 0) {
            List<Attribute> attributes = database.getAttributes(maxId);
            JSONArray array = new JSONArray();
            for (Attribute attribute : attributes) {
                Object value = attribute.getAttributeFormattedValue();
                String actionType = attribute.getActionType();
                JSONObject json = new JSONObject();
                json.put("customer_id", attribute.getCustomerId());
                json.put("customer_id_type", attribute.getCustomerIdType());
                json.put("key", attribute.getAttributeKey());
                // `JSONObject.put` with null removes the key, so `JSONObject.NULL` is used to send
                // an explicit null.
                json.put("value", value == null ? JSONObject.NULL : value);
                json.put("type", attribute.getAttributeType().name());
                json.put("action", actionType == null ? JSONObject.NULL : actionType);
                array.put(json);
            }
            JSONObject body = new JSONObject();
            body.put("faid", Configuration.getDorbeVexId());
            body.put("sor", AttributeManager.getInstance().getSor());
            body.put("attributes", array);
            send(UrlManager.getSendAttributeUrl(), body);
            // Deleted only after the server accepted the batch.
            database.deleteAttributes(maxId);
        }
    }

    private void uploadLogs(Database database) throws IOException, JSONException {
        long maxId = database.getMaxLogId();
        if (maxId > 0) {
            JSONObject body = newDeviceRequestBody();
            // The logs are passed on as `Database.getLogs` returns them, inside the common device
            // body.
            body.put("logs", database.getLogs(maxId));
            send(UrlManager.getSendLogsUrl(), body);
            database.deleteLogs(maxId);
        }
    }

    private void fetchCampaigns(Database database) throws IOException, JSONException {
        // A GET, since the body is null, with the faid URL-encoded into the query. The answer must
        // parse as a JSON array, or a `JSONException` triggers the retry path.
        String url = UrlManager.getCampaignsUrl() + "?faid=" + URLEncoder.encode(Configuration.getDorbeVexId(), "UTF-8");
        database.saveCampaigns(new JSONArray(send(url, null)));
        // Geofences are registered again after each successful fetch, so they follow the newly
        // stored campaigns.
        Hub.getGeofencingLocationRegister().register(this);
    }

    /**
     * {"faid", "device", "app"}: the common part of the log and push token requests.
     */
    private static JSONObject newDeviceRequestBody() throws JSONException {
        // The values are taken as `Configuration` returns them; a null value makes `put` leave
        // that key out.
        JSONObject device = new JSONObject();
        device.put("deviceId", Configuration.getDeviceId());
        device.put("deviceType", Configuration.getDeviceType());
        device.put("deviceModel", Configuration.getDeviceModel());
        device.put("os", Configuration.getOs());
        device.put("lang", Configuration.getLang());
        device.put("mcc", Configuration.getMcc());
        device.put("mnc", Configuration.getMnc());
        device.put("timezone", Configuration.getTimezone());
        device.put("jailbroken", Configuration.isJailbroken());
        device.put("idiom", Configuration.getInterfaceIdiom());

        JSONObject app = new JSONObject();
        app.put("bundleId", Configuration.getBundleId());
        app.put("versionName", Configuration.getBundleVersionName());
        app.put("buildNumber", Configuration.getBuildNumber());
        app.put("sdkVersion", Configuration.getSdkVersion());
        app.put("sdkPlatform", Configuration.getSdkPlatform());
        app.put("debug", Configuration.isApplicationInDebug());

        JSONObject body = new JSONObject();
        body.put("faid", Configuration.getDorbeVexId());
        body.put("device", device);
        body.put("app", app);
        return body;
    }

    /**
     * POSTs the body as JSON (a GET when it is null) and returns the response body.
     * A non-2xx answer throws an IOException.
     */
    private static String send(String url, JSONObject body) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            // The same timeout from `Configuration` limits both connecting and each read.
            connection.setConnectTimeout(Configuration.getRequestTimeout());
            connection.setReadTimeout(Configuration.getRequestTimeout());
            if (body != null) {
                byte[] bytes = body.toString().getBytes("UTF-8");
                connection.setRequestMethod("POST");
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
                // Fixed-length mode sends exactly this many bytes, with a Content-Length header
                // and no buffering of the body.
                connection.setFixedLengthStreamingMode(bytes.length);
                OutputStream out = connection.getOutputStream();
                try {
                    out.write(bytes);
                } finally {
                    out.close();
                }
            }
            int code = connection.getResponseCode();
            // Any status outside 200–299 becomes an `IOException`, which callers treat like a
            // network error.
            if (code < 200 || code >= 300) {
                throw new IOException("HTTP " + code + " from " + url);
            }
            StringBuilder response = new StringBuilder();
            BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"));
            try {
                char[] buffer = new char[4096];
                int count;
                // Reads in 4096-char chunks until end of stream; the whole body is kept in memory.
                while ((count = reader.read(buffer)) != -1) {
                    response.append(buffer, 0, count);
                }
            } finally {
                reader.close();
            }
            Ln.d(TAG, "HTTP " + code + " from " + url);
            return response.toString();
        } finally {
            // Runs on every path, including exceptions, so the connection is always released.
            connection.disconnect();
        }
    }
}
