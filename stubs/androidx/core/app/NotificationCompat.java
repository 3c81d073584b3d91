// Stand-in for the core library's notification builder: hands on to android.app.Notification.Builder.
package androidx.core.app;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;

public class NotificationCompat {
    public static final String CATEGORY_TRANSPORT = Notification.CATEGORY_TRANSPORT;

    public static class Builder {
        private final Notification.Builder builder;

        public Builder(Context context, String channelId) {
            builder = new Notification.Builder(context, channelId);
        }

        /** Small icon. */
        public Builder setSmallIcon(int icon) {
            builder.setSmallIcon(icon);
            return this;
        }

        /** Title. */
        public Builder setContentTitle(CharSequence title) {
            builder.setContentTitle(title);
            return this;
        }

        /** Text. */
        public Builder setContentText(CharSequence text) {
            builder.setContentText(text);
            return this;
        }

        public Builder setLargeIcon(Bitmap icon) {
            builder.setLargeIcon(icon);
            return this;
        }

        public Builder setStyle(Notification.Style style) {
            builder.setStyle(style);
            return this;
        }

        /** Priority. */
        public Builder setPriority(int priority) {
            builder.setPriority(priority);
            return this;
        }

        public Builder setSound(Uri sound) {
            builder.setSound(sound);
            return this;
        }

        /** Show the time. */
        public Builder setShowWhen(boolean show) {
            builder.setShowWhen(show);
            return this;
        }

        /** Defaults (sound, vibrate, lights flags). */
        public Builder setDefaults(int defaults) {
            builder.setDefaults(defaults);
            return this;
        }

        public Builder setVibrate(long[] pattern) {
            builder.setVibrate(pattern);
            return this;
        }

        /** Alert only once. */
        public Builder setOnlyAlertOnce(boolean onlyOnce) {
            builder.setOnlyAlertOnce(onlyOnce);
            return this;
        }

        /** Category. */
        public Builder setCategory(String category) {
            builder.setCategory(category);
            return this;
        }

        /** Color. */
        public Builder setColor(int color) {
            builder.setColor(color);
            return this;
        }

        /** Content intent. */
        public Builder setContentIntent(PendingIntent intent) {
            builder.setContentIntent(intent);
            return this;
        }

        /** Delete intent. */
        public Builder setDeleteIntent(PendingIntent intent) {
            builder.setDeleteIntent(intent);
            return this;
        }

        /** Adds an action. */
        public Builder addAction(Action action) {
            builder.addAction(action.action);
            return this;
        }

        /** Builds the notification. */
        public Notification build() {
            return builder.build();
        }
    }

    public static class Action {
        private final Notification.Action action;

        Action(Notification.Action action) {
            this.action = action;
        }

        public static class Builder {
            private final Notification.Action.Builder builder;

            public Builder(int icon, CharSequence title, PendingIntent intent) {
                builder = new Notification.Action.Builder(icon, title, intent);
            }

            public Action build() {
                return new Action(builder.build());
            }
        }
    }
}
