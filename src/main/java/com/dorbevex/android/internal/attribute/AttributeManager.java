/*
 * A shared singleton that records profile and custom attribute changes as Attribute rows in the
 * local Database. Each row is tagged with the current customer: the user id when one is set,
 * otherwise the device id. Every public setter, add, remove, delete and empty call funnels into
 * `putAttribute`, which does nothing until `init` has run. `setUserId` and `unsetUserId` switch
 * the customer and write link rows between the user and the device. Upload is separate:
 * `validateAttributes` asks `RequestService` to send what was saved.
 */
package com.dorbevex.android.internal.attribute;

import android.content.Context;

import com.dorbevex.android.DorbeVex;
import com.dorbevex.android.internal.Configuration;
import com.dorbevex.android.internal.Hub;
import com.dorbevex.android.internal.service.RequestService;
import com.dorbevex.android.internal.storage.Database;
import com.dorbevex.android.internal.utils.DateUtils;
import com.dorbevex.android.internal.utils.Ln;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Date;
import java.util.Set;

public class AttributeManager {

    private static final String SOR_SDK_ANDROID = "SOR-SDK_";
    private static final String CUSTOMER_CURRENT_USER = "current_user";
    private static final String CUSTOMER_CURRENT_DEVICE = "current_devices";
    private static final String CUSTOMER_ID_TYPE_DEVICE = "device_id";
    private static final String CUSTOMER_ID_TYPE_USER = "user_id";
    private static final String USER_FIRST_NAME = "first_name";
    private static final String USER_LAST_NAME = "last_name";
    private static final String USER_DATE_OF_BIRTH = "date_of_birth";
    private static final String USER_PROFILE_PICTURE_URL = "profile_picture_url";
    private static final String USER_GENDER = "gender";
    private static final String USER_EMAIL = "email";
    private static final String USER_CITY = "city";
    private static final String USER_COUNTRY = "country";
    private static final String USER_REGION = "region";
    public static final int MAX_SIZE_ACCEPTED = 450;
    private static final String TAG = DorbeVex.class.getSimpleName();
    private static final AttributeManager attributeManager = new AttributeManager();

    /**
     * This starts as the user id type; `init` switches it to the device type when no distinct user
     * id is stored.
     */
    private String customerIdType = CUSTOMER_ID_TYPE_USER;
    private String customerId;
    private DateUtils dateUtils = new DateUtils();
    private Database database;
    /**
     * This flag gates `putAttribute`, `setUserId` and `unsetUserId`; calls made before `init` are
     * silently dropped.
     */
    private boolean init;
    /**
     * The `init(Context)` variant sets this to the prefix plus an MD5 hex of the lowercased
     * platform name and package name. The two-argument `init` uses the bare prefix.
     */
    private String sor;


    /**
     * The constructor is package-private, so only this package can create extra instances; both
     * `init` methods always configure the shared one.
     */
    AttributeManager(){}

    public static AttributeManager getInstance(){
        return attributeManager;
    }

    /**
     * The device id is used as the customer when no user id is stored or when the stored user id
     * equals the device id, ignoring case. The hash input for a platform "Android" and a package
     * "com.example.app" is "androidcom.example.app".
     */
    public synchronized static void init(Context context) {
        attributeManager.database = new Database(context);
        attributeManager.sor = SOR_SDK_ANDROID + md5(Configuration.getSdkPlatform().toLowerCase() + context.getPackageName());
        attributeManager.customerId = Configuration.getUserId();
        if(attributeManager.customerId == null || attributeManager.customerId.equalsIgnoreCase(Configuration.getDeviceId())){
            attributeManager.customerIdType = CUSTOMER_ID_TYPE_DEVICE;
            attributeManager.customerId = Configuration.getDeviceId();
        }
        attributeManager.init = true;
    }

    /**
     * This variant reads nothing from Configuration: it fixes the customer to the given device id
     * and uses the bare prefix.
     */
    static synchronized void init(Context context, String deviceId) {
        attributeManager.database = new Database(context);
        attributeManager.sor = SOR_SDK_ANDROID;
        attributeManager.customerId = deviceId;
        attributeManager.customerIdType = CUSTOMER_ID_TYPE_DEVICE;
        attributeManager.init = true;
    }

    public String getSor(){
        return this.sor;
    }

    /**
     * Null or blank ids are ignored, as are calls before `init`. This requires `Hub.init` to have
     * run, because the log manager is fetched from Hub and is null before that.
     */
    public void setUserId(String userId) {
        if (init) {
            if (userId != null && userId.trim().length() > 0) {
                this.customerId = userId;
                this.customerIdType = CUSTOMER_ID_TYPE_USER;
                Configuration.saveUserId(customerId);
                updateUserId(userId);
                Hub.getLogManager().setUserId(userId);
            }
        }
    }

