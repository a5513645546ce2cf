package com.miroro.platform.scm.client.util;

import com.google.gson.Gson;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringEscapeUtils;
import org.slf4j.helpers.MessageFormatter;

/**
 * Miscellaneous utilities
 */
public final class ClientUtil {

    private static final String YYYYMMDDHHMM_FORMAT = "yyyyMMddHHmm";

    private static final String DATE_FORMAT = "yyyy-MM-dd'T'HH:mm:ss";

    /**
     * Checks only for twelve digits. Field ranges are left to SimpleDateFormat, which is lenient
     * by default, so month 13 rolls over into January of the next year.
     */
    private static final Pattern YYYYMMDDHHMM_PATTERN = Pattern.compile("^(\\d{12})$");

    private ClientUtil() {
    }

    /**
     * Converts an object to json
     * 
     * @param data
     * @return json string for non-null objects and null for null objects.
     */
    public static <T> String convertToJsonString(T data) {
        return convertToJsonString(data, false);
    }

    /**
     * Converts an object to json string and allows escaping option
     * 
     * @param <T>
     * @param data
     * @param escape
     * @return
     */
    public static <T> String convertToJsonString(T data, boolean escape) {
        // null input returns null. With escape set, escapeJson also returns null for null.
        String jsonString = data != null ? new Gson().toJson(data) : null;

        if (!escape)
            return jsonString;
        else
            return StringEscapeUtils.escapeJson(jsonString);
    }

    public static String getTimeStamp(long tsEpoch) {
        // SimpleDateFormat is not thread-safe, so a new instance is created on each call. Output
        // uses the default time zone.
        SimpleDateFormat sdf = new SimpleDateFormat(DATE_FORMAT);
        return sdf.format(new Date(tsEpoch));
    }

    /**
     * Attempts to give a time in millis based on the specified time spec. For now, only supports
     * yyyyMMddHHmm and fails silently
     * 
     * @param timeSpec
     * @return time in millis on success and -1 otherwise.
     */
    public static long getTimeInMillis(String timeSpec) {
        // Returns -1 for malformed or unparseable input. null input makes matcher throw
        // NullPointerException, which the catch swallows, so -1 is returned for it as well.
        long timeInMillis = -1;
        try {
            if (YYYYMMDDHHMM_PATTERN.matcher(timeSpec).matches()) {
                // start date time is in the yyyyMMddHHmm format
                SimpleDateFormat df = new SimpleDateFormat(YYYYMMDDHHMM_FORMAT);
                Date start = df.parse(timeSpec);
                timeInMillis = start.getTime();
            }
        } catch (Exception e) {
            // ignore
        }
        return timeInMillis;
    }

    public static String formatMessage(String format, Object... args) {
        return MessageFormatter.arrayFormat(format, args).getMessage();
    }
}
