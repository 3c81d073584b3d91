/*
 * Builds, shows and cancels the media playback notification and loads its cover art.
 * createNotification takes its icons from the PlayerConfig and makes sure the channel exists. It
 * picks a layout from whether there is a track and from the device model. It then adds previous,
 * play or pause, and next buttons, whose PendingIntents send an EXTRA_CMD string to AudioService.
 * CoverLoadTask fetches covers in the background and caches them in the app cache directory.
 * showNotification and cancelNotification share one notification id.
 */
package com.jalvivio.audio_player_plugin;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.support.v4.media.session.MediaSessionCompat;

import androidx.core.app.NotificationCompat;
import androidx.media.app.NotificationCompat.MediaStyle;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

public class NotificationHelper {
    /**
     * The bitmap, or null, arrives in onPostExecute; use start rather than execute so the track
     * and context fields are set before doInBackground reads the context.
     */
    @SuppressLint("StaticFieldLeak")
    static abstract class CoverLoadTask extends AsyncTask<Track, Void, Bitmap> {

        Track track;
        Context context;

        @Override
        protected Bitmap doInBackground(Track... tracks) {
            if (tracks[0] != null && tracks[0].coverUrl != null && !tracks[0].coverUrl.equals("")) {
                return getCoverBitmap(context, tracks[0]);
            }
            return null;
        }

        public void start(Context context, Track track) {
            this.track = track;
            this.context = context;
            // With no cover to load, onPostExecute(null) runs at once on the calling thread and no
            // background work starts, so callers get the same null callback either way.
            if (track == null || track.coverUrl == null || track.coverUrl.equals("")) {
                this.onPostExecute(null);
                return;
            }
            // AsyncTask allows one execute per instance, so each cover load needs a fresh task.
            super.execute(track);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }
    }