    /**
     * This acts only when a non-blank user id is stored. `removeUserId` must run before
     * `saveUserId(null)`, because it reads the stored id to address the link rows.
     */
    public void unsetUserId() {
        if (init && Configuration.getUserId() != null && Configuration.getUserId().trim().length() != 0) {
            removeUserId();
            this.customerId = Configuration.getDeviceId();
            this.customerIdType = CUSTOMER_ID_TYPE_DEVICE;
            Configuration.saveUserId(null);
            Hub.getLogManager().setUserId(null);
        }
    }

    public String getUserId() {
        return Configuration.getUserId();
    }

    public void setLastName(String lastName) {
        setString(USER_LAST_NAME, lastName);
    }


    public void setFirstName(String firstName) {
        setString(USER_FIRST_NAME, firstName);
    }


    public void setEmail(String email) {
        setString(USER_EMAIL, email);
    }


    public void setCity(String city) {
        setString(USER_CITY, city);
    }


    public void setBirthDate(Date birthDate) {
        setDate(USER_DATE_OF_BIRTH, birthDate);
    }


    public void setProfilePictureUrl(String profilePictureUrl) {
        setString(USER_PROFILE_PICTURE_URL, profilePictureUrl);
    }


    /**
     * The gender must not be null, since its text is read directly.
     */
    public void setGender(Gender gender) {
        setString(USER_GENDER, gender.gender);
    }

    /**
     * `valueOf` needs the constant name, such as "MALE". Lowercase "male", null or unknown text
     * throws and is only logged, so nothing is saved.
     */
    public void setGender(String gender) {
        try {
            setString(USER_GENDER, Gender.valueOf(gender).gender);
        } catch (Exception e) {
            Ln.d(TAG, "Gender value must be one of { \"male\",\"female\", \"other\"}");
        }
    }


    public void setCountry(String country) {
        setString(USER_COUNTRY, country);
    }


    public void setRegion(String region) {
        setString(USER_REGION, region);
    }

    public void remove(String key, String value) {
        removeObject(key, value);
    }


    /**
     * A null set is logged and skipped, and an empty set saves nothing. Each value becomes its own
     * SET_REMOVE row.
     */
    public void remove(String key, Set<String> stringSet) {
        if (stringSet == null) {
            Ln.d(TAG, "Cannot remove empty set");
        } else {
            for (String value : stringSet) {
                remove(key, value);
            }
        }
    }

    /**
     * A null key or value is logged here, while a blank key is rejected later in `putAttribute`.
     */
    private void removeObject(String key, String value) {

        if (key == null || value == null) {
            Ln.d(TAG, "Cannot remove null or  empty from set");
        } else {
            putAttribute(key, value, Action.SET_REMOVE, AttributeType.STRING);
        }
    }


    private void addObject(String key, String value) {

        if (key == null || value == null) {
            Ln.d(TAG, "Cannot add null  or  empty to set");
        } else {
            putAttribute(key, value, Action.SET_ADD, AttributeType.STRING);
        }
    }


    public void add(String key, String value) {
        addObject(key, value);
    }

    /**
     * Each value becomes its own SET_ADD row with STRING type; a null value inside the set is
     * logged and skipped.
     */
    public void add(String key, Set<String> stringSet) {
        if (stringSet == null) {
            Ln.d(TAG, "Empty set  cannot be added");
        } else {
            for (String value : stringSet) {
                add(key, value);
            }
        }
    }

    public void setLong(String key, Long value) {
        setObject(key, value, AttributeType.LONG);
    }

    public void setInt(String key, Integer value) {
        setObject(key, value, AttributeType.INTEGER);
    }

    /**
     * The `setNumber` overloads store the same rows as `setInt`, `setLong` and `setDouble`,
     * choosing the type from the argument's class.
     */
    public void setNumber(String key, Integer value) {
        setObject(key, value, AttributeType.INTEGER);
    }

    public void setNumber(String key, Long value) {
        setObject(key, value, AttributeType.LONG);
    }

    public void setNumber(String key, Double value) {
        setObject(key, value, AttributeType.DOUBLE);
    }

    public void setDouble(String key, Double value) {
        setObject(key, value, AttributeType.DOUBLE);
    }

    public void setBoolean(String key, Boolean value) {
        setObject(key, value, AttributeType.BOOLEAN);
    }

    public void setString(String key, String value) {
        setObject(key, value, AttributeType.STRING);
    }

    /**
     * The date is saved as text with DATE type. `setDateTime` uses the same type and differs only
     * in the text format.
     */
    public void setDate(String key, Date value) {
        setObject(key, dateUtils.convertDateToString(value), AttributeType.DATE);
    }

    public void setDateTime(String key, Date value) {
        setObject(key, dateUtils.convertDateTimeToString(value), AttributeType.DATE);
    }

    /**
     * Because the value is null, `putAttribute` takes its delete branch and leaves the type unset.
     */
    public void delete(String key) {
        putAttribute(key, null, Action.DELETE, null);
    }

