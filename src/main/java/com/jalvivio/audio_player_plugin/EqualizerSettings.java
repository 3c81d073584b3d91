/*
 * Holds an equalizer configuration, an enabled flag, a level range as two shorts, a list of bands,
 * a list of presets and the id of the active preset, and moves it between two forms. fromMap and
 * toMap handle the map form: fromMap reads nested band and preset maps through ValueConverter and
 * each nested type's own fromMap, and toMap writes them back with ValueConverter.toMapList.
 * writeToParcel and the Parcel constructor, reached through CREATOR, handle Android Parcels and
 * nest Band and Preset as typed lists. Setters return this so fromMap can build an instance in one
 * chain.
 */
package com.jalvivio.audio_player_plugin;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class EqualizerSettings implements Parcelable, MapSerializable {
    public EqualizerSettings() {
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them: byte, two ints, two typed
     * lists, string. The shorts travel as ints and are narrowed back here, and reordering either
     * side shifts every later field.
     */
    protected EqualizerSettings(Parcel in) {
        isEnabled = in.readByte() != 0;
        maxValue = (short) in.readInt();
        minValue = (short) in.readInt();
        // createTypedArrayList rebuilds each element through Band.CREATOR, pairing with
        // writeTypedList in writeToParcel.
        bands = in.createTypedArrayList(EqualizerSettings.Band.CREATOR);
        presets = in.createTypedArrayList(EqualizerSettings.Preset.CREATOR);
        activePresetId = in.readString();
    }

    public static final Creator<EqualizerSettings> CREATOR = new Creator<EqualizerSettings>() {
        @Override
        public EqualizerSettings createFromParcel(Parcel in) {
            return new EqualizerSettings(in);
        }

        @Override
        public EqualizerSettings[] newArray(int size) {
            return new EqualizerSettings[size];
        }
    };
    /**
     * Until a setter runs, the lists are null, and toMap needs both set because
     * ValueConverter.toMapList iterates them; fromMap always sets both.
     */
    boolean isEnabled;
    short maxValue;
    short minValue;
    List<Band> bands;
    List<Preset> presets;
    String activePresetId;

    /**
     * A missing bands or presets key yields an empty list rather than null, a missing isEnabled
     * gives false, a missing maxValue or minValue gives 0 and a missing activePresetId gives null.
     * For example {"maxValue": 1500.0} yields maxValue 1500 through the Double branch of toShort,
     * plus empty band and preset lists.
     */
    static EqualizerSettings fromMap(Object obj) {
        Map<?, ?> map = ValueConverter.asMap(obj);
        List<Band> bands = new ArrayList<>();
        if (map.containsKey("bands"))
            for (Map<?, ?> e : ValueConverter.asMapList(map.get("bands"))) {
                bands.add(Band.fromMap(e));
            }
        List<Preset> presets = new ArrayList<>();
        if (map.containsKey("presets"))
            for (Map<?, ?> e : ValueConverter.asMapList(map.get("presets"))) {
                presets.add(Preset.fromMap(e));
            }
        return new EqualizerSettings()
                .setEnabled(ValueConverter.toBoolean(map.get("isEnabled")))
                .setActivePresetId(ValueConverter.asString(map.get("activePresetId")))
                .setMaxValue(ValueConverter.toShort(map.get("maxValue")))
                .setMinValue(ValueConverter.toShort(map.get("minValue")))
                .setBands(bands)
                .setPresets(presets);
    }

    /**
     * Uses the same keys fromMap reads, so fromMap(toMap()) restores each field; the shorts go in
     * as Short boxes, which toShort accepts through its final cast.
     */
    @Override
    public Map<String, Object> toMap() {
        Map<String, Object> map = new HashMap<>();
        map.put("isEnabled", isEnabled);
        map.put("maxValue", maxValue);
        map.put("minValue", minValue);
        map.put("bands", ValueConverter.toMapList(bands));
        map.put("presets", ValueConverter.toMapList(presets));
        map.put("activePresetId", activePresetId);
        return map;
    }

    public EqualizerSettings setActivePresetId(String activePresetId) {
        this.activePresetId = activePresetId;
        return this;
    }

    public EqualizerSettings setBands(List<Band> bands) {
        this.bands = bands;
        return this;
    }

    public EqualizerSettings setEnabled(boolean enabled) {
        isEnabled = enabled;
        return this;
    }

    public EqualizerSettings setMaxValue(short maxValue) {
        this.maxValue = maxValue;
        return this;
    }

    public EqualizerSettings setMinValue(short minValue) {
        this.minValue = minValue;
        return this;
    }

    public EqualizerSettings setPresets(List<Preset> presets) {
        this.presets = presets;
        return this;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // One byte, 1 or 0; the Parcel constructor treats any nonzero byte as true.
        dest.writeByte((byte) (isEnabled ? 1 : 0));
        dest.writeInt(maxValue);
        dest.writeInt(minValue);
        dest.writeTypedList(bands);
        dest.writeTypedList(presets);
        dest.writeString(activePresetId);
    }

    public static class Band implements Parcelable, MapSerializable {
        public Band() {
        }

        /**
         * Reads a double then an int, mirroring writeToParcel; the int is narrowed back to the
         * short level.
         */
        protected Band(Parcel in) {
            meanFreq = in.readDouble();
            value = (short) in.readInt();
        }

        public static final Creator<Band> CREATOR = new Creator<Band>() {
            @Override
            public Band createFromParcel(Parcel in) {
                return new Band(in);
            }

            @Override
            public Band[] newArray(int size) {
                return new Band[size];
            }
        };
        double meanFreq;
        short value;

        static Band fromMap(Object obj) {
            Map<?, ?> map = ValueConverter.asMap(obj);
            return new Band()
                    .setMeanFreq(ValueConverter.toDouble(map.get("meanFreq")))
                    .setValue(ValueConverter.toShort(map.get("value")));
        }

        @Override
        public Map<String, Object> toMap() {
            Map<String, Object> map = new HashMap<>();
            map.put("meanFreq", meanFreq);
            map.put("value", value);
            return map;
        }

        public Band setMeanFreq(double meanFreq) {
            this.meanFreq = meanFreq;
            return this;
        }

        public Band setValue(short value) {
            this.value = value;
            return this;
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeDouble(meanFreq);
            dest.writeInt(value);
        }
    }

    /**
     * A preset's display name and id; fromMap leaves either null when its key is absent.
     */
    public static class Preset implements Parcelable, MapSerializable {
        String name;
        String id;

        /**
         * Reads name then id, the order writeToParcel writes them.
         */
        protected Preset(Parcel in) {
            name = in.readString();
            id = in.readString();
        }

        public Preset() {
        }

        public static final Creator<Preset> CREATOR = new Creator<Preset>() {
            @Override
            public Preset createFromParcel(Parcel in) {
                return new Preset(in);
            }

            @Override
            public Preset[] newArray(int size) {
                return new Preset[size];
            }
        };

        static Preset fromMap(Object obj) {
            Map<?, ?> map = ValueConverter.asMap(obj);
            return new Preset()
                    .setName(ValueConverter.asString(map.get("name")))
                    .setId(ValueConverter.asString(map.get("id")));
        }

        @Override
        public Map<String, Object> toMap() {
            Map<String, Object> map = new HashMap<>();
            map.put("name", name);
            map.put("id", id);
            return map;
        }

        public Preset setId(String id) {
            this.id = id;
            return this;
        }

        public Preset setName(String name) {
            this.name = name;
            return this;
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(name);
            dest.writeString(id);
        }
    }
}
