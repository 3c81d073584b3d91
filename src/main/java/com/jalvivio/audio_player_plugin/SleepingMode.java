/*
 * Holds a sleep timer, a finish time and a duration, both longs, and moves it between the map
 * form, through fromMap and toMap, and Android Parcels, through writeToParcel, the Parcel
 * constructor and CREATOR.
 */
package com.jalvivio.audio_player_plugin;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.HashMap;
import java.util.Map;

public class SleepingMode implements Parcelable, MapSerializable {

    public final static Creator<SleepingMode> CREATOR = new Creator<SleepingMode>() {
        @Override
        public SleepingMode createFromParcel(Parcel in) {
            return new SleepingMode(in);
        }

        @Override
        public SleepingMode[] newArray(int size) {
            return new SleepingMode[size];
        }
    };
    long finishTime;
    long duration;

    public SleepingMode() {
    }

    /**
     * Reads finishTime then duration, the order writeToParcel writes them.
     */
    protected SleepingMode(Parcel in) {
        finishTime = in.readLong();
        duration = in.readLong();
    }

    /**
     * Missing keys give 0. finishTime goes through toLong, but duration goes through toInt before
     * widening to long, so a Long duration of 3000000000 wraps to -1294967296, while a Double
     * 90000.0 becomes 90000.
     */
    static SleepingMode fromMap(Object obj) {
        Map<?, ?> map = ValueConverter.asMap(obj);
        return new SleepingMode()
                .setFinishTime(ValueConverter.toLong(map.get("finishTime")))
                .setDuration(ValueConverter.toInt(map.get("duration")));
    }
    @Override
    public Map<String,Object> toMap() {
        Map<String, Object> map = new HashMap<>();
        map.put("finishTime", finishTime);
        map.put("duration", duration);
        return map;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public SleepingMode setDuration(long duration) {
        this.duration = duration;
        return this;
    }

    public SleepingMode setFinishTime(long finishTime) {
        this.finishTime = finishTime;
        return this;
    }

    @Override
    public String toString() {
        return "SleepingMode{" +
                "finishTime=" + finishTime +
                ", duration=" + duration +
                '}';
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(finishTime);
        dest.writeLong(duration);
    }
}
