package notificationhub;

import android.os.Bundle;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the push-notification hub service (a hosted server) and its client, which can't be
 * had here. It keeps this app's registrations by hub name, one per sender id (a new one replaces
 * the old), and {@link #send} delivers a run's push to the listeners registered with that hub.
 * Access keys in the connection string are not checked.
 */
public class NotificationHub {
    /** Called with each push sent through the hub. */
    public interface Listener {
        void onPush(Bundle message);
    }

    private static final Map<String, Map<String, Listener>> hubs = new HashMap<>();
    private final String hubName;

    public NotificationHub(String hubName, String connectionString) {
        this.hubName = hubName;
    }

    public void register(String senderId, Listener listener) {
        synchronized (hubs) {
            hubs.computeIfAbsent(hubName, name -> new HashMap<>()).put(senderId, listener);
        }
    }

    /** Sends a push to every registration of the named hub; returns how many received it. */
    public static int send(String hubName, Bundle message) {
        List<Listener> listeners;
        synchronized (hubs) {
            listeners = new ArrayList<>(hubs.getOrDefault(hubName, new HashMap<>()).values());
        }
        for (Listener listener : listeners) {
            listener.onPush(message);
        }
        return listeners.size();
    }
}
