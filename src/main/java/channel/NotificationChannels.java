package channel;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.graphics.Color;

/**
 * The app's notification channels: "default" for pushes from the notification hub and "local" for
 * local notifications; the ids match the channel ids that their notifications are built with.
 */
public final class NotificationChannels {
    public static NotificationChannel push() {
        return new NotificationChannel("default", "Push notifications", NotificationManager.IMPORTANCE_DEFAULT);
    }

    public static NotificationChannel local() {
        return new NotificationChannel("local", "Local notifications", NotificationManager.IMPORTANCE_DEFAULT);
    }

    /** The settings that the notifications ask for: sound (the channel's default) and blue lights. */
    public static void applySettings(NotificationChannel channel) {
        channel.enableLights(true);
        channel.setLightColor(Color.BLUE);
    }
}
