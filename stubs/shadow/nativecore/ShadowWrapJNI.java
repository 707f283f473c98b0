/*
 * Robolectric runs these static methods in place of WrapJNI's natives. Values the app pushes land
 * in public static fields, and query methods answer from those fields, with 0 or "" where nothing
 * was set. Event calls go through call, which appends one space-joined line such as "onTouchDown 1
 * 20 30" to calls. called then matches a line exactly or as a prefix ending where an argument
 * starts, so "onTouchDown 1" matches but "onTouch" does not. All state is static and outlives a
 * test, so each run should call reset first. The list and maps are touched only inside methods
 * synchronized on the class.
 */
package nativecore;

import android.app.Activity;
import android.content.res.AssetManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import dalnorix.WrapJNI;

/**
 * Stand-in for the game's native core (library "dalnorix", reached through WrapJNI), which is not
 * part of this tree. It is a Robolectric shadow: it keeps what the Java side hands the core so a
 * run can read it back, and answers the core's queries from those values or plain defaults.
 */
@Implements(value = WrapJNI.class, isInAndroidSdk = false)
public class ShadowWrapJNI {
  /** Every call that carries an event, in order, as "name arg arg ...". */
  public static final List<String> calls = new ArrayList<>();
  public static final Map<Integer, String> paths = new HashMap<>();
  public static final Map<Integer, Integer> params = new HashMap<>();
  public static Activity activity;
  public static int screenWidth, screenHeight;
  public static String versionName, uuid, registrationId, notificationId;
  public static int memoryMB;
  public static int qualityLevel;
  /** Set by a run to make the core ask the app to end. */
  public static volatile int termApp;
  public static int httpStatus;
  public static int httpError;
  public static ByteArrayOutputStream httpResponse = new ByteArrayOutputStream();
  public static int httpTotalSize;
  public static int tweetResult = WrapJNI.ETweetResult.NotRunning.Value();
  public static int saveImageResult = WrapJNI.ESaveCacheImageResult.NotRunning.Value();
  public static String saveImagePath;
  public static float accX, accY, accZ;
  public static int accRotation;
  public static volatile int loops, draws, sounds;

  /** Forgets what reached the core; a shadow named in robolectric.properties is not reset by Robolectric. */
  public static synchronized void reset() {
    calls.clear();
    paths.clear();
    params.clear();
    activity = null;
    screenWidth = screenHeight = memoryMB = qualityLevel = termApp = 0;
    versionName = uuid = registrationId = notificationId = saveImagePath = null;
    httpStatus = httpError = httpTotalSize = 0;
    httpResponse = new ByteArrayOutputStream();
    tweetResult = WrapJNI.ETweetResult.NotRunning.Value();
    saveImageResult = WrapJNI.ESaveCacheImageResult.NotRunning.Value();
    accX = accY = accZ = 0;
    accRotation = loops = draws = sounds = 0;
  }

  private static synchronized void call(String name, Object... args) {
    StringBuilder line = new StringBuilder(name);
    for (Object arg : args) {
      line.append(' ').append(arg);
    }
    calls.add(line.toString());
  }

  /** Whether a call of that name, with those arguments if given, has reached the core. */
  public static synchronized boolean called(String line) {
    for (String call : calls) {
      if (call.equals(line) || call.startsWith(line + " ")) {
        return true;
      }
    }
    return false;
  }

  @Implementation
  protected static int initApp(int width, int height) {
    screenWidth = width;
    screenHeight = height;
    call("initApp", width, height);
    return 0;
  }

  @Implementation
  protected static int initAppAct(Activity act, int width, int height) {
    activity = act;
    screenWidth = width;
    screenHeight = height;
    call("initAppAct", width, height);
    return 0;
  }

  @Implementation protected static void updateAppSound() { sounds++; }
  @Implementation protected static void initFileAASM(AssetManager assetMgr) { call("initFileAASM"); }

  @Implementation
  protected static int drawApp() {
    draws++;
    return 0;
  }

  @Implementation protected static void resumeApp() { call("resumeApp"); }
  @Implementation protected static void resumeAppSound() { call("resumeAppSound"); }
  @Implementation protected static void setUUID(String value) { uuid = value; }
  @Implementation protected static void setVersionName(String value) { versionName = value; }

