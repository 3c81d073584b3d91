/*
 * Drives the audio_player_plugin channel through the Start host with the Cast framework running
 * under Robolectric. It checks that once a receiver session exists, the plugin's commands act on
 * the RemoteMediaClient queue and report back to Dart, and that without a session they reach
 * AudioService. Helpers build track maps, load playlists, read the last onCommand and connect by
 * tapping the route chooser. Assertions read both the reply to each call and the calls Java made
 * to Dart, which the tests fetch with host.sent and host.last.
 */
package com.jalvivio.audio_player_plugin;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.view.ContextThemeWrapper;
import android.widget.ListView;

import com.google.android.gms.cast.MediaInfo;
import com.google.android.gms.cast.MediaQueueItem;
import com.google.android.gms.cast.framework.CastContext;
import com.google.android.gms.cast.framework.CastOptions;
import com.google.android.gms.cast.framework.SessionManager;
import com.google.android.gms.cast.framework.media.NotificationOptions;
import com.google.android.gms.cast.framework.media.RemoteMediaClient;

import cz.ixderen.mujrozhlas.Start;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class ChromecastTest {
    final Start host = new Start();

    /**
     * Static state outlives a single test, so the AudioService fields and the plugin's private
     * static config are reset before the host opens; otherwise one test's player or playlist would
     * leak into the next.
     */
    @Before
    public void open() {
        AudioService.instance = null;
        AudioService.player = null;
        AudioService.playlist = new ArrayList<>();
        ReflectionHelpers.setStaticField(AudioPlayerPlugin.class, "config", new PlayerConfig());
        host.open();
    }

    Start.Reply call(String method, Object arguments) {
        return host.call("audio_player_plugin", method, arguments);
    }

    static Map<String, Object> track(String id) {
        return Map.of("id", id, "name", "Name " + id, "url", "http://127.0.0.1/" + id + ".mp3", "payload", "p" + id);
    }

    /**
     * Returns the whole reply so tests can check either the value or the errorCode of setTracks.
     */
    Start.Reply load(int currentIdx, String... ids) {
        List<Object> tracks = new ArrayList<>();
        for (String id : ids) tracks.add(track(id));
        return call("setTracks", Map.of("tracks", tracks, "currentIdx", currentIdx));
    }

    /** The last onCommand as "type id". */
    String command() {
        // Throws if no onCommand was sent yet, because last reads the final element of an empty
        // list; a command without a track reads as "stop null".
        Map<?, ?> c = (Map<?, ?>) host.last("onCommand");
        return c.get("type") + " " + (c.get("track") == null ? null : ((Map<?, ?>) c.get("track")).get("id"));
    }

    static List<Object> ids(Object tracks) {
        return ((List<?>) tracks).stream().map(t -> ((Map<?, ?>) t).get("id")).collect(Collectors.toList());
    }

    SessionManager sessions() {
        return CastContext.getSharedInstance(host.app).getSessionManager();
    }

    /** Opens the route chooser and taps the receiver, as a person would. */
    RemoteMediaClient connect() {
        assertEquals(true, call("openChromecast", null).value);
        ListView list = ShadowDialog.getLatestDialog().findViewById(android.R.id.list);
        list.performItemClick(list.getChildAt(0), 0, 0);
        host.host();
        return sessions().getCurrentCastSession().getRemoteMediaClient();
    }

    @Test
    public void optionsNameTheReceiverTheNotificationActionsAndTheSkipStep() {
        CastOptions options = new CastOptionsProvider().getCastOptions(host.app);
        assertEquals("CC1AD845", options.getReceiverApplicationId());
        NotificationOptions n = options.getCastMediaOptions().getNotificationOptions();
        // The action names are compared without their shared framework prefix, and the order
        // matters because the compat indices point into this list.
        assertEquals(List.of("SKIP_PREV", "TOGGLE_PLAYBACK", "SKIP_NEXT", "STOP_CASTING"),
                n.getActions().stream().map(a -> a.replace("com.google.android.gms.cast.framework.action.", "")).collect(Collectors.toList()));
        // With zero-based indices, 1 and 3 pick TOGGLE_PLAYBACK and STOP_CASTING out of the four
        // actions for the compact view.
        assertArrayEquals(new int[]{1, 3}, n.getCompatActionIndices());
        assertEquals(30000, n.getSkipStepMs());
    }

    @Test
    public void choosingTheListedReceiverConnectsAndStopsLocalPlayback() {
        // Local playback must really be running, with one track in AudioService, so that the
        // connect step can be seen to empty the playlist and stop the player.
        call("getTracks", null);
        load(0, "l1");
        call("play", 1.0);
        assertEquals(1, AudioService.playlist.size());
        assertTrue(AudioService.player.isPlaying());
        connect();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals(Themes.castDialog, ((ContextThemeWrapper) dialog.getContext()).getThemeResId());
        assertEquals("Living Room TV", ((ListView) dialog.findViewById(android.R.id.list)).getItemAtPosition(0));
        // Connecting sends state 3 and then 4 to Dart, in that order, and only after that are the
        // local playlist and player cleared.
        assertEquals(List.of(3, 4), host.sent("onChangeChromeCastState"));
        assertTrue(AudioService.playlist.isEmpty());
        assertFalse(AudioService.player.isPlaying());
    }

    @Test
    public void stateIsRepliedAndALiveSessionRebuildsAnEmptyPlaylist() {
        // With no session the state reply is 2, the same value that closing a session returns to.
        assertEquals(2, call("getChromecastState", null).value);
        RemoteMediaClient client = connect();
        load(0, "t1", "t2");
        // This item goes straight to the receiver without plugin custom data, so the tracks read
        // afterwards include whatever the plugin makes of a foreign queue item.
        client.queueAppendItem(new MediaQueueItem.Builder(new MediaInfo.Builder("http://127.0.0.1/raw.mp3").build()).build(), null);
        Object tracks = call("getTracks", null).value;

        // A second host opens while the cast session is still live; its getTracks must equal the
        // first host's list, so the playlist is rebuilt from the receiver queue.
        Start restarted = new Start();
        restarted.open();
        assertEquals(4, restarted.call("audio_player_plugin", "getChromecastState", null).value);
        assertEquals(tracks, restarted.call("audio_player_plugin", "getTracks", null).value);
    }

    @Test
    public void queueCommandsChangeTheReceiverQueueAndTheMirror() {
        RemoteMediaClient client = connect();
        // Loading with currentIdx 1 makes t2 the current receiver item, and the receiver stays
        // paused until play is called.
        assertEquals(true, load(1, "t1", "t2").value);
        assertTrue(client.isPaused());
        assertEquals("t2", client.getCurrentItem().getMedia().getCustomData().optString("id"));
        // Traced: add gives [t1, t2, t3]; moving index 0 to 2 gives [t2, t3, t1]; removing index 0
        // leaves [t3, t1], both in the reply and in onChangePlaylist.
        assertEquals(true, call("addTracks", List.of(track("t3"))).value);
        assertEquals(true, call("moveTrack", List.of(0, 2)).value);
        assertEquals(true, call("removeTrack", 0).value);
        assertEquals(List.of("t3", "t1"), ids(call("getTracks", null).value));
        assertEquals(List.of("t3", "t1"), ids(host.last("onChangePlaylist")));
        assertEquals("t1", client.getMediaQueue().getItemAtIndex(1).getMedia().getCustomData().optString("id"));
        assertEquals(2, client.getMediaQueue().getItemCount());

        // setTrack replaces the whole queue with one item rather than appending, and it leaves the
        // receiver paused.
        assertEquals(true, call("setTrack", track("t9")).value);
        assertEquals(List.of("t9"), ids(call("getTracks", null).value));
        assertEquals(1, client.getMediaQueue().getItemCount());
        assertTrue(client.isPaused());
    }

    @Test
    public void playbackCommandsDriveTheReceiverAndTellDart() {
        RemoteMediaClient client = connect();
        // Position 3000 at speed 2.0 and one second of idle looper time gives the expected 5000:
        // 3000 + 1000 × 2.
        call("setTracks", Map.of("tracks", List.of(track("t1"), track("t2")), "currentIdx", 0, "position", 3000));
        assertEquals(true, call("play", 2.0).value);
        assertEquals("resume t1", command());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        Map<?, ?> state = (Map<?, ?>) call("getPlayerState", null).value;
        assertEquals(List.of("playing", 5000L, "t1", "pt1"), List.of(state.get("state"), state.get("position"), state.get("currentTrackId"), state.get("payload")));
        assertEquals(true, call("seek", 5000).value);
        assertEquals(true, call("setPlaybackSpeed", 1.0).value);
        assertEquals(true, call("requestPlayerState", null).value);
        assertEquals(5000L, ((Map<?, ?>) host.last("onChangePlayerState")).get("position"));
        assertEquals(true, call("pause", null).value);
        assertEquals("pause t1", command());
        assertEquals(true, call("next", null).value);
        assertEquals("next t2", command());
        assertEquals(true, call("prev", null).value);
        assertEquals("prev t1", command());
        // Playing from the playlist starts t2 at the given 700 ms and is reported to Dart as a
        // resume.
        assertEquals(true, call("playFromPlaylist", Map.of("trackIdx", 1, "position", 700)).value);
        assertEquals("resume t2", command());
        assertTrue(client.isPlaying());
        assertEquals(700L, client.getApproximateStreamPosition());
        assertEquals(true, call("updateTrackMetadata", Map.of("track", track("t2"))).value);
        // Stop clears the receiver's current item and the mirrored playlist, and it reports a
        // command with no track.
        assertEquals(true, call("stop", null).value);
        assertEquals("stop null", command());
        assertNull(client.getCurrentItem());
        assertEquals(List.of(), call("getTracks", null).value);
    }

    @Test
    public void refusedCommandsReplyTheirErrors() {
        connect();
        assertEquals(true, call("stop", null).value); // before any load: the receiver refuses, the reply stays true
        // Play with nothing loaded is refused with an error code, while seek only replies false.
        assertEquals("no media loaded", call("play", 1.0).errorCode);
        assertEquals(false, call("seek", 10).value);
        // currentIdx 3 into a one-track list fails the load; the valid load that follows gives the
        // later index checks a size of 2.
        assertTrue(load(3, "t1").errorCode.startsWith("CHROMECAST setTracks failed:"));
        load(0, "t1", "t2");
        assertTrue(call("moveTrack", List.of(0, 7)).errorCode.startsWith("index out of range"));
        assertEquals("CHROMECAST removeTrack 9 failed : from size 2", call("removeTrack", 9).errorCode);
        assertTrue(call("playFromPlaylist", Map.of("trackIdx", 2)).errorCode.contains("wrong index 2"));
        // None of the refused queue changes altered the playlist.
        assertEquals(List.of("t1", "t2"), ids(call("getTracks", null).value));
        // Only the play and playFromPlaylist failures also notify Dart through onError, oldest
        // first, and the first one carries code 1.
        assertEquals(List.of("CHROMECAST  play error", "CHROMECAST  playFromPlayList error"),
                host.sent("onError").stream().map(e -> ((Map<?, ?>) e).get("msg")).collect(Collectors.toList()));
        assertEquals(1, ((Map<?, ?>) host.sent("onError").get(0)).get("code"));
    }

    @Test
    public void aSessionResumedAfterPlayingReplaysPlay() {
        connect();
        load(0, "t1");
        call("play", 1.0);
        assertEquals("resume t1", command());
        // After a suspend and resume while playing, Dart is told "play" rather than "resume";
        // host() lets the session callbacks run first.
        sessions().suspendSession(0);
        sessions().resumeSession();
        host.host();
        assertEquals("play t1", command());

        // Resuming while paused reports "pause", so the replay follows the last command given.
        call("pause", null);
        sessions().suspendSession(0);
        sessions().resumeSession();
        host.host();
        assertEquals("pause t1", command());
    }

    @Test
    public void closingEndsTheSessionAndCommandsGoBackToTheService() {
        call("getTracks", null);
        RemoteMediaClient client = connect();
        load(0, "t1");
        // Closing ends the session and sends state 2 after 3 and 4, so later commands go back to
        // AudioService.
        assertEquals(true, call("closeChromecast", null).value);
        assertNull(sessions().getCurrentCastSession());
        assertEquals(List.of(3, 4, 2), host.sent("onChangeChromeCastState"));
        assertEquals(2, call("getChromecastState", null).value);
        // The local load fills AudioService with two tracks while the old client's queue keeps its
        // single item, which shows the receiver is no longer driven.
        assertEquals(true, load(0, "l1", "l2").value);
        assertEquals(2, AudioService.playlist.size());
        assertEquals(1, client.getMediaQueue().getItemCount());
    }
}
