/*
 * Foreground service tied to radio playback: it posts a notification, starts RadioPlayer if it is
 * not already playing, and stops itself on a headphone unplug or a stop-radio broadcast. onCreate
 * and onStartCommand both run the notification and receiver setup, and their guards make the
 * second call a no-op. onDestroy undoes both, unregistering the receiver and removing the
 * notification.
 */
package br.com.weldelin.jornal.services;

import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.media.AudioManager;
import android.os.Build;
import android.os.IBinder;

import androidx.annotation.Nullable;
import androidx.core.app.NotificationCompat;

import br.com.weldelin.jornal.R;
import br.com.weldelin.jornal.activitys.MenuFeedActivity;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

public class AudioBackgroundService extends Service {

    public static final String CHANNEL_RADIO_ID = "channel_radio";
    /* ----------------------------------------------------------- */

    private boolean hasNotification = false;
    private BroadcastReceiver broadcastReceiver;
    /* ----------------------------------------------------------- */

    private void buildForegroundNotification() {

        // Set only after startForeground succeeds, so a failed attempt is retried on the next
        // onCreate or onStartCommand.
        if(hasNotification) return;

        try {
            Intent i = new Intent(this, MenuFeedActivity.class);

            // Gives a value from 0 to 99. With FLAG_UPDATE_CURRENT, a PendingIntent that matches
            // an existing one updates it rather than creating another.
            int requestCode = (int) (Math.random() * 100.0);

            PendingIntent pendingIntent = PendingIntent.getActivity(this, requestCode, i, PendingIntent.FLAG_UPDATE_CURRENT);

            NotificationCompat.Builder builder;
            // From Android O on, a notification must name a channel; older releases use the
            // constructor without one.
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                builder = new NotificationCompat.Builder(this, CHANNEL_RADIO_ID);
            } else {
                builder = new NotificationCompat.Builder(this);
            }

            builder.setSmallIcon(R.drawable.ic_notificacao)
                    .setLargeIcon(BitmapFactory.decodeResource(getResources(), R.mipmap.ic_launcher))
                    .setContentTitle(getString(R.string.background_audio_title))
                    .setContentText(getString(R.string.background_audio_message))
                    .setPriority(NotificationCompat.PRIORITY_LOW)
                    .setGroupAlertBehavior(NotificationCompat.GROUP_ALERT_SUMMARY)
                    .setGroup(getString(R.string.app_name))
                    .setGroupSummary(false)
                    .setSound(null, AudioManager.STREAM_NOTIFICATION)
                    .setDefaults(NotificationCompat.DEFAULT_ALL);

            builder.setContentIntent(pendingIntent);
            builder.setAutoCancel(true);

            // A service launched through startForegroundService must call startForeground soon
            // after starting; failures here are only logged to Crashlytics.
            startForeground(1, builder.build());

            hasNotification = true;
        }
        catch (Exception e) {
            FirebaseCrashlytics.getInstance().log(e.toString());
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();

        buildForegroundNotification();
        registerBroadcastReceiver();
    }

    private void registerBroadcastReceiver() {

        // Registered once per service instance; onDestroy clears the field.
        if(broadcastReceiver != null) return;

        broadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent i) {

                // plug wires: only an unplug (state 0) that is not the initial sticky broadcast
                if (i.getAction().equals(AudioBackgroundManager.BROADCAST_HEADSET_PLUG)
                        && i.getIntExtra("state", 0) == 0 && !isInitialStickyBroadcast()) {

                    // stop service
                    stopSelf();
                }

                AudioBackgroundManager.isIntentActionPackagedEquals(i, AudioBackgroundManager.BROADCAST_ACTION_START_RADIO);

                // Stopping the service does not stop RadioPlayer itself; when
                // AudioBackgroundManager's receiver is registered, it calls stop() on these same
                // broadcasts.
                if(AudioBackgroundManager.isIntentActionPackagedEquals(i, AudioBackgroundManager.BROADCAST_ACTION_STOP_RADIO)) {
                    stopSelf();
                }
            }
        };

        // Uses the same filter as AudioBackgroundManager, so both receivers see start, stop and
        // headset broadcasts.
        registerReceiver(broadcastReceiver, AudioBackgroundManager.makeNewFilter());
    }

    @Nullable
    @Override
    public IBinder onBind(Intent i) {
        // The service is started, not bound, so binding returns no interface.
        return null;
    }

    @Override
    public int onStartCommand(Intent i, int flags, int startId) {

        buildForegroundNotification();
        registerBroadcastReceiver();

        // tocar a radio
        if(!RadioPlayer.getInstance().isPlaying()) {
            RadioPlayer.getInstance().start();
        }

        // START_STICKY asks the system to recreate the service after it is killed, which runs
        // onStartCommand again and restarts playback if needed.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        if(broadcastReceiver != null) {
            unregisterReceiver(broadcastReceiver);
            broadcastReceiver = null;
        }

        // Removes the notification along with the foreground state; the flag reset lets
        // buildForegroundNotification post again.
        stopForeground(true);
        hasNotification = false;
    }
}
