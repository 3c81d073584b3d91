/*
 * Bridges a Flutter method channel to an audio player that runs either on a Cast receiver or in
 * the local AudioService. Each command handler checks remoteMediaClient. When it is set, the
 * command goes through the Cast RemoteMediaClient, the reply is sent from the result callback, and
 * the local `playlist` mirror is kept in step. Otherwise it calls AudioService.getInstance() and
 * replies at once, or replies "remote error" when that call throws RemoteException. Events go back
 * to Dart through channel.invokeMethod, from both the Cast callbacks and the service listener
 * methods. onAttachedToEngine must run before anything else, because it sets context, preferences,
 * channel and castContext; while no engine is attached, a timer stores the playback position per
 * track id in shared preferences, which getBackgroundData reads back.
 */
package com.jalvivio.audio_player_plugin;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.os.RemoteException;
import android.util.Log;
import androidx.mediarouter.app.MediaRouteChooserDialog;
import androidx.mediarouter.media.MediaRouteSelector;

import com.google.android.gms.cast.MediaInfo;
import com.google.android.gms.cast.MediaLoadRequestData;
import com.google.android.gms.cast.MediaMetadata;
import com.google.android.gms.cast.MediaQueueData;
import com.google.android.gms.cast.MediaQueueItem;
import com.google.android.gms.cast.MediaSeekOptions;
import com.google.android.gms.cast.framework.CastContext;
import com.google.android.gms.cast.framework.CastSession;
import com.google.android.gms.cast.framework.CastStateListener;
import com.google.android.gms.cast.framework.Session;
import com.google.android.gms.cast.framework.SessionManagerListener;
import com.google.android.gms.cast.framework.media.MediaQueue;
import com.google.android.gms.cast.framework.media.RemoteMediaClient;
import com.google.android.gms.common.images.WebImage;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.embedding.engine.plugins.activity.ActivityAware;
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding;
import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AudioPlayerPlugin implements FlutterPlugin, MethodChannel.MethodCallHandler, ActivityAware {

  private static final String TAG = "AudioPlayerPlugin";

  /**
   * Static, so it is shared by every plugin instance. Each timer tick reads it: when true the tick
   * posts to collectHandler, when false the tick cancels its own task.
   */
  static boolean collecting;
  /**
   * Opened as "background_data" in onAttachedToEngine. collectBackgroundData writes one long per
   * track id, and getBackgroundData reads them back.
   */
  SharedPreferences preferences;
  private Activity activity;
  private Context context;
  private MethodChannel channel;
  private CastContext castContext;
  /**
   * A non-null value means cast mode; every command method picks its branch from it. It is set on
   * CastState 4 and in getChromecastState, and cleared on CastState 2 and by closeChromecast.
   */
  private RemoteMediaClient remoteMediaClient;
  private CastStateListener castStateListener;
  private SessionManagerListener<Session> sessionListener;
  /**
   * Guards against registering the noisy receiver twice, and against unregistering it when it was
   * never registered.
   */
  private boolean receiverRegistered = false;
  /**
   * Static and replaced on "init". onMethodCall pushes it to the service before every call, so a
   * restarted service picks it up again.
   */
  private static PlayerConfig config = new PlayerConfig();
  private final BecomingNoisyReceiver noisyReceiver = new BecomingNoisyReceiver();
  /**
   * Mirror of the receiver's queue, used only in cast mode. createPlayerState reads it by the
   * receiver's queue index, so its order must match the receiver's queue order.
   */
  private List<Track> playlist = new ArrayList<>();
  /**
   * Holds the cast state name captured in onSessionSuspended, which onSessionResumed reads to
   * decide whether to restart playback.
   */
  private String lastState;
  Intent serviceIntent;
  Timer collectTimer;

  /**
   * Timer ticks run on the Timer's own thread. Posting an empty message here moves
   * collectBackgroundData onto the Looper of the thread that created this Handler, because the
   * no-argument constructor binds to that thread's Looper.
   */
  @SuppressLint("HandlerLeak")
  Handler collectHandler = new Handler() {
    @Override
    public void handleMessage(Message msg) {

      collectBackgroundData();
    }
  };

  /**
   * In cast mode the reply is built from the client, and a null state falls through to an error
   * with an empty code. In local mode the service's state is sent, or the error code is "remote
   * error" when the service is unreachable.
   */
  private void replyPlayerState(MethodChannel.Result result) {
    String msg = "";

    if (remoteMediaClient != null) {
      PlayerState ret = createPlayerState();
      if (ret != null) {
        result.success(ret.toMap());
        return;
      }
    } else {
      try {
        result.success(AudioService.getInstance().getPlaybackState().toMap());
        return;
      } catch (RemoteException e) {
        msg = "remote error";
        logError("onMethodCall core service not runnig yet");
      }
    }

    result.error(msg, null, null);
  }

  /**
   * Clearing the flag first means a tick already queued cancels itself. The stored positions are
   * only logged, not removed; startBackgroundCollecting clears them.
   */
  private void stopBackgroundCollecting() {
    AudioLog.debug("stopBackgroundCollectingData " + collectTimer + " " + collectHandler);
    collecting = false;
    for (String k: preferences.getAll().keySet()) {
      AudioLog.debug("stopBackgroundCollectingData %s %d", k, preferences.getLong(k, 0));
    }
    if (collectTimer != null) {
      AudioLog.debug("stopBackgroundCollectingData cancel timer");
      collectTimer.cancel();
    }
  }

  /**
   * In cast mode the reply is the local mirror; otherwise it is the service's track list. A null
   * list is sent as an empty list, and each Track is sent as its map form.
   */
  private void replyPlaylist(MethodChannel.Result result) {
    List<Track> ret = null;
    String msg = "";

    if (remoteMediaClient != null) {
      ret = playlist;
    } else {
      try {
        ret = AudioService.getInstance().getTracks();
      } catch (RemoteException e) {
        msg = "remote error";
        result.error(msg, null, null);
        logError("onMethodCall core service not runnig yet");
        return;
      }
    }

    List<Object> list = new ArrayList<>();
    if (ret != null) {
      for (Track t: ret) {
        list.add(t.toMap());
      }
    }

    result.success(list);
  }

  /**
   * Nested JSONArray and JSONObject values become List and Map recursively, so Track.fromMap
   * receives only plain collections. A JSONObject.NULL value in an object reads as null; in an
   * array it passes through unchanged.
   */
  private static List<Object> jsonArrayToList(JSONArray array) throws JSONException {
    List<Object> list = new ArrayList<>();
    for(int i = 0; i < array.length(); i++) {
      Object value = array.get(i);
      if(value instanceof JSONArray) {
        value = jsonArrayToList((JSONArray) value);
      }

      else if(value instanceof JSONObject) {
        value = jsonObjectToMap((JSONObject) value);
      }
      list.add(value);
    } return list;
  }

  /**
   * Works with jsonArrayToList, the two calling each other for nested values. Keys go into a
   * HashMap, so their order in the JSON is not kept.
   */
  private static Map<String, Object> jsonObjectToMap(JSONObject object) throws JSONException {
    Map<String, Object> map = new HashMap<>();
    Iterator<String> keysItr = object.keys();
    while(keysItr.hasNext()) {
      String key = keysItr.next();
      Object value = object.get(key);
      if(value instanceof JSONArray) {
        value = jsonArrayToList((JSONArray) value);
      }

      else if(value instanceof JSONObject) {
        value = jsonObjectToMap((JSONObject) value);
      }
      map.put(key, value == JSONObject.NULL ? null : value);
    }
    return map;
  }

  /**
   * Creates a new plugin only when none is given, so the instance Flutter attached keeps the
   * channel. The name "audio_player_plugin" is the channel both sides must use.
   */
  private static AudioPlayerPlugin setupChannel(BinaryMessenger messenger, AudioPlayerPlugin plugin) {
    final MethodChannel channel = new MethodChannel(messenger, "audio_player_plugin");
    if (plugin == null) {
      plugin = new AudioPlayerPlugin();
    }

    plugin.channel = channel;
    channel.setMethodCallHandler(plugin);
    return plugin;
  }

  /**
   * The flag is cleared before unregisterReceiver is called, so even if that call throws, a later
   * call will not try to unregister again.
   */
  private void unregisterNoisyReceiver() {
    if (receiverRegistered) {
      receiverRegistered = false;
      context.unregisterReceiver(noisyReceiver);
      logFormatted("unregister broadcast ok");
    }
  }

  /**
   * In cast mode the reply is true, and neither the receiver nor the local mirror is changed. Only
   * the local path passes the track to the service.
   */
  private void updateTrackMetadata(Track t, MethodChannel.Result result) {
    String error = "";

    if (remoteMediaClient != null) {
      result.success(true);
    } else {
      try {
        AudioService.getInstance().updateTrackMetadata(t);
        result.success(true);
      } catch (RemoteException e) {
        error = "remote error";
        result.error(error, null, null);
        logError("onMethodCall core service not runnig yet");
      }
    }
  }

  /**
   * The raw CastState int goes to Dart unchanged. States other than 4 and 2 leave
   * remoteMediaClient as it is.
   */
  private void onCastStateChanged(int state) {
    logFormatted("CHROMECAST onCastStateChanged %d", state);

    channel.invokeMethod("onChangeChromeCastState", state);

    // 4 is CastState.CONNECTED, 2 is CastState.NOT_CONNECTED
    if (state == 4) {
      remoteMediaClient = castContext.getSessionManager().getCurrentCastSession().getRemoteMediaClient();

      // Stop local playback while casting
      try {
        // If the service cannot be reached, the error is only logged, so the switch to cast mode
        // still goes through.
        AudioService.getInstance().stopPlayback(true);
      } catch (RemoteException e) {
        AudioLog.debug("CHROMECAST " + e.toString());
      }

    } else if (state == 2) {
      remoteMediaClient = null;
    }
  }

  /**
   * Mirrors the remote move in the local playlist once the receiver made it, e.g. [A,B,C] moving 0
   * to 2 gives [B,C,A]. A refused move replies its status message.
   */
  private void onTrackMoved(int indexFrom, int indexTo, MethodChannel.Result result, RemoteMediaClient.MediaChannelResult mediaChannelResult) {
    if (mediaChannelResult.getStatus() != null) {
      result.error(mediaChannelResult.getStatus().getStatusMessage(), null, null);
      return;
    }
    // An index outside the mirror throws IndexOutOfBoundsException inside the Cast callback, and
    // then no reply is sent.
    Track t = playlist.remove(indexFrom);
    playlist.add(indexTo, t);
    result.success(true);
    notifyPlaylistChanged();
  }

  /**
   * Replies true whatever the receiver status is. currentTrack() is read when the callback runs,
   * so the command carries the item the receiver now reports.
   */
  private void onNextResult(MethodChannel.Result result, RemoteMediaClient.MediaChannelResult mediaChannelResult) {
    result.success(true);
    sendCommand("next", currentTrack());
  }

  /**
   * result is null when onSessionResumed starts playback, hence the null checks. lastStateName is
   * captured before play, so a receiver that was "paused" produces "resume" and any other state
   * produces "play". A failure also emits onError with code 1.
   */
  private void onPlayResult(String lastStateName, MethodChannel.Result result, RemoteMediaClient.MediaChannelResult mediaChannelResult) {
    if (mediaChannelResult.getStatus() == null)
    {
      sendCommand(lastStateName.equals("paused") ? "resume" : "play", currentTrack());
      if (result != null)
        result.success(true);
    }
    else {
      if (result != null) {
        result.error(mediaChannelResult.getStatus().getStatusMessage(), "", null);
      }
      String msg = "CHROMECAST  play error";
      emitError(null, msg, 1);
    }
  }

  private void onPauseResult(MethodChannel.Result result, RemoteMediaClient.MediaChannelResult mediaChannelResult) {
    AudioLog.debug("CHROMECAST pause");
    result.success(true);
    sendCommand("pause", currentTrack());
  }

  /**
   * This is the second step of the play chain: play, then setPlaybackRate, then onPlayResult. A
   * failed play status is only logged, and the reply depends on the rate request's result.
   */
  private void onPlaySpeedResult(final double speed, final String lastStateName, MethodChannel.Result result, RemoteMediaClient.MediaChannelResult mediaChannelResult) {
    if (mediaChannelResult.getStatus() != null) {
      AudioLog.debug("CHROMECAST play speed:%f %s", speed, mediaChannelResult.getStatus().getStatusMessage());
    }
    remoteMediaClient.setPlaybackRate(speed).setResultCallback(r -> onPlayResult(lastStateName, result, r));
  }

  /**
   * After a successful jump, play() is sent explicitly and its result is not awaited. The command
   * type depends on the state captured before the jump.
   */
  private void onPlayFromPlaylistResult(MethodChannel.Result result, String lastStateName, RemoteMediaClient.MediaChannelResult mediaChannelResult) {
    if (mediaChannelResult.getStatus() == null)
    {
      result.success(true);
      sendCommand(lastStateName.equals("paused") ? "resume" : "play", currentTrack());
      remoteMediaClient.play();
    }
    else {
      result.error("", null, null);
      String errorMessage = "CHROMECAST  playFromPlayList error";
      AudioLog.error(errorMessage + ":" + mediaChannelResult.getStatus().getStatusMessage(), null);
      emitError(null, errorMessage, 1);
    }
  }

  private void onPrevResult(MethodChannel.Result result, RemoteMediaClient.MediaChannelResult mediaChannelResult) {
    result.success(true);
    sendCommand("prev", currentTrack());
  }

  /**
   * The mirror changes only on success. The playlist event is sent in both cases, so Dart always
   * gets the mirror's current contents.
   */
  private void onRemoveTrackResult(int idx,  MethodChannel.Result result, RemoteMediaClient.MediaChannelResult mediaChannelResult) {
    boolean success = mediaChannelResult.getStatus() == null;

    if (success) {
      playlist.remove(idx);
      result.success(true);
    } else {
      String errMsg = "CHROMECAST removeTrack " + idx + " failed:";
      errMsg += mediaChannelResult.getStatus().getStatusMessage();
      logErrorWithCause(errMsg, null);
      result.error(errMsg, null, null);
    }
    notifyPlaylistChanged();
  }

  /**
   * The playlist event is sent only after a successful load; setTracks has already replaced the
   * mirror.
   */
  private void onSetTracksResult(MethodChannel.Result result, RemoteMediaClient.MediaChannelResult mediaChannelResult) {
    AudioLog.debug("CHROMECAST setTracks");
    boolean success = mediaChannelResult.getStatus() == null;
    if (success) {
      result.success(true);
      notifyPlaylistChanged();
    } else {
      String errMessage = "CHROMECAST setTracks failed:" + mediaChannelResult.getStatus().getStatusMessage();
      logErrorWithCause(errMessage, null);
      result.error(errMessage, null, null);
    }
  }

  /**
   * The stop command carries no track, since the mirror has already been cleared in stop().
   */
  private void onStopResult(MethodChannel.Result result, RemoteMediaClient.MediaChannelResult mediaChannelResult) {
    AudioLog.debug("CHROMECAST stop");
    result.success(true);
    sendCommand("stop", null);
  }

  /**
   * With no arguments the text is logged as it is, so a '%' inside a concatenated message does not
   * reach String.format and make it fail.
   */
  private static void logFormatted(String format, Object... args) {
    if (args == null || args.length == 0) {
      AudioLog.debug(format);
    } else {
      AudioLog.debug(String.format(format, args));
    }
  }

  private static void logError(String format) {
      Log.e(TAG, format);
  }

  private static void logErrorWithCause(String format, Throwable e) {
      Log.e(TAG, format, e);
  }

  /**
   * The mirror is updated only in onTrackMoved after the receiver accepts the move. The local path
   * replies as soon as the service call returns.
   */
  private void moveTrack(final int indexFrom, final int indexTo, MethodChannel.Result result) {
    RemoteMediaClient client = remoteMediaClient;
    if (client != null) {
      client.queueMoveItemToNewIndex(indexFrom, indexTo, null)
              .setResultCallback(r -> onTrackMoved(indexFrom, indexTo, result, r));
    } else {
      try {
        AudioService.getInstance().moveTrack(indexFrom, indexTo);
        result.success(true);
      } catch (RemoteException e) {
        result.error("remote error", null, null);
        logError("onMethodCall core service not runnig yet");
      }
    }
  }

  private void next(final MethodChannel.Result result) {
    RemoteMediaClient client = remoteMediaClient;
    if (client != null) {
      client.queueNext(null)
              .setResultCallback(r -> onNextResult(result, r));
    } else {
      try {
        AudioService.getInstance().skipToNext();
        result.success(true);
      } catch (RemoteException e) {
        result.error("remote error", null, null);
        logError("onMethodCall core service not runnig yet");
      }
    }
  }

  /**
   * Each item is appended with its own queueAppendItem request whose result is not awaited. The
   * mirror is extended and true is replied at once, so a rejected append leaves the mirror longer
   * than the receiver's queue.
   */
  private void addTracks(List<Track> tracks, MethodChannel.Result result) {
    RemoteMediaClient client = remoteMediaClient;
    if (client != null) {

      MediaQueueItem[] castTracks = new MediaQueueItem[tracks.size()];
      int i = 0;
      for(Track t: tracks) {
        castTracks[i] = convertToCastTrack(t);
        client.queueAppendItem(castTracks[i], null);
        i++;
      }

      playlist.addAll(tracks);
      result.success(true);
      notifyPlaylistChanged();

    } else {
      try {
        AudioService.getInstance().addTracks(tracks);
        result.success(true);
      } catch (RemoteException e) {
        result.error("remote error", null, null);
        logError("onMethodCall core service not runnig yet");
      }
    }
  }

  /**
   * The key is the current track id and the value is the service's position, overwritten on every
   * tick. With ticks every 2000 ms, each track keeps the position seen at its last tick.
   */
  private void collectBackgroundData() {
    AudioLog.debug("backgroundCollectData %b", collecting);

    try {
      PlayerState ps = AudioService.getInstance().getPlaybackState();
      if (ps != null) {
        preferences.edit().putLong(ps.currentTrackId, ps.position).apply();
      }
    } catch (RemoteException e) {
      logErrorWithCause("err", e);
    }
  }

  /**
   * Cast mode replies in onPauseResult, which also emits the "pause" command; local mode replies
   * once the service call returns.
   */
  private void pause(final MethodChannel.Result result) {
    RemoteMediaClient client = remoteMediaClient;
    if (client != null) {
      client.pause()
              .setResultCallback(r -> onPauseResult(result, r));
    } else {
      try {
        AudioService.getInstance().pausePlayback();
        result.success(true);
      } catch (RemoteException e) {
        result.error("remote error", null, null);
        logError("onMethodCall core service not runnig yet");
      }
    }
  }

  /**
   * Does nothing in local mode, where the service reports changes through onPlaylistChanged. Queue
   * items not yet fetched by the Cast client come back null and are skipped in the log. Dart
   * receives the local mirror, not the receiver's queue.
   */
  private void notifyPlaylistChanged()
  {
    RemoteMediaClient client = remoteMediaClient;

    if (client == null) return;

    MediaQueue queue = client.getMediaQueue();
    AudioLog.debug("queue size %d", queue.getItemCount());

    for(int i= 0; i<queue.getItemCount(); i++) {
      MediaQueueItem mi = queue.getItemAtIndex(i);
      if (mi != null) {
        MediaInfo media = mi.getMedia();
        AudioLog.debug("%d - %s", i, media.getMetadata().getString(MediaMetadata.KEY_TITLE));
      }
    }

    List<Map<String, Object>> list = new ArrayList<>();

    for (Track t: playlist) {
      list.add(t.toMap());
    }

    channel.invokeMethod("onChangePlaylist", list);
  }

  /**
   * In cast mode the state name is captured before play is sent, so onPlayResult can tell resume
   * from play. The speed is applied only after play completes. Local mode first logs the device's
   * power-saving state.
   */
  private void play(final double speed, final MethodChannel.Result result) {
    if (remoteMediaClient != null) {
      final String lastStateName = castStateName();
      remoteMediaClient.play()
              .setResultCallback(r -> onPlaySpeedResult(speed, lastStateName, result, r));
    } else {
      AudioLog.debug("Power save mode " + PowerUtils.isPowerSaveMode(context));
      AudioLog.debug("Doze mode " + PowerUtils.isDozeMode(context));
      AudioLog.debug("Whitelisted " + PowerUtils.isWhitelisted(context, context.getApplicationContext().getPackageName()));
      try {
        AudioService.getInstance().playPlaylist(speed);
        result.success(true);
      } catch (RemoteException e) {
        result.error("remote error", null, null);
        logError("onMethodCall core service not runnig yet");
      }
    }
  }

  /**
   * Cast queue operations take item ids, not positions, so the index is mapped through
   * getItemIds(). The index must not be negative, because ids[-1] throws.
   */
  private void playFromPlaylist(final int index, final int positionMs, final MethodChannel.Result result) {
    if (remoteMediaClient != null) {
      final String lastStateName = castStateName();

      int[] ids = remoteMediaClient.getMediaQueue().getItemIds();

      // Example: with ids [17,18,19], index 1 gives id 18; index 3 gives -1 and the error path.
      int id = index < ids.length ? ids[index] : -1;

      if (id == -1) {
        String msg = "CHROMECAST  playFromPlayList error wrong index " + index +
                "length:" + remoteMediaClient.getMediaQueue().getItemCount();
        result.error(msg, null, null);
        AudioLog.error(msg, null);
        msg = "CHROMECAST  playFromPlayList error";
        emitError(null, msg, 1);
        return;
      }

      logFormatted("CHROMECAST  playFromPlayList %d %d", index, positionMs);

      remoteMediaClient.queueJumpToItem(id, positionMs, null)
              .setResultCallback(r -> onPlayFromPlaylistResult(result, lastStateName, r));
    } else {
      try {
        AudioService.getInstance().playFromPlaylist(index, positionMs);
        result.success(true);
      } catch (RemoteException e) {
        result.error("remote error", null, null);
        logError("onMethodCall core service not runnig yet");
      }
    }
  }

  /**
   * Called before most commands so that the service is running before getInstance() is used.
   * Starting a service that is already running does not create a second one.
   */
  private void startAudioService() {
    context.startService(serviceIntent);
  }

  private void prev(final MethodChannel.Result result) {
    RemoteMediaClient client = remoteMediaClient;
    if (client != null) {
      client.queuePrev(null)
              .setResultCallback(r -> onPrevResult(result, r));
    } else {
      try {
        AudioService.getInstance().skipToPrevious();
        result.success(true);
      } catch (RemoteException e) {
        result.error("remote error", null, null);
        logError("onMethodCall core service not runnig yet");
      }
    }
  }

  /**
   * The track map sits in the customData of the item's media. Returns null for a missing item, for
   * media without customData, or when the JSON cannot be read. Callers must skip null.
   */
  private Track convertFromCastTrack(MediaQueueItem castTrack) {
    if (castTrack != null && castTrack.getMedia().getCustomData() != null) {
      JSONObject json = castTrack.getMedia().getCustomData();
      try {
        return Track.fromMap(jsonObjectToMap(json));
      } catch (JSONException e) {
        logErrorWithCause("convertFromCastTrack error", e);
        return null;
      }
    }
    return null;
  }

  /**
   * Registers only when the config names a broadcast receiver; that value is only logged. It is
   * called from "init" and onAttachedToActivity, and the flag keeps the two from registering
   * twice.
   */
  private void registerNoisyReceiver() {
    if (!receiverRegistered && config.options.broadcastReceiver != null) {
      logFormatted("register br:" + config.options.broadcastReceiver);
      context.registerReceiver(noisyReceiver,new IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
      receiverRegistered = true;
      logFormatted("register broadcast ok");
    }
  }

  /**
   * The whole track map goes into customData so that convertFromCastTrack can rebuild the Track
   * when getChromecastState adopts an existing session. Live tracks map to STREAM_TYPE_LIVE and
   * all others to buffered, and the content type is always "audio/mp4a-latm".
   */
  private MediaQueueItem convertToCastTrack(Track track) {
    MediaMetadata metadata = new MediaMetadata(MediaMetadata.MEDIA_TYPE_MUSIC_TRACK);
    metadata.putString(MediaMetadata.KEY_TITLE, track.name);
    metadata.putString(MediaMetadata.KEY_ALBUM_ARTIST, track.radioChannel);
    if (track.coverUrl != null) {
      metadata.addImage(new WebImage(Uri.parse(track.coverUrl)));
    }

    JSONObject trackToken = new JSONObject(track.toMap());
    logFormatted("CHROMECAST convertToCastTrack json %s", trackToken);

    MediaInfo mediaInfo =
            new MediaInfo.Builder(track.url)
                    .setStreamType(track.streamType == Track.StreamType.live ? MediaInfo.STREAM_TYPE_LIVE : MediaInfo.STREAM_TYPE_BUFFERED)
                    .setContentType("audio/mp4a-latm")
                    .setCustomData(trackToken)
                    .setMetadata(metadata)
                    .build();
    return new MediaQueueItem.Builder(mediaInfo).build();
  }

  /**
   * Maps the position to the receiver's item id in the same way as playFromPlaylist. The mirror
   * entry is removed only in onRemoveTrackResult.
   */
  private void removeTrack(int index, MethodChannel.Result result) {
    if (remoteMediaClient != null) {
      logFormatted("CHROMECAST removeTrack " + index);

      int[] ids = remoteMediaClient.getMediaQueue().getItemIds();

      int id = index < ids.length ? ids[index] : -1;

      if (id == -1) {
        String error = "CHROMECAST removeTrack " + index + " failed : ";
        error += "from size " + ids.length;
        logErrorWithCause(error, null);
        result.error(error, null, null);
        return;
      }

      remoteMediaClient.queueRemoveItem(id, null)
              .setResultCallback(r -> onRemoveTrackResult(index, result, r));
    } else {
      try {
        AudioService.getInstance().removeTrack(index);
        result.success(true);
      } catch (RemoteException e) {
        result.error("remote error", null, null);
        logError("onMethodCall core service not runnig yet");
      }
    }
  }

  /**
   * The receiver's current item is turned into its queue index, and that index is read from the
   * mirror. Example: current item id 18 at queue index 1 gives playlist.get(1). An index of -1, or
   * one past the mirror's end, gives a null id and payload, and the stream type ondemand. The
   * stream duration fills both the duration and the pre-buffered position.
   */
  private PlayerState createPlayerState() {
    if (remoteMediaClient == null) return null;

    long pos = remoteMediaClient.getApproximateStreamPosition();
    MediaQueueItem mi = remoteMediaClient.getCurrentItem();

    int currentId = mi != null ? remoteMediaClient.getMediaQueue().indexOfItemWithId(mi.getItemId()): -1;

    AudioLog.debug("CHROMECAST createPlayerState currentId:%d", currentId);

    Track t = playlist != null && playlist.size() > currentId && currentId >= 0 ?
            playlist.get(currentId) : null;

    PlayerState playerState = new PlayerState()
            .setState(castStateName())
            .setCurrentTrackId(t == null ? null : t.id)
            .setPosition(pos)
            .setPayload(t == null ? null : t.payload)
            .setStreamType(t == null ? Track.StreamType.ondemand : t.streamType)
            .setDuration(remoteMediaClient.getStreamDuration())
            .setPreBufferedPosition(remoteMediaClient.getStreamDuration());
    return playerState;
  }

  /**
   * Unlike replyPlayerState, the state is sent as an onChangePlayerState event and the reply is
   * only true. The local path asks the service to push its state the same way.
   */
  private void requestPlayerState(MethodChannel.Result result) {
    if (remoteMediaClient != null) {
      PlayerState ps = createPlayerState();
      if (ps == null) {
        result.error("", null, null);
      } else {
        channel.invokeMethod("onChangePlayerState", ps.toMap());
        result.success(true);
      }
    } else {
      try {
        AudioService.getInstance().sendPlayerState();
        result.success(true);
      } catch (RemoteException e) {
        logErrorWithCause("err", e);
        result.error("error", "remote error", null);
      }
    }
  }

  /**
   * Looks for the first mirror entry whose id equals the current track id. Returns null when not
   * casting or when nothing matches.
   */
  private Track currentTrack() {
    PlayerState ps = createPlayerState();
    if (ps == null) return null;

    Track track = null;
    if (playlist != null) {
      for (Track t : playlist) {
        if (t.id.equals(ps.currentTrackId)) {
          track = t;
          break;
        }
      }
    }
    return track;
  }

  /**
   * The cast reply is a boolean, false when the receiver returns a status, rather than an error.
   * The local path replies true once seekTo returns.
   */
  private void seek(int positionMs, MethodChannel.Result result) {
    if (remoteMediaClient != null) {
      MediaSeekOptions options = new MediaSeekOptions.Builder().setPosition(positionMs).build();

      remoteMediaClient.seek(options).setResultCallback(r -> {
        result.success(r.getStatus() == null);
      });
    } else {
      try {
        AudioService.getInstance().seekTo(positionMs);
        result.success(true);
      } catch (RemoteException e) {
        result.error("remote error", null, null);
        logError("onMethodCall core service not runnig yet");
      }
    }
  }

  /**
   * Requires a non-null client. It checks playing, then paused, then buffering, so the first match
   * wins; any other receiver state gives "?".
   */
  private String castStateName() {
    if (remoteMediaClient.isPlaying()) {
      return "playing";
    }
    if (remoteMediaClient.isPaused()) {
      return "paused";
    }

    if (remoteMediaClient.isBuffering()) {
      return "buffering";
    }

    return "?";
  }

  /**
   * Sends {"type": command, "track": map} to Dart; the "track" key is left out when track is null.
   */
  private void sendCommand(String command, Track track)
  {
    Map<String, Object> args = new HashMap<>();
    args.put("type", command);
    if (track != null) {
      args.put("track", track.toMap());
    }
    channel.invokeMethod("onCommand", args);
  }

  /**
   * In cast mode the reply is true whatever the receiver returns; only the local path can reply
   * "remote error".
   */
  private void setPlaybackSpeed(final double speed, final MethodChannel.Result result) {
    RemoteMediaClient client = remoteMediaClient;
    if (client != null) {
      client.setPlaybackRate(speed).setResultCallback(r -> {
        result.success(true);
      });
    } else {
      try {
        AudioService.getInstance().setSpeed(speed);
        result.success(true);
      } catch (RemoteException e) {
        result.error("remote error", null, null);
        logError("onMethodCall core service not runnig yet");
      }
    }
  }

  /**
   * The local mirror is replaced before the load completes. Autoplay is off, so the receiver waits
   * for play, at positionMs. A null currentIdx is passed to the service as -1.
   */
  private void setTracks(final List<Track> tracks, final Integer currentIdx, final Integer positionMs, final MethodChannel.Result result) {
    if (remoteMediaClient != null) {
      List<MediaQueueItem> castItems = new ArrayList<>(tracks.size());
      for (Track t: tracks) {
        castItems.add(convertToCastTrack(t));
      }

      playlist = new ArrayList<>(tracks);

      // setStartIndex takes an int, so a null currentIdx would throw when unboxed here; both
      // callers in onMethodCall pass a value.
      MediaQueueData queue = new MediaQueueData.Builder()
              .setItems(castItems)
              .setStartIndex(currentIdx)
              .build();

      MediaLoadRequestData options = new MediaLoadRequestData.Builder()
              .setQueueData(queue)
              .setCurrentTime(positionMs)
              .setAutoplay(false)
              .build();

      remoteMediaClient.load(options)
              .setResultCallback(r -> onSetTracksResult(result, r));
    } else {
      try {
        AudioService.getInstance().setTracks(tracks, currentIdx == null ? -1 : currentIdx, positionMs);
        result.success(true);
      } catch (RemoteException e) {
        result.error("remote error", null, null);
        logError("onMethodCall core service not runnig yet");
      }
    }
  }

  /**
   * Clears the positions stored by the previous run, then replaces any existing timer, so only one
   * timer ticks at a time. The first tick comes after 2000 ms, and later ticks every 2000 ms.
   */
  private void startBackgroundCollecting()
  {
    AudioLog.debug("startBackgroundCollectingData");
    collecting = true;
    preferences.edit().clear().apply();
    if (collectTimer != null) {
      collectTimer.cancel();
    }

    collectTimer= new Timer();
    collectTimer.schedule(new TimerTask() {
      public void run() {
        if (collecting) {
          collectHandler.sendEmptyMessage(0);
        } else {
          cancel();
        }
      }
    }, 2000, 2000);
    AudioLog.debug("startBackgroundCollectingData " + collectTimer + " " + collectHandler);
  }

  /**
   * In cast mode the mirror is cleared and Dart is told at once, without waiting for the receiver;
   * the reply comes in onStopResult. Local stop passes false to the service, while the cast
   * connect path passes true.
   */
  private void stop(final MethodChannel.Result result) {
    RemoteMediaClient client = remoteMediaClient;
    if (client != null) {
      client.stop().setResultCallback(r -> onStopResult(result, r));
      playlist.clear();
      notifyPlaylistChanged();
    } else {
      try {
        AudioService.getInstance().stopPlayback(false);
        result.success(true);
      } catch (RemoteException e) {
        result.error("remote error", null, null);
        logError("onMethodCall core service not runnig yet");
      }
    }
  }

  /**
   * Both listeners are stored in fields so that onDetachedFromEngine can remove the same
   * instances.
   */
  void initCast()
  {
    castContext = CastContext.getSharedInstance(context);
    castContext.addCastStateListener(castStateListener = this::onCastStateChanged);
    castContext.getSessionManager().addSessionManagerListener(sessionListener = new SessionManagerListener<Session>() {
      @Override
      public void onSessionStarted(Session session, String sessionId) {
        AudioLog.debug("CHROMECAST onSessionStarted %s", sessionId);

      }

      @Override
      public void onSessionSuspended(Session session, int reason) {
        // Captures the state name at suspension so that onSessionResumed can decide whether to
        // resume.
        lastState = castStateName();
        AudioLog.debug("CHROMECAST onSessionSuspended %d %s", reason, castStateName());
      }

      @Override
      public void onSessionResuming(Session session, String sessionId) {
        AudioLog.debug("CHROMECAST onSessionResuming %s", sessionId);
      }

      @Override
      public void onSessionStartFailed(Session session, int error) {
        AudioLog.debug("CHROMECAST onSessionStartFailed %d", error);

      }

      @Override
      public void onSessionEnded(Session session, int error) {
        AudioLog.debug("CHROMECAST onSessionEnded %d", error);
      }

      @Override
      public void onSessionResumed(Session session, boolean wasSuspended) {
        AudioLog.debug("CHROMECAST onSessionResumed %b", wasSuspended);
        // Resumes only if the receiver was playing, and always at speed 1.0. The null result is
        // handled by the null checks in onPlayResult.
        if ("playing".equals(lastState)) {
          play(1.0, null);
        }
      }

      @Override
      public void onSessionResumeFailed(Session session, int error) {
        AudioLog.debug("CHROMECAST onSessionResumeFailed %d", error);
      }

      @Override
      public void onSessionStarting(Session session) {
        AudioLog.debug("onSessionStarting");
      }

      @Override
      public void onSessionEnding(Session session) {
        AudioLog.debug("CHROMECAST onSessionEnding");
      }
    });
  }

  /**
   * Cast setup comes first, then the service is started and given this plugin as its listener. A
   * failure to set the listener is only logged, because onMethodCall sets it again on every call.
   */
  void initializePlugin()
  {
    logFormatted("initPlugin");
    initCast();

    serviceIntent = new Intent(context, AudioService.class);
    startAudioService();
    try {
      AudioService.getInstance().setListener(this);
    } catch (RemoteException e) {
      Log.e(TAG, "", e);
    }
  }

  /**
   * Called by the service in local mode; each Track is sent to Dart as its map form.
   */
  public void onPlaylistChanged(ArrayList<Track> list) {
    ArrayList<Map<String, Object>> jsonTracks = new ArrayList<>();
    for (Track t: list) {
      jsonTracks.add(t.toMap());
    }

    channel.invokeMethod("onChangePlaylist", jsonTracks);
    logFormatted("Receive playlistChange " + list);
  }

  public void onCommand(String name, Track track) {
    logFormatted("Receive command " + name);
    sendCommand(name, track);
  }

  public void onPlayerStateChanged(PlayerState playerState) {
    logFormatted("onChangePlayerState %s", playerState.toMap());
    channel.invokeMethod("onChangePlayerState", playerState.toMap());
  }

  public void onSleepModeChanged(final SleepingMode mode) {
    channel.invokeMethod("onChangeSleepMode",  mode == null ? null : mode.toMap());
  }

  /**
   * A null track gives a null track id in the error sent to Dart.
   */
  void emitError(Track track, String error, int code) {
    onError(new PlayerError(track == null ? null : track.id, error, code));
  }

  public void onError(PlayerError error) {
    logFormatted("Receive error " + error);
    channel.invokeMethod("onError", error.toMap());
  }

  @Override
  public void onDetachedFromActivityForConfigChanges() {

  }

  @Override
  public void onMethodCall(MethodCall call, MethodChannel.Result result) {
    try {
      AudioService.getInstance().setListener(this);
      AudioService.getInstance().applyInitParams(config);
    } catch (RemoteException e) {

      Log.e(TAG, "onMethodCall core service not runnig yet. Method: " + call.method);
    }

    logFormatted("call " + call.method + " " + call.arguments + " instance:" + AudioService.isNotRunning());

    Integer idx;
    final int positionMs;
    double speed;
    final List<Track> tracks;
    List<Object> trackArgs;
    Object arg;

    switch (call.method) {
      case "requestPlayerState":
        requestPlayerState(result);
        break;
      case "getPlayerState":
        replyPlayerState(result);
        break;
      case "init":
        // Replaces the static config, gives it to AudioLog, and registers the noisy receiver if
        // the new options ask for it.
        config = PlayerConfig.fromMap(call.arguments);

        AudioLog.state = config;

        registerNoisyReceiver();

        try {
          AudioService.getInstance().applyInitParams(config);
          result.success(true);
        } catch (RemoteException e) {

          Log.e(TAG, "onMethodCall core service not runnig yet");
          result.error("remote error", null, null);
          return;
        }

        break;
      case "play":
        startAudioService();
        play((Double)call.arguments, result);
        break;
      case "closeChromecast":
        // The client is cleared before the session ends, so later commands take the local path at
        // once. endCurrentSession(false) ends the session without asking the receiver to stop
        // casting.
        if (remoteMediaClient != null) {
          remoteMediaClient = null;
          castContext.getSessionManager().endCurrentSession(false);
        }
        result.success(true);
        break;
      case "openChromecast":
        // Needs a non-null activity, which is set only between onAttachedToActivity and
        // onDetachedFromActivity.
        MediaRouteChooserDialog dialog = new MediaRouteChooserDialog(activity, Themes.castDialog);


        MediaRouteSelector selector = new MediaRouteSelector.Builder()
                .addControlCategory("android.media.intent.category.REMOTE_PLAYBACK")
                .addControlCategory("android.media.intent.category.LIVE_AUDIO")
                .build();

        dialog.setRouteSelector(selector);
        dialog.show();
        result.success(true);
        break;
      case "getChromecastState":
        logFormatted("CHROMECAST %s %d", call.method, castContext.getCastState());

        // Adopts the client of a session that already exists. If the mirror is empty, it is
        // rebuilt from the customData of the receiver's queue. Items that are not cached or cannot
        // be read are skipped, so the mirror can end up shorter than the queue.
        CastSession session = castContext.getSessionManager().getCurrentCastSession();
        if (session != null) {
          remoteMediaClient = session.getRemoteMediaClient();
          if (remoteMediaClient != null) {
            if (playlist == null || playlist.isEmpty()) {
              playlist = new ArrayList<>();
              for (int i = 0; i< remoteMediaClient.getMediaQueue().getItemCount(); i++) {
                MediaQueueItem ti = remoteMediaClient.getMediaQueue().getItemAtIndex(i, true);
                Track t = convertFromCastTrack(ti);
                if (t != null) {
                  logFormatted("CHROMECAST %s json %s", call.method, ti.getMedia().getCustomData());
                  logFormatted("CHROMECAST %s %s", call.method, t);
                  playlist.add(t);
                }
              }
            }
          }
        }
        // Replies with the CastState int, whatever happened above.
        result.success(castContext.getCastState());
        break;
      case "pause":
        startAudioService();
        pause(result);
        break;
      case "stop":
        startAudioService();
        stop(result);
        break;
      case "next":
        startAudioService();
        next(result);
        break;
      case "prev":
        startAudioService();
        prev(result);
        break;
      case "seek":
        startAudioService();
        arg = call.arguments;
        // The Flutter codec delivers a Dart int as Integer when it fits 32 bits and as Long
        // otherwise. A Long is narrowed with intValue.
        positionMs = arg instanceof Integer ? (Integer)arg : ((Long)arg).intValue();
        seek(positionMs, result);
        break;
      case "setPlaybackSpeed":
        startAudioService();
        speed = (Double)call.arguments;
        setPlaybackSpeed(speed, result);
        break;

      case "moveTrack":
        startAudioService();
        // Expects exactly [from, to]. A third element overflows order and throws; fewer elements
        // leave the missing slots at 0.
        trackArgs = (List<Object>)call.arguments;
        final int[] order = new int[2];
        idx = 0;
        for (Object o: trackArgs) {
          order[idx++] = ((Integer) o).intValue();
        }
        moveTrack(order[0], order[1], result);
        break;

      case "setTracks":
        startAudioService();
        tracks = new ArrayList<>();
        // A missing or null "tracks", "currentIdx" or "position" falls back to an empty list, 0
        // and 0.
        trackArgs = getListArgument(call, "tracks", Collections.<Object>emptyList());
        for (Object o : trackArgs) {
          tracks.add(Track.fromMap(o));
        }
        Integer index = getIntArgument(call, "currentIdx", 0);
        positionMs = getIntArgument(call, "position", 0);
        setTracks(tracks, index, positionMs, result);
        break;

      case "setTrack":
        startAudioService();
        // The whole argument map is read as one track, and "position" is read from the same map.
        // The start index is always 0.
        tracks = Collections.singletonList(Track.fromMap(call.arguments));
        positionMs = getIntArgument(call, "position", 0);
        setTracks(tracks, 0, positionMs, result);
        break;
      case "getTracks":
        startAudioService();
        replyPlaylist(result);
        break;
      case "playFromPlaylist":
        startAudioService();
        idx = getIntArgument(call, "trackIdx", 0);
        positionMs = getIntArgument(call, "position", 0);
        playFromPlaylist(idx, positionMs, result);
        break;
      case "addTracks":
        startAudioService();
        tracks = new ArrayList<>();
        trackArgs = (List<Object>) call.arguments;
        for (Object o : trackArgs) {
          tracks.add(Track.fromMap(o));
        }

        addTracks(tracks, result);
        break;
      case "removeTrack":
        startAudioService();
        idx = (Integer)call.arguments;
        removeTrack(idx, result);
        break;
      case "updateTrackMetadata":
        // Does not start the service first. A missing "track" passes null to Track.fromMap.
        final Track track = Track.fromMap(getArgument(call, "track"));
        updateTrackMetadata(track, result);
        break;
      case "getEqualiser":
        startAudioService();
        try {
          result.success(AudioService.getInstance().getEqualizerState().toMap());
        } catch (RemoteException e) {
          Log.e(TAG, "onMethodCall core service not runnig yet");
          result.error("remote error", null, null);
          return;
        }
        break;
      case "setEqualiser":
        startAudioService();
        try {
          // Replies with the state the service returns after applying the settings, not with the
          // settings sent.
          result.success(AudioService.getInstance().applyEqualizerState(EqualizerSettings.fromMap(call.arguments)).toMap());
        } catch (RemoteException e) {
          Log.e(TAG, "onMethodCall core service not runnig yet");
          result.error("remote error", null, null);
          return;
        }
        break;
      case "setSleepingMode":
        startAudioService();
        try {
          // Null arguments clear the sleep settings.
          if (call.arguments != null) {
            AudioService.getInstance().setSleepSettings(SleepingMode.fromMap(call.arguments));
          } else {
            AudioService.getInstance().setSleepSettings(null);
          }
          result.success(true);
        } catch (RemoteException e) {
          result.error("remote error", null, null);
          Log.e(TAG, "onMethodCall core service not runnig yet");
          return;
        }
        break;
      case "getSleepingMode":
        startAudioService();
          try {
            SleepingMode mode =  AudioService.getInstance().getSleepSettings();
            result.success(mode == null ? null : mode.toMap());
          } catch (RemoteException e) {
            result.error("remote error", null, null);
            Log.e(TAG, "onMethodCall core service not runnig yet");
          }
        break;
      case "release":
        result.success(true);
        break;
      case "setAuthorization":
        // A missing or null "token" passes null to the service.
        try {
          AudioService.getInstance().setAuthToken(getStringArgument(call, "token", null));
          result.success(true);
        } catch (RemoteException e) {
          Log.e(TAG, "onMethodCall core service not runnig yet");
          result.error("remote error", null, null);
        }
        break;
      case "getBackgroundData":
        // Replies {"listened": {trackId: position}} from the values collectBackgroundData stored
        // while no engine was attached.
        HashMap<String, Object> data = new HashMap<>();

        Map<String, Long> listen = new HashMap<>();
        for (String k: preferences.getAll().keySet()) {
          listen.put(k, preferences.getLong(k, 0));
        }
        data.put("listened", listen);
        result.success(data);
        break;
      default:
        result.notImplemented();
        break;
    }
  }

  /**
   * Collection runs only while no engine is attached. Attaching stops it; onDetachedFromEngine
   * starts it again. The stored values survive until the next start clears them. The cast
   * listeners added on attach are removed on detach.
   */
  @Override
  public void onAttachedToEngine(FlutterPlugin.FlutterPluginBinding binding) {
    this.context = binding.getApplicationContext();
    // Get the shared preferences.
    preferences = context.getSharedPreferences("background_data", Context.MODE_PRIVATE);

    logFormatted("onAttachedToEngine");

    // The channel must exist before initializePlugin, because the cast state listener added there
    // calls channel.invokeMethod.
    setupChannel(binding.getBinaryMessenger(), this);
    initializePlugin();

    stopBackgroundCollecting();
  }

  @Override
  public void onDetachedFromEngine(FlutterPlugin.FlutterPluginBinding binding) {
    AudioLog.debug("onDetachedFromEngine");
    castContext.removeCastStateListener(castStateListener);
    castContext.getSessionManager().removeSessionManagerListener(sessionListener);
    startBackgroundCollecting();
  }

  @Override
  public void onAttachedToActivity(ActivityPluginBinding binding) {
    AudioLog.debug("onAttachedToActivity");
    activity = binding.getActivity();

    registerNoisyReceiver();
  }

  @Override
  public void onDetachedFromActivity() {
    AudioLog.debug("onDetachedFromActivity");
    // The receiver is unregistered only if it was registered. Clearing activity makes a later
    // openChromecast run without an activity.
    unregisterNoisyReceiver();

    activity = null;
  }

  @Override
  public void onReattachedToActivityForConfigChanges(ActivityPluginBinding binding) {

  }

  @SuppressWarnings("unchecked")
  List<Object> getListArgument(MethodCall call, String key, List<Object> def) {
    if (call.hasArgument(key) && call.argument(key) != null) {
      return call.argument(key);
    } else {
      return def;
    }
  }

  /**
   * The value is unboxed from Integer, so it must fit 32 bits; a Long from the codec would throw
   * ClassCastException here.
   */
  int getIntArgument(MethodCall call, String key, int def) {
    if (call.hasArgument(key) && call.argument(key) != null) {
      return call.argument(key);
    } else {
      return def;
    }
  }

  /**
   * Unlike the other helpers, this one has no default and returns null for a missing key.
   */
  Object getArgument(MethodCall call, String key) {
    return call.hasArgument(key) ? call.argument(key) : null;
  }

  /**
   * Returns def when the key is missing or null; a value that is not a String throws
   * ClassCastException.
   */
  String getStringArgument(MethodCall call, String key, String def) {
    if (call.hasArgument(key) && call.argument(key) != null) {
      return call.argument(key);
    } else {
      return def;
    }
  }


}
