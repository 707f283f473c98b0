/*
 * Static bridge to the native library dalnorix, which is loaded in the static initializer when the
 * class is first used. It declares native entry points for lifecycle, sleep and resume, touch and
 * gestures, sensor input, storage paths, HTTP results and result callbacks. It also defines enums
 * whose Value() integers are the codes passed across the boundary. ImageSaveTask reports through
 * onResultSaveToCacheImage, and SensorAdapter reports through SetAccMotion.
 */
package dalnorix;

import android.app.Activity;
import android.content.res.AssetManager;

public class WrapJNI
{
  static
  {
    // If the library cannot be loaded, class initialization throws UnsatisfiedLinkError and no
    // native method here can be called.
    System.loadLibrary( "dalnorix" );
  }
	//アプリ開始時の初期化。
	public static native int initApp(int width, int height);
	public static native int initAppAct(Activity act, int width, int height);
	
public static native void updateAppSound();
	//アプリ毎に実装。
public static native void initFileAASM(AssetManager assetMgr);

	//アプリ毎に実装。
public static native int drawApp();
public static native void resumeApp();
	public static native void resumeAppSound();
	public static native void setUUID( String UUID );
public static native void setVersionName( String versionName );
	public static native void setAdvertisingInfo( String advertisingID, boolean limitAdvertisingTracking );
	public static native void setPushNotificationInfo( String registrationId, String notificationId );
public static native int IsTermApp();
public static native void sleepApp();
public static native void sleepAppLock();
public static native void sleepAppUnLock();
	public static native void sleepAppSound();
	//置き換えタッチイベント。
public static native void onTouchDown( int id, int x, int y );
public static native void onTouchUp( int id, int x, int y );
public static native void onTouchMove( int id, int x, int y );
public static native void TouchInit();
public static native void onFlick( int id,  int x, int y , float vx, float vy );

//アプリ固有のイベント
public static native void onTapSingle( int id, int x, int y );
public static native void onTapDouble( int id, int x, int y );
	/**
	 * The integers are what cross to native code, so each value must stay in step with the native
	 * side's meaning; -1 marks no tweet in progress.
	 */
	public enum ETweetResult
	{
		NotRunning( -1 ),
		Running( 0 ),
		Succeeded( 1 ),
		NotTweeted( 2 ),
		AppNotInstalled( 3 ),		
		;
		
		ETweetResult( int value )
		{ m_value = value; }
		public int Value() { return m_value; }
		public final int m_value;
	}

	/**
	 * ImageSaveTask sends only Succeeded (1) with a file path or Failed (2) with an empty path.
	 */
	public enum ESaveCacheImageResult
	{
		NotRunning( -1 ),
		Running( 0 ),
		Succeeded( 1 ),
		Failed( 2 ),
		;
		
		ESaveCacheImageResult( int value )
		{ m_value = value; }
		public int Value() { return m_value; }
		public final int m_value;
	}
	
  public static native void initDBG();
  public static native void changeApp(int targetID, int cmd);
  public static native String getDBG();
  public static native String getUserId();

  public static native void onDown( int id, int x, int y );
public static native void loopMainTH();
public static native void initMainTH();
/**
 * getPath and setPath take these values as pathno; EPath_Num (6) equals the number of entries
 * before it.
 */
public enum EPath
{
	EPath_Data( 0 ),
	EPath_Cache( 1 ),
	EPath_External( 2 ),
	EPath_Root( 3 ),
	EPath_OriginalCache( 4 ),
	EPath_ImitationCache( 5 ),	
	EPath_Num( 6 )
	;
	
	EPath( int value )
	{ m_value = value; }
	public int Value() { return m_value; }
	public final int m_value;
}
	
	//アプリ固有イベント参照
	public static native void onBack();
	
	public static native void onLowMemory();
	public static native void onTweetResult( int tweetResult );	
	public static native int  getParamValueInt( int index );
	public static native void calcParamAdd( int addParam, int param );
	/**
	 * cachePath is empty whenever the result is Failed.
	 */
	public static native void onResultSaveToCacheImage( int saveCacheImageResult, String cachePath );
	public static native String getPath( int pathno );
	public static native void setPath( String path, int pathno );
	public static native void setHttpStatusCode( int status );
	/**
	 * The whole array is passed, while cpHttpResponseSep also passes an explicit size alongside
	 * its array.
	 */
	public static native void cpHttpResponse( byte[] response );
	public static native void cpHttpError( int error );
	public static native void cpHttpResponseSep( byte[] response, int size ); //汎用
	
	/**
	 * roc is the display rotation in degrees (0, 90, 180 or 270) computed by SensorAdapter; x, y
	 * and z are raw accelerometer axes.
	 */
	public	static native void SetAccMotion( float x, float y, float z, int roc );
	public 	static native int getQualityLevel();
  public  static native void setSizePysicalMemoryMB( int sizePysicalMemoryMB );  //引数の単位はMBunit。
  public static native void setFirstResume();
  /**
   * Takes no arguments, so it only signals that a purchase was cancelled.
   */
  public static native void setPurchaseCancel();
  
  }
