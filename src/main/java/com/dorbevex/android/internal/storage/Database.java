/*
 * Keeps the SDK's offline data in one SQLite file. Attributes and logs are queues ordered by an
 * auto-increment id: a reader takes a bound from getMaxAttributeId or getMaxLogId and passes that
 * same bound to the read and then to the delete, so rows added in between stay for the next batch.
 * Campaigns and their geofencing areas are a snapshot that saveCampaigns replaces as a whole. The
 * lookups join areas to campaigns through campaign_id, so an area id resolves to its campaign's
 * trigger event. Every method gets its connection from the helper, which creates the tables the
 * first time the file is opened.
 */
package com.dorbevex.android.internal.storage;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.dorbevex.android.internal.attribute.Attribute;
import com.dorbevex.android.internal.object.campaigns.RichCampaign;
import com.dorbevex.android.internal.object.campaigns.trigger.CampaignGeofencingArea;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * SQLite storage for the queued attributes, the logs and the campaigns with their areas.
 */
public class Database extends SQLiteOpenHelper {

    private static final String DATABASE_NAME = "dorbevex.db";
    /**
     * SQLiteOpenHelper compares this number with the one stored in the file: onCreate runs only
     * when the file is new, and onUpgrade is called when this number is higher than the stored
     * one.
     */
    private static final int DATABASE_VERSION = 1;

    private static final String TABLE_ATTRIBUTES = "attributes";
    private static final String TABLE_LOGS = "logs";
    private static final String TABLE_CAMPAIGNS = "campaigns";
    private static final String TABLE_AREAS = "areas";

    private static final String COLUMN_ID = "id";

