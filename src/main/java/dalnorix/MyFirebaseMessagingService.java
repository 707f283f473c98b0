/*
 * Turns an incoming push message that carries a notification payload into a system notification.
 * Tapping it opens the app's launch activity. Only the payload body is shown, under a fixed title.
 * Every notification uses id 0 and channel id "fb", so each new message replaces the previous one.
 */
package dalnorix;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

import support.NotificationBuilder;

public class MyFirebaseMessagingService extends FirebaseMessagingService {

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {

        // データ取り出し
        String from = remoteMessage.getFrom();
        if (remoteMessage.getData() != null) {
            Map<String, String> map = remoteMessage.getData();
            int sz = map.size();
        }

        // 通知メッセージを取り出し
        if (remoteMessage.getNotification() != null) {
            String body = remoteMessage.getNotification().getBody();

            // インテントを作成
            PackageManager packageManager = getPackageManager();
            // Relies on a launcher activity existing, because getLaunchIntentForPackage returns
            // null without one. CLEAR_TOP removes activities above an existing instance of the
            // launch activity instead of stacking a new one.
            Intent intent = packageManager.getLaunchIntentForPackage(getPackageName());
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

            // FLAG_ONE_SHOT lets the PendingIntent fire only once. FLAG_MUTABLE states the
            // mutability explicitly, as Android 12 and later require.
            PendingIntent pendingIntent = PendingIntent.getActivity(
                    this,
                    0,
                    intent,
                    PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_MUTABLE);

            // 通知領域の大アイコンビットマップ取得
            Bitmap largeIconBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.ic_notification_large);

            // 通知領域に表示するメッセージを組み立て
            NotificationBuilder notificationBuilder =
                    new NotificationBuilder(this, "fb");
            notificationBuilder.notification.icon = spActivity.getNotificationIconResID(); // 小アイコン設定
            notificationBuilder.setLargeIcon(largeIconBitmap); // 大アイコン設定
            notificationBuilder.contentTitle = NotificationBuilder.limitCharSequenceLength("FCM Message"); // 通知のタイトル
            notificationBuilder.contentText = NotificationBuilder.limitCharSequenceLength(body); // 通知の本文
            notificationBuilder.setAutoCancel(true); // タップしたら自動的に削除
            notificationBuilder.setDefaults(Notification.DEFAULT_SOUND); // 音を鳴らす
            notificationBuilder.setLights(Color.BLUE, 1000, 3000); // ピコピコさせる: int argb色、1秒間表示する、3秒間非表示にする
            notificationBuilder.contentIntent = pendingIntent; // 通知に反応したときのインテントを設定

            // 通知領域へメッセージをセット
            NotificationManager notificationManager =
                    (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            try {
                // Fixed id 0 means each message replaces the notification already shown. A failure
                // to post is only logged.
                notificationManager.notify(0, notificationBuilder.build());
            }
            catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

}
