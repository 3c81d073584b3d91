/*
 * Runs audio playback as a long-lived Android media service around one static ExoPlayer and a
 * static track list that outlive individual service instances. Tracks are turned into child
 * sources of a ConcatenatingMediaSource, so a position in the playlist matches a window index in
 * the player. Commands arrive from start intents in onStartCommand, from the plugin through
 * getInstance, and from media session buttons, and they all lead to the same play, pause, skip and
 * stop methods. Each service instance adds its own player listener, which refreshes the
 * notification and the Wi-Fi lock and forwards state to a weakly held plugin listener. Volume
 * fades, a five-minute stop timer and a sleep-mode fade run on handlers bound to the player's
 * looper.
 */
package com.jalvivio.audio_player_plugin;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.graphics.Bitmap;
import android.media.audiofx.Equalizer;
import android.media.session.MediaSession;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.PowerManager;
import android.os.RemoteException;
import android.os.ResultReceiver;
import android.support.v4.media.MediaBrowserCompat;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaSessionCompat;

import androidx.media.MediaBrowserServiceCompat;

import com.google.android.exoplayer2.ControlDispatcher;
import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.MediaMetadata;
import com.google.android.exoplayer2.PlaybackParameters;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.analytics.AnalyticsListener;
import com.google.android.exoplayer2.audio.AudioAttributes;
import com.google.android.exoplayer2.audio.AudioListener;
import com.google.android.exoplayer2.ext.mediasession.MediaSessionConnector;
import com.google.android.exoplayer2.source.ConcatenatingMediaSource;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.ProgressiveMediaSource;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.source.dash.DashMediaSource;
import com.google.android.exoplayer2.trackselection.TrackSelectionArray;
import com.google.android.exoplayer2.upstream.DefaultHttpDataSourceFactory;
import com.google.android.exoplayer2.upstream.FileDataSource;
import com.google.android.exoplayer2.util.Util;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.google.android.gms.security.ProviderInstaller;

import java.lang.ref.WeakReference;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.SSLContext;

/**
 * The player, playlist, params and locks are static and shared by every service instance, while
 * the media session, equalizer, handlers and player listener belong to one instance and are
 * rebuilt in onCreate. The static instance field is a weak reference, so getInstance fails once
 * the running service has been collected.
 */
public class AudioService extends MediaBrowserServiceCompat {
    // holds service instance
    static WeakReference<AudioService> instance;
    // exo player instance
    static SimpleExoPlayer player;
    // ref to listener
    WeakReference<AudioPlayerPlugin> listener;
    // this instance's listener on the player
    Player.Listener playerListener;
    // current params
    static PlayerConfig params = new PlayerConfig();
    /**
     * moveTrack, removeTrack and addTracks change this list and mediaSource at the same index, so
     * that a position in one matches the same position in the other.
     */
    static ArrayList<Track> playlist = new ArrayList<>();
    // exo player media source
    ConcatenatingMediaSource mediaSource;
    // data source factory
    DefaultHttpDataSourceFactory dataSourceFactory;
    static PowerManager.WakeLock wakeLock;
    /**
     * Created once by acquireLocks on first use and then reused; it is static, so a lock held by
     * one service instance can be released by another.
     */
    static WifiManager.WifiLock wifiLock;



    /**
     * Attached in onCreate to the player's audio session and released in onDestroy; it stays null
     * if creation failed, and every equalizer method checks for that.
     */
    Equalizer equalizer;

    // media session api
    MediaSessionCompat mediaSession = null;
    /**
     * Set only on Lollipop and later, so every use of it and of mediaSession checks for null
     * first.
     */
    MediaSessionConnector mediaSessionConnector = null;

    /**
     * Updated by playFromPlaylist, removeTrack and the queue navigator, and reset to 0 by
     * stopPlayback; it only feeds the reported player state, while currentTrack reads the player's
     * own window index.
     */
    int currentIndex = 0; // last selected track

    /**
     * Per-instance flag, so a recreated service leaves the foreground again on its first
     * applyInitParams.
     */
    private boolean initialized = false;
    private Handler mainHandler;
    /**
     * Holds only the delayed stop posted by startSleepTimer, so that cancelSleepTimer can remove
     * it without touching work posted to mainHandler.
     */
    private Handler timerHandler;
    /**
     * The last stop runnable posted by startSleepTimer, kept so cancelSleepTimer can remove it
     * from timerHandler.
     */
    Runnable sleepRunnable;

    /**
     * Null means sleep mode is off; the sleep fade's onComplete sets it back to null after
     * stopping playback.
     */
    SleepingMode sleepSettings = null;
    /**
     * The running sleep-mode fade; startSleepMode cancels any previous one before creating a new
     * one, so at most one is active.
     */
    VolumeFader sleepTimer;

    /**
     * The cover loads asynchronously; only when it arrives does the service go foreground with the
     * playing notification, and that step also cancels any pending stop timer.
     */
    private void loadArtwork(Track track) {
        new NotificationHelper.CoverLoadTask(){
            @Override
            protected void onPostExecute(Bitmap bitmap) {
                super.onPostExecute(bitmap);
                startForegroundNotification(track, bitmap);
            }
        }.start(this, track);
    }

    /**
     * Throws instead of returning null, so callers must deal with a service that is not running or
     * has been collected.
     */
    static public AudioService getInstance() throws RemoteException {
        if (instance == null || instance.get() == null)
            throw new RemoteException();

        return instance.get();
    }