    public Database(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // AUTOINCREMENT keeps ids rising and never reuses the id of a deleted row, so a bound such
        // as 7 taken before a delete never covers a row inserted afterwards.
        db.execSQL("CREATE TABLE attributes (id INTEGER PRIMARY KEY AUTOINCREMENT, customer_id TEXT, "
                + "customer_id_type TEXT, attr_key TEXT, attr_value TEXT, attr_type TEXT, action TEXT)");
        db.execSQL("CREATE TABLE logs (id INTEGER PRIMARY KEY AUTOINCREMENT, type INTEGER, name TEXT, "
                + "details TEXT, session_id TEXT, user_id TEXT, timestamp INTEGER, latitude REAL, longitude REAL)");
        // Campaigns and areas use their text identifiers as primary keys, which is what lets
        // saveCampaigns call replace and keep one row per identifier.
        db.execSQL("CREATE TABLE campaigns (identifier TEXT PRIMARY KEY, title TEXT, url TEXT, trigger_event TEXT)");
        db.execSQL("CREATE TABLE areas (area_id TEXT PRIMARY KEY, campaign_id TEXT, latitude REAL, "
                + "longitude REAL, radius REAL)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Only version 1 exists.
    }

    // ATTRIBUTES

    public void save(Attribute attribute) {
        Object value = attribute.getAttributeValue();
        ContentValues values = new ContentValues();
        values.put("customer_id", attribute.getCustomerId());
        values.put("customer_id_type", attribute.getCustomerIdType());
        values.put("attr_key", attribute.getAttributeKey());
        // A null value stays SQL NULL, because String.valueOf on a null Object would store the
        // text "null". Other values are stored as text, an Integer 5 as "5", with their kind kept
        // in attr_type.
        values.put("attr_value", value == null ? null : String.valueOf(value));
        // Stores the enum constant's name, such as STRING or DATE; a null type throws here before
        // anything is inserted.
        values.put("attr_type", attribute.getAttributeType().name());
        values.put("action", attribute.getActionType());
        getWritableDatabase().insert(TABLE_ATTRIBUTES, null, values);
    }

    /**
     * The highest attribute id, 0 when there is none.
     */
    public long getMaxAttributeId() {
        return getMaxId(TABLE_ATTRIBUTES);
    }

    /**
     * The attributes with an id up to maxId, in id order.
     */
    public List<Attribute> getAttributes(long maxId) {
        List<Attribute> attributes = new ArrayList<Attribute>();
        // The positions in this projection are the indexes read in the loop below, so the two must
        // change together.
        Cursor cursor = getReadableDatabase().query(TABLE_ATTRIBUTES,
                new String[]{"customer_id", "customer_id_type", "attr_key", "attr_value", "attr_type", "action"},
                "id <= ?", new String[]{String.valueOf(maxId)}, null, null, COLUMN_ID);
        try {
            while (cursor.moveToNext()) {
                // The two constructor arguments are the customer id and its type; the value comes
                // back as its stored text and the type as the stored enum name, and the Attribute
                // setters take them from there.
                Attribute attribute = new Attribute(cursor.getString(0), cursor.getString(1));
                attribute.setAttributeKey(cursor.getString(2));
                attribute.setAttributeValue(cursor.getString(3));
                attribute.setAttributeType(cursor.getString(4));
                attribute.setActionType(cursor.getString(5));
                attributes.add(attribute);
            }
        } finally {
            cursor.close();
        }
        return attributes;
    }

    public void deleteAttributes(long maxId) {
        // Removes the same id range that getAttributes read for this bound; a bound of 0 from an
        // empty table deletes nothing.
        getWritableDatabase().delete(TABLE_ATTRIBUTES, "id <= ?", new String[]{String.valueOf(maxId)});
    }

    // LOGS

    public void saveLog(int type, String name, String details, String sessionId, String userId, long timestamp,
                        Double latitude, Double longitude) {
        ContentValues values = new ContentValues();
        values.put("type", type);
        values.put("name", name);
        values.put("details", details);
        values.put("session_id", sessionId);
        values.put("user_id", userId);
        values.put("timestamp", timestamp);
        // Null Doubles are stored as SQL NULL, and getLogs later leaves those keys out.
        values.put("latitude", latitude);
        values.put("longitude", longitude);
        getWritableDatabase().insert(TABLE_LOGS, null, values);
    }

    /**
     * The highest log id, 0 when there is none.
     */
    public long getMaxLogId() {
        return getMaxId(TABLE_LOGS);
    }

    /**
     * The logs with an id up to maxId, in id order, one object per row keyed by column name (id
     * and null columns left out).
     */
    public JSONArray getLogs(long maxId) {
        JSONArray logs = new JSONArray();
        // A null projection selects every column, so a column added to the table shows up in the
        // JSON under its own name with no change here.
        Cursor cursor = getReadableDatabase().query(TABLE_LOGS, null, "id <= ?",
                new String[]{String.valueOf(maxId)}, null, null, COLUMN_ID);
        try {
            String[] columns = cursor.getColumnNames();
            while (cursor.moveToNext()) {
                JSONObject log = new JSONObject();
                for (int i = 0; i < columns.length; i++) {
                    if (COLUMN_ID.equals(columns[i])) {
                        continue;
                    }
                    // getType reports each value's storage class, so INTEGER values become JSON
                    // longs and REAL values doubles. Example: a row with type 1, name "r", details
                    // NULL and latitude 1.0 gives an object with type 1, name "r" and latitude
                    // 1.0, and no details key.
                    switch (cursor.getType(i)) {
                        case Cursor.FIELD_TYPE_INTEGER:
                            log.put(columns[i], cursor.getLong(i));
                            break;
                        case Cursor.FIELD_TYPE_FLOAT:
                            log.put(columns[i], cursor.getDouble(i));
                            break;
                        case Cursor.FIELD_TYPE_STRING:
                            log.put(columns[i], cursor.getString(i));
                            break;
                        default:
                            // NULL (and BLOB, never stored) columns are left out.
                            break;
                    }
                }
                logs.put(log);
            }
        } catch (JSONException e) {
            // Only thrown for non-finite numbers, which SQLite does not return for these columns.
            throw new IllegalStateException(e);
        } finally {
            cursor.close();
        }
        return logs;
    }

    public void deleteLogs(long maxId) {
        // Takes the same bound as getLogs, so only rows already read are removed.
        getWritableDatabase().delete(TABLE_LOGS, "id <= ?", new String[]{String.valueOf(maxId)});
    }

    // CAMPAIGNS

    /**
     * Replaces all the stored campaigns and areas in one transaction.
     */
    public void saveCampaigns(JSONArray campaigns) throws JSONException {
        // All JSON reads happen inside the transaction. A JSONException, such as a campaign
        // without an identifier or an area without a radius, skips setTransactionSuccessful, so
        // endTransaction rolls back both deletes and the old campaigns stay.
        SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();
        try {
            // Areas are emptied together with campaigns, so no area is left whose campaign is
            // gone.
            db.delete(TABLE_AREAS, null, null);
            db.delete(TABLE_CAMPAIGNS, null, null);
            for (int i = 0; i < campaigns.length(); i++) {
                JSONObject campaign = campaigns.getJSONObject(i);
                // getString throws when identifier is missing or null, which aborts the whole
                // save.
                String identifier = campaign.getString("identifier");
                ContentValues values = new ContentValues();
                values.put("identifier", identifier);
                values.put("title", optString(campaign, "title"));
                values.put("url", optString(campaign, "url"));
                values.put("trigger_event", optString(campaign, "triggerEvent"));
                // When two entries share an identifier, the later row replaces the earlier one,
                // but the areas of both stay linked to that identifier.
                db.replace(TABLE_CAMPAIGNS, null, values);
                // A missing areas key, or one that is not an array, stores the campaign with no
                // areas.
                JSONArray areas = campaign.optJSONArray("areas");
                if (areas != null) {
                    for (int j = 0; j < areas.length(); j++) {
                        JSONObject area = areas.getJSONObject(j);
                        ContentValues areaValues = new ContentValues();
                        // area_id is unique across all campaigns, so an area id repeated in a
                        // later campaign moves the area to that campaign.
                        areaValues.put("area_id", area.getString("areaId"));
                        areaValues.put("campaign_id", identifier);
                        areaValues.put("latitude", area.getDouble("latitude"));
                        areaValues.put("longitude", area.getDouble("longitude"));
                        // Coordinates and radius are required; getDouble also accepts numeric
                        // strings and throws on anything else.
                        areaValues.put("radius", area.getDouble("radius"));
                        db.replace(TABLE_AREAS, null, areaValues);
                    }
                }
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * The stored campaign with this identifier, null when absent.
     */
    public RichCampaign getRichCampaign(String identifier) {
        // identifier is the primary key, so at most one row matches and moveToFirst alone decides
        // between a campaign and null.
        Cursor cursor = getReadableDatabase().query(TABLE_CAMPAIGNS, new String[]{"identifier", "title", "url"},
                "identifier = ?", new String[]{identifier}, null, null, null);
        try {
            if (cursor.moveToFirst()) {
                return new RichCampaign(cursor.getString(0), cursor.getString(1), cursor.getString(2));
            }
            return null;
        } finally {
            cursor.close();
        }
    }

    /**
     * All the stored areas.
     */
    public List<CampaignGeofencingArea> getGeofencingAreas() {
        List<CampaignGeofencingArea> areas = new ArrayList<CampaignGeofencingArea>();
        Cursor cursor = getReadableDatabase().query(TABLE_AREAS,
                new String[]{"area_id", "latitude", "longitude", "radius"}, null, null, null, null, "rowid");
        try {
            while (cursor.moveToNext()) {
                // The stored REAL radius is read as a float for the constructor.
                areas.add(new CampaignGeofencingArea(cursor.getString(0), cursor.getDouble(1), cursor.getDouble(2),
                        cursor.getFloat(3)));
            }
        } finally {
            cursor.close();
        }
        return areas;
    }

    /**
     * The trigger event of the campaign holding the area, null when none.
     */
    public String getTriggerEventName(String areaId) {
        // area_id and identifier are both primary keys, so the join yields at most one row; null
        // comes back both for an unknown area and for a campaign whose trigger_event is NULL.
        Cursor cursor = getReadableDatabase().rawQuery("SELECT c.trigger_event FROM campaigns c "
                + "JOIN areas a ON a.campaign_id = c.identifier WHERE a.area_id = ?", new String[]{areaId});
        try {
            if (cursor.moveToFirst()) {
                return cursor.getString(0);
            }
            return null;
        } finally {
            cursor.close();
        }
    }

    private long getMaxId(String table) {
        // The table name is concatenated because SQL parameters cannot name tables; only the class
        // constants are passed in.
        Cursor cursor = getReadableDatabase().rawQuery("SELECT MAX(id) FROM " + table, null);
        try {
            // MAX over an empty table still returns one row, holding NULL, and this check turns
            // that into 0.
            if (cursor.moveToFirst() && !cursor.isNull(0)) {
                return cursor.getLong(0);
            }
            return 0;
        } finally {
            cursor.close();
        }
    }

    /**
     * The string under key, null when missing or JSON null.
     */
    private static String optString(JSONObject json, String key) throws JSONException {
        // isNull covers both a missing key and JSON null, so getString does not throw here; a
        // number such as 5 comes back as the text "5".
        return json.isNull(key) ? null : json.getString(key);
    }
}