    /**
     * Requires non-null state and notificationConfig, because later steps read them without a
     * check. Icons fall back to the system media drawables, the small icon to the play icon.
     */
    public static Notification createNotification(
        Context context,
        MediaSessionCompat.Token token,
        PlayerConfig state,
        Track currentTrack,
        Bitmap cover,
        boolean isPlaying,
        boolean isCompactView
    ) {
        int[] compactViewActions;
        int smallIconId = android.R.drawable.ic_media_play;
        int playIconId = android.R.drawable.ic_media_play;
        int pauseIconId = android.R.drawable.ic_media_pause;
        int prevIconId = android.R.drawable.ic_media_previous;
        int nextIconId = android.R.drawable.ic_media_next;
        // Runs before any builder, because from Android O on a notification is posted to a channel
        // that must already exist.
        createNotificationChannel(context, state);
        AudioLog.debug("create notification %b %s \ncontent:%s", isPlaying, currentTrack, getSubtitle(currentTrack));
        // Each configured name is looked up as a drawable; a null or unknown name keeps the system
        // icon given as the default.
        if (state != null && state.notificationConfig != null) {
            smallIconId = getDrawableId(context, state.notificationConfig.smallIcon, android.R.drawable.ic_media_play);
            playIconId = getDrawableId(context, state.notificationConfig.playIcon, android.R.drawable.ic_media_play);
            pauseIconId = getDrawableId(context, state.notificationConfig.pauseIcon, android.R.drawable.ic_media_pause);
            prevIconId = getDrawableId(context, state.notificationConfig.prevIcon, android.R.drawable.ic_media_previous);
            nextIconId = getDrawableId(context, state.notificationConfig.nextIcon, android.R.drawable.ic_media_next);
        }

        // The indices point into the actions added below. The compact view adds only the play or
        // pause button, so its sole index is 0. The full view adds previous, play or pause and
        // next, so 0, 1, 2 cover all three.
        if (isCompactView) {
            compactViewActions = new int[] {
                0
            };
        } else {
            compactViewActions = new int[] { 0, 1, 2 };
         }
        NotificationCompat.Builder builder;
        // Without a track there is no title, text, cover or MediaStyle, only the icon and alert
        // settings.
        if (currentTrack == null) {
            // In each builder the later setPriority call wins, so the priority ends at
            // PRIORITY_DEFAULT; setOnlyAlertOnce keeps rebuilds of a notification that is already
            // showing from alerting again.
            builder = new NotificationCompat.Builder(context, "AudioPlayerApp2")
                .setSmallIcon(smallIconId) // the status icon
                .setPriority(NotificationCompat.PRIORITY_LOW)
                .setSound(Uri.parse(ContentResolver.SCHEME_ANDROID_RESOURCE + "://"
                        + context.getPackageName() + "/"
                        + StyleIds.styleId
                ))
                .setShowWhen(false) // the when
                .setDefaults(NotificationCompat.DEFAULT_LIGHTS)
                .setVibrate(new long[]{ 0 })
                .setOnlyAlertOnce(true)
                .setPriority(NotificationCompat.PRIORITY_DEFAULT);


        } else if (isHuaweiDevice()) {
            // For one specific device model the notification has a title, text and cover but no
            // MediaStyle, so neither the session token nor compactViewActions is attached.
            builder = new NotificationCompat.Builder(context, "AudioPlayerApp2")
                .setSmallIcon(smallIconId) // the status icon
                .setContentTitle(getTitle(currentTrack)) // title for notification
                .setContentText(getSubtitle(currentTrack)) // message for notification
                .setLargeIcon(cover)
                .setPriority(NotificationCompat.PRIORITY_LOW)
                .setSound(Uri.parse(ContentResolver.SCHEME_ANDROID_RESOURCE + "://"
                        + context.getPackageName() + "/"
                        + StyleIds.styleId
                ))
                .setShowWhen(false) // the when
                .setDefaults(NotificationCompat.DEFAULT_LIGHTS)
                .setVibrate(new long[]{ 0 })
                .setOnlyAlertOnce(true)
                .setPriority(NotificationCompat.PRIORITY_DEFAULT);
       } else {
            AudioLog.debug("create notification %s %s", getSubtitle(currentTrack), getTitle(currentTrack));
            // Default layout: MediaStyle links the notification to the media session and uses
            // compactViewActions to pick the buttons for the collapsed view.
            builder = new NotificationCompat.Builder(context, "AudioPlayerApp2")
                    .setSmallIcon(smallIconId) // the status icon
                    .setContentTitle(getTitle(currentTrack)) // title for notification
                    .setContentText(getSubtitle(currentTrack)) // message for notification
                    .setLargeIcon(cover)
                    .setStyle(
                            new MediaStyle()
                                    .setMediaSession(token) // attach the media session
                                    .setShowActionsInCompactView(compactViewActions)
                    )
                    .setPriority(NotificationCompat.PRIORITY_LOW)
                    .setSound(Uri.parse(ContentResolver.SCHEME_ANDROID_RESOURCE + "://"
                            + context.getPackageName() + "/"
                            + StyleIds.styleId
                    ))
                    .setShowWhen(false) // the when
                    .setDefaults(NotificationCompat.DEFAULT_LIGHTS)
                    .setVibrate(new long[]{ 0 })
                    .setOnlyAlertOnce(true)
                    .setPriority(NotificationCompat.PRIORITY_DEFAULT);
        }

        if ( Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {

            builder.setColor(Color.WHITE);
        } else {
            builder.setCategory(NotificationCompat.CATEGORY_TRANSPORT);
        }

        // Tapping the notification starts an activity through an implicit Intent with the
        // configured action; if no action is set, no content intent is attached.
        if (state.notificationConfig.contentIntentAction != null) {
            builder.setContentIntent(PendingIntent.getActivity(context, 123, new Intent(state.notificationConfig.contentIntentAction), PendingIntent.FLAG_UPDATE_CURRENT));
        }

        // Dismissing the notification sends CMD_STOP to AudioService.
        builder.setDeleteIntent(createActionIntent(context, "CMD_STOP"));


        // Actions are added in the order previous, play or pause, next, which is the order
        // compactViewActions indexes; in compact view only the middle one is added, at index 0.
        if (!isCompactView) {
            builder.addAction(createAction(context, prevIconId, "Prev", "CMD_PREV"));
        }

        if (isPlaying) {
            builder.addAction(createAction(context, pauseIconId, "Pause", "CMD_PAUSE"));
        } else {
            builder.addAction(createAction(context, playIconId, "Play", "CMD_PLAY"));
        }

        if (!isCompactView) {
            builder.addAction(createAction(context, nextIconId, "Next", "CMD_NEXT"));
        }

        return builder.build();
    }

    private static void createNotificationChannel(Context context, PlayerConfig state) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager notificationManager = context.getSystemService(NotificationManager.class);
            if (notificationManager == null) {
                return;
            }
            // The channel is created only once; if it already exists, its name and settings stay
            // as they are, so a later change to channelName does not reach it.
            if (notificationManager.getNotificationChannel("AudioPlayerApp2") == null) {
                String name = state.notificationConfig.channelName;
                // Minimum importance, with vibration and lights off, keeps the channel quiet;
                // lockscreen visibility is public.
                NotificationChannel channel = new NotificationChannel("AudioPlayerApp2", name, NotificationManager.IMPORTANCE_MIN);

                channel.setDescription("AudioPlayer notification");
                channel.setShowBadge(false);
                channel.enableVibration(false);
                channel.enableLights(false);
                channel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
                notificationManager.createNotificationChannel(channel);
            }
        }
    }

    /**
     * Each command becomes a PendingIntent that starts AudioService with the command string in the
     * EXTRA_CMD extra.
     */
    static PendingIntent createActionIntent(Context context, String action) {
        Intent intent = new Intent(context, AudioService.class);
        intent.putExtra("EXTRA_CMD", action);
        // Different request ids keep the PendingIntents of different commands apart. Intents that
        // differ only in their extras would otherwise match, and FLAG_UPDATE_CURRENT would then
        // overwrite one command with another.
        int requestId = action.hashCode() & 268435455;
        AudioLog.debug("create notif btn action %s with requestId:%d", action, requestId);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

            return PendingIntent.getForegroundService(context, requestId, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        }
        return PendingIntent.getService(context, requestId, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    static NotificationCompat.Action createAction(Context context, int icon, String title, String action) {
        PendingIntent intent = createActionIntent(context, action);
        return new NotificationCompat.Action.Builder(icon, title, intent).build();
    }


    /**
     * For a live stream with an artist, such as artist "Band" and trackName "Song", the subtitle
     * is "Band : Song". In every other case it is radioChannel, which may be null.
     */
    private static String getSubtitle(Track track) {
        if (track == null) {
            return "";
        }
        if (track.streamType == Track.StreamType.live) {
            if (track.artist != null && !track.artist.equals("")) {
                return track.artist + " : " + track.trackName;
            } else {
                return track.radioChannel;
            }
        } else {
            return track.radioChannel;
        }
    }

    /**
     * A live stream's title joins the channel and the name with a space, so "Radio1" and "News"
     * give "Radio1 News". Other streams use the name alone, and a null track gives an empty
     * string.
     */
    private static String getTitle(Track track) {
        if (track == null) {
            return "";
        }
        if (track.streamType == Track.StreamType.live) {
            return track.radioChannel + " " + track.name;
        } else {
            return track.name;
        }
    }

    /**
     * Downloads the cover once into the cache, then always decodes from that file. The download
     * goes to a .part file that takes the cache name only when complete. Returns null on a bad
     * URL, an IO failure or a NullPointerException.
     */
    static Bitmap getCoverBitmap(Context context, Track track) {
        InputStream in;
        try {
            // A null track or coverUrl throws a NullPointerException here, and the catch below
            // turns it into a null result.
            File file = getCoverFile(context, track);
            // Any file already at the cover path counts as cached; its content is not checked.
            if (isCoverCached(context, track)) {
                AudioLog.debug("getCoverBitmap found in cache");
                in = new FileInputStream(file);
            } else {
                AudioLog.debug("getCoverBitmap not found in cache");
                URL url = new URL(track.coverUrl);
                HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                connection.setDoInput(true);
                connection.connect();
                in = connection.getInputStream();
                // Writing to a .part file first means an interrupted download never leaves a
                // partial file under the cache name that isCoverCached would accept.
                File part = new File(file.getPath() + ".part");
                FileOutputStream output = new FileOutputStream(part);
                try {
                    byte[] buffer = new byte[2048];
                    int size;

                    // Copies in 2048-byte chunks until read returns -1 at the end of the stream.
                    while ((size = in.read(buffer, 0, buffer.length)) >= 0) {
                        output.write(buffer, 0, size);
                    }
                } finally {
                    // The nested finally closes the network stream even if closing the output
                    // throws.
                    try {
                        output.close();
                    } finally {
                        in.close();
                    }
                }
                part.renameTo(file);
                // The fresh download is reopened from disk, so both paths share the decoding step
                // below.
                AudioLog.debug("getCoverBitmap download done");

                in = new FileInputStream(file);
            }
            try {
                // decodeStream returns null for data it cannot decode, and that null becomes the
                // cover.
                return BitmapFactory.decodeStream(in);
            } finally {
                in.close();
            }
        } catch (MalformedURLException e) {
            AudioLog.error("", e);
            return null;

        } catch (IOException | NullPointerException e) {
            AudioLog.error("", e);
            // to handle failure in the case the network is not available or something
        }
        return null;
    }

    private static File getCoverFile(Context context, Track track) {
        // The name is the URL's hashCode in hex plus .jpg, so a hashCode of -1 gives ffffffff.jpg
        // in the app cache directory.
        String coverFile = Integer.toHexString(track.coverUrl.hashCode()) + ".jpg";
        return new File(context.getCacheDir(), coverFile);
    }

    /**
     * Returns dft when resName is null (id stays -1) or names no drawable in this package.
     */
    static int getDrawableId(Context context, String resName, int dft) {
        int id = -1;
        if (resName != null) {
            id = context.getResources().getIdentifier(resName, "drawable",
                    context.getPackageName());
        }
        // getIdentifier returns 0 when the resource is not found
        if (id == -1 || id == 0) {
            id = dft;
        }
        return id;
    }

    public static void cancelNotification(Context context) {
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Uses the same id as showNotification, so it removes the notification that method posted.
        notificationManager.cancel(656);

    }

    private static boolean isCoverCached(Context context, Track track) {
        return getCoverFile(context, track).exists();
    }

    /**
     * Logs the device and the model, then matches one exact model string; every other device gets
     * the default layout.
     */
    private static boolean isHuaweiDevice() {
        AudioLog.debug("device:%s", Build.DEVICE);
        AudioLog.debug("model:%s", Build.MODEL);
        if ("HUAWEI TIT-L01".equals(Build.MODEL)) {
            return true;
        }
        return false;

    }

    static void showNotification(Context context, Notification notification) {
        AudioLog.debug("show notification");
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (notificationManager != null) {
            // Notifying with the same id replaces any notification already shown instead of adding
            // another.
            notificationManager.notify(656, notification);
        }
    }
}