    private MediaSource createMediaSource(Track track) {

        MediaMetadata metadata = new MediaMetadata.Builder()
                .setTitle(track.name)
                .build();

        MediaItem mediaItem = new MediaItem.Builder()
                .setUri((track.url))
                .setMediaMetadata(metadata)
                .build();

        // The header is set on the shared factory's default request properties, so it applies to
        // every request made through that factory from now on, not only to this track.
        if (params.authToken != null) {
            dataSourceFactory.getDefaultRequestProperties().set("Authorization", "Bearer " + params.authToken);
            AudioLog.debug("Set track header Authorization Bearer");
        } else {
            dataSourceFactory.getDefaultRequestProperties().remove("Authorization");
        }

        // The live branch comes before the null-url check, so a live track gets a source even when
        // its url is null.
        if (track.streamType == Track.StreamType.live) {
            return new ProgressiveMediaSource.Factory(dataSourceFactory).createMediaSource(mediaItem);
        }

        if (track.url == null) {
            AudioLog.debug("Missing url in  %s", track);
            return null;
        }

        if (track.url.startsWith("file://")) {
            FileDataSource.Factory fileDataSourceFactory = new FileDataSource.Factory();
            return new ProgressiveMediaSource.Factory(fileDataSourceFactory).createMediaSource(mediaItem);
        }

        // endsWith is case-sensitive, so a URL ending in ".MP3" falls through to the DASH branch.
        if (track.url.endsWith(".mp3")) {
            return new ProgressiveMediaSource.Factory(dataSourceFactory).createMediaSource(mediaItem);
        }

        return new DashMediaSource.Factory(dataSourceFactory).createMediaSource(mediaItem);
    }

    public static boolean isNotRunning() {
        return instance == null || instance.get() == null;
    }

    /**
     * One shared empty instance is returned whenever there is no current track, so the session
     * shows no title or art.
     */
    private static final MediaMetadataCompat emptyMetadata = new MediaMetadataCompat.Builder().build();
    /**
     * Serves as the media session's metadata provider, so it runs whenever the connector's
     * metadata is invalidated. The track comes from the player's current window, and the track
     * name is used both as title and as album, while the artist also fills the subtitle and
     * author.
     */
    private MediaMetadataCompat buildMetadata(Player player) {
        Track track = currentTrack();
        if (track == null)
            return emptyMetadata;

        MediaMetadataCompat.Builder metadata = new MediaMetadataCompat.Builder();

        long duration = -1;
        // Duration stays -1 when the player reports isCurrentWindowDynamic() or the unset-time
        // value.
        if (!player.isCurrentWindowDynamic()) {
            // -9223372036854775807L marks an unset time
            if (player.getDuration() != -9223372036854775807L)
                duration = player.getDuration();
        }

        metadata.putLong(MediaMetadataCompat.METADATA_KEY_DURATION, duration)
                .putString(MediaMetadataCompat.METADATA_KEY_TITLE, track.name)
                .putString(MediaMetadataCompat.METADATA_KEY_DISPLAY_TITLE, track.name)
                .putString(MediaMetadataCompat.METADATA_KEY_DISPLAY_SUBTITLE, track.artist)
                .putString(MediaMetadataCompat.METADATA_KEY_ALBUM, track.name)
                .putString(MediaMetadataCompat.METADATA_KEY_ARTIST, track.artist)
                .putString(MediaMetadataCompat.METADATA_KEY_AUTHOR, track.artist)
                .putString(MediaMetadataCompat.METADATA_KEY_MEDIA_ID, track.id);

        // The three art keys are set only when a cover URL exists; otherwise session clients get
        // no art entries at all.
        if (track.coverUrl != null) {
            metadata.putString(MediaMetadataCompat.METADATA_KEY_DISPLAY_ICON_URI, track.coverUrl);
            metadata.putString(MediaMetadataCompat.METADATA_KEY_ART_URI, track.coverUrl);
            metadata.putString(MediaMetadataCompat.METADATA_KEY_ALBUM_ART_URI, track.coverUrl);
        }

        return metadata.build();
    }

    /**
     * The pause path runs here: the volume fades out over params.fadeOutDuration, and only when
     * the fade completes is playback stopped and the locks released. For a live track that
     * completed fade also posts the five-minute stop timer, so a paused stream ends the service
     * unless playback restarts first.
     */
    private void onPlayEnded() {
        VolumeFader.fadeOut(params.fadeOutDuration, player, new VolumeFader.VolumeListener(){

            @Override
            public void onStart() {
            }

            @Override
            public void onComplete() {
                Track track = currentTrack();
                if (track != null && track.streamType == Track.StreamType.live){
                    startSleepTimer();
                }
                // Playback stops only after the fade has completed, so the volume ramp can be
                // heard; a cancelled fade never reaches this line and leaves the player running.
                player.setPlayWhenReady(false);
                releaseLocks();
            }

            @Override
            public void onCancel() {
            }
        });
    }

    /**
     * Fades the volume in over params.fadeInDuration after playFromPlaylist; the listener
     * callbacks do nothing.
     */
    private void onPlayStarted() {
        VolumeFader.fadeIn(AudioService.params.fadeInDuration, player, new VolumeFader.VolumeListener() {
            @Override
            public void onStart() {
            }

            @Override
            public void onComplete() {

            }

            @Override
            public void onCancel() {

            }
        });
    }

