package channel;

/** Called before the app's notification channels are made; they need nothing set up first. */
public class ChannelSetup {
    public static void prepare() {
    }
}
