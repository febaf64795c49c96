/*
 * Static, process-wide settings store over the default SharedPreferences, plus developer and test
 * flags that change which keys are used. setContext must run before any read or write, because it
 * creates the preferences instance that every accessor uses. Each getter and setter passes its key
 * through treatKeyForMode, so values written in developer or test mode sit under prefixed keys and
 * do not mix with normal ones. Typed reads go through the opt* methods, which catch a type
 * mismatch and fall back to reading the value as text. Setters commit synchronously and return the
 * commit result.
 */
package com.zalrolin.nix;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.util.Date;


public class Nix_Configs {
    
    /**
     * Both flags start false and live only in memory, so they reset with the process; in key
     * prefixing, developer mode takes precedence over test mode.
     */
    private static boolean developerMode = false, testMode = false;
    
    /**
     * Null until setContext is called, and every read and write dereferences it.
     */
    private static SharedPreferences preferences = null;
    private static Context context = null;
    
    /**
     * Prepended to keys by treatKeyForMode; changing either one strands values already saved under
     * the old prefix.
     */
    public static final String MODE_DEV_PREFFIX = "DEVMODE_", MODE_TEST_PREFFIX = "TESTMODE_";
    
    /**
     * Key under which Nix_Device persists its generated UUID; like any other key, it is prefixed
     * by mode.
     */
    public static final String KEY_NIX_UUID = "NIX_UUID";
    
    public static void setDeveloperMode(boolean devMode) { Nix_Configs.developerMode = devMode; }
    public static void setTestMode(boolean testMode) { Nix_Configs.testMode = testMode; }
    
    public static boolean isDeveloperMode() {
        return Nix_Configs.developerMode;
    }
    public static boolean isTestMode() {
        return Nix_Configs.testMode;
    }
    
    /**
     * Stores the context and builds the shared preferences from it; all later reads and writes
     * depend on this call having happened.
     */
    public static void setContext(Context context) {
        Nix_Configs.context = context;
        preferences = PreferenceManager.getDefaultSharedPreferences(Nix_Configs.context);
    }
    
    public static Context getContext() {
        return Nix_Configs.context;
    }
    
    public static String getStringForKey(String key, String defaultValue) {
        return optString(key, defaultValue);
    }
    
    /**
     * Uses a null default, so a missing key reads as null.
     */
    public static String getStringForKey(String key) {
        return getStringForKey(key, null);
    }
    
    // Prefixes the key so developer and test modes keep their own values
    private static String treatKeyForMode(String key) {
        // Keys that Nix_Utils.stringIsEmpty reports as empty are returned unchanged rather than
        // turned into a bare prefix.
        if (Nix_Utils.stringIsEmpty(key)) return key;
        
        String retorno = key;
        // Developer mode is checked first, so with both flags on, "count" becomes "DEVMODE_count"
        // and never "TESTMODE_count".
        if (isDeveloperMode())
            retorno = MODE_DEV_PREFFIX + key;
        else if (isTestMode())
            retorno = MODE_TEST_PREFFIX + key;
        
        return retorno;
    }
    
    public static boolean setStringForKey(String key, String value) {
        key = treatKeyForMode(key);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString(key, value);
        // commit writes synchronously and returns false if the write failed, and that result is
        // passed back to the caller.
        return editor.commit();
    }
    
    public static int getIntForKey(String key, int defaultValue) {
        return optInt(key, defaultValue);
    }
    
    public static int getIntForKey(String key) {
        return getIntForKey(key, 0);
    }
    
    public static boolean setIntForKey(String key, int value) {
        key = treatKeyForMode(key);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putInt(key, value);
        return editor.commit();
    }
    
    /**
     * Behaves the same as setIntForKey.
     */
    @Deprecated
    public static boolean setIntValueForKey(String key, int value) {
        key = treatKeyForMode(key);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putInt(key, value);
        return editor.commit();
    }
    
    public static boolean getBooleanForKey(String key, boolean defaultValue) {
        return optBoolean(key, defaultValue);
    }
    
    public static boolean getBooleanForKey(String key) {
        return getBooleanForKey(key, false);
    }
    
    public static boolean setBooleanForKey(String key, boolean value) {
        key = treatKeyForMode(key);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean(key, value);
        return editor.commit();
    }
    
    public static float getFloatForKey(String key, float defaultValue) {
        return optFloat(key, defaultValue);
    }
    
    public static float getFloatForKey(String key) {
        return getFloatForKey(key, 0f);
    }
    
    public static boolean setFloatForKey(String key, float value) {
        key = treatKeyForMode(key);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putFloat(key, value);
        return editor.commit();
    }
    
    /**
     * Dates are stored as epoch milliseconds in a long; defaultDate must be non-null because its
     * time is read before the lookup.
     */
    public static Date getDateTimeForKey(String key, java.util.Date defaultDate) {
        key = treatKeyForMode(key);
        long millisDefaultValue = defaultDate.getTime();
        long millisRetorno = preferences.getLong(key, millisDefaultValue);
        return new java.util.Date(millisRetorno);
    }
    
    public static Date getDateTimeForKey(String key) {
        key = treatKeyForMode(key);
        Date retorno = null;
        // Zero is the marker that setDateTimeForKey writes for null, so a missing key and a stored
        // null both read back as null, and so does a Date exactly at the epoch.
        long millis = preferences.getLong(key, 0);
        if (millis != 0)
            retorno =  new java.util.Date(millis);
        return retorno;
    }
    
