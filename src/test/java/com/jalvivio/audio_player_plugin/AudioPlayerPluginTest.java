/*
 * End-to-end Robolectric tests for the audio player plugin, driven through a Start host that opens
 * an activity, sends method calls on the "audio_player_plugin" channel and records the messages
 * the plugin sends back to Dart. boot resets the static player, service, playlist and configs
 * before each test so that nothing carries over, then opens the host. Helpers turn recorded
 * "onCommand" messages into a list of command types, read track ids through "getTracks", and poll
 * with until while idling the main looper for work that finishes later. Assertions then inspect
 * the ExoPlayer, the media sources, notifications, the media session and stored preferences
 * directly.
 */
package com.jalvivio.audio_player_plugin;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.media.MediaMetadata;
import android.media.session.MediaSession;
import android.os.Parcel;

import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.ProgressiveMediaSource;
import com.google.android.exoplayer2.source.dash.DashMediaSource;
import com.google.android.exoplayer2.upstream.DefaultHttpDataSourceFactory;
import com.google.android.exoplayer2.upstream.FileDataSource;
import com.sun.net.httpserver.HttpServer;

import cz.ixderen.mujrozhlas.Start;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaSession;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class AudioPlayerPluginTest {
    /**
     * Base for track URIs; b.mpd is the one URL the authorization test expects to become a
     * DashMediaSource.
     */
    static final String URL = "http://127.0.0.1/";
    final Start host = new Start();
    /**
     * Three plain tracks reused across tests; their names come out as Na, Nb and Nc.
     */
    final Map<String, Object> a = track("a", URL + "a.mp3"), b = track("b", URL + "b.mpd"), c = track("c", URL + "c.mp3");

    @Before
    public void boot() {
        // The service keeps the player, its instance and the playlist in static fields that would
        // otherwise carry over from the previous test.
        AudioService.player = null;
        AudioService.instance = null;
        AudioService.playlist.clear();
        AudioService.params = new PlayerConfig();
        AudioLog.state = new PlayerConfig();
        // The plugin's config is a private static field, so it is reset by reflection.
        ReflectionHelpers.setStaticField(AudioPlayerPlugin.class, "config", new PlayerConfig());
        VolumeFader.cancelCurrent();
        // AsyncTasks run inline on the calling thread, so background work such as cover loading is
        // done before a call returns; one test replaces this with a queue to hold that work back.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // Opening last attaches the plugin to the freshly reset state.
        host.open();
    }

    /**
     * Builds a mutable track with id, name "N"+id and url; more holds key/value pairs, so an odd
     * count throws when more[i + 1] is read.
     */
    static Map<String, Object> track(String id, String url, String... more) {
        Map<String, Object> t = new HashMap<>(Map.of("id", id, "name", "N" + id));
        // url is added with put because Map.of rejects null values, and the authorization test
        // passes a null url.
        t.put("url", url);
        // For example, track("l", u, "streamType", "live") adds a single pair, at i = 0.
        for (int i = 0; i < more.length; i += 2) t.put(more[i], more[i + 1]);
        return t;
    }

    Object call(String method, Object arguments) {
        // Returns only the reply value; tests that need the notImplemented flag call host.call
        // themselves.
        return host.call("audio_player_plugin", method, arguments).value;
    }

    void setTracks(Object... tracks) {
        // Always starts at index 0 and passes no position key.
        call("setTracks", Map.of("tracks", List.of(tracks), "currentIdx", 0));
    }

    List<Object> commands() {
        // Maps each recorded onCommand message to its "type", giving a list such as [play, stop]
        // in the order they were sent.
        return host.sent("onCommand").stream().map(m -> ((Map<?, ?>) m).get("type")).collect(Collectors.toList());
    }

    List<Object> ids() {
        // Reads ids from the getTracks reply, so it reflects what Dart would see.
        return ((List<?>) call("getTracks", null)).stream().map(t -> ((Map<?, ?>) t).get("id")).collect(Collectors.toList());
    }

    static SimpleExoPlayer player() {
        return AudioService.player;
    }

    static AudioService service() {
        return AudioService.instance.get();
    }

    static List<String> buttons(Notification n) {
        // Button titles in order, for example [Prev, Pause, Next] while playing.
        return Arrays.stream(n.actions).map(x -> x.title.toString()).collect(Collectors.toList());
    }

    static void until(BooleanSupplier condition) throws InterruptedException {
        // At most 500 rounds of idling the main looper and sleeping 10 ms, which gives a condition
        // roughly five seconds of sleep to become true.
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            shadowOf(getMainLooper()).idle();
            Thread.sleep(10);
        }
        // Checked again after the loop, so a timeout fails as an ordinary assertion.
        assertTrue(condition.getAsBoolean());
    }

    @Test
    public void initReachesLogAndServiceAndRegistersTheNoisyReceiverOnce() {
        // The noisy-audio broadcast whose registered receivers are counted.
        Intent noisy = new Intent(AudioManager.ACTION_AUDIO_BECOMING_NOISY);
        call("init", Map.of("logEnabled", true));
        assertTrue(AudioLog.state.logEnabled);
        // An init without options registers no receiver for it.
        assertTrue(shadowOf(host.app).getReceiversForIntent(noisy).isEmpty());
        // fadeInDuration is an Integer and fadeOutDuration a Long; both must arrive as longs in
        // the params.
        Map<String, Object> config = Map.of("authToken", "t", "fadeInDuration", 100, "fadeOutDuration", 200L,
                "notificationConfig", Map.of("contentIntentAction", "x.OPEN"), "options", Map.of("broadcastReceiver", "r"));
        assertEquals(true, call("init", config));
        // A second identical init must not register a second receiver.
        call("init", config);
        assertEquals(1, shadowOf(host.app).getReceiversForIntent(noisy).size());
        // logEnabled was missing from the later map, so it is false again: each init replaces the
        // whole config.
        assertFalse(AudioLog.state.logEnabled);
        // The parsed config reaches the service's params as well as the log state.
        assertEquals("t", AudioService.params.authToken);
        assertEquals(100, AudioService.params.fadeInDuration);
        assertEquals(200, AudioService.params.fadeOutDuration);
        assertEquals("x.OPEN", AudioService.params.notificationConfig.contentIntentAction);
    }

    @Test
    public void playlistCallsChangeTheListTheSourcesAndDart() {
        // currentIdx 1 and position 2000 put the player 2 s into track b; the call replies true.
        assertEquals(true, call("setTracks", Map.of("tracks", List.of(a, b), "currentIdx", 1, "position", 2000)));
        assertEquals(1, player().getCurrentWindowIndex());
        assertEquals(2000, player().getCurrentPosition());
        // addTracks takes a bare list, whereas setTracks wraps it in a map; the playlist is now a,
        // b, c.
        call("addTracks", List.of(c));
        // moveTrack takes [from, to]: moving index 2 to 0 gives c, a, b.
        call("moveTrack", List.of(2, 0));
        // removeTrack takes a bare index: removing 1 drops a and leaves c, b.
        call("removeTrack", 1);
        List<?> tracks = (List<?>) call("getTracks", null);
        // getTracks renders each track as Track.toMap does, not as the raw input map.
        assertEquals(List.of(Track.fromMap(c).toMap(), Track.fromMap(b).toMap()), tracks);
        // The same list was pushed to Dart as the latest onChangePlaylist.
        assertEquals(tracks, host.last("onChangePlaylist"));
        // The update is matched by the id inside the track map; only the name changes here.
        call("updateTrackMetadata", Map.of("track", Map.of("id", "b", "name", "B2")));
        assertEquals("B2", ((Map<?, ?>) ((List<?>) call("getTracks", null)).get(1)).get("name"));
        // The concatenated source list follows the reordering, so sources are moved and removed
        // together with their tracks.
        assertEquals(List.of(URL + "c.mp3", URL + "b.mpd"),
                service().mediaSource.sources.stream().map(s -> s.item.uri.toString()).collect(Collectors.toList()));
        // setTrack takes the track map directly and replaces the whole playlist with it.
        call("setTrack", track("d", URL + "d.mp3"));
        assertEquals(List.of("d"), ids());
    }

    @Test
    public void tracksAddedWithoutSourcesMoveAndPlayAndBadIndexesAreIgnored() {
        // addTracks on an empty playlist only stores the tracks; their sources appear once
        // playFromPlaylist runs, as the size check below shows.
        call("addTracks", List.of(a, b, c));
        // Moving 0 to 2 takes a from the front and puts it last: b, c, a.
        call("moveTrack", List.of(0, 2));
        assertEquals(List.of("b", "c", "a"), ids());
        // The number of playlist updates so far, used to show that the next three calls send none.
        int changes = host.sent("onChangePlaylist").size();
        // Target 3 is past the end of a three-track list, 1 to 1 moves nothing, and index 3 has no
        // track: all three are ignored.
        call("moveTrack", List.of(1, 3));
        call("moveTrack", List.of(1, 1));
        call("removeTrack", 3);
        assertEquals(changes, host.sent("onChangePlaylist").size());
        // Playing index 2, track a, builds sources for all three tracks.
        call("playFromPlaylist", Map.of("trackIdx", 2, "position", 0));
        assertEquals(3, service().mediaSource.sources.size());
        // Removing b, which sits before the current track, keeps a current even though its index
        // drops from 2 to 1.
        call("removeTrack", 0);
        assertEquals(List.of("c", "a"), ids());
        assertEquals("a", ((Map<?, ?>) call("getPlayerState", null)).get("currentTrackId"));
        // Removing the current track and then the last remaining one leaves an empty list.
        call("removeTrack", 1);
        call("removeTrack", 0);
        assertEquals(List.of(), ids());
    }

    @Test
    public void transportCommandsDriveThePlayerAndReachDart() throws Exception {
        setTracks(a, b, c);
        // play takes a double, 1.0 in every test; here it is reported to Dart as resume, the first
        // expected command.
        call("play", 1.0);
        assertTrue(player().getPlayWhenReady());
        call("setPlaybackSpeed", 1.5);
        assertEquals(1.5f, player().getPlaybackParameters().speed, 0);
        call("seek", 12000);
        assertEquals(12000, player().getCurrentPosition());
        call("next", null);
        // next attaches the new track, b, to its onCommand message, rendered as Track.toMap.
        assertEquals(Track.fromMap(b).toMap(), ((Map<?, ?>) host.last("onCommand")).get("track"));
        call("prev", null);
        // prev from b goes back to index 0.
        assertEquals(0, player().getCurrentWindowIndex());
        call("playFromPlaylist", Map.of("trackIdx", 2, "position", 3000));
        assertEquals(2, player().getCurrentWindowIndex());
        assertEquals(3000, player().getCurrentPosition());
        call("pause", null);
        // The pause is waited for with until instead of being asserted at once.
        until(() -> !player().getPlayWhenReady());
        call("play", 1.0);
        // stop halts playback and also empties the playlist.
        call("stop", null);
        assertFalse(player().getPlayWhenReady());
        assertEquals(List.of(), ids());
        // Every transport call except setPlaybackSpeed shows up here, in call order.
        assertEquals(List.of("resume", "seek", "next", "prev", "play", "play", "pause", "resume", "stop"), commands());
        // The final stop message carries no track key.
        assertFalse(((Map<?, ?>) host.last("onCommand")).containsKey("track"));
        // The earliest onChangePlayerState sent reports paused.
        assertEquals("paused", ((Map<?, ?>) host.sent("onChangePlayerState").get(0)).get("state"));
    }

    @Test
    public void transportEdgesKeepThePlayerInBounds() {
        // With an empty playlist, play does not start the player.
        call("play", 1.0);
        assertFalse(player().getPlayWhenReady());
        setTracks(a, b);
        // prev at index 0 stays at 0 instead of wrapping around.
        call("prev", null);
        assertEquals(0, player().getCurrentWindowIndex());
        call("next", null);
        // A second next on the last track stays at index 1.
        call("next", null);
        assertEquals(1, player().getCurrentWindowIndex());
        // seek accepts a Long position as well as an Integer.
        call("seek", 7000L);
        assertEquals(7000, player().getCurrentPosition());
        // trackIdx 2 is past the two tracks, so neither the track nor the position changes.
        call("playFromPlaylist", Map.of("trackIdx", 2, "position", 10));
        assertEquals(7000, player().getCurrentPosition());
        // The out-of-range playFromPlaylist adds no command, so the list ends with seek.
        assertEquals(List.of("prev", "resume", "next", "next", "seek"), commands());
    }

    @Test
    public void playerStateIsRepliedAndSent() {
        // An extra "payload" key on the track is echoed in the player state.
        setTracks(track("a", URL + "a.mp3", "payload", "p"));
        call("seek", 4000);
        Object state = call("getPlayerState", null);
        // Without playback, both position fields equal the 4000 ms seek target, and streamType is
        // ondemand for a track that sets none.
        assertEquals(Map.of("currentTrackId", "a", "state", "paused", "position", 4000L, "preBufferedPosition", 4000L,
                "duration", -9223372036854775807L, "streamType", "ondemand", "payload", "p"), state);
        // requestPlayerState replies true and pushes the same map as onChangePlayerState.
        assertEquals(true, call("requestPlayerState", null));
        assertEquals(state, host.last("onChangePlayerState"));
    }

    @Test
    public void equaliserAppliesBandsOrElseAPresetAndRepliesTheNewState() {
        // The equaliser reports five bands.
        assertEquals(5, ((List<?>) ((Map<?, ?>) call("getEqualiser", null)).get("bands")).size());
        // Values are applied to bands by position: two values set bands 0 and 1, and the other
        // three stay at 0.
        Map<?, ?> eq = (Map<?, ?>) call("setEqualiser", Map.of("isEnabled", true, "bands", List.of(Map.of("value", 300), Map.of("value", -200))));
        assertEquals(true, eq.get("isEnabled"));
        // Levels come back as shorts, so the expected list is made of short values.
        List<Object> levels = List.of((short) 300, (short) -200, (short) 0, (short) 0, (short) 0);
        assertEquals(levels, ((List<?>) eq.get("bands")).stream().map(x -> ((Map<?, ?>) x).get("value")).collect(Collectors.toList()));
        // Given a preset id, the bands entry is not applied: the levels stay as they were instead
        // of taking 500, and isEnabled, not given, comes back false.
        eq = (Map<?, ?>) call("setEqualiser", Map.of("activePresetId", "0", "bands", List.of(Map.of("value", 500))));
        assertEquals(false, eq.get("isEnabled"));
        assertEquals(levels, ((List<?>) eq.get("bands")).stream().map(x -> ((Map<?, ?>) x).get("value")).collect(Collectors.toList()));
    }

    @Test
    public void sleepModeFadesToAStopAtFinishTimeOrIsCleared() throws Exception {
        setTracks(a);
        call("play", 1.0);
        // finishTime is an absolute wall-clock time 600 ms ahead; the check below shows the stop
        // comes no earlier than finishTime minus duration.
        long finish = System.currentTimeMillis() + 600;
        assertEquals(true, call("setSleepingMode", Map.of("finishTime", finish, "duration", 300)));
        // The mode is echoed back with duration widened to a long.
        Map<String, Object> mode = Map.of("finishTime", finish, "duration", 300L);
        assertEquals(mode, host.last("onChangeSleepMode"));
        assertEquals(mode, call("getSleepingMode", null));
        // A null onChangeSleepMode marks the end of the timer.
        until(() -> host.last("onChangeSleepMode") == null);
        // The stop came no earlier than 300 ms before finishTime.
        assertTrue(System.currentTimeMillis() >= finish - 300);
        assertFalse(player().getPlayWhenReady());
        assertTrue(commands().contains("stop"));
        assertNull(call("getSleepingMode", null));

        // Second case: a timer far in the future that is cleared before it fires.
        setTracks(a);
        call("play", 1.0);
        call("setSleepingMode", Map.of("finishTime", System.currentTimeMillis() + 3000, "duration", 1000));
        assertNotNull(host.last("onChangeSleepMode"));
        // A null argument clears the mode, pushes null to Dart and drops the service's timer,
        // while playback carries on.
        call("setSleepingMode", null);
        assertNull(host.last("onChangeSleepMode"));
        assertNull(call("getSleepingMode", null));
        assertNull(service().sleepTimer);
        assertTrue(player().getPlayWhenReady());
    }

    @Test
    public void authorizationHeaderIsOnTheFactoryOfTheNetworkSourcesMadeNext() throws Exception {
        // The token is set before any source exists, so it must reach the factory used by the next
        // setTracks.
        call("setAuthorization", Map.of("token", "abc"));
        File file = File.createTempFile("track", ".mp3");
        // Five tracks: two on-demand, a live stream, a local file, and one with a null url.
        setTracks(a, b, track("l", URL + "live", "streamType", "live"), track("f", "file://" + file.getPath()), track("n", null));
        DefaultHttpDataSourceFactory factory = service().dataSourceFactory;
        // The token is sent as a Bearer value in the factory's default Authorization header.
        assertEquals("Bearer abc", factory.getDefaultRequestProperties().get("Authorization"));
        List<MediaSource> sources = service().mediaSource.sources;
        // Four sources for five tracks: the null-url track yields none.
        assertEquals(List.of(ProgressiveMediaSource.class, DashMediaSource.class, ProgressiveMediaSource.class, ProgressiveMediaSource.class),
                sources.stream().map(Object::getClass).collect(Collectors.toList()));
        // The three network sources share the one factory that carries the header.
        for (int i = 0; i < 3; i++) assertSame(factory, sources.get(i).factory);
        assertTrue(sources.get(3).factory instanceof FileDataSource.Factory);
        // A HashMap is needed because Map.of cannot hold the null token.
        Map<String, Object> logout = new HashMap<>();
        logout.put("token", null);
        assertEquals(true, call("setAuthorization", logout));
        // The factory object captured earlier no longer has an Authorization entry.
        setTracks(a);
        assertFalse(factory.getDefaultRequestProperties().containsKey("Authorization"));
    }

    @Test
    public void positionsAreStoredWhileDetachedAndRepliedAfter() throws Exception {
        setTracks(a);
        call("seek", 5000);
        // Tearing the activity down detaches the plugin, after which the position is written to
        // the background_data preferences under the track id.
        host.activity.pause().stop().destroy();
        SharedPreferences stored = host.app.getSharedPreferences("background_data", Context.MODE_PRIVATE);
        until(() -> stored.contains("a"));
        // Reopening attaches the plugin again, and its collecting flag is false afterwards.
        host.open();
        assertFalse(AudioPlayerPlugin.collecting);
        // Stored positions come back under "listened", as a map from track id to position.
        assertEquals(Map.of("listened", Map.of("a", 5000L)), call("getBackgroundData", null));
    }

    @Test
    public void releaseRepliesTrueAndAnUnknownMethodIsNotImplemented() {
        assertEquals(true, call("release", null));
        // shuffle is not a handled method, so the reply is notImplemented rather than a value.
        assertTrue(host.call("audio_player_plugin", "shuffle", null).notImplemented);
    }

    @Test
    public void notificationShowsTheTrackAndItsIntentsDriveTheService() throws Exception {
        // A 1x1 PNG served by a local HttpServer becomes the track's cover, so the large icon can
        // be checked.
        Bitmap bitmap = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, png);
        // Port 0 lets the system pick a free port, which is read back for the cover URL.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", e -> {
            e.sendResponseHeaders(200, png.size());
            e.getResponseBody().write(png.toByteArray());
            e.close();
        });
        server.start();
        // The contentIntentAction from init becomes the action of the notification's tap intent.
        call("init", Map.of("notificationConfig", Map.of("contentIntentAction", "x.OPEN")));
        setTracks(track("a", URL + "a.mp3", "radioChannel", "R", "coverUrl", "http://127.0.0.1:" + server.getAddress().getPort() + "/c.png"), b);
        call("play", 1.0);
        // Safe to stop as soon as play returns, because with AsyncTasks running inline the cover
        // has already been fetched.
        server.stop(0);
        Notification n = host.notification();
        assertNotNull(n.getLargeIcon());
        // For an on-demand track the title is the track name and the text is its radioChannel.
        assertEquals("Na", n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("R", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // Three buttons with two tracks; the middle one reads Pause while playing.
        assertEquals(List.of("Prev", "Pause", "Next"), buttons(n));
        assertEquals(android.R.drawable.ic_media_play, n.getSmallIcon().getResId());
        assertEquals("x.OPEN", shadowOf(n.contentIntent).getSavedIntent().getAction());
        // tap fires a notification action by its title, and the service moves the player
        // accordingly.
        host.tap("Next");
        assertEquals(1, player().getCurrentWindowIndex());
        host.tap("Prev");
        assertEquals(0, player().getCurrentWindowIndex());
        host.tap("Pause");
        until(() -> !player().getPlayWhenReady());
        // After the pause, the middle button switches to Play.
        assertEquals(List.of("Prev", "Play", "Next"), buttons(host.notification()));
        host.tap("Play");
        assertTrue(player().getPlayWhenReady());

        // Commands can also reach the service as start intents carrying EXTRA_CMD; the init params
        // travel as a Parcelable PlayerConfig.
        host.app.startService(new Intent(host.app, AudioService.class).putExtra("EXTRA_CMD", "CMD_SEEK").putExtra("EXTRA_POSITION", 7000));
        PlayerConfig config = new PlayerConfig();
        config.fadeInDuration = 42;
        host.app.startService(new Intent(host.app, AudioService.class).putExtra("EXTRA_CMD", "CMD_INIT").putExtra("EXTRA_INIT_PARAMS", config));
        host.app.startService(new Intent(host.app, AudioService.class).putExtra("EXTRA_CMD", "CMD_REQUEST_PLAYER_STATE"));
        // Run before the checks so the commands from these start intents have been handled.
        host.host();
        assertEquals(42, AudioService.params.fadeInDuration);
        assertEquals(7000L, ((Map<?, ?>) host.last("onChangePlayerState")).get("position"));
        // Firing the notification's delete intent stops playback and clears the playlist.
        host.notification().deleteIntent.send();
        host.host();
        assertEquals(List.of(), ids());
        // The seek sent by intent shows up, while the init and requestPlayerState intents add no
        // command.
        assertEquals(List.of("resume", "next", "prev", "play", "pause", "resume", "seek", "stop"), commands());
    }

    @Test
    public void liveAndSingleTrackNotificationsFollowTheTrackFields() {
        // A live track with a radio channel, an artist and a song name.
        setTracks(track("l", URL + "live", "streamType", "live", "radioChannel", "R", "artist", "A", "trackName", "S"));
        call("play", 1.0);
        Notification n = host.notification();
        // A live title joins radioChannel and name with a space, and the text joins artist and
        // trackName with " : ".
        assertEquals("R Nl", n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("A : S", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // A single live track gets only Pause, and there is no content intent because no
        // contentIntentAction was configured.
        assertEquals(List.of("Pause"), buttons(n));
        assertNull(n.contentIntent);
        // Round-trips the Track through a Parcel; setDataPosition(0) rewinds the parcel before
        // reading.
        Parcel parcel = Parcel.obtain();
        AudioService.playlist.get(0).writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        assertEquals(AudioService.playlist.get(0).toMap(), Track.CREATOR.createFromParcel(parcel).toMap());
        // Without artist and trackName, the text falls back to radioChannel alone.
        call("updateTrackMetadata", Map.of("track", Map.of("id", "l", "name", "New", "radioChannel", "R", "streamType", "live")));
        assertEquals("R New", host.notification().extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("R", host.notification().extras.getCharSequence(Notification.EXTRA_TEXT).toString());
    }

    @Test
    public void aPauseWhileTheCoverLoadsKeepsPlaybackPaused() throws Exception {
        List<Runnable> loading = new ArrayList<>();
        // Queues AsyncTask work instead of running it, so the cover load finishes only when the
        // test runs the queue.
        ShadowPausedAsyncTask.overrideExecutor(loading::add);
        // The cover load for this track is queued and stays pending.
        call("addTracks", List.of(track("a", URL + "a.mp3", "coverUrl", "http://127.0.0.1:1/c.png")));
        call("play", 1.0);
        assertTrue(player().getPlayWhenReady());
        call("pause", null);
        until(() -> !player().getPlayWhenReady());
        // Finishing the queued load after the pause must not restart playback.
        loading.forEach(Runnable::run);
        host.host();
        assertFalse(player().getPlayWhenReady());
    }

    @Test
    public void aRecreatedServiceGetsThePlayerEvents() {
        // The running service is destroyed and a new one built, so the checks below show the new
        // service still receives player events.
        service().onDestroy();
        Robolectric.buildService(AudioService.class).create();
        // The second track points at a missing file, so the player fails; the new service reacts
        // by stopping and dropping its media source.
        call("addTracks", List.of(a, track("bad", "file:///nonexistent/bad.mp3")));
        call("play", 1.0);
        assertNull(service().mediaSource);
        assertEquals(List.of("play", "stop"), commands());
    }

    @Test
    public void headphonesUnpluggedPauseOnceAfterTheActivityCameBack() throws Exception {
        // An init with options is what registered the noisy receiver in the init test.
        call("init", Map.of("options", Map.of("broadcastReceiver", "r")));
        setTracks(a);
        call("play", 1.0);
        // The activity is torn down and reopened before the broadcast is sent.
        host.activity.pause().stop().destroy();
        host.open();
        // Clears earlier messages, so commands() sees only what the broadcast causes.
        host.toDart.clear();
        host.app.sendBroadcast(new Intent(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
        host.host();
        // Exactly one pause, so the reattach did not leave a second receiver.
        assertEquals(List.of("pause"), commands());
        until(() -> !player().getPlayWhenReady());
    }

    /**
     * Records the last MediaMetadata passed to MediaSession.setMetadata in a static field that the
     * test reads.
     */
    @Implements(MediaSession.class)
    public static class SessionShadow extends ShadowMediaSession {
        static MediaMetadata metadata;

        @Implementation
        protected void setMetadata(MediaMetadata m) {
            metadata = m;
        }
    }

    @Test
    @Config(shadows = SessionShadow.class)
    public void sessionSkipsReachTheServiceAndItsMetadataIsTheCurrentTrack() {
        setTracks(a, track("b", URL + "b.mp3", "artist", "B"));
        // Two nested private mCallback fields are read by reflection to reach the
        // MediaSession.Callback.
        MediaSession.Callback callback = ReflectionHelpers.getField(ReflectionHelpers.getField(service().mediaSession.getMediaSession(), "mCallback"), "mCallback");
        // A skip from the media session acts like next: the player moves and the metadata follows
        // the new current track.
        callback.onSkipToNext();
        host.host();
        assertEquals(1, player().getCurrentWindowIndex());
        assertEquals("b", SessionShadow.metadata.getString(MediaMetadata.METADATA_KEY_MEDIA_ID));
        assertEquals("Nb", SessionShadow.metadata.getString(MediaMetadata.METADATA_KEY_TITLE));
        assertEquals("B", SessionShadow.metadata.getString(MediaMetadata.METADATA_KEY_ARTIST));
        callback.onSkipToPrevious();
        host.host();
        assertEquals(0, player().getCurrentWindowIndex());
        assertEquals("a", SessionShadow.metadata.getString(MediaMetadata.METADATA_KEY_MEDIA_ID));
        // Session skips are reported as next and prev, followed by resume.
        assertEquals(List.of("next", "prev", "resume"), commands());
    }

    @Test
    public void aPlayerErrorReachesDartAndStopsPlayback() {
        // The missing file behind track bad makes the player fail.
        call("addTracks", List.of(a, track("bad", "file:///nonexistent/bad.mp3")));
        call("play", 1.0);
        Map<?, ?> error = (Map<?, ?>) host.last("onError");
        // The error names the track that was current, a, with code 1 and the source's exception
        // message.
        assertEquals("a", error.get("currentTrackId"));
        assertEquals(1, error.get("code"));
        assertTrue(error.get("msg").toString().startsWith("Source error: cannot open file:///nonexistent/bad.mp3"));
        assertFalse(player().getPlayWhenReady());
        // After the error the playlist is cleared, and stop follows play.
        assertEquals(List.of(), ids());
        assertEquals(List.of("play", "stop"), commands());
    }

    @Test
    public void aPausedLiveStreamStopsAfterFiveMinutesUnlessPlayedAgain() throws Exception {
        // On-demand case first: six idle minutes while paused leave the playlist intact.
        setTracks(a);
        call("play", 1.0);
        call("pause", null);
        until(() -> !player().getPlayWhenReady());
        // idleFor advances the looper's clock and runs the tasks due in that span without waiting
        // in real time.
        shadowOf(getMainLooper()).idleFor(Duration.ofMinutes(6));
        assertEquals(List.of("a"), ids());

        setTracks(track("l", URL + "live", "streamType", "live"));
        call("play", 1.0);
        call("pause", null);
        until(() -> !player().getPlayWhenReady());
        // Playing again cancels the pending stop, so six more minutes leave the track in place.
        call("play", 1.0);
        shadowOf(getMainLooper()).idleFor(Duration.ofMinutes(6));
        assertEquals(List.of("l"), ids());
        call("pause", null);
        until(() -> !player().getPlayWhenReady());
        // Five minutes paused are enough for a live stream: it is stopped and the playlist
        // emptied.
        shadowOf(getMainLooper()).idleFor(Duration.ofMinutes(5));
        assertEquals(List.of(), ids());
        assertEquals("stop", commands().get(commands().size() - 1));
    }
}