    /**
     * SET_EMPTY is the one action that keeps its action despite a null value. The type is stored
     * as null and reads back as STRING.
     */
    public void empty(String key) {
        putAttribute(key, null, Action.SET_EMPTY, null);
    }

    public void validateAttributes(Context context) {
        RequestService.executeUploadAttributesRequest(context);
    }

    private void setObject(String key, Object value, AttributeType attributeType) {
        putAttribute(key, value, Action.NONE, attributeType);
    }

    /**
     * Each accepted call saves a new row for the customer current at that moment. A null value
     * with any action except SET_EMPTY is saved with the delete action text and no type. For
     * example, `setString("city", null)` saves a deletion of "city" instead of a STRING value.
     */
    private void putAttribute(String key, Object value, Action action, AttributeType attributeType) {
        if (init) {
            if (key == null || key.trim().length() == 0) {
                Ln.d(TAG, "attribute key cannot be empty or null");
            } else {
                Attribute attribute = new Attribute(customerId, customerIdType);
                attribute.setAttributeKey(key);
                if (value == null && action != Action.SET_EMPTY) {
                    attribute.setActionType(Action.DELETE.getAction());
                } else {
                    attribute.setActionType(action.getAction());
                    attribute.setAttributeType(attributeType);
                }
                attribute.setAttributeValue(value);
                database.save(attribute);
            }
        }
    }

    /**
     * Each digest byte is masked to 0–255 and padded to two hex digits, so 0x0A gives "0a" and the
     * 16 bytes give 32 characters. If MD5 is unavailable, the input is returned with its dots
     * removed. The bytes come from the platform default charset.
     */
    private static final String md5(final String s) {
        try {
            // Create MD5 Hash
            MessageDigest digest = MessageDigest.getInstance("MD5");
            digest.update(s.getBytes());
            byte[] messageDigest = digest.digest();

            // Create Hex String
            StringBuffer hexString = new StringBuffer();
            for (int i = 0; i < messageDigest.length; i++) {
                String h = Integer.toHexString(0xFF & messageDigest[i]);
                while (h.length() < 2)
                    h = "0" + h;
                hexString.append(h);
            }
            return hexString.toString();

        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        return s.replace(".", "");
    }

    /**
     * This writes two rows: the device id is added to the user's `current_devices` set, and the
     * device's `current_user` is set to the user id with no action and default type.
     */
    private void updateUserId(String userId) {
        if (userId == null || userId.length() == 0) {
            return;
        } else {
            Attribute userAttribute = new Attribute(userId, CUSTOMER_ID_TYPE_USER);
            userAttribute.setAttributeValue(Configuration.getDeviceId());
            userAttribute.setAttributeKey(CUSTOMER_CURRENT_DEVICE);
            userAttribute.setActionType(Action.SET_ADD.getAction());
            database.save(userAttribute);
            Attribute deviceAttribute = new Attribute(Configuration.getDeviceId(), CUSTOMER_ID_TYPE_DEVICE);
            deviceAttribute.setAttributeValue(userId);
            deviceAttribute.setAttributeKey(CUSTOMER_CURRENT_USER);
            database.save(deviceAttribute);
        }
    }

    /**
     * This mirrors `updateUserId`: it removes the device from the user's `current_devices` set and
     * writes a delete for the device's `current_user`. It returns early when no user id is stored.
     */
    private void removeUserId() {
        if (Configuration.getUserId() == null || Configuration.getUserId().length() == 0) {
            return;
        } else {
            Attribute userAttribute = new Attribute(Configuration.getUserId(), CUSTOMER_ID_TYPE_USER);
            userAttribute.setAttributeValue(Configuration.getDeviceId());
            userAttribute.setAttributeKey(CUSTOMER_CURRENT_DEVICE);
            userAttribute.setActionType(Action.SET_REMOVE.getAction());
            database.save(userAttribute);
            Attribute deviceAttribute = new Attribute(Configuration.getDeviceId(), CUSTOMER_ID_TYPE_DEVICE);
            deviceAttribute.setAttributeValue(null);
            deviceAttribute.setActionType(Action.DELETE.getAction());
            deviceAttribute.setAttributeKey(CUSTOMER_CURRENT_USER);
            database.save(deviceAttribute);
        }
    }



    /**
     * This setter and the three below let same-package code replace internal state directly,
     * without a Context.
     */
    void setDatabase(Database database) {
        this.database = database;
    }

    void setCustomerIdType(String customerIdType) {
        this.customerIdType = customerIdType;
    }

    void setCustomerId(String customerId) {
        this.customerId = customerId;
    }

    void setInit(boolean init) {
        this.init = init;
    }

    public void setSor(String sor) {
        this.sor = sor;
    }

    /**
     * Each constant stores a lowercase text, which is what `setGender` saves.
     */
    public enum Gender {

        MALE("male"), FEMALE("female"), OTHER("other");
        private String gender;

        Gender(String gender) {
            this.gender = gender;
        }
    }
}