    public static boolean setDateTimeForKey(String key, java.util.Date value) {
        key = treatKeyForMode(key);
        SharedPreferences.Editor editor = preferences.edit();
        // Null is written as 0 so that getDateTimeForKey(key) can return it as null.
        if (value == null)
            editor.putLong(key, 0);
        else
            editor.putLong(key, value.getTime());
        return editor.commit();
    }
    
    public static Long getLongForKey(String key, Long defaultValue) {
        return optLong(key, defaultValue);
    }
    
    public static Long getLongForKey(String key) {
        // A missing key reads as 0.
        return getLongForKey(key, (long)  0);
    }
    
    public static boolean setLongForKey(String key, Long value) {
        key = treatKeyForMode(key);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putLong(key, value);
        return editor.commit();
    }
    
    /**
     * First tries the native boolean read, which throws if the stored value has another type. It
     * then fetches the value through optString, with the default as text, and parses it. If both
     * steps fail, each failure is logged and defaultValue is returned.
     */
    public static boolean optBoolean(String key, boolean defaultValue) {
        key = treatKeyForMode(key);
        try {
            return preferences.getBoolean(key, defaultValue);
        } catch (Exception e) {
            Nlog.ex("Nix_Configs ex", e);
        }
        
        String retorno;
        try {
            retorno = optString(key, Boolean.toString(defaultValue));
            return Boolean.parseBoolean(retorno);
        } catch (Exception e) {
            Nlog.ex("Nix_Configs ex", e);
        }
        
        return defaultValue;
    }

    /**
     * Uses the same two-step read as optBoolean, parsed with Float.parseFloat; text that is not a
     * number makes the parse throw, and defaultValue is returned.
     */
    public static float optFloat(String key, float defaultValue) {
        key = treatKeyForMode(key);
        try {
            return preferences.getFloat(key, defaultValue);
        } catch (Exception e) {
            Nlog.ex("Nix_Configs ex", e);
        }
        
        String retorno;
        try {
            retorno = optString(key, String.valueOf(defaultValue));
            return Float.parseFloat(retorno);
        } catch (Exception e) {
            Nlog.ex("Nix_Configs ex", e);
        }
        
        return defaultValue;
    }

    /**
     * Uses the same pattern. For example, with neither mode on, a value stored as the string "42"
     * makes getInt throw; optString then returns "42", and Integer.parseInt gives 42.
     */
    public static int optInt(String key, int defaultValue) {
        key = treatKeyForMode(key);
        try {
            return preferences.getInt(key, defaultValue);
        } catch (Exception e) {
            Nlog.ex("Nix_Configs ex", e);
        }
        
        String retorno;
        try {
            retorno = optString(key, String.valueOf(defaultValue));
            return Integer.parseInt(retorno);
        } catch (Exception e) {
            Nlog.ex("Nix_Configs ex", e);
        }
        
        return defaultValue;
    }

    /**
     * Uses the same two-step read for longs, with the long default rendered as text for the
     * fallback.
     */
    public static long optLong(String key, long defaultValue) {
        key = treatKeyForMode(key);
        try {
            return preferences.getLong(key, defaultValue);
        } catch (Exception e) {
            Nlog.ex("Nix_Configs ex", e);
        }
        
        String retorno;
        try {
            retorno = optString(key, String.valueOf(defaultValue));
            return Long.parseLong(retorno);
        } catch (Exception e) {
            Nlog.ex("Nix_Configs ex", e);
        }
        
        return defaultValue;
    }

    // Tries each stored type in turn when the value is not a string
    public static String optString(String key, String defaultValue) {
        String retorno;
        key = treatKeyForMode(key);
        // A missing key does not throw here and simply returns defaultValue. getString throws only
        // when the stored value is not a string. In that case, long, int, float and boolean reads
        // are tried in that order, and the first that does not throw is returned as text.
        try {
            return preferences.getString(key, defaultValue);
        } catch (Exception e) {
            Nlog.ex("Nix_Configs ex", e);
        }
        
        try {
            // Each fallback read has its own zero or false default, which only matters for a key
            // that exists under another type.
            retorno = String.valueOf(preferences.getLong(key, 0));
            return retorno;
        } catch (Exception e) {
            Nlog.ex("Nix_Configs ex", e);
        }
        
        try {
            retorno = String.valueOf(preferences.getInt(key, 0));
            return retorno;
        } catch (Exception e) {
            Nlog.ex("Nix_Configs ex", e);
        }
        
        try {
            retorno = String.valueOf(preferences.getFloat(key, 0));
            return retorno;
        } catch (Exception e) {
            Nlog.ex("Nix_Configs ex", e);
        }
        
        
        try {
            retorno = String.valueOf(preferences.getBoolean(key, false));
            return retorno;
        } catch (Exception e) {
            Nlog.ex("Nix_Configs ex", e);
        }
        
        // Reached only when every typed read has thrown.
        return defaultValue;
    }
    
    
    
    /**
     * Unchecked exception for asserting the build mode at runtime; the two static guards throw it
     * when the developer flag does not match what the caller expects.
     */
    public static class Nix_DeveloperModeException extends RuntimeException {
        private static final long serialVersionUID = 1L;
        
        public Nix_DeveloperModeException() {
        }
        
        public Nix_DeveloperModeException(String detailMessage) {
            super(detailMessage);
        }

        public static void throwIfIsOnDeveloperMode() {
            if (Nix_Configs.isDeveloperMode())
                throw new Nix_DeveloperModeException("App IS ON developer mode when should NOT BE.");
        }
        
        public static void throwIfIsNotDeveloping() {
            if (!Nix_Configs.isDeveloperMode())
                throw new Nix_DeveloperModeException("App IS NOT ON developer mode when SHOULD BE.");
        }
    }
}
