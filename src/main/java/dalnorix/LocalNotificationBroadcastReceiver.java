/*
 * Shows a local notification when a broadcast arrives, built from the intent's id, title, text and
 * large-icon resource extras. Tapping it opens the app's launch activity. On Android O and later
 * it first creates the channel from NotificationChannels.local(), then builds the notification
 * with NotificationBuilder under channel id "local".
 */
package dalnorix;

import channel.NotificationChannels;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Build;

import support.NotificationBuilder;

public class LocalNotificationBroadcastReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(final Context context, final Intent intent) {
		
		// The notification id also serves as the PendingIntent request code, so each id gets its
		// own PendingIntent. A later broadcast with the same id replaces both the PendingIntent
		// (FLAG_CANCEL_CURRENT) and the notification on screen.
		int notificationId = intent.getIntExtra("notification_id", 0);
		
		String title = intent.getStringExtra("notification_title");
		String message = intent.getStringExtra("notification_text");
		
		int lLargeIconResId = intent.getIntExtra("notification_res_id_large_icon", 0);
		
		NotificationManager notifyMgr = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		
		// Relies on the app having a launcher activity, since getLaunchIntentForPackage returns
		// null otherwise.
		Intent notificationIntent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		notificationIntent.addCategory(Intent.CATEGORY_LAUNCHER);
		notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);

		// FLAG_MUTABLE states the mutability explicitly, as Android 12 and later require of every
		// PendingIntent.
		PendingIntent contentIntent = PendingIntent.getActivity(context, notificationId, notificationIntent,
				PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_MUTABLE);

		if(contentIntent != null) {

			Bitmap largeIconBitmap = BitmapFactory.decodeResource(context.getResources(), lLargeIconResId);
			
			// notification channel
	        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
	            try {
	                NotificationChannel channel = NotificationChannels.local();
	                NotificationChannels.applySettings(channel);
	                notifyMgr.createNotificationChannel(channel);
	            }
	            catch (Exception e) {
	                e.printStackTrace();
	            }
	        }
			
			NotificationBuilder builder = new NotificationBuilder(context, "local");

			builder.contentIntent = contentIntent;
			
			int lNotifySmallIconResId = spActivity.getNotificationIconResID();
			builder.notification.icon = lNotifySmallIconResId; // 小アイコン設定
			
			builder.setLargeIcon(largeIconBitmap); // 大アイコン設定

			Notification notification = null;
			
			builder.notification.when = System.currentTimeMillis();

			// The title passes through limitCharSequenceLength and is used both for the ticker
			// text and for the content title.
			builder.notification.tickerText  = NotificationBuilder.limitCharSequenceLength( title ); // ステータスバー表示
			
			builder.contentTitle = NotificationBuilder.limitCharSequenceLength( title ); // 通知のタイトル
			builder.contentText = NotificationBuilder.limitCharSequenceLength(  message ); // 通知の本文
			
			builder.setDefaults( Notification.DEFAULT_SOUND ); // 音を鳴らす

			// LEDイルミ点灯
			builder.setLights( Color.BLUE, 1000, 3000); // int argb色、1秒間表示する、3秒間非表示にする

			// The notification is removed once the user taps it.
			builder.setAutoCancel(true);
			notification = builder.build();

			if (notification!=null) {
				try {
					// A failure to post is only logged, and the broadcast ends normally.
					notifyMgr.notify(notificationId, notification );
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
		
	}
	
}
