/*
 * Player settings from the "init" call, built by fromMap out of the loosely typed channel map and
 * carried between components as a Parcelable. writeToParcel emits the top-level fields, then the
 * seven notification strings, then the receiver name, and the Parcel constructor reads them back
 * in that same order into the nested objects that field initializers have already created. Fields
 * are package-private and mutable, so other classes in the package, such as the service's params
 * and the log state in the tests, read and assign them directly.
 */
package com.jalvivio.audio_player_plugin;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Map;

/**
 * The "init" settings. A default instance holds empty notificationConfig and options, so both can
 * be read before any init.
 */
public class PlayerConfig implements Parcelable {
    /**
     * Android looks up a static field with this exact name to rebuild the object; it simply
     * delegates to the Parcel constructor.
     */
    public final static Creator<PlayerConfig> CREATOR = new Creator<PlayerConfig>() {
        @Override
        public PlayerConfig createFromParcel(Parcel in) {
            return new PlayerConfig(in);
        }

        @Override
        public PlayerConfig[] newArray(int size) {
            return new PlayerConfig[size];
        }
    };
    boolean logEnabled;
    String authToken;
    long fadeInDuration;
    long fadeOutDuration;
    NotificationConfig notificationConfig = new NotificationConfig();
    Options options = new Options();

    public PlayerConfig() {
    }

    /**
     * Read order must match writeToParcel.
     */
    protected PlayerConfig(Parcel in) {
        // The boolean travels as a byte: 1 or 0 is written, and any non-zero byte reads back as
        // true.
        logEnabled = in.readByte() != 0;
        // writeString and readString carry null, so a missing authToken stays null after a round
        // trip.
        authToken = in.readString();
        fadeInDuration = in.readLong();
        fadeOutDuration = in.readLong();
        // The nested objects already exist from field initializers before this body runs, so only
        // their fields are filled.
        notificationConfig.channelName = in.readString();
        notificationConfig.smallIcon = in.readString();
        notificationConfig.playIcon = in.readString();
        notificationConfig.pauseIcon = in.readString();
        notificationConfig.prevIcon = in.readString();
        notificationConfig.nextIcon = in.readString();
        notificationConfig.contentIntentAction = in.readString();
        options.broadcastReceiver = in.readString();
    }

    /**
     * Missing keys give false, 0 and null; a missing notificationConfig or options map gives an
     * empty one.
     */
    static PlayerConfig fromMap(Object obj) {
        Map<?, ?> map = ValueConverter.asMap(obj);
        PlayerConfig config = new PlayerConfig();
        config.logEnabled = ValueConverter.toBoolean(map.get("logEnabled"));
        config.authToken = ValueConverter.asString(map.get("authToken"));
        config.fadeInDuration = ValueConverter.toLong(map.get("fadeInDuration"));
        config.fadeOutDuration = ValueConverter.toLong(map.get("fadeOutDuration"));
        // Only the seven string fields of the existing NotificationConfig are set; any key absent
        // from the supplied map leaves its field null.
        if (map.get("notificationConfig") != null) {
            Map<?, ?> n = ValueConverter.asMap(map.get("notificationConfig"));
            config.notificationConfig.channelName = ValueConverter.asString(n.get("channelName"));
            config.notificationConfig.smallIcon = ValueConverter.asString(n.get("smallIcon"));
            config.notificationConfig.playIcon = ValueConverter.asString(n.get("playIcon"));
            config.notificationConfig.pauseIcon = ValueConverter.asString(n.get("pauseIcon"));
            config.notificationConfig.prevIcon = ValueConverter.asString(n.get("prevIcon"));
            config.notificationConfig.nextIcon = ValueConverter.asString(n.get("nextIcon"));
            config.notificationConfig.contentIntentAction = ValueConverter.asString(n.get("contentIntentAction"));
        }
        // Of the options map, only broadcastReceiver is read; any other key there is ignored.
        if (map.get("options") != null) {
            config.options.broadcastReceiver = ValueConverter.asString(ValueConverter.asMap(map.get("options")).get("broadcastReceiver"));
        }
        return config;
    }

    @Override
    public int describeContents() {
        // No file descriptors are written, so no content flags are reported.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Adding a field means adding it at the same position here and in the Parcel constructor,
        // or every later value is read into the wrong field.
        dest.writeByte((byte) (logEnabled ? 1 : 0));
        dest.writeString(authToken);
        dest.writeLong(fadeInDuration);
        dest.writeLong(fadeOutDuration);
        dest.writeString(notificationConfig.channelName);
        dest.writeString(notificationConfig.smallIcon);
        dest.writeString(notificationConfig.playIcon);
        dest.writeString(notificationConfig.pauseIcon);
        dest.writeString(notificationConfig.prevIcon);
        dest.writeString(notificationConfig.nextIcon);
        dest.writeString(notificationConfig.contentIntentAction);
        dest.writeString(options.broadcastReceiver);
    }

    /**
     * Strings for the playback notification; all start null until fromMap or the Parcel
     * constructor sets them.
     */
    static class NotificationConfig {
        String channelName;
        String smallIcon;
        String playIcon;
        String pauseIcon;
        String prevIcon;
        String nextIcon;
        String contentIntentAction;
    }

    /**
     * Holder for extra options; the receiver name is its only field.
     */
    static class Options {
        String broadcastReceiver;
    }
}
