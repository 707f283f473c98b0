package support;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Build;

/**
 * Builds a Notification from the fields and settings given: the small icon, time and ticker text
 * go straight into {@link #notification}, the rest into Notification.Builder at {@link #build()}.
 */
public class NotificationBuilder {
    /** The longest text a notification keeps; longer text is cut to this many characters. */
    private static final int MAX_CHARSEQUENCE_LENGTH = 5 * 1024;

    public final Notification notification = new Notification();
    public CharSequence contentTitle;
    public CharSequence contentText;
    public PendingIntent contentIntent;
    private final Context context;
    private final String channelId;
    private Bitmap largeIcon;
    private ExpandedTextStyle style;
    private int defaults;
    private int lightArgb, lightOnMs, lightOffMs;
    private boolean autoCancel;

    public NotificationBuilder(Context context, String channelId) {
        this.context = context;
        this.channelId = channelId;
    }

    public static CharSequence limitCharSequenceLength(CharSequence cs) {
        if (cs != null && cs.length() > MAX_CHARSEQUENCE_LENGTH) {
            return cs.subSequence(0, MAX_CHARSEQUENCE_LENGTH);
        }
        return cs;
    }

    public void setLargeIcon(Bitmap icon) { largeIcon = icon; }
    public void setStyle(ExpandedTextStyle style) { this.style = style; }
    public void setDefaults(int defaults) { this.defaults = defaults; }
    public void setAutoCancel(boolean autoCancel) { this.autoCancel = autoCancel; }

    public void setLights(int argb, int onMs, int offMs) {
        lightArgb = argb;
        lightOnMs = onMs;
        lightOffMs = offMs;
    }

    public Notification build() {
        Notification.Builder builder = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                ? new Notification.Builder(context, channelId) : new Notification.Builder(context);
        builder.setSmallIcon(notification.icon)
                .setWhen(notification.when)
                .setTicker(notification.tickerText)
                .setContentTitle(contentTitle)
                .setContentText(contentText)
                .setContentIntent(contentIntent)
                .setLargeIcon(largeIcon)
                .setDefaults(defaults)
                .setLights(lightArgb, lightOnMs, lightOffMs)
                .setAutoCancel(autoCancel);
        if (style != null) {
            builder.setStyle(new Notification.BigTextStyle().bigText(style.bigText));
        }
        return builder.build();
    }
}
