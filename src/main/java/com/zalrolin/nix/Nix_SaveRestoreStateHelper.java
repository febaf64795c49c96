package com.zalrolin.nix;

import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.Fragment;

import java.util.HashMap;
import java.util.TimerTask;

/**
 * <p>This class is a workaround to the problem of <b>TransactionTooLargeException </b> for saving states of Activities or Fragments.
 * <p>The problem is based on the cap limit of 1MB bundle size on the hosting operating system.
 * <p>As soon as the amount of data hit this amount, exception will be thrown and you may see strange behaviors on the app.
 * <p>What this class do is relief this amount of data by not saving the data to a bundle and instead of this it will store your data
 * <p>in the RAM memory, keyed by an identifier saved in the bundle, until it is cleared.
 * <p><p>
 *
 * <b>Saving state</b>:
 * <pre>
 * &#064;Override
 * protected void onSaveInstanceState(@NonNull Bundle outState) {
 * super.onSaveInstanceState(outState);
 * if (bitmap != null) {
 * Nix_SaveRestoreStateHelper.addObject(outState, "TEST_FOR_BITMAP", bitmap);
 * }
 * }
 * </pre>
 * <b>Restoring state</b>:
 * <pre>
 * &#064;Override
 * protected void onCreate(Bundle savedInstanceState) {
 * super.onCreate(savedInstanceState);
 * Bundle myBundle = Nix_SaveRestoreStateHelper.checkSavedInstanceStateForIntent(getIntent() ,savedInstanceState);
 * if(myBundle != null){
 * // Your data is here
 * Object d = Nix_SaveRestoreStateHelper.getObject(myBundle, "TEST_FOR_BITMAP");
 * if(d instanceof Bitmap){
 * bitmap = (Bitmap)(d);
 * }
 * }
 * }
 * </pre>
 */
public class Nix_SaveRestoreStateHelper {

    public static final String EXTRA_KEY_ID = "KEY_NIX_SAVERESTORE_OBJECT_IDENTIFIER";
    public static final String EXTRA_KEY_POST_DELAYED = "KEY_NIX_SAVERESTORE_POST_DELAYED_OK";
    /**
     * Process-wide and in memory only. Bundles and intents carry just the id, so stored objects
     * are lost when the process ends.
     */
    private static HashMap<String, HashMap<String, Object>> mapStoreObject = new HashMap<>();

    /**
     * A lookup always creates an empty map for an unknown id, so reads and removals also register
     * it.
     */
    private static HashMap<String, Object> getMapForKey(String key) {
        HashMap<String, Object> toReturn;
        if (mapStoreObject.containsKey(key)) {
            toReturn = mapStoreObject.get(key);
        } else {
            toReturn = new HashMap<>();
            mapStoreObject.put(key, toReturn);
        }
        return toReturn;
    }

    /**
     * The id is a 32-character random string, a dash, and the current milliseconds. Generation
     * repeats while the id is already in use.
     */
    private static String generateStoreObjectID() {
        String id;
        do {
            id = Nix_Utils.randomString(32) + "-" + System.currentTimeMillis();
        } while (mapStoreObject.containsKey(id));
        return id;
    }

    private static void attachDelayedClean(String objectID, Bundle b) {
        if (b == null) return;
        // The flag is written only once per bundle. Later calls return early.
        if (b.getBoolean(EXTRA_KEY_POST_DELAYED, false)) return;
        b.putBoolean(EXTRA_KEY_POST_DELAYED, true);
    }

    private static void attachDelayedClean(String objectID, Intent i) {
        if (i == null) return;
        if (i.getBooleanExtra(EXTRA_KEY_POST_DELAYED, false)) return;
        i.putExtra(EXTRA_KEY_POST_DELAYED, true);
    }

    /**
     * Stores a data with a key at the specified bundle.
     */
    public static void addObject(Bundle b, String key, Object object) {
        if (b == null) return;
        // The id is stamped into the bundle before the null object check, so even a rejected null
        // object leaves an id behind.
        String id = bundleSaveId(b);
        if (id == null) return;
        if (object == null) return;
        attachDelayedClean(id, b);
        getMapForKey(id).put(key, object);
    }

    /**
     * Stores a data with a key at the specified intent.
     */
    public static void addObject(Intent i, String key, Object object) {
        if (i == null) return;
        String id = intentSaveId(i);
        if (id == null) return;
        if (object == null) return;
        attachDelayedClean(id, i);
        getMapForKey(id).put(key, object);
    }