  @Implementation
  protected static void setAdvertisingInfo(String advertisingID, boolean limitAdvertisingTracking) {
    call("setAdvertisingInfo", advertisingID, limitAdvertisingTracking);
  }

  @Implementation
  protected static synchronized void setPushNotificationInfo(String registration, String notification) {
    registrationId = registration;
    notificationId = notification;
  }

  @Implementation protected static int IsTermApp() { return termApp; }
  @Implementation protected static void sleepApp() { call("sleepApp"); }
  @Implementation protected static void sleepAppLock() {}
  @Implementation protected static void sleepAppUnLock() {}
  @Implementation protected static void sleepAppSound() { call("sleepAppSound"); }
  @Implementation protected static void onTouchDown(int id, int x, int y) { call("onTouchDown", id, x, y); }
  @Implementation protected static void onTouchUp(int id, int x, int y) { call("onTouchUp", id, x, y); }
  @Implementation protected static void onTouchMove(int id, int x, int y) { call("onTouchMove", id, x, y); }
  @Implementation protected static void TouchInit() { call("TouchInit"); }

  @Implementation
  protected static void onFlick(int id, int x, int y, float vx, float vy) {
    call("onFlick", id, x, y, vx, vy);
  }

  @Implementation protected static void onTapSingle(int id, int x, int y) { call("onTapSingle", id, x, y); }
  @Implementation protected static void onTapDouble(int id, int x, int y) { call("onTapDouble", id, x, y); }
  @Implementation protected static void initDBG() { call("initDBG"); }
  @Implementation protected static void changeApp(int targetID, int cmd) { call("changeApp", targetID, cmd); }
  @Implementation protected static String getDBG() { return ""; }
  @Implementation protected static String getUserId() { return ""; }
  @Implementation protected static void onDown(int id, int x, int y) { call("onDown", id, x, y); }

  /** One pass of the core's main loop; it paces itself like a frame so the loop does not spin. */
  @Implementation
  protected static void loopMainTH() {
    loops++;
    try {
      Thread.sleep(5);
    } catch (InterruptedException e) {
      Thread.currentThread().interrupt();
    }
  }

  @Implementation protected static void initMainTH() { call("initMainTH"); }
  @Implementation protected static void onBack() { call("onBack"); }
  @Implementation protected static void onLowMemory() { call("onLowMemory"); }

  @Implementation
  protected static void onTweetResult(int result) {
    tweetResult = result;
    call("onTweetResult", result);
  }

  @Implementation
  protected static synchronized int getParamValueInt(int index) {
    Integer value = params.get(index);
    return value == null ? 0 : value;
  }

  @Implementation
  protected static synchronized void calcParamAdd(int addParam, int param) {
    params.put(param, getParamValueInt(param) + addParam);
  }

  @Implementation
  protected static synchronized void onResultSaveToCacheImage(int result, String cachePath) {
    saveImageResult = result;
    saveImagePath = cachePath;
  }

  @Implementation
  protected static synchronized String getPath(int pathno) {
    String path = paths.get(pathno);
    return path == null ? "" : path;
  }

  @Implementation
  protected static synchronized void setPath(String path, int pathno) {
    paths.put(pathno, path);
  }

  @Implementation protected static void setHttpStatusCode(int status) { httpStatus = status; }

  @Implementation
  protected static synchronized void cpHttpResponse(byte[] response) {
    httpResponse.write(response, 0, response.length);
    call("cpHttpResponse", response.length);
  }

  @Implementation
  protected static synchronized void cpHttpError(int error) {
    httpError = error;
    call("cpHttpError", error);
  }

  @Implementation
  protected static synchronized void cpHttpResponseSep(byte[] response, int size) {
    httpResponse.write(response, 0, response.length);
    httpTotalSize = size;
    call("cpHttpResponseSep", response.length, size);
  }

  @Implementation
  protected static void SetAccMotion(float x, float y, float z, int roc) {
    accX = x;
    accY = y;
    accZ = z;
    accRotation = roc;
    call("SetAccMotion", x, y, z, roc);
  }

  @Implementation protected static int getQualityLevel() { return qualityLevel; }
  @Implementation protected static void setSizePysicalMemoryMB(int size) { memoryMB = size; }
  @Implementation protected static void setFirstResume() { call("setFirstResume"); }
  @Implementation protected static void setPurchaseCancel() { call("setPurchaseCancel"); }
}
