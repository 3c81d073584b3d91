/*
 * Static helpers for the map form and for player snapshots. The as methods cast without checks.
 * The to methods accept whichever boxed number type arrives, widen or narrow it, and return a
 * default for null, while any other type reaches a final cast and throws ClassCastException.
 * createPlayerState reads the Player and the playlist into a PlayerState and names the state
 * through getPlayerStateName.
 */
package com.jalvivio.audio_player_plugin;

import com.google.android.exoplayer2.Player;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class ValueConverter {

    /**
     * Unchecked cast: null passes through, and a non-map throws ClassCastException.
     */
    public static Map<?, ?> asMap(Object obj) {
        return (Map<?, ?>) obj;
    }

    public static List<Map<?, ?>> asMapList(Object obj) {
        return (List<Map<?, ?>>) obj;
    }

    public static String asString(Object obj) {
        return (String) obj;
    }

    /**
     * Keeps the input order; entries must be non-null because toMap is called on each.
     */
    public static List<Map<String, Object>> toMapList(List<? extends MapSerializable> entries) {
        List<Map<String, Object>> list = new ArrayList<>();
        for (MapSerializable s : entries) {
            list.add(s.toMap());
        }
        return list;
    }

    public static PlayerState createPlayerState(
            Player player,
            List<Track> playlist,
            int currentMediaItem
    ) {
        long duration = player.getDuration();
        AudioLog.debug("createPlayerState currentId:%d %s", currentMediaItem, getPlayerStateName(player));
        // With a null playlist or an index past its end there is no current track, so id and
        // payload are null and the stream type is ondemand; for example, index 2 in a two-track
        // list.
        Track currentTrack = (playlist == null || playlist.size() <= currentMediaItem) ? null : playlist.get(currentMediaItem);
        return new PlayerState().setState(getPlayerStateName(player))
                .setCurrentTrackId(currentTrack == null ? null : currentTrack.id)
                .setDuration(duration)
                .setPayload(currentTrack == null ? null : currentTrack.payload)
                .setStreamType(currentTrack == null ?
                        Track.StreamType.ondemand :
                        currentTrack.streamType)
                .setPosition(player.getCurrentPosition())
                .setPreBufferedPosition(player.getBufferedPosition());
    }
    /**
     * State 3 splits on isPlaying; any other value, such as 1, logs and returns "?".
     */
    public static String getPlayerStateName(Player player) {
        int state = player.getPlaybackState();
        // 2: buffering, 3: ready, 4: ended
        switch (state) {
            case 4:
                return "stopped";
            case 3:
                return player.isPlaying() ? "playing" : "paused";
            case 2:
                return "buffering";
            default:
                AudioLog.debug("getPlayerState unknown state:" + state + " isready:" + player.isPlaying());
                return "?";
        }
    }
    /**
     * Null gives NaN rather than 0, so a missing band frequency reads as NaN; a Float or other
     * type throws at the final cast.
     */
    public static double toDouble(Object value) {
        if (value instanceof Integer) {
            return ((Integer) value).doubleValue();
        } else if (value instanceof Long) {
            return ((Long) value).doubleValue();
        } else if (value == null) {
            return Double.NaN;
        }
        return (Double) value;
    }

    public static boolean toBoolean(Object value) {
        return toBooleanOr(value, false);
    }

    public static boolean toBooleanOr(Object value, boolean defaultValue) {
        // A non-Boolean value throws at the cast.
        return (value != null) ? ((Boolean) value) : defaultValue;
    }

    public static int toInt(Object value) {
        return toIntOr(value, 0);
    }

    /**
     * Doubles truncate toward zero, so 2.9 gives 2 and -2.9 gives -2; Longs wrap when narrowed.
     */
    public static int toIntOr(Object value, int defaultValue) {
        if (value instanceof Double) {
            return ((Double) value).intValue();
        } else if (value instanceof Long) {
            return ((Long) value).intValue();
        } else if (value == null) {
            return defaultValue;
        }
        return (Integer) value;
    }

    public static long toLong(Object value) {
        return toLongOr(value, 0);
    }

    public static long toLongOr(Object value, long defaultValue) {
        if (value instanceof Double) {
            return ((Double) value).longValue();
        } else if (value instanceof Integer) {
            return ((Integer) value).longValue();
        } else if (value == null) {
            return defaultValue;
        }
        return (Long) value;
    }

    /**
     * Narrowing wraps: an Integer 40000 gives -25536, and a Double 1500.7 gives 1500; null gives
     * 0.
     */
    public static short toShort(Object value) {
        if (value instanceof Double) {
            return ((Double) value).shortValue();
        } else if (value instanceof Integer) {
            return ((Integer) value).shortValue();
        } else if (value instanceof Long) {
            return ((Long) value).shortValue();
        } else if (value == null) {
            return 0;
        }
        return (Short) value;
    }
}
