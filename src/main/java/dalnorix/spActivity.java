/*
 * Hosts a native engine inside a full-screen Android activity and bridges platform services to it
 * through WrapJNI. onCreate builds a RelativeLayout holding an OpenGLView with debug TextViews
 * stacked over it, passes paths, screen size and version to native code, and then starts a worker
 * thread whose run() drives the native main loop until the app terminates. Lifecycle callbacks,
 * touch and gesture events, the back key and low-memory warnings are forwarded to native code.
 * Native code calls back into public methods for the clipboard, local notifications, purchases,
 * debug text and GL contexts. Results from other activities come back through onActivityResult,
 * which chooses how to handle them from the static m_runningActivity.
 */
package dalnorix;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.ClipData;
import android.content.ClipDescription;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ConfigurationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Point;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Display;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;

import java.io.File;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;
import java.util.UUID;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import display.DisplayCutoutHelper;
import notification.NotificationHubRegistrar;
import permission.RationaleChecker;

import compat.ActivityStarter;

public abstract class spActivity extends Activity implements Runnable
														   ,GestureDetector.OnGestureListener
														   ,GestureDetector.OnDoubleTapListener
														   ,CDialogFragment.Callback{
	/**
	 * Tells onActivityResult which kind of external activity is pending; onActivityResult resets
	 * it to eNone on every path except a failed sign-in result.
	 */
	public enum ERunningActivity {
		eNone
		,eGooglePlay
		,eTwitter
	}
	public static final boolean			USE_Purchase		= true;														//	課金を使うか？
	/**
	 * Marks m_iGoogleApiResult as not yet filled in; initAppProc sets it, and a request-code-100
	 * result in onActivityResult replaces it.
	 */
	public static final int				RESULT_NONE			= -9;														//	値がセットされていません
	public static final int				msf_iDebug			= 1;														//	デバッグ用
	public static int					ms_iLessOS_4_4		= 1;														//	端末のバージョンが4.4未満か？	0:4.4以上	1:4.4未満
	public static int					ms_iNumTextView		= 3;														//	AndroidのTextViewに表示する可能性のある文字列数
	/**
	 * Set in onCreate, so it stays null until the first instance is created and then points to the
	 * most recently created instance.
	 */
	public static spActivity			ms_spActivity		= null;
	public static TextView[]			ms_aTextView		= new TextView[spActivity.ms_iNumTextView];					//	デバッグ用
	public static ERunningActivity		m_runningActivity	= ERunningActivity.eNone;
	public static float					ms_fRefeshRate;
	public static SensorAdapter			m_cSensorAdapter	= null;
	public static Display				ms_display			= null;														// ディスプレイ

	private static int					ms_iSizeText		= 16;														//	デバッグ用
	/**
	 * Used only as a monitor, guarding the debug text buffers that updateText writes from any
	 * thread and updateTextView reads on the UI thread.
	 */
	static theLock						ms_lockObject		= new theLock();
	public static class theLock{
	};
	private final int WC = ViewGroup.LayoutParams.WRAP_CONTENT;
	/**
	 * Set by onStop when sensors were running, so that ResumeProc rebuilds the adapter; nothing in
	 * this class sets it back to false.
	 */
	private boolean						 bIsActive_SensorAdapter = false;
	OpenGLView	 						 m_OpenGLView			 = null;
	private	RelativeLayout				 m_Layout				;
	private SensorManager 				 m_sensorManager		;
	private GestureDetector 			 m_ges			 		;
	private Thread 				 		 m_thread				;	
	private String						 m_strTimeStamp			= "";
	public  EditText					 m_editText				;	
	/**
	 * Set by OnDialogSucceeded for the matching button; nothing in this class clears these flags.
	 */
	public  boolean						 bOnPositive			= false;
	public  boolean						 bOnNegative			= false;

	protected PurchaseProc				 m_Purchase				= null;
	public CMarvConnect_data			 m_cMarvConnect_data	;	
	public boolean						 m_IsReceiveMCData		= false;
	public String						 m_strURLSchemeURL		= "";

	/**
	 * Blocks the calling thread for one second and ignores an interrupt, so it can return early
	 * without reporting it.
	 */
	public void sleep() {
		try {Thread.sleep(1000, 0);} catch (InterruptedException e) {}
	}
	public GoogleSignInClient m_SignInClient = null;					// google APIｸﾗｲｱﾝﾄ
	private boolean m_bIntentInProgress;								// ｲﾝﾃﾝﾄを利用してる間に立つﾌﾗｸﾞ
	/**
	 * Set for every eGooglePlay result in onActivityResult, whatever the request code, before the
	 * request code is checked.
	 */
	public  boolean m_bIsGoogleApiResponsed = false;					// true:処理済み
	public  int		m_iGoogleApiResult;									// GoogleApiの処理結果	（RESULT_NONE:未設定）

	public int		m_iVerOpenGL			= 0;						// OpenGLESのﾊﾞｰｼﾞｮﾝ
	/**
	 * Filled from the query parameters of the callback URI by SetMCData; a field that is absent
	 * holds an empty string, never null.
	 */
	public class CMarvConnect_data{
		public String accessToken		;
		public String tokenType			;
		public String idToken			;
		public String expiresIn			;
		public String state				;
		public String platformId		;				
	};
	private String   m_CopyText			= "";
	/**
	 * The clipboard is written on the main looper; the runnable reads m_CopyText when it runs, so
	 * if two calls happen before it runs, both post the later text.
	 */
	public void CopyToClipboard(String strText) {
		m_CopyText = strText;
		Handler mainHandler = new Handler(Looper.getMainLooper());
		mainHandler.post(new Runnable() {
		    @Override
		    public void run() {
				ClipData.Item				clipItem		= new ClipData.Item(m_CopyText);
				ClipDescription				clipDesp		= new ClipDescription(""
																					 ,new String[] {ClipDescription.MIMETYPE_TEXT_PLAIN});
				ClipData					clipdata		= new ClipData(clipDesp, clipItem);
				ClipboardManager cm = (ClipboardManager)spActivity.this.getSystemService(CLIPBOARD_SERVICE);
				if (cm != null) {
					cm.setPrimaryClip(clipdata);
				}
		    }
		});
	}
	/**
	 * Creates the holder if needed, copies six query parameters with missing ones turned into
	 * empty strings, and then raises m_IsReceiveMCData so a poller knows new data arrived.
	 */
	private void SetMCData(Uri uri){
		if(m_cMarvConnect_data == null){
			m_cMarvConnect_data = new CMarvConnect_data();
		}
		String str;
		str = uri.getQueryParameter("access_token");
		m_cMarvConnect_data.accessToken	= str != null ? str : "";
		str = uri.getQueryParameter("token_type");
		m_cMarvConnect_data.tokenType	= str != null ? str : "";
		str = uri.getQueryParameter("id_token");
		m_cMarvConnect_data.idToken		= str != null ? str : "";
		str = uri.getQueryParameter("expires_in");
		m_cMarvConnect_data.expiresIn	= str != null ? str : "";
		str = uri.getQueryParameter("state");
		m_cMarvConnect_data.state		= str != null ? str : "";						
		str = uri.getQueryParameter("platform_id");
		m_cMarvConnect_data.platformId	= str != null ? str : "";	
		m_IsReceiveMCData				= true;
	}
	
    private boolean					m_bLoopThread			= true;				// メインループを継続するか
	private boolean					m_bWakeupApp			= false;
	/**
	 * Double buffer for debug text: updateText stores into the public array, and a call with a
	 * negative index copies all of it into m_aStrText, which is what updateTextView shows.
	 */
	private String					m_aStrText_public[]		= new String[spActivity.ms_iNumTextView];
	private String					m_aStrText[]			= new String[spActivity.ms_iNumTextView];					//	デバッグ用
	private boolean					m_abStrUpdateFlag[]		= new boolean[spActivity.ms_iNumTextView];					//	デバッグ用
	private boolean					m_bEnableFlag_StrUpdate	= true;
	/**
	 * Needs ms_display and m_sensorManager, so it only works after onCreate; repeated calls keep
	 * the existing adapter.
	 */
	public	void ActivateSensorAdapter(){
		if(m_cSensorAdapter == null){
			m_cSensorAdapter = new SensorAdapter(ms_display, m_sensorManager);
		}
	}
	/**
	 * Unlike onStop, this leaves bIsActive_SensorAdapter alone, so ResumeProc will not recreate an
	 * adapter turned off here unless onStop had already set that flag.
	 */
	public	void InactiveSensorAdapter(){

		if(m_cSensorAdapter!= null){
			m_cSensorAdapter.stopSensor(m_sensorManager);
		}
		m_cSensorAdapter = null;
	}
	/**
	 * m_ges is created in onCreate, so calling this earlier throws a NullPointerException.
	 */
	public void SetLongpressEnabled(boolean bEnabled){
		m_ges.setIsLongpressEnabled(bEnabled);
	}
	/**
	 * Reused activity instances receive later deep links here.
	 */
	@Override
	public void onNewIntent(Intent intent) {
	    super.onNewIntent(intent);
	    // Without setIntent, getIntent would still return the launch intent, and resumeWebCallback
	    // would parse the old URI.
	    setIntent(intent);
	    resumeWebCallback();
	}
	/**
	 * Clears the stored URL first, so a non-VIEW intent or one without data leaves it empty; any
	 * VIEW URI is stored, but only the "shinomas" scheme with the "callback" host fills the
	 * connect data.
	 */
	public void resumeWebCallback(){
	    m_strURLSchemeURL = "";
		Intent intent = getIntent();
	    if (Intent.ACTION_VIEW.equals(intent.getAction())) {
	        Uri uri = intent.getData();
	        if (uri != null) {
	            m_strURLSchemeURL = uri.toString();
	            if (uri.getScheme().equals("shinomas") && uri.getHost().equals("callback")) {
	              SetMCData(uri);  
	            }
	        }
	    }		
	}
	/**
	 * Only the positive and negative buttons are recorded; a neutral button or a cancel changes no
	 * state.
	 */
	@Override
	public void OnDialogSucceeded(int id, int button, Bundle args) {
		if (button == DialogInterface.BUTTON_POSITIVE) {
			bOnPositive = true;
		} else if (button == DialogInterface.BUTTON_NEGATIVE) {
			bOnNegative = true;
		}
	}

	@Override
	public void OnDialogCancelled(int id, Bundle args) {

	}
	
	/**
	 * Looks up the framework's status_bar_height dimension by name and returns 0 when the resource
	 * does not exist.
	 */
	public static int getStatusBarHeight(Context context) {
	    int result = 0;
	    int resourceId = context.getResources().getIdentifier("status_bar_height", "dimen", "android");
	    if (resourceId > 0) {
	        result = context.getResources().getDimensionPixelSize(resourceId);
	    }
	    return result;
	}

	/** ステータスバー等の表示を消します
	 * @param bIsSetRequestFeature true:requestWindowFeatureとリスナー設定も行う（最初の1回だけtrueにすること）
	 */
	public void SetupSystemUI(boolean bIsSetRequestFeature){
		// requestWindowFeatureは1度しか実行できない。
		// ステータスバー等の表示を消す
		if(bIsSetRequestFeature){
			// requestWindowFeature must run before setContentView; onCreate therefore calls this
			// with true before it sets the layout.
			requestWindowFeature(Window.FEATURE_NO_TITLE);
		}
		// 5638 = IMMERSIVE_STICKY | LAYOUT_FULLSCREEN | LAYOUT_HIDE_NAVIGATION | FULLSCREEN | HIDE_NAVIGATION
		if (getWindow().getDecorView().getSystemUiVisibility() != 5638) {
			getWindow().getDecorView().setSystemUiVisibility(5638);
			// From API 28 the cutout mode is applied to the window attributes so content can
			// extend into the display cutout area.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
				WindowManager.LayoutParams lp = getWindow().getAttributes();
				DisplayCutoutHelper.setLayoutInDisplayCutoutMode(lp);
				getWindow().setAttributes(lp);
			}
		}
		if(bIsSetRequestFeature){
			// Whenever the system shows bars again, the listener immediately reapplies the
			// full-screen flags; it is registered only on the first call, so calls with false do
			// not stack listeners.
			getWindow().getDecorView().setOnSystemUiVisibilityChangeListener(
				new View.OnSystemUiVisibilityChangeListener(){
					@Override
					public void onSystemUiVisibilityChange(int visibility) {
						getWindow().getDecorView().setSystemUiVisibility(5638);
					}
				}
			);
		}
	}
	
	/**
	 * Counts every onPause over the activity's life; this class never reads or resets it.
	 */
	int m_iCountPause	= 0;
	/**
	 * Synchronized on the activity, the same monitor used by onPause and by waitNotify and
	 * doNotify.
	 */
	@Override
	public synchronized void onResume() {
		super.onResume();
		ResumeProc();
		if(!m_bWakeupApp){
			m_bWakeupApp	= true;
		}
	}
	
	/**
	 * Each pause increments the counter and then puts native code and the GL view to sleep through
	 * SleepProc.
	 */
	@Override
	public synchronized void onPause() {
		super.onPause();
		++m_iCountPause;
		SleepProc();
	}

	@Override
	public synchronized void onPostResume() {
		super.onPostResume();
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		if(hasFocus){
			getWindow().getDecorView();
		}
	}

	/**
	 * The back key is handed to native code and super is skipped, so the activity's default
	 * onKeyDown handling for back does not run.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if(keyCode == KeyEvent.KEYCODE_BACK){
			WrapJNI.onBack();
			return false;
		}
		return super.onKeyDown(keyCode, event);
	}
	
	/**
	 * Only notifies native code; super is not called.
	 */
	@Override
	public void onLowMemory(){
		WrapJNI.onLowMemory();
		return;		
	}
	@Override
	public void onStop(){
		super.onStop();
		if (m_cSensorAdapter != null) {
			m_cSensorAdapter.stopSensor(m_sensorManager);
			// Remembers that sensors were running so ResumeProc can recreate the adapter; the
			// adapter is then dropped either way.
			bIsActive_SensorAdapter = true;
		}
		m_cSensorAdapter = null;
		return;		
	}
	
	/**
	 * Native termination checks run before the platform tears the activity down.
	 */
	@Override
	public void onDestroy(){
		CCallJavaFunc.CheckTerm();
		super.onDestroy();
		return;		
	}

	public	void	getDeviceInfo(){
		return;
	}

	public	void	getMemoryInfo(){
		ActivityManager	actMng	= (ActivityManager)getApplicationContext().getSystemService(ACTIVITY_SERVICE);
		ActivityManager.MemoryInfo	memInfo	= new ActivityManager.MemoryInfo();
		
		actMng.getMemoryInfo(memInfo);
		// totalMem is in bytes; two divisions by 1024 give whole megabytes, for example 4294967296
		// bytes becomes 4096.
		int iTotalMemSize =	(int)(memInfo.totalMem / 1024L / 1024L);

		WrapJNI.setSizePysicalMemoryMB(iTotalMemSize);
		return;
	}

	/**
	 * The order matters: system UI setup comes before setContentView, ms_display is read before
	 * initAppProc uses it, and the render thread starts last, once m_OpenGLView exists.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getDeviceInfo();

		getMemoryInfo();
		
		setVersion();
		requestPermission();

		ActivityManager am = (ActivityManager)getSystemService(ACTIVITY_SERVICE);
		final ConfigurationInfo configurationInfo =	am.getDeviceConfigurationInfo();
		m_iVerOpenGL = configurationInfo.reqGlEsVersion;
		
		SetupSystemUI(true);
		ms_display	= getWindowManager().getDefaultDisplay();										//	ディスプレイの設定を取得
		ms_fRefeshRate	= ms_display.getRefreshRate();												//	画面リフレッシュ間隔
		ms_spActivity	= this;
		m_ges			= new GestureDetector(this, this);		//	ﾀｯﾌﾟｱｸｼｮﾝ設定
		m_Layout		= new RelativeLayout(this);													//	レイアウト生成と作成、登録
		setContentView(m_Layout);

		m_OpenGLView	= new OpenGLView(getApplication(), this);
		m_Layout.addView(m_OpenGLView);																//	Viewを生成して作成した母体に登録
		for (int i = 0; i < ms_iNumTextView; i++) {
			// All TextViews use the same wrap-content parameters and overlap at the top-left
			// corner; updateTextView spaces them apart with leading newlines.
			ms_aTextView[i] = new CTextView(this);
			ms_aTextView[i].setTextSize(ms_iSizeText);
			m_Layout.addView(ms_aTextView[i], new RelativeLayout.LayoutParams(WC, WC));
		}

		initAppProc();
		// m_sensorManager is assigned only here, so sensor adapters built before this point
		// receive null.
		m_sensorManager = (SensorManager)getSystemService(SENSOR_SERVICE);
		// run() executes on this new thread, not on the UI thread.
		m_thread = new Thread(this);
		m_thread.start();
	}

	/**	AndroidのManifestファイルに設定されているVersionNameをネイティブ側に設定する
	 */
	public void setVersion(){
		WrapJNI.setVersionName(getVersionName(this));
	}
	public static int getNotificationIconResID(){
		return R.drawable.ic_small_icon;
	}
	public static int getNotificationLargeIconResID(){
		return R.mipmap.ic_launcher;
	}
	/**
	 * The same action string is used when setting and when cancelling, which lets the two
	 * PendingIntents match.
	 */
	public String getNotificationIntentAction(){
		return this.getPackageName() + ".ACTION_NOTIFICATION";
	}
	private void initAppProc(){
		//	Azure 受信
		initAzureNotificationHubs();
		startAzureNotificationHubs();

		//	AASMアセットマネージャのセット
		WrapJNI.initFileAASM( getAssets() );

		//	各ディレクトリ設定
		WrapJNI.setPath(getFilesDir().toString(),  WrapJNI.EPath.EPath_Data.Value());
		// Data, cache and imitation-cache slots all point to the files directory; only the
		// original cache slot uses the system cache directory.
		WrapJNI.setPath(getFilesDir().toString(),  WrapJNI.EPath.EPath_Cache.Value());
		WrapJNI.setPath(getCacheDir().toString(),  WrapJNI.EPath.EPath_OriginalCache.Value());
		WrapJNI.setPath(getFilesDir().toString(),  WrapJNI.EPath.EPath_ImitationCache.Value());

		//	C++に渡すアクティビティを設定
		try{
			Point	point	= new Point();
			// getRealSize includes the system bar areas, matching the immersive layout set by
			// SetupSystemUI.
			ms_display.getRealSize(point);

			// For this one model the size without decorations is used instead.
			if(Build.MODEL.equals("L-51A")){
				point	= new Point();
				ms_display.getSize(point);
			}
		    // Any exception in this block is swallowed, and then initAppAct is never called.
		    WrapJNI.initAppAct(this, point.x, point.y);
	    }catch (Exception e){
	    }

		m_cMarvConnect_data 			= new CMarvConnect_data();
		GoogleSignInOptions gso			= new GoogleSignInOptions.Builder(
													GoogleSignInOptions.DEFAULT_SIGN_IN
												).requestEmail().build();
		// The sign-in client requests the email scope on top of the default sign-in options.
		m_SignInClient					= GoogleSignIn.getClient(this, gso);
		m_iGoogleApiResult				= RESULT_NONE;
	}

	private void initAzureNotificationHubs(){
		NotificationHubRegistrar	notificationHubRegistrar	= new	NotificationHubRegistrar(this,  NotificationSettings.SenderId);
		notificationHubRegistrar.execute();
		// Native code is given null for both push values at startup; the registrar and the service
		// started next run separately.
		WrapJNI.setPushNotificationInfo(null, null);
	}
	private void startAzureNotificationHubs(){
		Intent	regIntent	= new Intent(this, RegistrationIntentService.class);
		startService(regIntent);
	}
	
	static final int REQUEST_PERMISSION_CODE = 1;
	private void requestPermission() {
	}

	/**
	 * Returns false only when some permission is both not granted and needs no rationale; an empty
	 * array gives true.
	 */
	private boolean isPermissionGranted(String[] REQUEST_PERMISSIONS) {
		for (String p : REQUEST_PERMISSIONS) {
			//	許可されておらず、説明の表示も不要なら不許可
			if (PackageManager.PERMISSION_GRANTED != ActivityStarter.checkSelfPermission(this, p)
					&& !RationaleChecker.shouldShowRationale(this, p)) {
				return false;
			}
		}
		return true;
	}
	/**
	 * The result of the check is discarded, so this callback changes no state.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		isPermissionGranted(permissions);
		return;
	}



	@Override
	public boolean onTouchEvent(MotionEvent event){
		m_ges.onTouchEvent(event);						//	ﾀｯﾌﾟｱｸｼｮﾝ
		int	iAction	= event.getAction();
		int[]	iLoc = new int[2];
		int count = event.getPointerCount();
		int		iPointerID	= event.getPointerId(event.getActionIndex());

		// Every touch reapplies the full-screen flags, which hides bars that a swipe revealed.
		SetupSystemUI(false);
		switch(iAction & MotionEvent.ACTION_MASK){
			case MotionEvent.ACTION_DOWN: 			//	最初の指が画面に触れた
			case MotionEvent.ACTION_POINTER_DOWN: 	//	二本目以降の指が画面に触れた
		  	{
			    // Batched historical samples are sent before the current position, so native code
			    // sees every point in time order; iLoc stays zero here, so coordinates pass
			    // through unchanged.
			    for (int h = 0; h < event.getHistorySize(); h++) {
				    for (int i = 0; i < count; i++) {
						WrapJNI.onTouchDown(event.getPointerId(i),(int)(event.getHistoricalX(i,h)- iLoc[0]),(int)(event.getHistoricalY(i,h)- iLoc[1]));	        
				    }
			    }
				for (int i = 0; i < count; i++) {
					WrapJNI.onTouchDown(event.getPointerId(i),(int)(event.getX(i)- iLoc[0]),(int)(event.getY(i)- iLoc[1]));
				}
			}	
		  	// Each handled case still returns the base class's result after reporting to native
		  	// code.
		  	return super.onTouchEvent(event);
			case MotionEvent.ACTION_MOVE:		 	//	画面をスライドした	
			{
			    for (int h = 0; h < event.getHistorySize(); h++) {
				    for (int i = 0; i < count; i++) {
						WrapJNI.onTouchMove(event.getPointerId(i),(int)(event.getHistoricalX(i,h)- iLoc[0]),(int)(event.getHistoricalY(i,h)- iLoc[1]));	        
				    }
			    }
				for (int i = 0; i < count; i++) {
					WrapJNI.onTouchMove(event.getPointerId(i),(int)(event.getX(i)- iLoc[0]),(int)(event.getY(i)- iLoc[1]));
				}
			}
		  	return super.onTouchEvent(event);
		  		
			case MotionEvent.ACTION_UP:		 		//	最初の指が画面から離れた					
			case MotionEvent.ACTION_POINTER_UP: 	//	二本目以降の指が離れた		
			case MotionEvent.ACTION_CANCEL: 		//	キャンセルも離れた扱い
		  	{
			    for (int h = 0; h < event.getHistorySize(); h++) {
				    for (int i = 0; i < count; i++) {
						// For POINTER_UP only the lifted pointer is reported; for UP and CANCEL
						// every pointer in the event is reported as released.
						if ((iAction & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_POINTER_UP && event.getPointerId(i) != iPointerID) continue;	//	離れた指だけ
						WrapJNI.onTouchUp(event.getPointerId(i),(int)(event.getHistoricalX(i,h)- iLoc[0]),(int)(event.getHistoricalY(i,h)- iLoc[1]));	        
				    }
			    }
				for (int i = 0; i < count; i++) {
					if ((iAction & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_POINTER_UP && event.getPointerId(i) != iPointerID) continue;	//	離れた指だけ
					WrapJNI.onTouchUp(event.getPointerId(i),(int)(event.getX(i)- iLoc[0]),(int)(event.getY(i)- iLoc[1]));
				}
		  	}
		  	return super.onTouchEvent(event);
			default:
		  	break;
		}
		return super.onTouchEvent(event);			  	
	}	
	
	/**
	 * No view offset is applied here, unlike the tap handlers, because iLoc stays zero.
	 */
	public boolean onDown(MotionEvent event){
		int[]  iLoc = new int[2];

		int		iPointerID	= event.getPointerId(event.getActionIndex());

		int				iPointerIndex		= event.getActionIndex();
		WrapJNI.onDown(iPointerID, (int)event.getX( iPointerIndex ) - iLoc[0], (int)event.getY( iPointerIndex ) - iLoc[1]);

		return false;
	}
	/**
	 * Reports the start position from event1 together with the fling velocities in pixels per
	 * second; event2 is not used.
	 */
	public boolean onFling(MotionEvent event1, MotionEvent event2, float velocityX, float velocityY){	
		int[]  iLoc = new int[2];

		int		iPointerID	= event1.getPointerId(event1.getActionIndex());	

		int		iPointerIndex	= event1.getActionIndex();
		WrapJNI.onFlick(iPointerID, (int)event1.getX( iPointerIndex ) - iLoc[0], (int)event1.getY( iPointerIndex ) - iLoc[1], velocityX , velocityY );

		return false;	
	}
	public boolean onScroll(MotionEvent event1, MotionEvent event2, float distanceX, float distanceY){return false;}	
	public void onLongPress(MotionEvent event){	}
	public void onShowPress(MotionEvent event){	}
	/**
	 * Converts the tap to coordinates relative to the GL view by subtracting the view's position
	 * in the window.
	 */
	public boolean onSingleTapUp(MotionEvent event){
		int			iLoc[]  	= new int[2];

		int			iPointerID	= event.getPointerId(event.getActionIndex());

		int		iPointerIndex	= event.getActionIndex();
		m_OpenGLView.getLocationInWindow(iLoc);
		WrapJNI.onTapSingle(iPointerID, (int)event.getX( iPointerIndex ) - iLoc[0], (int)event.getY( iPointerIndex ) - iLoc[1]);

		return false;
	}
	
	public boolean onSingleTapConfirmed(MotionEvent event){                   
		return false;
	    	}
	public boolean onDoubleTap(MotionEvent event){
		int			iLoc[]  	= new int[2];

		int			iPointerID	= event.getPointerId(event.getActionIndex());

		int		iPointerIndex	= event.getActionIndex();
		m_OpenGLView.getLocationInWindow(iLoc);
		WrapJNI.onTapDouble(iPointerID, (int)event.getX( iPointerIndex ) - iLoc[0], (int)event.getY( iPointerIndex ) - iLoc[1]);

		return false;
	}
	public boolean onDoubleTapEvent(MotionEvent event){
		return false;
	}

	/**
	 * Both helpers use the activity's own monitor, which the synchronized onResume and onPause
	 * also hold.
	 */
	private synchronized void doNotify(){
		this.notifyAll();
	}
	
	/**
	 * Any exception, interrupt included, ends the wait silently.
	 */
	private synchronized void waitNotify(){
		try {
			this.wait();
		}catch (Exception e){
			
		}
	}
	/**
	 * Runs on m_thread, clears the wake flag, releases the render loop, then keeps calling the
	 * native loop until m_bLoopThread is false or native code reports termination.
	 */
	@Override
	public void run() {
		m_bWakeupApp = false;
		m_OpenGLView.RenderLoop_Sleep(false);

		WrapJNI.initMainTH();
		while( m_bLoopThread && (WrapJNI.IsTermApp()==0) ) {
			WrapJNI.loopMainTH();
		}
		// finish is called from the worker thread once the loop ends, so the activity closes when
		// native code asks to quit.
		finish();
	}

	/**
	 * Routes results by m_runningActivity rather than by request code, so a result arriving while
	 * it is eNone is ignored.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (m_runningActivity) {
		case eNone:
			break;
		case eGooglePlay:
			if(m_Purchase != null){
				// The purchase helper gets the first chance; super receives the result when the
				// helper does not handle it or no helper exists.
				if(!m_Purchase.onActivityResult(requestCode, resultCode, data))
					super.onActivityResult(requestCode, resultCode, data);
			}
			else
				super.onActivityResult(requestCode, resultCode, data);

				// Runs for every eGooglePlay result, whatever the outcome of the purchase branch
				// above.
				m_bIsGoogleApiResponsed = true;		
				if(m_SignInClient.asGoogleApiClient() != null){
					switch(requestCode){
						case 100:
						{
							m_bIntentInProgress 	= false;
							m_iGoogleApiResult		= resultCode;
							switch(resultCode){
							case RESULT_OK:	
								// Clientが開いてない場合、この時点で開いてあげる			
								if(!m_SignInClient.asGoogleApiClient().isConnected()){
									m_SignInClient.asGoogleApiClient().reconnect();
								}
								break;
							default:
								// 成功以外はm_runningActivityを戻さずに抜ける
								return;
							}	
						}
						break;
						// For this request code, a result code of 10001 disconnects the client;
						// other result codes do nothing.
						case 9002:
						{
							switch(resultCode){
							case 10001:
								m_SignInClient.asGoogleApiClient().disconnect();
								break;
							}							
						}
						break;
					}
				}
			break;
		// Unknown result codes report nothing to native code; execution then falls into default
		// and reaches the reset.
		case eTwitter:
			switch (resultCode) {
			case RESULT_OK:
				 WrapJNI.onTweetResult(WrapJNI.ETweetResult.Succeeded.Value());
				break;
			case RESULT_CANCELED:
				 WrapJNI.onTweetResult(WrapJNI.ETweetResult.NotTweeted.Value());
				break;
			case -99:	//	アプリ未インストール
				 WrapJNI.onTweetResult(WrapJNI.ETweetResult.AppNotInstalled.Value());
			}
		default:
			break;
		}
		m_runningActivity = ERunningActivity.eNone;
	}	

	/**
	 * Returns an empty string when the package cannot be found.
	 */
	public static String getVersionName(Context context) {
		String versionName = "";
		PackageManager packageManager = context.getPackageManager();
	 
		// アプリバージョン取得　
		try {
			PackageInfo packageInfo = packageManager.getPackageInfo(context.getPackageName(), 0);
			versionName = packageInfo.versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return versionName;
	}
	/**
	 * Creates at most one helper and runs setup only when it is first built; later calls return
	 * the same instance.
	 */
	public PurchaseProc createPurchase(){
		if(m_Purchase == null){
			m_Purchase = new PurchaseProc();
			m_Purchase.setup(this);
		}
		return m_Purchase;
	}
	/**
	 * Calls endStep before dropping the reference, so createPurchase afterwards builds a fresh
	 * helper.
	 */
	public void	 deletePurchase(){
		if(m_Purchase != null){
			m_Purchase.endStep();
			m_Purchase = null;
		}
	}
	public void purchaseSetupStep() {
		if(m_Purchase != null){
			m_Purchase.setupStep();
		}
	}
	public void purchaselaunchPurchaseFlow(String strSkuId,String str2) {
		if(m_Purchase != null){
			m_Purchase.launchPurchaseFlow(strSkuId);
		}
	}
	
	/**
	 * With no helper both queries report no error: false here and an empty message below.
	 */
	public boolean purchaseChkError() {
		if(m_Purchase != null){
			return m_Purchase.ChkError();
		}
		return false;
	}
	public String purchaseGetErrorMsg() {
		if(m_Purchase != null){
			return m_Purchase.GetErrorMsg();
		}
		return "";
	}
	
	/**
	 * lTime is wall-clock milliseconds since the epoch, as RTC_WAKEUP expects.
	 */
	public void setLocalNotification(int nID,long lTime,String titleString,String textString){
		Context		context	= getApplicationContext();
		Intent		intent	= new Intent(context,LocalNotificationBroadcastReceiver.class);
		intent.setAction( getNotificationIntentAction() );
		intent.putExtra("notification_id"					,nID);
		intent.putExtra("notification_title"				,titleString);
		intent.putExtra("notification_text"					,textString);
		intent.putExtra("notification_res_id_icon"			,getNotificationIconResID());
		intent.putExtra("notification_res_id_large_icon"	,getNotificationLargeIconResID());
		intent.putExtra("notification_boot_class"			,getApplicationContext().getClass());
		// FLAG_UPDATE_CURRENT replaces the extras of an existing PendingIntent that has the same
		// nID, so rescheduling updates the title and text.
		int flag = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE;
		PendingIntent pending = PendingIntent.getBroadcast(context, nID, intent, flag);
		if( null != pending) {
			AlarmManager alarmMgr = (AlarmManager)getSystemService(Context.ALARM_SERVICE);
			if( Build.VERSION.SDK_INT < Build.VERSION_CODES.S ) {
				alarmMgr.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, lTime, pending);
			}else{
				// From API 31 an exact alarm needs the exact-alarm permission; without it an
				// inexact alarm is set, which may fire late.
				if(alarmMgr.canScheduleExactAlarms()){
					alarmMgr.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, lTime, pending);
				}else{
					alarmMgr.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, lTime, pending);
				}
			}
		}
	}

	/**
	 * Extras do not take part in PendingIntent matching, so the same receiver, action and nID find
	 * the alarm set earlier.
	 */
	public void cancelLocalNotification(int nID){
		Context			context	= getApplicationContext();
		Intent intent = new Intent(context,LocalNotificationBroadcastReceiver.class);
		intent.setAction( getNotificationIntentAction() );
		int flag = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE;
		PendingIntent pending	= PendingIntent.getBroadcast(context, nID, intent, flag);
		if(pending!=null) {
			AlarmManager alarmManager = (AlarmManager) getSystemService(ALARM_SERVICE);
			alarmManager.cancel(pending);
			pending.cancel();
		}
	}
	/**
	 * Parses local time in the form yyyy-MM-dd'T'HH:mm:ss using the default zone; text with an
	 * offset or milliseconds after the seconds is ignored.
	 */
	public void setLocalNotificationDate(int nID,String textDate,String titleString,String textString){
		Calendar			calendar = Calendar.getInstance();	
		DateFormat			df		 = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");

		// The old alarm is cancelled before parsing, so bad text leaves no alarm for nID.
		cancelLocalNotification(nID);

		df.setTimeZone(TimeZone.getDefault());
		try {
			calendar.setTime(df.parse(textDate));
			setLocalNotification(nID,calendar.getTimeInMillis(),titleString,textString);
			dispCalendar(calendar);
		} catch (ParseException e) {
			e.printStackTrace();
		}
	}
	public void setLocalNotificationAfterDay(int nID,long lWaitDay,String titleString,String textString){
		cancelLocalNotification(nID);
		Calendar calendar = Calendar.getInstance();
		// Adds calendar days to the current time, so 1 means the same clock time tomorrow; the
		// long is cast to int.
		calendar.add(Calendar.DATE, (int)lWaitDay);
		setLocalNotification(nID,calendar.getTimeInMillis(),titleString,textString);
		dispCalendar(calendar);
	}
	/**
	 * Adds lTime seconds to now, for example 90 fires a minute and a half later; the value is cast
	 * to int.
	 */
	public void setLocalNotificationAfterSeconed(int nID, long lTime,String titleString,String textString) {
		cancelLocalNotification(nID);

		Calendar calendar = Calendar.getInstance();
		calendar.add(Calendar.SECOND, (int) lTime);

		setLocalNotification(nID,calendar.getTimeInMillis(),titleString,textString);
		dispCalendar(calendar);
	}

	//	デバッグ用関数
	private static void dispCalendar(Calendar calendar){
        int year	= calendar.get(Calendar.YEAR);
        int month	= calendar.get(Calendar.MONTH)+1;
        int day		= calendar.get(Calendar.DATE);
        // HOUR runs 0 to 11 and AM_PM is 1 after noon, so 3 PM gives 3 + 12 = 15.
        int hour	= calendar.get(Calendar.HOUR)+calendar.get(Calendar.AM_PM)*12;
        int minute	= calendar.get(Calendar.MINUTE);
        int second	= calendar.get(Calendar.SECOND);
        StringBuffer strbuf = new StringBuffer();
        strbuf.append("alarm set -> " + year + "year" + month + "mon" + day + "day " + hour + ":" + minute + "." + second);
        System.out.println(new String(strbuf));
	}


	/**
	 * Uses the timestamp of the manifest entry inside the installed APK as the build time; if the
	 * entry is missing, the resulting exception is caught and m_strTimeStamp keeps its old value.
	 */
	public void showUpdateTime(){		
		try{
			//	ApkFileを開く
			File		file		= new File(getApplicationInfo().sourceDir);
			try(ZipFile		zipFile		= new ZipFile(file)){
				ZipEntry	zipEntry	= zipFile.getEntry("META-INF/MANIFEST.MF");							        
				Date		date		= new Date(zipEntry.getTime());											//	時刻データ保存
				String		sFmt		= "yyyy'年'MM'月'dd'日'kk'時'mm'分'ss'秒'";
				SimpleDateFormat fmt	= new SimpleDateFormat(sFmt);	
				m_strTimeStamp = "" + fmt.format(date).toString();
			}
		}catch(Exception e){
			e.printStackTrace();
		}
	}	
	public String mkUUID(){	
		UUID uuid = UUID.randomUUID();		
        return uuid.toString();
	}
	//	デバッグ用TextViewの更新
	public void updateTextView(){		
       	// TextViews may only be changed on the UI thread, so the update is posted there.
       	runOnUiThread(
			 new Runnable() {
			 	public void run() {
			 		String str;
			 		str = "";
			 		synchronized (spActivity.ms_lockObject) {
				 		for(int iCount = 0; iCount < spActivity.ms_iNumTextView; iCount++) {
				 			if(m_abStrUpdateFlag[iCount] && (spActivity.ms_aTextView[iCount] != null)){
								if (m_bEnableFlag_StrUpdate) {
									spActivity.ms_aTextView[iCount].setText(str + m_aStrText[iCount]);
								} else{
									spActivity.ms_aTextView[iCount].setText("");
								}
				 				m_abStrUpdateFlag[iCount] = false;
				 			}
				 			// The prefix gains one newline per slot, so slot i is shown i lines
				 			// down; slot 2 gets two leading newlines.
				 			str += "\n";
				 		}
			 		}
			 	}
			}
       	);
	}	
    /**
     * A valid index stores text and marks it dirty; any negative index commits all stored text for
     * display; an index at or above the count is ignored.
     */
    public void updateText(String str, int iView){

		synchronized (spActivity.ms_lockObject) {
			if ((iView >= 0) && (iView < spActivity.ms_iNumTextView)) {
				m_aStrText_public[iView] = str;
				m_abStrUpdateFlag[iView] = true;
			} else if (iView < 0) {
				for (int iCount = 0; iCount < spActivity.ms_iNumTextView; iCount++) {
					m_aStrText[iCount] = m_aStrText_public[iCount];
				}
			}
		}
    }

	// スリープしない
	public void setSleepSuppression(final boolean enabled) {
		// Window flags must be changed on the UI thread, and enabled is captured as final for the
		// runnable.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (enabled) {
					getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
				} else {
					getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
				}
			}
		});
	}	

	/**
	 * Resume and sleep run in mirrored order: here the GL view resumes before native code, and in
	 * SleepProc native code sleeps before the GL view pauses; each native call is bracketed by the
	 * sleep lock.
	 */
	public void ResumeProc() {
		if(m_OpenGLView != null){
			m_OpenGLView.onResume();
		}
		WrapJNI.sleepAppLock();
		WrapJNI.resumeApp();
		WrapJNI.sleepAppUnLock();
		SetupSystemUI(false);

		// Recreates the adapter only if onStop found sensors running.
		if(bIsActive_SensorAdapter){
			if (m_cSensorAdapter == null) {
				m_cSensorAdapter = new SensorAdapter(spActivity.ms_display, m_sensorManager);
			}
		}
		CWebViewMng.Resume();
	}

	public void SleepProc(){
		WrapJNI.sleepAppLock();
		WrapJNI.sleepApp();
		WrapJNI.sleepAppUnLock();
		if(m_OpenGLView != null){
			m_OpenGLView.onPause();
		}
		CWebViewMng.Pause();
	}

	public void SetOpenGLViewGenTexturesActivity(int iNum, int[] aiTextures){
	}
	/**
	 * These delegate straight to m_OpenGLView, so they require onCreate to have run.
	 */
	public void SetOpenGLViewSharedContextBindActivity(){
		m_OpenGLView.bindSharedContext();
	}
	public void SetOpenGLViewSharedContextUnbindActivity(){
		m_OpenGLView.unbindSharedContext();
	}
	public void SetOpenGLViewTexImage2DActivity(int iTarget, int iLevel, int iInternalFormat, int iWidth, int iHeight, int iBorder, int iFormat, int iType, int[] aiPixels){
	}
	public void calltest(){
	}
	public void createOpenGLViewSubContextAndBindThread(int iIndex){
		m_OpenGLView.CreateSubContextAndBindThread(iIndex);
	}
	/**
	 * Reads the quality level from native code and applies it to the GL view's configuration.
	 */
	public void refleshOpenGLViewFromMassLevel(){
		m_OpenGLView.SetConfigQualityLevel(WrapJNI.getQualityLevel());
	}

}
