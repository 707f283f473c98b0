package notification;

import android.content.Context;

import dalnorix.MyHandler;
import dalnorix.NotificationSettings;
import notificationhub.NotificationHub;
import push.PushHandler;

/**
 * Registers the app with the notification hub named in NotificationSettings, so that each push
 * from the hub reaches MyHandler.
 */
public class NotificationHubRegistrar {
    private final Context context;
    private final String senderId;

    public NotificationHubRegistrar(Context context, String senderId) {
        this.context = context.getApplicationContext();
        this.senderId = senderId;
    }

    public void execute() {
        final PushHandler handler = new MyHandler();
        new NotificationHub(NotificationSettings.HubName, NotificationSettings.HubListenConnectionString)
                .register(senderId, message -> handler.onReceive(context, message));
    }
}
