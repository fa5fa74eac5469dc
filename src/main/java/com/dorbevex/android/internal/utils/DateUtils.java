/*
 * Turns dates into text using the date and date-time patterns that FAJavaScriptCallProcessor
 * defines.
 */
package com.dorbevex.android.internal.utils;

import com.dorbevex.android.cordova.FAJavaScriptCallProcessor;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Formats dates for attribute values. A null date gives null.
 */
public class DateUtils {

    public DateUtils() {
    }

    public String convertDateToString(Date date) {
        return format(date, FAJavaScriptCallProcessor.DATE_FORMAT);
    }

    public String convertDateTimeToString(Date date) {
        return format(date, FAJavaScriptCallProcessor.DATE_TIME_FORMAT);
    }

    /**
     * Locale.US fixes digits and month names, so the text does not change with the device's
     * locale.
     */
    private String format(Date date, String pattern) {
        if (date == null) {
            return null;
        }
        // SimpleDateFormat is not thread safe, so a new one is made for each call.
        return new SimpleDateFormat(pattern, Locale.US).format(date);
    }
}
