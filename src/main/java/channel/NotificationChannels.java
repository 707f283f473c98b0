package channel;

import java.util.function.BiFunction;
import java.util.function.Consumer;

/**
 * The app's notification channels: "default" for pushes from the notification hub and "local" for
 * local notifications; the ids match the channel ids that their notifications are built with.
 * ChannelSetup.prepare(), called before each use, hands it the functions that make a channel and
 * apply its settings.
 */
public final class NotificationChannels {
    /** Makes a channel from its id and name. */
    public static BiFunction<String, String, Object> make;
    /** Applies the channel settings to a channel. */
    public static Consumer<Object> apply;

    @SuppressWarnings("unchecked")
    public static <T> T push() {
        return (T) make.apply("default", "Push notifications");
    }

    @SuppressWarnings("unchecked")
    public static <T> T local() {
        return (T) make.apply("local", "Local notifications");
    }

    public static void applySettings(Object channel) {
        apply.accept(channel);
    }
}
