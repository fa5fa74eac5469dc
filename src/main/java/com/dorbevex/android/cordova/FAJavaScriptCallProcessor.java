/*
 * Turns one JavaScript bridge call into one DorbeVex SDK call. It tests the action string against
 * each constant in turn and reads positional arguments from the JSON array, where index 0 is
 * usually the event or attribute name and index 1 the value. A required index that is missing
 * makes the JSONArray getter throw JSONException, which reaches the caller. Date actions parse
 * their strings with SimpleDateFormat before a Date is handed to the attribute manager.
 */
package com.dorbevex.android.cordova;

import com.dorbevex.android.DorbeVex;

import java.text.ParseException;
import java.text.SimpleDateFormat;

import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;

/**
 * Routes a Cordova action name to one DorbeVex SDK call. Names must match exactly. Returns true
 * once an action is handled and false when no name matches, so Cordova can report an unknown
 * action.
 */
public class FAJavaScriptCallProcessor {

    /**
     * Each constant is the exact action string sent from JavaScript. The comparison is
     * case-sensitive, so a differently cased name matches nothing and falls through to false.
     */
    private static final String LOG_EVENT = "logEvent";
    private static final String LOG_ERROR = "logError";
    private static final String ACTION_REGISTER = "registerForPush";
    private static final String ACTION_PAUSE_RICH_CAMPAIGNS = "pauseRichCampaignDisplay";
    private static final String ACTION_RESUME_RICH_CAMPAIGNS = "resumeRichCampaignDisplay";
    private static final String ATTR_ACTION_BOOLEAN = "setBooleanAttribute";
    private static final String ATTR_ACTION_NUMBER = "setNumberAttribute";
    private static final String ATTR_ACTION_STRING = "setStringAttribute";
    private static final String ATTR_ACTION_SET = "setUserAttribute";
    private static final String ATTR_ACTION_DELETE = "deleteUserAttribute";
    private static final String ATTR_ACTION_EMPTY = "emptyUserAttributeSet";
    private static final String ATTR_ACTION_ADD = "addUserAttributeSet";
    private static final String ATTR_ACTION_REMOVE = "removeUserAttributeSet";
    private static final String ATTR_LAST_NAME = "setUserLastName";
    private static final String ATTR_FIRST_NAME = "setUserFirstName";
    private static final String ATTR_EMAIL = "setUserEmail";
    private static final String ACTION_USER_ID_SET = "setUserID";
    private static final String ACTION_USER_ID_UNSET = "unsetUserID";
    private static final String ATTR_CITY = "setUserCity";
    private static final String ATTR_BIRTH_DATE = "setUserBirthDate";
    private static final String ATTR_PROFILE_PICTURE = "setUserProfilePicture";
    private static final String ATTR_GENDER = "setUserGender";
    private static final String ATTR_SET_DATE = "setDateAttribute";
    private static final String ATTR_SET_DATE_TIME = "setDateTimeAttribute";
    private static final String ATTR_REGION = "setUserRegion";
    private static final String ATTR_COUNTRY = "setUserCountry";
    /**
     * DATE_FORMAT has no time part. DATE_TIME_FORMAT needs a numeric offset such as +0200 after
     * the seconds, and its kk field reads hours as 1 to 24.
     */
    public static final String DATE_FORMAT = "yyyy-MM-dd";
    public static final String DATE_TIME_FORMAT = "yyyy-MM-dd'T'kk:mm:ssZ";

