/*
 * Describes one playable item: id, name, url, radio channel, cover url, stream type, a payload
 * string, artist and track name. fromMap builds it from the map form, with StreamType.parse
 * turning the stream type value into an enum. toMap writes the enum's name back, and writeToParcel
 * with the Parcel constructor moves the item across Parcels using the enum ordinal.
 * ValueConverter.createPlayerState reads the current track's id, payload and streamType directly
 * from these package-private fields.
 */
package com.jalvivio.audio_player_plugin;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.HashMap;
import java.util.Map;

public class Track implements Parcelable, MapSerializable {
    public final static Creator<Track> CREATOR = new Creator<Track>() {
        @Override
        public Track createFromParcel(Parcel in) {
            return new Track(in);
        }

        @Override
        public Track[] newArray(int size) {
            return new Track[size];
        }
    };
    String id;
    String name;
    String url;
    String radioChannel;
    String coverUrl;
    StreamType streamType;
    String payload;
    String artist;
    String trackName;

    public Track() {
    }

    /**
     * Must mirror writeToParcel order: five strings, the streamType ordinal (-1 for null), then
     * payload, artist and trackName.
     */
    protected Track(Parcel in) {
        id = in.readString();
        name = in.readString();
        url = in.readString();
        radioChannel = in.readString();
        coverUrl = in.readString();

        int tmpStreamType = in.readInt();
        // -1 restores null; any other value indexes values(), so 2 gives timeshift.
        streamType = tmpStreamType == -1 ? null : StreamType.values()[tmpStreamType];
        payload = in.readString();
        artist = in.readString();
        trackName = in.readString();
    }

    /**
     * Every absent string key becomes null, but streamType is never null on this path because
     * parse falls back to ondemand. For example {"id": "a", "streamType": "live"} gives id a,
     * stream type live and all other strings null.
     */
    static Track fromMap(Object obj) {
        Map<?, ?> map = ValueConverter.asMap(obj);
        return new Track()
                .setId(ValueConverter.asString(map.get("id")))
                .setName(ValueConverter.asString(map.get("name")))
                .setUrl(ValueConverter.asString(map.get("url")))
                .setStreamType(StreamType.parse(map.get("streamType")))
                .setPayload(ValueConverter.asString(map.get("payload")))
                .setRadioChannel(ValueConverter.asString(map.get("radioChannel")))
                .setCoverUrl(ValueConverter.asString(map.get("coverUrl")))
                .setTrackName(ValueConverter.asString(map.get("trackName")))
                .setArtist(ValueConverter.asString(map.get("artist")));
    }

    /**
     * streamType.name() needs a non-null streamType: a Track from fromMap always has one, while
     * the Parcel constructor restores null from -1 and setStreamType accepts null.
     */
    @Override
    public Map<String, Object> toMap() {
        Map<String, Object> map = new HashMap<>();
        map.put("id", id);
        map.put("name", name);
        map.put("url", url);
        map.put("radioChannel", radioChannel);
        map.put("coverUrl", coverUrl);
        map.put("streamType", streamType.name());
        map.put("payload", payload);
        map.put("artist", artist);
        map.put("trackName", trackName);
        return map;
    }

    public Track setArtist(String artist) {
        this.artist = artist;
        return this;
    }

    public Track setCoverUrl(String coverUrl) {
        this.coverUrl = coverUrl;
        return this;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public Track setId(String id) {
        this.id = id;
        return this;
    }

    public Track setName(String name) {
        this.name = name;
        return this;
    }

    public Track setPayload(String payload) {
        this.payload = payload;
        return this;
    }

    public Track setRadioChannel(String radioChannel) {
        this.radioChannel = radioChannel;
        return this;
    }

    public Track setStreamType(StreamType streamType) {
        this.streamType = streamType;
        return this;
    }

    public Track setTrackName(String trackName) {
        this.trackName = trackName;
        return this;
    }

    public Track setUrl(String url) {
        this.url = url;
        return this;
    }

    /**
     * Like toMap, this needs streamType set; payload is left out.
     */
    @Override
    public String toString() {
        return "Track{" +
                "id='" + id + '\'' +
                ", name='" + name + '\'' +
                ", url='" + url + '\'' +
                ", radioChannel='" + radioChannel + '\'' +
                ", coverUrl='" + coverUrl + '\'' +
                ", streamType=" + streamType.name() +
                ", artist=" + artist +
                ", trackName=" + trackName +
                '}';
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(id);
        dest.writeString(name);
        dest.writeString(url);
        dest.writeString(radioChannel);
        dest.writeString(coverUrl);
        // Ordinal, or -1 for null, read back by the Parcel constructor.
        dest.writeInt(streamType == null ? -1 : streamType.ordinal());
        dest.writeString(payload);
        dest.writeString(artist);
        dest.writeString(trackName);
    }

    /**
     * Constant order fixes the ordinals used in Parcels: ondemand 0, live 1, timeshift 2.
     * Reordering changes what a written ordinal means when it is read.
     */
    public enum StreamType {
        ondemand, live, timeshift;

        /**
         * Matches on obj.toString(), so any object whose text matches works; null, unknown text
         * and other casing such as "Live" all give ondemand.
         */
        static StreamType parse(Object obj) {
            if (obj == null) {
                return ondemand;
            }
            switch (obj.toString()) {
                case "ondemand":
                    return ondemand;
                case "timeshift":
                    return timeshift;
                case "live":
                    return live;
            }
            return ondemand;
        }
    }
}
