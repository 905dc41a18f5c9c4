// Stand-in for the support library's NotificationCompat (served here only as an AAR, which Maven
// leaves off the class path): the Builder hands on to android.app.Notification.Builder.
package android.support.v4.app;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.os.Build;

/**
 * Notification helpers.
 */
public class NotificationCompat {
    /** Channel the stand-in posts on from API 26, where a notification needs a channel. */
    private static final String CHANNEL_ID = "default";
    private static final String CHANNEL_NAME = "Notifications";

    /**
     * Builds a notification with the platform's builder; from API 26 it makes sure the default
     * channel exists and builds on it.
     */
    public static class Builder {
        private final Notification.Builder mBuilder;

        public Builder(Context context) {
            if (Build.VERSION.SDK_INT >= 26) {
                NotificationManager manager = (NotificationManager)
                        context.getSystemService(Context.NOTIFICATION_SERVICE);
                if (manager != null) {
                    // On API 26 and up this stub creates and uses a channel of its own, whereas
                    // the support library's Builder(Context) creates no channel.
                    manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                            CHANNEL_NAME, NotificationManager.IMPORTANCE_DEFAULT));
                }
                mBuilder = new Notification.Builder(context, CHANNEL_ID);
            } else {
                mBuilder = new Notification.Builder(context);
            }
        }

        public Builder setSmallIcon(int icon) {
            mBuilder.setSmallIcon(icon);
            return this;
        }

        public Builder setContentTitle(CharSequence title) {
            mBuilder.setContentTitle(title);
            return this;
        }

        public Builder setContentIntent(PendingIntent intent) {
            mBuilder.setContentIntent(intent);
            return this;
        }

        public Notification build() {
            return mBuilder.build();
        }
    }
}
