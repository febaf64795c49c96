/*
 * Routes radio start and stop requests through app-wide broadcasts whose actions are prefixed with
 * the package name, and reacts to them from one shared receiver. sendPackagedAction is the sending
 * side. register adds the shared instance as a receiver using makeNewFilter, and onReceive turns
 * start and stop actions, plus a headphone unplug, into RadioPlayer calls. clear unregisters the
 * receiver and drops the instance, so the next getInstance builds a fresh one.
 */
package br.com.weldelin.jornal.services;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import androidx.core.content.ContextCompat;

import br.com.weldelin.jornal.JornalApp;

public class AudioBackgroundManager extends BroadcastReceiver {

    public static final String BROADCAST_HEADSET_PLUG		        = Intent.ACTION_HEADSET_PLUG;
    public static final String BROADCAST_ACTION_START_RADIO         = "AUDIOSERVICE_BROADCAST_ACTION_START_RADIO";
    public static final String BROADCAST_ACTION_STOP_RADIO         = "AUDIOSERVICE_BROADCAST_ACTION_STOP_RADIO";

    /**
     * Keeps register from adding the same receiver twice; clear resets it whether or not
     * unregistering succeeds.
     */
    private boolean isRegistered = false;
    /* ----------------------------------------------------------- */

    public static AudioBackgroundManager getInstance() {
        // Created lazily; clear sets it back to null, so a later call returns a new, unregistered
        // instance.
        if(singleton == null) singleton = new AudioBackgroundManager();
        return singleton;
    }

    public static void sendPackagedAction(Context c, String action) {

        // A start request first brings up the foreground service and then broadcasts; other
        // actions are only broadcast, always with the package prefix added.
        if(action.equals(BROADCAST_ACTION_START_RADIO)) {
            Intent i = new Intent(c, AudioBackgroundService.class);
            ContextCompat.startForegroundService(c, i);
        }

        c.sendBroadcast(new Intent(applyPackageToAction(action)));
    }

    public static String applyPackageToAction(String action) {

        String p = JornalApp.getInstance().getPackageName();
        // For example, package "a.b" and STOP_RADIO give
        // "a.b.AUDIOSERVICE_BROADCAST_ACTION_STOP_RADIO"; receivers compare against this form, not
        // the bare constant.
        return p + "." + action;
    }

    public static boolean isIntentActionPackagedEquals(Intent i, String action) {

        // A null intent, an intent without an action, or a null action yields false instead of
        // throwing.
        if(null == i || i.getAction() == null || action == null) return false;
        return i.getAction().equals(applyPackageToAction(action));
    }
    /* ----------------------------------------------------------- */

    private static AudioBackgroundManager singleton;

    private AudioBackgroundManager() { }

    public void register(Context c) {

        if (isRegistered) return;

        c.registerReceiver(this, makeNewFilter());
        isRegistered = true;
    }

    public void clear(Context c) {

        // Failures while unregistering are swallowed so the flag and singleton below are still
        // reset.
        try {
            if (isRegistered) {
                c.unregisterReceiver(this);
            }
        } catch (Exception e) {

        }
        isRegistered = false;
        singleton = null;
    }
    /* ----------------------------------------------------------- */

    @Override
    public void onReceive(Context context, Intent i) {

        // plug wires: only an unplug (state 0) that is not the initial sticky broadcast
        if (i.getAction().equals(BROADCAST_HEADSET_PLUG) && i.getIntExtra("state", 0) == 0 && !isInitialStickyBroadcast()) {

            // stop streamer
            RadioPlayer.getInstance().stop();
        }

        // custom
        if(i.getAction().equals(applyPackageToAction(BROADCAST_ACTION_START_RADIO))) {
            // start() tears down any current player before building a new one, so a repeated start
            // restarts the stream.
            RadioPlayer.getInstance().start();
        }

        if(i.getAction().equals(applyPackageToAction(BROADCAST_ACTION_STOP_RADIO))) {
            RadioPlayer.getInstance().stop();
        }
    }
    /* ----------------------------------------------------------- */

    public static IntentFilter makeNewFilter() {

        IntentFilter i = new IntentFilter();

        // Custom actions are added in prefixed form to match what sendPackagedAction sends; the
        // system headset action is added as is.
        i.addAction(applyPackageToAction(BROADCAST_ACTION_START_RADIO));
        i.addAction(applyPackageToAction(BROADCAST_ACTION_STOP_RADIO));

        // plugged headphones
        i.addAction(BROADCAST_HEADSET_PLUG);

        return i;
    }
}
