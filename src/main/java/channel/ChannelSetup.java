package channel;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.graphics.Color;

/** Hands NotificationChannels the Android side of the app's notification channels. */
public class ChannelSetup {
    public static void prepare() {
        NotificationChannels.make = (id, name) -> new NotificationChannel(id, name, NotificationManager.IMPORTANCE_DEFAULT);
        // The settings that the notifications ask for: sound (the channel's default) and blue lights.
        NotificationChannels.apply = channel -> {
            ((NotificationChannel) channel).enableLights(true);
            ((NotificationChannel) channel).setLightColor(Color.BLUE);
        };
    }
}