    /**
     * Removes one data from the bundle
     */
    public static void removeObject(Bundle b, String key) {
        String id = bundleSaveId(b);
        if (id == null) return;
        getMapForKey(id).remove(key);
    }

    /**
     * Get a data from the bundle with corresponding key
     */
    public static Object getObject(Bundle b, String key) {
        // A bundle without an id gets one written here, so this read modifies the bundle and
        // returns null.
        String id = bundleSaveId(b);
        if (id == null) return null;
        return getMapForKey(id).get(key);
    }

    /**
     * It retrieves the  the identification of this bundle
     * But if the identification does not exists, them it is generated
     */
    public static String bundleSaveId(Bundle b) {
        if (b == null) return null;
        if (b.containsKey(EXTRA_KEY_ID)) {
            // The same extra key serves bundles and intents, so objects added through an intent
            // are found through its getExtras() bundle.
            return b.getString(EXTRA_KEY_ID);
        } else {
            String id = generateStoreObjectID();
            b.putString(EXTRA_KEY_ID, id);
            return id;
        }
    }

    /**
     * It retrieves  the identification of this Intent
     * But if the identification does not exists, them it is generated
     */
    public static String intentSaveId(Intent i) {
        if (i == null) return null;
        if (i.hasExtra(EXTRA_KEY_ID)) {
            return i.getStringExtra(EXTRA_KEY_ID);
        } else {
            String id = generateStoreObjectID();
            i.putExtra(EXTRA_KEY_ID, id);
            return id;
        }
    }

    /**
     * <p>It clears related data to a bundle by his identification
     * <p><br><b>example</b></p><br>
     * If a you have a bundle id that generated and save:
     * if(b != null){
     * Nix_SaveRestoreStateHelper.bundleClearByIdString(bundleSaveId(b))
     * }
     */
    public static void bundleClearByIdString(String bundleID) {
        if (bundleID == null) return;

        try {
            // Drops every object for the id. The id stays in its bundle, and a later addObject
            // recreates an empty map under it.
            mapStoreObject.remove(bundleID);
        } catch (Exception e) {
            Nlog.ex("Exception blundeClearId", e);
        }
    }

    /**
     * It clears the data of the bundle by its identification
     */
    public static void bundleClearId(Bundle b) {
        if (b == null) return;
        if (!b.containsKey(EXTRA_KEY_ID)) return;
        bundleClearByIdString(b.getString(EXTRA_KEY_ID));
    }

    /**
     * Clears the data of the saved Extras on the intent
     */
    public static void bundleClearIntent(Intent i) {
        if (i == null) return;
        // getExtras may be null; bundleClearId returns early in that case.
        Bundle b = i.getExtras();
        bundleClearId(b);
    }

    /**
     * Clears all data
     */
    public static void bundleClearAll() {
        // Replaces the whole map. Ids still held in bundles then resolve to new empty maps.
        mapStoreObject = new HashMap<>();
    }

    /**
     * <p>Use this method to check sanity of the way how your activities endup with the savedInstantState method.
     * <p>If the savedInstanceState is already set, it will return as it is.
     * <p>However if it is null, it will return the extras of the intent.
     */
    public static Bundle checkSavedInstanceStateForIntent(Intent i, Bundle savedInstanceState) {
        if (savedInstanceState != null) return savedInstanceState;
        // The intent must be non-null when no saved state exists.
        return i.getExtras();
    }

    /**
     * <p>Use this method to check sanity of the way how your fragment endup with the savedInstantState method.
     * <p>If the savedInstanceState is already set, it will return as it is.
     * <p>However if it is null, it will return the arguments of the fragment.
     */
    public static Bundle checkSavedInstanceStateForFragmentArguments(Fragment f, Bundle savedInstanceState) {
        if (savedInstanceState != null) return savedInstanceState;
        return f.getArguments();
    }

    /**
     * When run, removes all objects stored under its id. A null id does nothing.
     */
    private static class SaveRestoreCleaner extends TimerTask {

        private String id;

        public SaveRestoreCleaner(String id) {
            this.id = id;
        }

        @Override
        public void run() {
            if (id == null) return;
            bundleClearByIdString(id);
        }
    }
}