    /**
     * Same fade-in as onPlayStarted, posted by playPlaylist; the callbacks do nothing.
     */
    private void onPlaylistStarted() {
        VolumeFader.fadeIn(AudioService.params.fadeInDuration, player, new VolumeFader.VolumeListener() {
            @Override
            public void onStart() {
            }

            @Override
            public void onComplete() {

            }

            @Override
            public void onCancel() {

            }
        });
    }

    /**
     * Run by the sleep timer: stops playback, which empties the playlist and leaves the
     * foreground, and then removes the notification.
     */
    private void stopPlaybackService() {
        stopPlayback(true);
        NotificationHelper.cancelNotification(this);
    }

    /**
     * On Oreo and later a service started with startForegroundService must call startForeground
     * soon, and the resulting CMD_PAUSE reaches pausePlayback, which calls startForegroundPaused
     * first.
     */
    static public void sendPauseCommand(Context context) {
        Intent intent = new Intent(context, AudioService.class);
        intent.putExtra("EXTRA_CMD", "CMD_PAUSE");
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O)
            context.startForegroundService(intent);
        else
            // pre-oreo
            context.startService(intent);
    }

    /**
     * Checking isHeld before each release means repeated calls, or calls before any lock exists,
     * do nothing; the lock objects are kept for later reuse.
     */
    static public void releaseLocks() {
        if (wakeLock != null) {
            if (wakeLock.isHeld()) {
                wakeLock.release();
            }
        }
        if (wifiLock != null) {
            if (wifiLock.isHeld()) {
                wifiLock.release();
            }
        }
        AudioLog.debug("releaseLocks");
    }

    /**
     * Every startForeground call in this service uses the same id, 656, so each one replaces the
     * single service notification instead of adding another. The final argument is true when the
     * playlist holds at most one track.
     */
    private void startForegroundNotification(Track track, Bitmap bitmap) {
        startForeground(656,
                NotificationHelper.createNotification(this,
                        mediaSession == null ? null : mediaSession.getSessionToken(), params, track, bitmap, true, playlist.size() <= 1));
        // Going foreground with a playing notification cancels any stop scheduled after a live
        // fade-out, so resuming within five minutes keeps the service alive.
        cancelSleepTimer();
    }

    /**
     * Releasing first keeps the reference-counted Wi-Fi lock held at most once, so one
     * releaseLocks call frees it no matter how often this runs. Only the Wi-Fi lock is created and
     * acquired here.
     */
    static public void acquireLocks(Context context) {
        releaseLocks();

        if (wifiLock == null) {
            WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            if (wifiManager != null)
                wifiLock = wifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL_HIGH_PERF, "audio_service:wifilock");
        }
        if (wifiLock != null) {
            wifiLock.acquire();
        }
        AudioLog.debug("acquireLocks");
    }

    /**
     * Invalidating the connector's metadata and playback state makes the session call
     * buildMetadata again. The notification is then rebuilt with the playing flag once the cover
     * has loaded, without calling startForeground.
     */
    private void updatePlayNotification(Track track) {
        if (track == null) {
            AudioLog.error("updatePlayNotification track is null!", null);
            return;
        }
        AudioLog.debug("updatePlayNotification %s", track);

        if (mediaSessionConnector != null) {
            mediaSessionConnector.invalidateMediaSessionMetadata();
            mediaSessionConnector.invalidateMediaSessionPlaybackState();
        }

        new NotificationHelper.CoverLoadTask() {
            @Override
            protected void onPostExecute(Bitmap cover) {
                super.onPostExecute(cover);

                NotificationHelper.showNotification(AudioService.this,
                        NotificationHelper.createNotification(AudioService.this,
                                mediaSession == null ? null : mediaSession.getSessionToken(),
                                AudioService.params,
                                track,
                                cover,
                                true, playlist.size() <= 1));
            }
        }.start(this, track);
    }

    private boolean isValidIndex(int idx) {
        return idx >= 0 && idx < playlist.size();
    }

    /**
     * Returns null when there is no equalizer. Otherwise it reads a fresh snapshot: the level
     * range, each band's level and centre frequency (millibels and milliHertz in the Android
     * Equalizer API), and the presets with their index as a decimal string id, so preset 3 becomes
     * "3".
     */
    EqualizerSettings getEqualizerState() {
        EqualizerSettings result = null;

        if (equalizer != null) {
            result = new EqualizerSettings();
            result.isEnabled = equalizer.getEnabled();
            result.setMinValue(equalizer.getBandLevelRange()[0]);
            result.setMaxValue(equalizer.getBandLevelRange()[1]);
            short id = equalizer.getCurrentPreset();
            // A negative preset number is reported as a null preset id, and applyEqualizerState
            // reads null as a request to set the bands one by one.
            result.setActivePresetId(id >= 0 ? id+"" : null);

            List<EqualizerSettings.Band> bands = new ArrayList<>();
            for (short i = 0; i < equalizer.getNumberOfBands(); i++) {
                EqualizerSettings.Band band = new EqualizerSettings.Band();
                band.setValue(equalizer.getBandLevel(i));
                band.setMeanFreq(equalizer.getCenterFreq(i));

                bands.add(band);
            }

            List<EqualizerSettings.Preset> presets = new ArrayList<>();
            for (short i = 0; i < equalizer.getNumberOfPresets(); i++) {
                EqualizerSettings.Preset preset = new EqualizerSettings.Preset();
                preset.setId(i+"");
                preset.setName(equalizer.getPresetName(i));
                presets.add(preset);
            }

            result.setBands(bands);
            result.setPresets(presets);
        }

        return result;
    }

    public PlayerState getPlaybackState() {
        return ValueConverter.createPlayerState(player, playlist, currentIndex);
    }

    SleepingMode getSleepSettings() {
        return sleepSettings;
    }

    /**
     * Returns null when the index from player.getCurrentWindowIndex() is past the end of playlist,
     * for example right after stopPlayback clears it.
     */
    private Track currentTrack() {
        // The player's window index is used here, not currentIndex, so the result follows the
        // player even when currentIndex has not yet been updated.
        int idx = player.getCurrentWindowIndex();
        if (idx >= playlist.size())
            return null;

        return playlist.get(idx);
    }

    /**
     * Returns the static list itself, so the caller sees later changes and any change the caller
     * makes goes straight into the service's state.
     */
    List<Track> getTracks() {
        return playlist;
    }

    /**
     * Every call takes the params; only the first leaves the foreground while this instance lives.
     * stopForeground(false) keeps the notification shown.
     */
    void applyInitParams(PlayerConfig p) {

        params = p;

        // The logger is given the same config object, so both see any later change to its fields,
        // such as authToken.
        AudioLog.state = p;
        if (!initialized) {
            stopForeground(false);
            initialized = true;
        }
    }

    /**
     * Ignores invalid or equal indices. Both structures use remove-then-insert: moving 0 to 2 in
     * [A,B,C] gives [B,C,A]. currentIndex is left unchanged, and the player tracks its own window.
     */
    void moveTrack(int from, int to) {

        if (!isValidIndex(from) || !isValidIndex(to) || from == to)
            return;

        if (mediaSource != null) mediaSource.moveMediaSource(from, to);

        Track track = playlist.remove(from);
        playlist.add(to, track);

        notifyTracksChanged();
        refreshNotification();
    }

    /**
     * The notification is refreshed after player.next so that it shows the new window's track.
     */
    void skipToNext() {
        AudioLog.debug("next ");
        player.next();
        updatePlayNotification(currentTrack());
        AudioLog.debug("next end ");
        notifyAction("next");
    }

    /**
     * startForegroundPaused runs first so the service stays foreground for a CMD_PAUSE sent
     * through startForegroundService; showPausedNotification then drops the foreground but keeps
     * the notification. The actual pause happens later, when the fade-out posted to mainHandler
     * completes.
     */
    void pausePlayback() {
        AudioLog.debug("pause ");
        startForegroundPaused();
        showPausedNotification(currentTrack());
        mainHandler.post(()-> onPlayEnded());
        notifyAction("pause");
        AudioLog.debug("pause end ");
    }

    /**
     * Builds the concatenated source from the whole playlist the first time, or simply resumes if
     * one exists. The player state is read before any change, so the action sent is "resume" when
     * playback was paused and "play" otherwise. The speed is applied again after either branch.
     */
    void playPlaylist(double speed) {
        AudioLog.debug("play playlist len:%d speed:%f", playlist.size(), speed);
        cancelSleepTimer();

        if (playlist == null || playlist.size() < 1)
            return;

        // Captured before playWhenReady changes, because afterwards the state would no longer show
        // "paused".
        PlayerState state = getPlaybackState();

        // current media source were not set
        if (mediaSource == null) {
            // set speed
            player.setPlaybackParameters(new PlaybackParameters((float) speed));

            mediaSource = new ConcatenatingMediaSource();

            for(Track track: playlist) {
                MediaSource source = createMediaSource(track);
                if (source != null)
                    mediaSource.addMediaSource(source);
            }

            player.setMediaSource(mediaSource);
            player.prepare();
            player.setPlayWhenReady(true);

        } else {
            // An existing source is neither rebuilt nor re-prepared here, so the position is kept
            // when playback resumes.
            if (!player.getPlayWhenReady()) {
                player.setPlayWhenReady(true);
            }
        }

        // set speed
        player.setPlaybackParameters(new PlaybackParameters((float) speed));

        loadArtwork(currentTrack());

        mainHandler.post(()-> onPlaylistStarted());

        refreshLocks();
        notifyTracksChanged();
        notifyAction(state.state.equals("paused") ? "resume":"play");

        AudioLog.debug("play end");
    }

    /**
     * Returns early on an invalid index, after the state has been read. If a source exists but the
     * player is not set to play, it is attached and prepared again before the seek. For example,
     * idx 2 and pos 30000 start the third window at 30 s.
     */
    void playFromPlaylist(int idx, long pos) {
        AudioLog.debug("play from playlist %d %d", idx, pos);

        cancelSleepTimer();

        PlayerState state = getPlaybackState();

        if (!isValidIndex(idx))
            return;

        currentIndex = idx;

        if (mediaSource == null) {
            AudioLog.debug("play from playlist init media source");

            mediaSource = new ConcatenatingMediaSource();

            for(Track track: playlist) {
                MediaSource source = createMediaSource(track);
                if (source != null)
                    mediaSource.addMediaSource(source);
            }

            player.setMediaSource(mediaSource);
            player.prepare();
        } else {
            if (!player.getPlayWhenReady()) {
                player.setMediaSource(mediaSource);
                player.prepare();
            }
        }

        player.setPlayWhenReady(true);
        player.seekTo(idx, pos);

        notifyAction(state.state.equals("paused") ? "resume":"play");
        refreshLocks();

        mainHandler.post(()-> onPlayStarted());
    }

    void skipToPrevious() {
        AudioLog.debug("prev ");
        player.previous();
        updatePlayNotification(currentTrack());
        AudioLog.debug("prev end ");
        notifyAction("prev");
        // Playback resumes through playPlaylist with the value of
        // player.getPlaybackParameters().speed as speed.
        playPlaylist(player.getPlaybackParameters().speed);
    }

    void removeTrack(int idx) {

        if (!isValidIndex(idx))
            return;

        // The child source is removed at the same index as the playlist entry, so the two stay in
        // step.
        if (mediaSource != null)
            mediaSource.removeMediaSource(idx);

        // The current track is found again by identity (==), not equality, so two equal tracks are
        // not confused. Example: [A,B,C] with currentIndex 2, remove 0, and C is found at index 1.
        // If the removed track was current, or currentIndex is already past the end (the last
        // track was current and removed, or a shorter list was set), nothing matches and
        // currentIndex keeps its old value.
        Track current = isValidIndex(currentIndex) ? playlist.get(currentIndex) : null;

        playlist.remove(idx);

        for (int i = 0; i < playlist.size();i++) {
            if (current == playlist.get(i)) {
                currentIndex = i;
                break;
            }
        }

        notifyTracksChanged();
        refreshNotification();
    }

    /**
     * Sends the full player state to the plugin and marks the session playback state stale, so
     * session clients get it again.
     */
    void sendPlayerState() {
        PlayerState state = getPlaybackState();
        if (listener != null && listener.get() != null) {
            listener.get().onPlayerStateChanged(state);
        }
        if (mediaSessionConnector != null) {
            mediaSessionConnector.invalidateMediaSessionPlaybackState();
        }
    }

    @Override
    public BrowserRoot onGetRoot(String clientPackageName, int clientUid, Bundle rootHints) {
        return null;
    }

    @Override
    public void onLoadChildren(String parentId, Result<List<MediaBrowserCompat.MediaItem>> result) {

    }

    /**
     * Any earlier timer is cancelled first, so only one stop is pending; 5 * 60 * 1000 ms is
     * 300000 ms, five minutes.
     */
    void startSleepTimer() {
        cancelSleepTimer();

        sleepRunnable = ()->
            stopPlaybackService();
        timerHandler.postDelayed(sleepRunnable, 5 * 60 * 1000);
    }

    /**
     * The seek is within the current window, in milliseconds; the track index is unchanged.
     */
    void seekTo(int position) {
        player.seekTo(position);
        notifyAction("seek");
    }

    /**
     * When there is a current track, its text form is appended to the message and its id goes into
     * the error. The locks are released even if no plugin listener is attached.
     */
    void reportError(String msg, int cause) {
        Track track = currentTrack();
        if (track != null)
            msg += " " + track.toString();

        if (listener != null && listener.get() != null) {
            listener.get().onError(new PlayerError(track == null ? null : track.id, msg, cause));
        }

        releaseLocks();
    }

    /**
     * The track passed along is the player's current window track, so for "next" and "prev" it is
     * the new track.
     */
    void notifyAction(String action) {
        if (listener != null && listener.get() != null) {
            listener.get().onCommand(action, currentTrack());
        }
    }

    /**
     * Builds the normal state and then overwrites its state name, for example "finished" when
     * playback ends.
     */
    void updatePlayerStatus(String status) {
        PlayerState state = ValueConverter.createPlayerState(player, playlist, currentIndex);
        state.setState(status);
        if (listener != null && listener.get() != null) {
            listener.get().onPlayerStateChanged(state);
        }
    }

    void notifyTracksChanged() {

        if (listener != null && listener.get() != null) {
            listener.get().onPlaylistChanged(playlist);
        }

    }

    void notifySleepChanged() {

        if (listener != null && listener.get() != null) {
            listener.get().onSleepModeChanged(sleepSettings);
        }
    }


    /**
     * The token is read only inside createMediaSource, so it affects sources built after this call
     * and not those already in the playlist.
     */
    void setAuthToken(String token) {
        if (params != null) {
            params.authToken = token;
        }
    }

    /**
     * A preset id is parsed as a short and applied on its own; otherwise band levels are set in
     * list order to band indices 0, 1, 2 and so on, so [300, -200] sets band 0 to 300 and band 1
     * to -200. Returns a fresh read of the state, or null without an equalizer.
     */
    EqualizerSettings applyEqualizerState(EqualizerSettings state) {
        if (equalizer != null) {

            if (state.activePresetId != null) {
                equalizer.usePreset(Short.parseShort(state.activePresetId));
            } else {
                short i = 0;
                for (EqualizerSettings.Band b : state.bands) {
                    equalizer.setBandLevel(i, b.value);
                    i++;
                }
            }
            equalizer.setEnabled(state.isEnabled);
        }
        return getEqualizerState();
    }

    void setSpeed(double speed) {
        player.setPlaybackParameters(new PlaybackParameters((float) speed));
    }

    /**
     * A new weak reference is made only when the plugin differs from the one held, and a collected
     * listener counts as different.
     */
    void setListener(AudioPlayerPlugin l) {
        if (listener == null || l != listener.get())
            listener = new WeakReference<AudioPlayerPlugin>(l);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // No binder is returned, so there is nothing to bind to; control goes through start
        // intents and direct calls after getInstance.
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // make sure TLSv1.2 is available
        try {
            // Updates the platform security provider through Play services; the failures in the
            // catch are only logged, and service creation continues without TLSv1.2.
            ProviderInstaller.installIfNeeded(getApplicationContext());
            SSLContext sslContext = SSLContext.getInstance("TLSv1.2");
            sslContext.init(null, null, null);
            sslContext.createSSLEngine();
        } catch (GooglePlayServicesRepairableException | GooglePlayServicesNotAvailableException | NoSuchAlgorithmException | KeyManagementException e) {
            AudioLog.error("TSLv1.2", e);
        }

        AudioLog.debug("onCreate");
        // Set before the player and session are built, so getInstance succeeds from here on.
        instance = new WeakReference<>(this); // set singleton ref

        dataSourceFactory = new DefaultHttpDataSourceFactory(Util
                .getUserAgent(this, "mobile-audio-player"));

        // The player is static and outlives a single service instance, so it is built only on the
        // first onCreate. The handlers below are rebuilt every time on the player's looper.
        if (player == null) {
            player = new SimpleExoPlayer.Builder(this).build();

            AudioAttributes audioAttributes = new AudioAttributes.Builder()
                    .setUsage(android.media.AudioAttributes.USAGE_MEDIA)
                    .setContentType(android.media.AudioAttributes.CONTENT_TYPE_MUSIC)
                    .build();

            // The true argument lets ExoPlayer handle audio focus for these media attributes
            // itself.
            player.setAudioAttributes(audioAttributes, true);

            // analytics listener without own callbacks
            player.addAnalyticsListener(new AnalyticsListener() {
            });

            player.addAudioListener(new AudioListener() {
                @Override
                public void onAudioAttributesChanged(AudioAttributes audioAttributes) {
                    AudioLog.debug("onAudioAttributesChanged");
                }

                @Override
                public void onVolumeChanged(float volume) {
                    AudioLog.debug("onVolumeChanged");
                }
            });
        }
        else
            AudioLog.debug("onCreate Player already exists");

        // Each instance listens to the player while it lives, so events reach the running service.
        // onDestroy removes this listener.
        player.addListener(playerListener = new Player.Listener() {
            @Override
            public void onPlaybackStateChanged(int state) {
                // 4: playback ended
                if (state == 4) {
                    updatePlayerStatus("finished");
                    showPausedNotification(currentTrack());
                } else {
                    // For states other than ended, the full state is sent first, and then the
                    // notification and locks follow whether the player counts as playing or
                    // stopped.
                    sendPlayerState();

                    String playerState = ValueConverter.getPlayerStateName(player);
                    if (playerState.equals("playing")) {
                        updatePlayNotification(currentTrack());
                        refreshLocks();
                    }
                    else if (playerState.equals("stopped")) {
                        showPausedNotification(currentTrack());
                        releaseLocks();
                    }
                }
            }
            @Override
            public void onIsPlayingChanged(boolean isPlaying) {
                AudioLog.debug("onIsPlayingChanged %b", isPlaying);
                if (isPlaying) {
                    loadArtwork(currentTrack());
                }
                else {
                    showPausedNotification(currentTrack());
                }
            }

            @Override
            public void onShuffleModeEnabledChanged(boolean shuffleModeEnabled) {
                AudioLog.debug("onShuffleModeEnabledChanged");
            }

            @Override
            public void onRepeatModeChanged(int repeatMode) {
                AudioLog.debug("onRepeatModeChanged");
            }

            @Override
            public void onPlaybackParametersChanged(PlaybackParameters playbackParameters) {
                AudioLog.debug("onPlaybackParametersChanged");
            }

            @Override
            public void onPlayWhenReadyChanged(boolean playWhenReady, int reason) {

                AudioLog.debug("onPlayWhenReadyChanged");
            }

            @Override
            public void onTracksChanged(TrackGroupArray trackGroups, TrackSelectionArray trackSelections) {
                AudioLog.debug("onTracksChanged");
            }

            @Override
            public void onPositionDiscontinuity(int reason) {

                AudioLog.debug("discontunity %d", player.getCurrentWindowIndex());
                String playerState = ValueConverter.getPlayerStateName(player);
                if (playerState.equals("playing")) {
                    updatePlayNotification(currentTrack());
                    refreshLocks();
                }
                else if (playerState.equals("stopped")) {
                    showPausedNotification(currentTrack());
                    releaseLocks();
                }
            }

                @Override
                public void onPlayerError(ExoPlaybackException error) {
                    AudioLog.error("catch onPlayerError " + error, error);
                    StringBuilder msg = new StringBuilder();
                    msg.append(error.getMessage());
                    msg.append(" ");
                    if (error.getCause() != null) {
                        msg.append(error.getCause());
                        msg.append(" ");
                    }
                    reportError(msg.toString(), 1);
                    stopPlayback(true);
                }
        });


        mainHandler = new Handler(player.getApplicationLooper());
        timerHandler= new Handler(player.getApplicationLooper());


        try {
            // The Equalizer (priority 1000) works on the player's audio session. On any failure
            // equalizer stays null and getEqualizerState returns null.
            equalizer = new Equalizer(1000, player.getAudioSessionId());
        }
        catch (Exception e) {
            AudioLog.error("create equalizer error", e);
        }

        // Initialize media session
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {

            mediaSession = MediaSessionCompat.fromMediaSession(this, new MediaSession(this, "test"));
            mediaSessionConnector = new MediaSessionConnector(mediaSession);
            // The connector asks buildMetadata whenever metadata is invalidated, for example by
            // updatePlayNotification.
            mediaSessionConnector.setMediaMetadataProvider(player-> buildMetadata(player));

            // Skip buttons from session clients call the same skipToNext and skipToPrevious as the
            // intents do. onCurrentWindowIndexChanged keeps currentIndex in step with the player.
            mediaSessionConnector.setQueueNavigator(new MediaSessionConnector.QueueNavigator() {
                @Override
                public boolean onCommand(Player player, ControlDispatcher controlDispatcher, String command, Bundle extras, ResultReceiver cb) {
                    AudioLog.debug("onCommand");
                    return false;
                }

                @Override
                public void onSkipToPrevious(Player player, ControlDispatcher controlDispatcher) {
                    AudioLog.debug("onSkipToPrevious");
                    skipToPrevious();
                }

                @Override
                public void onSkipToNext(Player player, ControlDispatcher controlDispatcher) {
                    AudioLog.debug("onSkipToNext");
                    skipToNext();
                }

                @Override
                public void onSkipToQueueItem(Player player, ControlDispatcher controlDispatcher, long id) {
                    AudioLog.debug("onSkipToQueueItem");
                }

                @Override
                public void onTimelineChanged(Player player) {
                    AudioLog.debug("");
                }

                @Override
                public void onCurrentWindowIndexChanged(Player player) {
                    AudioLog.debug("");
                    currentIndex = player.getCurrentWindowIndex();
                }

                @Override
                public long getSupportedQueueNavigatorActions(Player player) {
                    return 312L;
                }

                @Override
                public long getActiveQueueItemId(Player player) {
                    // The queue item id is the hash code of the track's id string, or -1 when
                    // there is no current track.
                    Track track = currentTrack();
                    return track == null ? -1 : track.id.hashCode();
                }

            });

            mediaSessionConnector.setPlayer(player);
        }

        // The static player may still be playing from an earlier instance, so a recreated service
        // goes foreground at once when playing or buffering.
        PlayerState state = getPlaybackState();
        if (state.state.equals(PlayerState.STATE_PLAYING) || state.state.equals(PlayerState.STATE_BUFFERING)) {
            startForegroundPlaying();
        }
    }

    @Override
    public void onDestroy() {
        AudioLog.debug("onDestroy");
        // Only this instance's listener and session are released; the static player keeps running
        // for the next instance.
        player.removeListener(playerListener);
        if (mediaSessionConnector != null) mediaSessionConnector.setPlayer(null);
        if (mediaSession != null) mediaSession.release();
        if (equalizer != null) equalizer.release();
        NotificationHelper.cancelNotification(this);
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String cmd = intent.getStringExtra("EXTRA_CMD");
            AudioLog.debug("start service cmd:" + cmd);
            if (cmd != null) {
                switch (cmd) {
                    case "CMD_SEEK":
                        seekTo(intent.getIntExtra("EXTRA_POSITION", 0));
                        break;
                    case "CMD_PLAY":
                        playPlaylist(player.getPlaybackParameters().speed);
                        break;
                    case "CMD_PAUSE":
                        pausePlayback();
                        break;
                    case "CMD_INIT":

                        applyInitParams(intent.getParcelableExtra("EXTRA_INIT_PARAMS"));
                        break;
                    case "CMD_STOP":
                        stopPlayback(false);
                        break;
                    case "CMD_NEXT":
                        skipToNext();
                        break;
                    case "CMD_PREV":
                        skipToPrevious();
                        break;
                    case "CMD_REQUEST_PLAYER_STATE":
                        sendPlayerState();
                        break;
                    default:
                }
            }
        }

        return START_STICKY;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        AudioLog.debug("onUnbind");

        return super.onUnbind(intent);
    }

    /**
     * Replaces the settings and restarts sleep mode at once; null turns it off.
     */
    void setSleepSettings(SleepingMode sleepSettings) {
        this.sleepSettings = sleepSettings;
        startSleepMode();
    }

    /**
     * Replaces the playlist and rebuilds the source from scratch, prepared but paused. Running
     * fades are cancelled first so they do not touch the new queue. The seek happens only for an
     * index inside the new list, so with three tracks a startIndex of 3 leaves the player at its
     * default position.
     */
    void setTracks(List<Track> tracks, int startIndex, long positionMs) {

        AudioLog.debug("setTracks %s", tracks);

        VolumeFader.cancelCurrent();

        playlist.clear();
        playlist.addAll(tracks);

        mediaSource = new ConcatenatingMediaSource();

        for(Track track: playlist) {
            MediaSource source = createMediaSource(track);
            if (source != null)
                mediaSource.addMediaSource(source);
        }

        player.setMediaSource(mediaSource);
        player.prepare();

        if (startIndex >= 0 && startIndex < tracks.size()) {
            player.seekTo(startIndex, positionMs);
        }
        player.setPlayWhenReady(false);

        notifyTracksChanged();
        refreshNotification();

        cancelSleepTimer();
    }

    /**
     * stopForeground(false) runs at once, even for a null track, and keeps the current
     * notification; the paused version replaces it when the cover has loaded.
     */
    void showPausedNotification(Track track) {
        if (track != null) {
            new NotificationHelper.CoverLoadTask() {
                @Override
                protected void onPostExecute(Bitmap cover) {
                    super.onPostExecute(cover);

                    NotificationHelper.showNotification(AudioService.this,
                            NotificationHelper.createNotification(AudioService.this,
                                    mediaSession != null ? mediaSession.getSessionToken() : null,
                                    AudioService.params,
                                    track,
                                    cover,
                                    false, playlist.size() <= 1));
                }
            }.start(this, track);
        }
        stopForeground(false);
    }

    /**
     * Puts the service in the foreground with a paused notification built without a cover; on
     * Android Q and later it also declares the media playback service type.
     */
    void startForegroundPaused() {
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q) {
            startForeground(656,
                    NotificationHelper.createNotification(this,
                            mediaSession != null ? mediaSession.getSessionToken() : null,
                            AudioService.params,
                            currentTrack(),
                            null,
                            false, playlist.size() <= 1),
                    ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK);
        } else {
            startForeground(656,
                    NotificationHelper.createNotification(this,
                            mediaSession != null ? mediaSession.getSessionToken() : null,
                            AudioService.params,
                            currentTrack(),
                            null,
                            false, playlist.size() <= 1));
        }
    }

    /**
     * Same as startForegroundPaused, but the notification is built with the playing flag set.
     */
    void startForegroundPlaying() {
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q) {
            startForeground(656,
                    NotificationHelper.createNotification(this,
                            mediaSession != null ? mediaSession.getSessionToken() :null,
                            AudioService.params,
                            currentTrack(),
                            null,
                            true, playlist.size() <= 1),
                    ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK);
        } else {
            startForeground(656,
                    NotificationHelper.createNotification(this,
                            mediaSession != null ? mediaSession.getSessionToken() :null,
                            AudioService.params,
                            currentTrack(),
                            null,
                            true, playlist.size() <= 1));
        }
    }

    void refreshLocks() {
        AudioService.acquireLocks(this);
    }

    /**
     * The fade starts at finishTime minus duration and lasts for duration, so finishTime 1000 with
     * duration 300 starts it at 700, in VolumeFader's units. Completion stops playback and clears
     * the settings, while a cancel restores the volume with a fade-in. The plugin is notified on
     * every call, even when sleep mode is off.
     */
    void startSleepMode() {

        if (sleepTimer != null) {
            sleepTimer.cancel();
            sleepTimer = null;
        }

        if (sleepSettings!= null) {
            AudioLog.debug("startSleepingMode %s", sleepSettings.toString());

            sleepTimer = VolumeFader.startTimer(sleepSettings.finishTime - sleepSettings.duration,
                    sleepSettings.duration,
                    player,
                    new VolumeFader.VolumeListener() {

                        private void fadeInAfterSleep() {
                            VolumeFader.fadeIn(AudioService.params.fadeInDuration, player, new VolumeFader.VolumeListener() {
                                @Override
                                public void onStart() {
                                }

                                @Override
                                public void onComplete() {

                                }

                                @Override
                                public void onCancel() {

                                }
                            });
                        }


                        @Override
                        public void onStart() {
                        }

                        @Override
                        public void onComplete() {
                            stopPlayback(true);

                            sleepSettings = null;
                            notifySleepChanged();
                        }

                        @Override
                        public void onCancel() {
                            mainHandler.post(()->fadeInAfterSleep());
                        }
                    });
        }

        notifySleepChanged();
    }

    /**
     * Empties both the source and the playlist, so any later play needs new tracks. currentIndex
     * goes back to 0, and stopForeground(true) together with cancelNotification removes the
     * notification.
     */
    void stopPlayback(boolean listenerAction) {
        AudioLog.debug("stop ");
        cancelSleepTimer();

        player.setPlayWhenReady(false);
        if (mediaSource != null)
            mediaSource.clear();

        mediaSource = null;

        playlist.clear();

        currentIndex = 0;

        AudioLog.debug("stop end");

        notifyAction("stop");
        stopForeground(true);
        NotificationHelper.cancelNotification(this);

        releaseLocks();
    }

    /**
     * Without a source, tracks go into the playlist only; playPlaylist or playFromPlaylist build
     * the children later from the whole list.
     */
    void addTracks(List<Track> tracks) {

        AudioLog.debug("addTracks %s %s", mediaSource, playlist);
        for(Track track: tracks) {
            if (mediaSource != null) {
                MediaSource source = createMediaSource(track);
                if (source != null)
                    mediaSource.addMediaSource(source);
            }
            playlist.add(track);
        }

        notifyTracksChanged();
        refreshNotification();
    }

    void refreshNotification() {
        // With player.getPlayWhenReady() true the playing notification is shown. Otherwise only the
        // "stopped" state changes it, and other states leave the notification as it is.
        String state = ValueConverter.getPlayerStateName(player);

        if (player.getPlayWhenReady())  {
            updatePlayNotification(currentTrack());
            refreshLocks();
        } else if (state.equals("stopped")) {
            showPausedNotification(currentTrack());
            releaseLocks();
        }
    }

    /**
     * Removes the pending stop from timerHandler; a runnable that has already run leaves nothing
     * to remove.
     */
    void cancelSleepTimer() {
        if (sleepRunnable != null) {
            timerHandler.removeCallbacks(sleepRunnable);
        }
    }

    /**
     * Copies only display fields onto the first playlist entry with the same id, so the url and
     * stream type, and so the built source, stay as they were.
     */
    void updateTrackMetadata(Track track) {
        AudioLog.debug("updateTrackMetadata %s", track);

        // update the matching playlist entry
        for (Track t : playlist) {
            if (!t.id.equals(track.id))
                continue;

            t.name = track.name;
            t.artist = track.artist;
            t.trackName = track.trackName;
            t.radioChannel = track.radioChannel;
            t.coverUrl = track.coverUrl;
            break;
        }
        Track current = currentTrack();
        // The notification is refreshed only when the updated track is the current one and
        // player.getPlayWhenReady() is true.
        if (current != null && track.id.equals(current.id) && player.getPlayWhenReady()) {
            refreshNotification();
        }
    }
}
