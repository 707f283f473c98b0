/*
 * Receives push payloads through push.PushHandler and shows the bundle's "message" as a
 * notification with a fixed title. Expanded text lets a long message be read in full. It keeps the
 * context and NotificationManager in fields and creates the push channel on Android O and later.
 * It posts under the constant NOTIFICATION_ID, so each message replaces the one before.
 */
package dalnorix;

import channel.NotificationChannels;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;

import jp.hpgames.shinomas.ShinoMas;

import support.ExpandedTextStyle;
import support.NotificationBuilder;

public class MyHandler extends push.PushHandler {
    /**
     * One id shared by all notifications from this handler, so only the latest is visible.
     */
    public final static int NOTIFICATION_ID = 1;
    public Context context;
    public NotificationManager notificationManager;

    @Override
    public void onReceive(Context context, Bundle bundle) {
        this.context = context;

        String strMessage = bundle.getString("message");

        // 通知の設定
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        PendingIntent contentIntent = PendingIntent.getActivity(context, 0, intent,
                PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_MUTABLE);
        // The large icon resource comes from spActivity, not from the bundle.
        Bitmap largeIconBitmap = BitmapFactory.decodeResource(context.getResources(), spActivity.getNotificationLargeIconResID());


        // notification channel
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            try {
                NotificationChannel channel = NotificationChannels.push();
                NotificationChannels.applySettings(channel);
                notificationManager.createNotificationChannel(channel);
            }
            catch (Exception e) {
                e.printStackTrace();
            }
        }


        // 通知の生成
        NotificationBuilder builder = new NotificationBuilder(context, "default");
        builder.notification.icon = spActivity.getNotificationIconResID();
        builder.setLargeIcon(largeIconBitmap);
        builder.contentTitle = NotificationBuilder.limitCharSequenceLength("シノマスからのお知らせ"); // 通知のタイトル
        // The same message is set as bigText for the expanded view and as contentText for the
        // collapsed view.
        ExpandedTextStyle notificationStyle = new ExpandedTextStyle();
        notificationStyle.bigText = NotificationBuilder.limitCharSequenceLength(strMessage);
        builder.setStyle(notificationStyle);
        builder.setDefaults(Notification.DEFAULT_SOUND);  // 音を鳴らす
        builder.setLights(Color.BLUE, 1000, 3000);
        builder.contentText = NotificationBuilder.limitCharSequenceLength(strMessage); // 通知の本文
        builder.contentIntent = contentIntent;

        // Unlike the channel creation above, posting is not wrapped in try/catch, so a failure
        // here propagates out of onReceive.
        notificationManager.notify(NOTIFICATION_ID, builder.build());
        Boolean foreground = ShinoMas.isForeground;
    }
}
