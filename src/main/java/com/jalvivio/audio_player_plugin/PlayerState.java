/*
 * Snapshot of playback: current track id, a state name, duration, position, buffered position,
 * stream type and the track's payload. ValueConverter.createPlayerState fills it from a Player and
 * the playlist through chained setters. toMap turns it into the map form, and writeToParcel with
 * the Parcel constructor moves it across Parcels. The stream type travels by enum name in maps and
 * by ordinal, -1 for null, in Parcels.
 */
package com.jalvivio.audio_player_plugin;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.HashMap;
import java.util.Map;

public class PlayerState implements Parcelable, MapSerializable {
    public final static Creator<PlayerState> CREATOR = new Creator<PlayerState>() {
        @Override
        public PlayerState createFromParcel(Parcel in) {
            return new PlayerState(in);
        }

        @Override
        public PlayerState[] newArray(int size) {
            return new PlayerState[size];
        }
    };
     /**
      * When built by createPlayerState, state holds one of getPlayerStateName's strings: stopped,
      * playing, paused, buffering or ?.
      */
     String currentTrackId;
     String state;
     long duration;
     long position;
     Track.StreamType streamType;
     long preBufferedPosition;
     String payload;

    public PlayerState() {
    }

    /**
     * Mirrors writeToParcel: one string, three longs, two strings, then the stream type ordinal
     * last; changing the order on one side only scrambles the fields.
     */
    protected PlayerState(Parcel in) {
        currentTrackId = in.readString();
        duration = in.readLong();
        position = in.readLong();
        preBufferedPosition = in.readLong();
        state = in.readString();
        payload = in.readString();

        int tmpStreamType = in.readInt();
        // The ordinal indexes Track.StreamType.values(), so 1 gives live; writer and reader depend
        // on the same constant order.
        streamType = tmpStreamType == -1 ? null : Track.StreamType.values()[tmpStreamType];
    }
    /**
     * Sends streamType by name, such as "timeshift", so streamType must be set before this runs;
     * createPlayerState sets ondemand when there is no current track.
     */
    @Override
    public Map<String,Object> toMap() {
        Map<String, Object> map = new HashMap<>();
        map.put("currentTrackId", currentTrackId);
        map.put("duration", duration);
        map.put("position", position);
        map.put("preBufferedPosition", preBufferedPosition);
        map.put("state", state);
        map.put("streamType", streamType.name());
        map.put("payload", payload);
        return map;
    }

    public String getCurrentTrackId() {
        return currentTrackId;
    }

    public PlayerState setCurrentTrackId(String currentTrackId) {
        this.currentTrackId = currentTrackId;
        return this;
    }

    public PlayerState setDuration(long duration) {
        this.duration = duration;
        return this;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public PlayerState setPayload(String payload) {
        this.payload = payload;
        return this;
    }

    public PlayerState setPosition(long position) {
        this.position = position;
        return this;
    }

    public PlayerState setPreBufferedPosition(long preBufferedPosition) {
        this.preBufferedPosition = preBufferedPosition;
        return this;
    }

    public PlayerState setState(String state) {
        this.state = state;
        return this;
    }

    public PlayerState setStreamType(Track.StreamType streamType) {
        this.streamType = streamType;
        return this;
    }

    /**
     * Also calls streamType.name(), so the same precondition holds; payload is left out.
     */
    @Override
    public String toString() {
        return "PlayerState{" +
                "currentTrackId='" + currentTrackId + '\'' +
                ", duration=" + duration +
                ", position=" + position +
                ", preBufferedPosition=" + preBufferedPosition +
                ", state='" + state + '\'' +
                ", type=" + streamType.name() +
                '}';
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(currentTrackId);
        dest.writeLong(duration);
        dest.writeLong(position);
        dest.writeLong(preBufferedPosition);
        dest.writeString(state);
        dest.writeString(payload);
        dest.writeInt(streamType == null ? -1 : streamType.ordinal());
    }

    /**
     * These equal the strings ValueConverter.getPlayerStateName returns for states 3 and 2.
     */
    public static String STATE_PLAYING = "playing";
    public static String STATE_PAUSED = "paused";
    public static String STATE_BUFFERING = "buffering";
}
