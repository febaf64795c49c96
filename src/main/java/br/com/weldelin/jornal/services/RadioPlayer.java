/*
 * Singleton wrapper around an ExoPlayer that streams the radio URL from app configuration. start
 * discards any current player and builds a new one, holding a partial CPU wake lock while that
 * player exists; stop releases the player and the wake lock. Each change goes through setPlaying,
 * which broadcasts a package-prefixed playing or stopped event and then calls every registered
 * observer. Playback errors are logged and turned into a stop-radio broadcast, so shutdown runs
 * through the same receivers as a user stop.
 */
package br.com.weldelin.jornal.services;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.PowerManager;

import androidx.annotation.Nullable;

import br.com.weldelin.jornal.JornalApp;
import br.com.weldelin.jornal.model.geral.GS_Configs;

import com.zalrolin.nix.Nlog;
import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.PlaybackParameters;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.RenderersFactory;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.Timeline;
import com.google.android.exoplayer2.drm.DrmSessionManager;
import com.google.android.exoplayer2.source.ProgressiveMediaSource;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.trackselection.AdaptiveTrackSelection;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.trackselection.TrackSelectionArray;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.util.ArrayList;
import java.util.List;

public class RadioPlayer implements Player.EventListener {

    /**
     * Created lazily and never reset in this class, unlike AudioBackgroundManager's instance.
     */
    private static RadioPlayer singleton;
    /* ----------------------------------------------------------- */

    public static RadioPlayer getInstance() {
        if(singleton == null) {
            singleton = new RadioPlayer();
        }
        return singleton;
    }

    private RadioPlayer() { }
    /* ----------------------------------------------------------- */

    public static final String BROADCAST_EVENT_AUDIO_PLAYING  = "PLAYER_BROADCAST_EVENT_AUDIO_PLAYING";
    public static final String BROADCAST_EVENT_AUDIO_STOP     = "PLAYER_BROADCAST_EVENT_AUDIO_STOP";
    /* ----------------------------------------------------------- */

    private MediaPlayer mediaPlayer;
    private ExoPlayer mPlayer;
    /**
     * Acquired without a timeout in createNewPlayer and held until stop releases it.
     */
    private PowerManager.WakeLock mCpuWakeLock;
    /* ----------------------------------------------------------- */

    private boolean isPlaying;
    /**
     * add, remove and notification all lock on this list. Adding an observer already present does
     * nothing, and so does removing one that is absent.
     */
    private List<RadioPlayerObserver> observerList = new ArrayList<>();

    public void addObserver(RadioPlayerObserver obs) {
        synchronized (observerList) {
            if(!observerList.contains(obs)) observerList.add(obs);
        }
    }

    public void removeObserver(RadioPlayerObserver obs) {
        synchronized (observerList) {
            if(observerList.contains(obs)) observerList.remove(obs);
        }
    }
    /* ----------------------------------------------------------- */

    public void start() {
        // Because stop runs first, the old player and wake lock are released, and observers get a
        // stopped event just before the playing one.
        stop();
        createNewPlayer();
    }

    private void createNewPlayer() {

        /* ----------------------------------------------------------- */
        /** prepara o player de audio */
        DrmSessionManager drmSessionManager = DrmSessionManager.getDummyDrmSessionManager();
        AdaptiveTrackSelection.Factory trackSelectionFactory = new AdaptiveTrackSelection.Factory();
        DefaultTrackSelector trackSelector = new DefaultTrackSelector(JornalApp.getInstance(), trackSelectionFactory);

        // prepare the player
        RenderersFactory renderersFactory =
                JornalApp.getInstance()
                         .buildRenderersFactory(false);

        mPlayer = new SimpleExoPlayer.Builder(JornalApp.getInstance(), renderersFactory)
                .setTrackSelector(trackSelector)
                .build();

        // prepare the dataSourceFactory
        Uri uri = Uri.parse(GS_Configs.getStringForKey("stream_url", GS_Configs.getUrlRadio()));

        DataSource.Factory dataSourceFactory =
                JornalApp.getInstance().buildDataSourceFactory();

        // The stream URL comes from the "stream_url" config key, falling back to
        // GS_Configs.getUrlRadio(), and is read as a single progressive stream rather than an
        // adaptive manifest.
        ProgressiveMediaSource audioSource = new ProgressiveMediaSource.Factory(dataSourceFactory)
                .setDrmSessionManager(drmSessionManager)
                .createMediaSource(uri);

        // The listener and playWhenReady are set before prepare, so errors reach onPlayerError and
        // audio begins once enough data is buffered. prepare(source, true, false) resets the
        // position but keeps the player state.
        mPlayer.addListener(this);
        mPlayer.setPlayWhenReady(true);
        mPlayer.prepare(audioSource, true, false);

        try {
            // Any lock left from an earlier player is released first so only one is held; stop()
            // has normally cleared it already.
            if(mCpuWakeLock != null) {
                mCpuWakeLock.release();
                mCpuWakeLock = null;
            }
            PowerManager pm = (PowerManager) JornalApp.getInstance().getSystemService(Context.POWER_SERVICE);
            mCpuWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, JornalApp.getInstance().getPackageName() + "::radioWakeLock");
            // A wake lock failure is only logged, and playback carries on without the lock.
            mCpuWakeLock.acquire();
        }
        catch (Exception e) { Nlog.ex("Wake Lock EX", e); }

