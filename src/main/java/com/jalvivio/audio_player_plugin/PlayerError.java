/*
 * Carries an error report, a track id, a message and an integer code, into the map form through
 * toMap and across Android Parcels through writeToParcel, the Parcel constructor and CREATOR. Both
 * Parcel methods keep one field order: string, string, int.
 */
package com.jalvivio.audio_player_plugin;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.HashMap;
import java.util.Map;

public class PlayerError implements MapSerializable, Parcelable {

    /**
     * Reads in writeToParcel's order; swapping the two string reads would put the message into
     * currentTrackId without any error.
     */
    protected PlayerError(Parcel in) {
        currentTrackId = in.readString();
        msg = in.readString();
        code = in.readInt();
    }

    public PlayerError(String trackId, String msg, int errorCode) {
        currentTrackId = trackId;
        this.msg = msg;
        this.code = errorCode;
    }

    String currentTrackId;
    String msg;
    int code = 0;


    public static final Creator<PlayerError> CREATOR = new Creator<PlayerError>() {
        @Override
        public PlayerError createFromParcel(Parcel in) {
            return new PlayerError(in);
        }

        @Override
        public PlayerError[] newArray(int size) {
            return new PlayerError[size];
        }
    };

    @Override
    public Map<String, Object> toMap() {
        Map<String, Object> map = new HashMap<>();
        map.put("currentTrackId", currentTrackId);
        map.put("msg", msg);
        map.put("code", code);
        return map;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(currentTrackId);
        dest.writeString(msg);
        dest.writeInt(code);
    }
}
