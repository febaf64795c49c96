/*
 * Writes values into org.json objects and reads them back, treating a null container, a missing
 * key and an explicit JSON null the same way. The writers store JSONObject.NULL for a null value
 * and log a failure instead of throwing it; the date writers first format the Date through
 * Nix_Utils. Each reader checks json, then has, then isNull, and falls back to a default. The date
 * readers take their text from optString, then check and parse it. The combined date readers try
 * the ISO-style parser first and the BR-style parser second.
 */
package com.zalrolin.nix.ws;

import com.zalrolin.nix.Nix_Utils;
import com.zalrolin.nix.Nlog;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Nix_JsonUtils {

    // put ---------------------------------------------------------------------------------------------------------------------

    public static void putNullCheck(String name, Object value, JSONObject json) {
        try {
            // A null name or target makes the call do nothing, so nothing is logged either.
            if (name == null || json == null) return;
            if (value == null) {
                // JSONObject.NULL keeps the key in the object; in org.json, putting a Java null
                // removes the key instead.
                json.put(name, JSONObject.NULL);
            } else {
                json.put(name, value);
            }
        } catch (JSONException e) {
            Nlog.ex("putNullCheckEx " + name + "=" + value ,e);
        }
    }

    public static void putDateBRNullCheck(String name, Date value, JSONObject json) {
        // Catching any Exception, not just JSONException, also covers a null json and anything the
        // Nix_Utils formatter throws, so callers only ever get a log line.
        try {
            if (value == null) json.put(name, JSONObject.NULL);
            else json.put(name, Nix_Utils.dateToStringBR(value));
        } catch (Exception e) {
            Nlog.ex("putNullCheckDataEx " + name + "=" + value ,e);
        }
    }

    public static void putDateTimeBRNullCheck(String name, Date value, JSONObject json) {
        try {
            if (value == null) json.put(name, JSONObject.NULL);
            else json.put(name, Nix_Utils.dateTimeToStringBR(value));
        } catch (Exception e) {
            Nlog.ex("putNullCheckDataEx " + name + "=" + value ,e);
        }
    }

    @Deprecated
    public static void putDateTimeNullCheck(String name, Date value, JSONObject json) {
        // Forwards unchanged, so the output always matches putDateTimeBRNullCheck.
        putDateTimeBRNullCheck(name, value, json);
    }

    // opt ---------------------------------------------------------------------------------------------------------------------

    public static String optString(String name, JSONObject json) {
        // With a null default, an absent key, a JSON null or a null json all give null rather than
        // an empty string.
        return optString(name, json, null);
    }

    public static String optString(String name, JSONObject json, String defaultVal) {
        if (json == null) return defaultVal;
        if (!json.has(name)) return defaultVal;
        if (json.isNull(name)) return defaultVal;
        // Only reached for a present, non-null value; a non-string value comes back as its text,
        // e.g. 12 gives "12".
        return json.optString(name);
    }

    public static int optInt(String name, JSONObject json) {
        return optInt(name, json, 0);
    }

    public static int optInt(String name, JSONObject json, int defaultVal) {
        if (json == null) return defaultVal;
        if (!json.has(name)) return defaultVal;
        if (json.isNull(name)) return defaultVal;
        // A fractional number is truncated, e.g. 3.9 gives 3, and a value that is not numeric
        // takes the fallback.
        return json.optInt(name, defaultVal);
    }

    public static double optDouble(String name, JSONObject json) {
        return optDouble(name, json, 0);
    }

    public static double optDouble(String name, JSONObject json, double defaultVal) {
        if (json == null) return defaultVal;
        if (!json.has(name)) return defaultVal;
        if (json.isNull(name)) return defaultVal;
        // A present value that cannot be converted to double also falls back to defaultVal.
        return json.optDouble(name, defaultVal);
    }

    public static float optFloat(String name, JSONObject json) {
        return optFloat(name, json, 0f);
    }

    public static float optFloat(String name, JSONObject json, float defaultVal) {
        if (json == null) return defaultVal;
        if (!json.has(name)) return defaultVal;
        if (json.isNull(name)) return defaultVal;
        // Narrowed from double. Precision is lost, and values beyond the float range become
        // infinite. A value that is not a number gives defaultVal.
        return (float) json.optDouble(name, defaultVal);
    }

    public static boolean optBoolean(String name, JSONObject json) {
        return optBoolean(name, json, false);
    }

    public static boolean optBoolean(String name, JSONObject json, boolean defaultVal) {
        if (json == null) return defaultVal;
        if (!json.has(name)) return defaultVal;
        if (json.isNull(name)) return defaultVal;
        return json.optBoolean(name);
    }

    public static long optLong(String name, JSONObject json) {
        return optLong(name, json, 0);
    }

    public static long optLong(String name, JSONObject json, long defaultVal) {
        if (json == null) return defaultVal;
        if (!json.has(name)) return defaultVal;
        if (json.isNull(name)) return defaultVal;
        return json.optLong(name);
    }

    public static JSONObject optJSONObject(String name, JSONObject json) {
        return optJSONObject(name, json, null);
    }

    public static JSONObject optJSONObject(String name, JSONObject json, JSONObject defaultVal) {
        if (json == null) return defaultVal;
        if (!json.has(name)) return defaultVal;
        if (json.isNull(name)) return defaultVal;
        return json.optJSONObject(name);
    }

    public static JSONArray optJSONArray(String name, JSONObject json) {
        return optJSONArray(name, json, null);
    }

    public static JSONArray optJSONArray(String name, JSONObject json, JSONArray defaultVal) {
        if (json == null) return defaultVal;
        if (!json.has(name)) return defaultVal;
        if (json.isNull(name)) return defaultVal;
        return json.optJSONArray(name);
    }

    // Opt Date ---------------------------------------------------------------------------------------------------------------------

    public static Date optDateBR(String name, JSONObject json) {
        return optDateBR(name, json, null);
    }

    public static Date optDateBR(String name, JSONObject json, Date defaultVal) {
        // A null default here means every empty case (missing key, JSON null, null json) reaches
        // the empty check as null.
        String str = optString(name, json);
        if (Nix_Utils.stringIsEmpty(str)) return defaultVal;
        // The format check screens the text before parsing; the catch still turns any parse
        // failure into defaultVal, so no exception escapes.
        if (!Nix_Utils.stringIsDateBR(str)) return defaultVal;
        try {
            return Nix_Utils.stringToDateBR(str);
        } catch (Exception e) {
            return defaultVal;
        }
    }

    public static Date optDateTimeBR(String name, JSONObject json) {
        return optDateTimeBR(name, json, null);
    }

    public static Date optDateTimeBR(String name, JSONObject json, Date defaultVal) {
        String str = optString(name, json);
        if (Nix_Utils.stringIsEmpty(str)) return defaultVal;
        if (!Nix_Utils.stringIsDateTimeBR(str)) return defaultVal;
        try {
            return Nix_Utils.stringToDateTimeBR(str);
        } catch (Exception e) {
            return defaultVal;
        }
    }

    public static Date optJavascriptDate(String name, JSONObject json) {
        return optJavascriptDate(name, json, null);
    }

    public static Date optJavascriptDate(String name, JSONObject json, Date defaultVal) {
        // There is no empty check here: an empty string goes to the parser, which fails and
        // returns null, so the result is defaultVal.
        String str = optString(name, json, null);
        if (str == null) return defaultVal;
        Date date = javascriptStringDateToDate(str);
        if (date == null) return defaultVal;
        return date;
    }

    public static Date optJavascriptDateTime(String name, JSONObject json) {
        return optJavascriptDateTime(name, json, null);
    }

    public static Date optJavascriptDateTime(String name, JSONObject json, Date defaultVal) {
        String str = optString(name, json, null);
        if (str == null) return defaultVal;
        Date date = javascriptStringDateTimeToDateTime(str);
        if (date == null) return defaultVal;
        return date;
    }

    public static Date optDateAny(String name, JSONObject json) {
        return optDateAny(name, json, null);
    }

    public static Date optDateAny(String name, JSONObject json, Date defaultVal) {
        // Both attempts pass a null default so that only the final fallback uses defaultVal; e.g.
        // "2016-02-05" succeeds on the first try, while text the ISO parser rejects moves on to
        // the BR parser.
        Date date = optJavascriptDate(name, json, null);
        if (date == null) date = optDateBR(name, json, null);
        if (date == null) return defaultVal;
        return date;
    }

    public static Date optDateTimeAny(String name, JSONObject json) {
        return optDateTimeAny(name, json, null);
    }

    public static Date optDateTimeAny(String name, JSONObject json, Date defaultVal) {
        // The ISO format list ends with plain yyyy-MM-dd, so a date-only value is accepted here
        // too, as midnight in the default time zone.
        Date date = optJavascriptDateTime(name, json, null);
        if (date == null) date = optDateTimeBR(name, json, null);
        if (date == null) return defaultVal;
        return date;
    }

    // Javascript Date ---------------------------------------------------------------------------------------------------------------------

    public static String dateToJavascriptString(Date date) {
        if (date == null) return null;
        // Written in the default time zone, whereas dateTimeToJavascriptString writes UTC.
        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd");
        return df.format(date);
    }

    // yyyy-mm-dd
    public static Date javascriptStringDateToDate(String date) {
        if (date == null) return null;
        // parse(String) only needs a leading match and is lenient by default, so
        // "2016-02-05T10:00" gives midnight of that date, and "2016-13-01" rolls over to January
        // 2017.
        DateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
        try {
            return sdf.parse(date);
        } catch (Exception e) {}
        return null;
    }

    // yyyy-mm-ddTHH:MM:SS.xxxZ ou yyyy-mm-ddTHH:MM:SS.xxxTZD (e.g. 1997-07-16T19:20:30.45+01:00)
    // 2016-02-05T00:00:00.0000000-02:00
    public static Date javascriptStringDateTimeToDateTime(String text) {
        if (text == null) return null;
        // A seven-digit fraction such as ".0000000" is removed before any format is tried.
        text = text.replaceAll("\\.\\d{7}", "");
        String[] dateFormats = {
                "yyyy-MM-dd'T'HH:mm:ssZ",
                "yyyy-MM-dd'T'HH:mm:ss.SSSZ",
                "yyyy-MM-dd'T'HH:mmZ",
                "yyyy-MM-dd'T'HH:mm:ss'Z'",
                "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'",
                "yyyy-MM-dd'T'HH:mm'Z'",
                "yyyy-MM-dd'T'HH:mm:ss",
                "yyyy-MM-dd",
        };
        // The formats are tried in order and the first parse that succeeds wins; a failure just
        // moves on to the next format.
        for (String format : dateFormats) {
            SimpleDateFormat sdf = new SimpleDateFormat(format);
            // A literal Z marks the time as UTC.
            if (format.endsWith("'Z'")) sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
            try {
                return sdf.parse(text);
            } catch (Exception e) {}
        }
        // No format matched; the opt callers turn this null into their default.
        return null;
    }

    public static String dateTimeToJavascriptString(Date date) {
        if (date == null) return null;
        // The Z is literal text, so the time is written in UTC.
        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
        df.setTimeZone(TimeZone.getTimeZone("UTC"));
        return df.format(date);
    }

}