        // Playing is reported as soon as prepare is issued, before any audio is buffered and
        // before a failure can arrive.
        setPlaying(true);
    }
    /* ----------------------------------------------------------- */

    public void stop() {

        if(mPlayer != null) {
            mPlayer.stop();
            mPlayer.release();
            mPlayer = null;
        }

        if(mediaPlayer != null) {
            mediaPlayer.stop();
            mediaPlayer.release();
            mediaPlayer = null;
        }

        if(mCpuWakeLock != null) {
            mCpuWakeLock.release();
            mCpuWakeLock = null;
        }

        // Reported even when nothing was playing, so each start emits a stopped event and then a
        // playing event.
        setPlaying(false);
    }
    /* ----------------------------------------------------------- */

    private void setPlaying(boolean isPlaying) {

        this.isPlaying = isPlaying;
        // Sent as "<package>.PLAYER_BROADCAST_EVENT_AUDIO_PLAYING" or the STOP form. Neither is
        // the start-radio action, so sending it never starts the service.
        AudioBackgroundManager.sendPackagedAction(JornalApp.getInstance(), this.isPlaying ?
                BROADCAST_EVENT_AUDIO_PLAYING :
                BROADCAST_EVENT_AUDIO_STOP);

        // Observers run synchronously on the caller's thread while the list lock is held.
        synchronized (observerList) {
            for (RadioPlayerObserver o : observerList) {
                o.onRadioChangeState(this, this.isPlaying);
            }
        }
    }

    public boolean isPlaying() {
        return isPlaying;
    }

    @Override
    public void onPlayerError(ExoPlaybackException error) {

        // Each branch reads the cause that matches the error type and only logs its message; every
        // case then falls through to the stop broadcast below.
        switch (error.type) {
            case ExoPlaybackException.TYPE_SOURCE:
                Nlog.a("TYPE_SOURCE: " + error.getSourceException().getMessage());
                break;
            case ExoPlaybackException.TYPE_RENDERER:
                Nlog.a("TYPE_RENDERER: " + error.getRendererException().getMessage());
                break;
            case ExoPlaybackException.TYPE_UNEXPECTED:
                Nlog.a("TYPE_UNEXPECTED: " + error.getUnexpectedException().getMessage());
                break;
            default:
                Nlog.a("TYPE_UNKNOW: " + error.getMessage());
                break;
        }

        // A failed stream ends playback as the stop button does: the service ends, and player and
        // wake lock are released.
        FirebaseCrashlytics.getInstance().log(error.toString());
        AudioBackgroundManager.sendPackagedAction(JornalApp.getInstance(), AudioBackgroundManager.BROADCAST_ACTION_STOP_RADIO);
    }
    /* ----------------------------------------------------------- */

    @Override
    public void onTracksChanged(TrackGroupArray trackGroups, TrackSelectionArray trackSelections) {
    }

    @Override
    public void onLoadingChanged(boolean isLoading) {
    }

    /**
     * Buffering and end-of-stream states are ignored, so isPlaying follows only start, stop and
     * the error path.
     */
    @Override
    public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
    }

    @Override
    public void onRepeatModeChanged(int repeatMode) {
    }

    @Override
    public void onShuffleModeEnabledChanged(boolean shuffleModeEnabled) {
    }

    @Override
    public void onPlaybackParametersChanged(PlaybackParameters playbackParameters) {
    }

    @Override
    public void onSeekProcessed() {
    }

    @Override
    public void onPositionDiscontinuity(int reason) {
    }

    @Override
    public void onTimelineChanged(Timeline timeline, @Nullable Object manifest, int reason) {
    }
    /* ----------------------------------------------------------- */

    public interface RadioPlayerObserver {
        /**
         * Receives the player and its new flag after each start or stop, including the stop run
         * inside start.
         */
        void onRadioChangeState(RadioPlayer s, boolean isPlaying);
    }
}
