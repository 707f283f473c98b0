/*
 * Drives the launcher activity under Robolectric and checks the notifications it posts by four
 * routes: alarms scheduled by the activity, the Firebase token handed to the native core through
 * RegistrationIntentService, Firebase messages, and pushes delivered through NotificationHub to
 * MyHandler. The helpers read the shadow notification and alarm managers of the one test
 * application, so each test starts the activity before acting. Work posted to the main thread is
 * delivered by idling the main looper after each trigger.
 */
package dalnorix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;

import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.messaging.RemoteMessage;

import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.List;

import jp.hpgames.shinomas.ShinoMas;
import nativecore.ShadowWrapJNI;
import notificationhub.NotificationHub;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowNotificationManager;
import support.NotificationBuilder;

@RunWith(RobolectricTestRunner.class)
public class NotificationTest {
  /**
   * Every system service is fetched from this application, so the shadows see what the activity
   * posted and scheduled.
   */
  private final Application app = RuntimeEnvironment.getApplication();

  /**
   * Runs create, start and resume, so whatever the activity sets up at launch happens before the
   * test acts.
   */
  private static ShinoMas start() {
    return Robolectric.buildActivity(ShinoMas.class,
        new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup().get();
  }

  private NotificationManager manager() {
    return (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
  }

  private ShadowNotificationManager notifications() {
    return shadowOf(manager());
  }

  private List<ScheduledAlarm> alarms() {
    return shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms();
  }

  /**
   * Fails on a null notification or a differing title or text; the toString calls also throw when
   * an extra is absent, which fails the test too.
   */
  private static void assertPosted(Notification n, String title, String text) {
    assertNotNull(n);
    assertEquals(title, n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
    assertEquals(text, n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
  }

  /** Runs the next start of RegistrationIntentService that was asked for, as Android would. */
  private void runRegistrationService() {
    // Started services are queued in order, and entries for other services are skipped. If none is
    // left, started becomes null and getComponent throws, failing the test.
    Intent started = shadowOf(app).getNextStartedService();
    while (!RegistrationIntentService.class.getName().equals(started.getComponent().getClassName())) {
      started = shadowOf(app).getNextStartedService();
    }
    // handleIntent runs the service's work on the test thread; the idle afterwards drains anything
    // it posted to the main looper.
    Robolectric.buildIntentService(RegistrationIntentService.class, started).create().handleIntent();
    shadowOf(Looper.getMainLooper()).idle();
  }

  @Test
  public void localNotificationsArePostedWhenTheirAlarmsFire() throws Exception {
    ShinoMas activity = start();
    long now = System.currentTimeMillis();
    // Ids 7 and 8 are kept, while 9 is scheduled and then cancelled, so only two alarms should
    // remain.
    activity.setLocalNotificationAfterSeconed(7, 2, "Soon", "In two seconds");
    activity.setLocalNotificationDate(8, "2031-05-06T07:08:09", "Dated", "On a date");
    activity.setLocalNotificationAfterSeconed(9, 2, "Cancelled", "Never shown");
    activity.cancelLocalNotification(9);

    List<ScheduledAlarm> alarms = alarms();
    assertEquals(2, alarms.size());
    // Parsed in the default time zone with the same pattern, giving the absolute time the dated
    // alarm must carry.
    long dated = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss").parse("2031-05-06T07:08:09").getTime();
    long first = alarms.get(0).getTriggerAtMs(), second = alarms.get(1).getTriggerAtMs();
    // The alarm order is not relied on: the earlier one must fall about 2000 ms after now, within
    // 1000 ms, and the later one exactly at the parsed date.
    assertEquals(2000, Math.min(first, second) - now, 1000);
    assertEquals(dated, Math.max(first, second));
    for (ScheduledAlarm alarm : alarms) {
      // Sending each PendingIntent stands for the alarm firing; the broadcast arrives once the
      // looper idles.
      alarm.operation.send();
    }
    shadowOf(Looper.getMainLooper()).idle();

    assertPosted(notifications().getNotification(7), "Soon", "In two seconds");
    Notification n = notifications().getNotification(8);
    assertPosted(n, "Dated", "On a date");
    assertEquals("local", n.getChannelId());
    assertTrue((n.flags & Notification.FLAG_AUTO_CANCEL) != 0);
    assertEquals(R.drawable.ic_small_icon, n.getSmallIcon().getResId());
    assertNotNull(n.getLargeIcon());
    assertEquals(ShinoMas.class.getName(), shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());
    assertNotNull(manager().getNotificationChannel("local"));
    // Cancelling id 9 must both drop its alarm and leave nothing posted under that id, so the
    // total stays at two.
    assertNull(notifications().getNotification(9));
    assertEquals(2, notifications().size());
  }

  @Test
  public void aFirebaseTokenReachesTheNativeCore() {
    // The registration service reads this token, and the shadow native class records what was
    // passed to it.
    FirebaseMessaging.getInstance().setToken("token-1");
    start();
    runRegistrationService();
    assertEquals("token-1", ShadowWrapJNI.registrationId);
    assertEquals("token-1", ShadowWrapJNI.notificationId);

    FirebaseMessaging.getInstance().setToken("token-2");
    // A refresh arrives through onNewToken, which must request another registration run.
    MyFirebaseInstanceIDService service = Robolectric.buildService(MyFirebaseInstanceIDService.class).create().get();
    service.onNewToken("token-2");
    runRegistrationService();
    assertEquals("token-2", ShadowWrapJNI.registrationId);

    // When the token can't be had, nothing is handed on.
    FirebaseMessaging.getInstance().setToken(null);
    // The argument to onNewToken is not what gets forwarded: with no token available,
    // registrationId stays at the last one FirebaseMessaging gave.
    service.onNewToken("token-3");
    runRegistrationService();
    assertEquals("token-2", ShadowWrapJNI.registrationId);
  }

  @Test
  public void aFirebaseMessageIsPostedOnlyWithANotificationPayload() {
    start();
    MyFirebaseMessagingService service = Robolectric.buildService(MyFirebaseMessagingService.class).create().get();
    // A data-only message, with a map and no notification body, must post nothing.
    service.onMessageReceived(new RemoteMessage("sender", Collections.singletonMap("k", "v"), null));
    assertEquals(0, notifications().size());

    service.onMessageReceived(new RemoteMessage("sender", Collections.emptyMap(), "Event starts"));
    // A message with a body is posted under id 0 with a fixed title and the body as its text.
    assertPosted(notifications().getNotification(0), "FCM Message", "Event starts");
  }

  @Test
  public void aHubPushIsPostedByMyHandler() {
    start();
    Bundle push = new Bundle();
    push.putString("message", "New stage open");
    // send returns how many handlers received the push; exactly one is expected under the hub name
    // from NotificationSettings.
    assertEquals(1, NotificationHub.send(NotificationSettings.HubName, push));

    Notification n = notifications().getNotification(MyHandler.NOTIFICATION_ID);
    assertPosted(n, "シノマスからのお知らせ", "New stage open");
    // The message is also set as big text, so a long push can be expanded in full.
    assertEquals("New stage open", n.extras.getCharSequence(Notification.EXTRA_BIG_TEXT).toString());
    assertNotNull(manager().getNotificationChannel("default"));
  }

  @Test
  public void aBadDateSchedulesNothingButDropsTheEarlierAlarm() {
    ShinoMas activity = start();
    // Both calls use id 5: the later call with an unparseable date must still cancel the first
    // alarm and schedule nothing.
    activity.setLocalNotificationAfterSeconed(5, 60, "Earlier", "Earlier");
    activity.setLocalNotificationDate(5, "2031/05/06 07:08", "Bad", "Bad");
    assertEquals(0, alarms().size());
  }

  @Test
  public void limitCharSequenceLengthCutsLongTextOnly() {
    StringBuilder text = new StringBuilder();
    // 5121 characters is one past the limit, so exactly one is cut.
    for (int i = 0; i < 5121; i++) {
      text.append('a');
    }
    assertEquals(5120, NotificationBuilder.limitCharSequenceLength(text).length());
    // Text within the limit comes back unchanged, and null stays null.
    assertEquals("short", NotificationBuilder.limitCharSequenceLength("short"));
    assertNull(NotificationBuilder.limitCharSequenceLength(null));
  }
}