    /**
     * Returns true after dispatching a matched action, even if the SDK call has no effect. False
     * means no branch matched and no SDK method was called. No two constants share a value, so the
     * order of the checks never changes which branch runs.
     */
    public boolean process(CordovaPlugin plugin, String action, JSONArray args) throws JSONException {
        if (LOG_EVENT.equals(action)) {
            String name = args.getString(0);
            String payload = null;
            // The payload is optional. With a one-element array such as ["purchase"], the payload
            // stays null and the SDK receives null.
            if (args.length() > 1) {
                payload = args.getString(1);
            }
            DorbeVex.logEvent(name, payload);

            return true;
        }

        if (LOG_ERROR.equals(action)) {
            String name = args.getString(0);
            String payload = null;
            if (args.length() > 1) {
                payload = args.getString(1);
            }
            DorbeVex.logError(name, payload);
            return true;
        }

        if (ACTION_REGISTER.equals(action)) {
            // Only this branch tolerates a null or empty argument array. Without a sender id, the
            // no-argument registerGcm overload is used.
            if ((args != null) && (args.length() > 0)) {
                String senderId = args.getString(0);
                DorbeVex.registerGcm(senderId);
            } else {
                DorbeVex.registerGcm();
            }
            return true;
        }

        if (ACTION_PAUSE_RICH_CAMPAIGNS.equals(action)) {
            DorbeVex.pauseRichCampaignDisplay();
            return true;
        }

        if (ACTION_RESUME_RICH_CAMPAIGNS.equals(action)) {
            DorbeVex.resumeRichCampaignDisplay();
            return true;
        }

        if (ACTION_USER_ID_SET.equals(action)) {
            String userId = args.getString(0);
            DorbeVex.setCurrentIdentifier(userId);
            return true;
        }

        if (ACTION_USER_ID_UNSET.equals(action)) {
            DorbeVex.unsetCurrentIdentifier();
            return true;
        }

        if (ATTR_ACTION_BOOLEAN.equals(action)) {
            String name = args.getString(0);
            boolean isTrue = args.getBoolean(1);
            DorbeVex.getAttributeManager().setBoolean(name, isTrue);
            return true;
        }

        if (ATTR_ACTION_NUMBER.equals(action)) {
            String name = args.getString(0);
            // get returns the parsed JSON value unchanged, so its runtime type picks the setNumber
            // overload: 5 arrives as Integer, a whole number beyond int range as Long, and 2.5 as
            // Double. Any other type, such as the string "5", matches none of the checks, so
            // nothing is set, yet true is still returned.
            Object number = args.get(1);
            if (number instanceof Integer) {
                DorbeVex.getAttributeManager().setNumber(name, (Integer) number);
            }
            if (number instanceof Long) {
                DorbeVex.getAttributeManager().setNumber(name, (Long) number);
            }
            if (number instanceof Double) {
                DorbeVex.getAttributeManager().setNumber(name, (Double) number);
            }
            return true;
        }

        // Two action names share this handler, and both store a string attribute.
        if (ATTR_ACTION_STRING.equals(action) || ATTR_ACTION_SET.equals(action)) {
            String name = args.getString(0);
            String value = args.getString(1);
            DorbeVex.getAttributeManager().setString(name, value);
            return true;
        }

        if (ATTR_ACTION_DELETE.equals(action)) {
            String name = args.getString(0);
            DorbeVex.getAttributeManager().delete(name);
            return true;
        }

        if (ATTR_ACTION_EMPTY.equals(action)) {
            String name = args.getString(0);
            DorbeVex.getAttributeManager().empty(name);
            return true;
        }

        if (ATTR_ACTION_ADD.equals(action)) {
            String name = args.getString(0);
            // Every argument after the name is added separately. ["tags", "a", "b"] calls add
            // twice, and a one-element array adds nothing.
            for (int i = 1; i < args.length(); i++) {
                DorbeVex.getAttributeManager().add(name, args.getString(i));
            }
            return true;
        }

        if (ATTR_ACTION_REMOVE.equals(action)) {
            String name = args.getString(0);
            String value = args.getString(1);
            DorbeVex.getAttributeManager().remove(name, value);
            return true;
        }

        if (ATTR_LAST_NAME.equals(action)) {
            String lastname = args.getString(0);
            DorbeVex.getAttributeManager().setLastName(lastname);
            return true;
        }

        if (ATTR_FIRST_NAME.equals(action)) {
            String firstname = args.getString(0);
            DorbeVex.getAttributeManager().setFirstName(firstname);
            return true;
        }

        if (ATTR_EMAIL.equals(action)) {
            String email = args.getString(0);
            DorbeVex.getAttributeManager().setEmail(email);
            return true;
        }

        if (ATTR_CITY.equals(action)) {
            String city = args.getString(0);
            DorbeVex.getAttributeManager().setCity(city);
            return true;
        }

        if (ATTR_BIRTH_DATE.equals(action)) {
            String birthDate = args.getString(0);
            try {
                // A new formatter is built on each call. No time zone is set on it, so the date is
                // read in the device's default time zone.
                SimpleDateFormat dateFormat = new SimpleDateFormat(DATE_FORMAT);
                DorbeVex.getAttributeManager().setBirthDate(dateFormat.parse(birthDate));
            } catch (ParseException e) {
                // ParseException is checked and process does not declare it, so it is rethrown as
                // an unchecked IllegalArgumentException. Only the message is carried over, not the
                // cause.
                throw new IllegalArgumentException(e.getMessage());
            }
            return true;
        }

        if (ATTR_SET_DATE.equals(action)) {
            String name = args.getString(0);
            String dateString = args.getString(1);
            try {
                SimpleDateFormat dateFormat = new SimpleDateFormat(DATE_FORMAT);
                DorbeVex.getAttributeManager().setDate(name, dateFormat.parse(dateString));
            } catch (ParseException e) {
                throw new IllegalArgumentException(e.getMessage());
            }
            return true;
        }

        if (ATTR_SET_DATE_TIME.equals(action)) {
            String name = args.getString(0);
            String dateTimeString = args.getString(1);
            try {
                // The offset parsed from the Z field fixes the instant, so the device time zone
                // does not shift the result.
                SimpleDateFormat dateFormat = new SimpleDateFormat(DATE_TIME_FORMAT);
                DorbeVex.getAttributeManager().setDateTime(name, dateFormat.parse(dateTimeString));
            } catch (ParseException e) {
                throw new IllegalArgumentException(e.getMessage());
            }
            return true;
        }

        if (ATTR_PROFILE_PICTURE.equals(action)) {
            String profilePicture = args.getString(0);
            DorbeVex.getAttributeManager().setProfilePictureUrl(profilePicture);
            return true;
        }

        if (ATTR_GENDER.equals(action)) {
            String gender = args.getString(0);
            DorbeVex.getAttributeManager().setGender(gender);
            return true;
        }

        if (ATTR_COUNTRY.equals(action)) {
            String country = args.getString(0);
            DorbeVex.getAttributeManager().setCountry(country);
            return true;
        }

        if (ATTR_REGION.equals(action)) {
            String region = args.getString(0);
            DorbeVex.getAttributeManager().setRegion(region);
            return true;
        }
        // Reached only when no constant equals the action. This includes a null action, because
        // every check calls equals on the constant.
        return false;
    }
}
