package dalnorix;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import com.sun.net.httpserver.BasicAuthenticator;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import jp.hpgames.shinomas.ShinoMas;
import nativecore.ShadowWrapJNI;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

/** The features the native core calls (HTTP, image save, tweet, movie, web views), each from a launched ShinoMas. */
@RunWith(RobolectricTestRunner.class)
public class FeaturesTest {
	private static final byte GET = CoreHttpClientConnection.HTTP_REQ_MTD_GET;
	private static final byte POST = CoreHttpClientConnection.HTTP_REQ_MTD_POST;
	private ShinoMas activity;
	private HttpServer server;
	private String base;

	@Before
	public void launch() throws IOException {
		ShadowWrapJNI.reset();   // a shadow named in robolectric.properties keeps its statics between tests
		CWebViewMng.webViews = new ArrayList<CWebViewMng.CWebViewInfo>();   // a static list, kept between tests
		CWebViewMng.nextHandle = 0;
		activity = Robolectric.buildActivity(ShinoMas.class,
				new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup().get();

		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/echo", exchange -> respond(exchange, 200, exchange.getRequestMethod()
				+ "|" + exchange.getRequestURI().getRawQuery()
				+ "|" + exchange.getRequestHeaders().getFirst("X-One")
				+ "|" + exchange.getRequestHeaders().getFirst("X-Two")
				+ "|" + new String(exchange.getRequestBody().readAllBytes(), UTF_8)));
		server.createContext("/missing", exchange -> respond(exchange, 404, "none"));
		server.createContext("/auth", exchange -> respond(exchange, 200, "hello " + exchange.getPrincipal().getUsername()))
				.setAuthenticator(new BasicAuthenticator("game") {
					@Override public boolean checkCredentials(String user, String password) {
						return user.equals("player") && password.equals("s3cret");
					}
				});
		server.start();
		base = "http://127.0.0.1:" + server.getAddress().getPort();
	}

	@After
	public void end() throws InterruptedException {
		server.stop(0);
		// The core asks the app to end, so a running main loop thread stops.
		ShadowWrapJNI.termApp = 1;
		Thread loop = ReflectionHelpers.getField(activity, "m_thread");
		if (loop != null) {
			loop.join(5000);
		}
	}

	private static void respond(HttpExchange exchange, int status, String text) throws IOException {
		byte[] body = text.getBytes(UTF_8);
		exchange.sendResponseHeaders(status, body.length);
		exchange.getResponseBody().write(body);
		exchange.close();
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Runs the main looper until the request has ended (onPostExecute clears urlConnection). */
	private static void awaitEnd(CoreHttpClientConnection http) throws InterruptedException {
		for (int i = 0; i < 1000 && http.urlConnection != null; i++) {
			idle();
			Thread.sleep(10);
		}
		assertNull(http.urlConnection);
	}

	private static String response() {
		return new String(ShadowWrapJNI.httpResponse.toByteArray(), UTF_8);
	}

	/** The HTTP callbacks that reached the core, in order. */
	private static List<String> httpCalls() {
		synchronized (ShadowWrapJNI.class) {
			List<String> http = new ArrayList<>();
			for (String call : ShadowWrapJNI.calls) {
				if (call.startsWith("cpHttp")) {
					http.add(call);
				}
			}
			return http;
		}
	}

	private static int closedPort() throws IOException {
		try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			return socket.getLocalPort();
		}
	}

	// ---- HTTP ----

	@Test
	public void httpGetWithQuery() throws Exception {
		CoreHttpClientConnection http = new CoreHttpClientConnection(7);
		assertTrue(http.sendRequest(GET, base + "/echo", "level=3&name=a%20b", null, 5000, true));
		awaitEnd(http);

		assertEquals(200, ShadowWrapJNI.httpStatus);
		assertEquals("GET|level=3&name=a%20b|null|null|", response());
		assertEquals(Arrays.asList("cpHttpResponse " + response().length()), httpCalls());
		assertEquals(0, http.nativePointer);
	}

	@Test
	public void httpPostWithHeaderLines() throws Exception {
		CoreHttpClientConnection http = new CoreHttpClientConnection(7);
		// Only "Name: value" lines count, and only the text up to a second ": ".
		assertTrue(http.sendRequest(POST, base + "/echo", "score=10&rank=2", "X-One: 1\nX-Two: a: b\nno header", 5000, true));
		awaitEnd(http);

		assertEquals(200, ShadowWrapJNI.httpStatus);
		assertEquals("POST|null|1|a|score=10&rank=2", response());
	}

	@Test
	public void httpToAClosedPortEndsInError() throws Exception {
		CoreHttpClientConnection http = new CoreHttpClientConnection(7);
		// GET connects in the background task, POST on the calling thread, which refuses at once.
		assertTrue(http.sendRequest(GET, "http://127.0.0.1:" + closedPort() + "/", "", null, 5000, true));
		awaitEnd(http);
		assertEquals(Arrays.asList("cpHttpError -1"), httpCalls());
		assertEquals(-1, ShadowWrapJNI.httpStatus);

		assertFalse(http.sendRequest(POST, "http://127.0.0.1:" + closedPort() + "/", "a=1", null, 5000, true));
		assertEquals(Arrays.asList("cpHttpError -1", "cpHttpError -1"), httpCalls());
		assertNull(http.urlConnection);
	}

	@Test
	public void httpLargeBodyArrivesInParts() throws Exception {
		// A part can pass 1 MiB by less than one 32,768-byte read, so a body over 2 MiB plus two
		// reads always comes in three parts.
		byte[] body = new byte[2 * 1024 * 1024 + 100000];
		for (int i = 0; i < body.length; i++) {
			body[i] = (byte) (i * 31 + i / 4096);
		}
		try (ServerSocket raw = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			Thread serve = new Thread(() -> {
				try (Socket socket = raw.accept()) {
					InputStream in = socket.getInputStream();
					for (int ends = 0; ends < 4; ) {   // the request head ends with CRLF CRLF
						ends = in.read() == (ends % 2 == 0 ? '\r' : '\n') ? ends + 1 : 0;
					}
					OutputStream out = socket.getOutputStream();
					out.write(("HTTP/1.1 200 OK\r\nContent-Length: " + body.length + "\r\n\r\n").getBytes(UTF_8));
					for (int at = 0; at < body.length; at += 65536) {
						out.write(body, at, Math.min(65536, body.length - at));
						out.flush();
					}
				} catch (IOException e) {
					throw new RuntimeException(e);
				}
			});
			serve.start();
			CoreHttpClientConnection http = new CoreHttpClientConnection(7);
			assertTrue(http.sendRequest(GET, "http://127.0.0.1:" + raw.getLocalPort() + "/big", "", null, 5000, true));
			// Dropping the native link does not stop a running request.
			http.clearParentConnection();
			awaitEnd(http);
			serve.join(5000);
		}

		assertEquals(200, ShadowWrapJNI.httpStatus);
		assertEquals(body.length, ShadowWrapJNI.httpTotalSize);
		assertTrue(Arrays.equals(body, ShadowWrapJNI.httpResponse.toByteArray()));
		List<String> parts = httpCalls();
		assertEquals(3, parts.size());
		for (int i = 0; i < 3; i++) {
			String[] call = parts.get(i).split(" ");
			assertEquals("cpHttpResponseSep", call[0]);
			assertEquals(body.length, Integer.parseInt(call[2]));
			assertTrue(i == 2 || Integer.parseInt(call[1]) >= 1024 * 1024);
		}
	}

	@Test
	public void httpTimeoutGives202AndASecondRequestIsRefusedMeanwhile() throws Exception {
		CoreHttpClientConnection http = new CoreHttpClientConnection(7);
		// The socket takes the connection but never answers.
		try (ServerSocket silent = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			assertTrue(http.sendRequest(GET, "http://127.0.0.1:" + silent.getLocalPort() + "/", "", null, 300, true));
			assertFalse(http.sendRequest(GET, base + "/echo", "", null, 5000, true));
			awaitEnd(http);
		}
		assertEquals(202, ShadowWrapJNI.httpStatus);
		assertEquals(Arrays.asList("cpHttpError -1"), httpCalls());

		assertTrue(http.sendRequest(GET, base + "/echo", "", null, 5000, true));
		awaitEnd(http);
		assertEquals(200, ShadowWrapJNI.httpStatus);
	}

	@Test
	public void httpBasicAuthFromTheUrlAndABadStatus() throws Exception {
		CoreHttpClientConnection http = new CoreHttpClientConnection(7);
		assertTrue(http.sendRequest(GET, "http://player:s3cret@127.0.0.1:" + server.getAddress().getPort() + "/auth", "", null, 5000, true));
		awaitEnd(http);
		assertEquals(200, ShadowWrapJNI.httpStatus);
		assertEquals("hello player", response());

		assertTrue(http.sendRequest(GET, base + "/missing", "", null, 5000, true));
		awaitEnd(http);
		assertEquals(404, ShadowWrapJNI.httpStatus);
		assertEquals(Arrays.asList("cpHttpResponse 12", "cpHttpError -1"), httpCalls());
	}

	// ---- Image save ----

	private static int pixel(int i, int j) {
		return 0xff000000 | (10 + i * 20) << 16 | (j * 30 + 1) << 8 | (250 - i - j);
	}

	/** Saves a w x h image from the core's thread; pixel(i, j) is the bottom-up row j. */
	private static void saveImage(int w, int h) throws InterruptedException {
		byte[] pixels = new byte[w * h * 4];
		for (int j = 0; j < h; j++) {
			for (int i = 0; i < w; i++) {
				int at = (j * w + i) * 4, argb = pixel(i, j);
				pixels[at] = (byte) (argb >> 16);
				pixels[at + 1] = (byte) (argb >> 8);
				pixels[at + 2] = (byte) argb;
				pixels[at + 3] = (byte) (argb >> 24);
			}
		}
		Thread core = new Thread(new ImageSaveTask(w, h, pixels));
		core.start();
		core.join(5000);
	}

	@Test
	public void imagesAreSavedFlippedAndReadBackExactly() throws Exception {
		String path = new File(activity.getCacheDir(), "share_image/tweet_test_image.png").getPath();
		for (int[] size : new int[][] {{3, 2}, {5, 4}}) {
			saveImage(size[0], size[1]);
			assertEquals(WrapJNI.ESaveCacheImageResult.Succeeded.Value(), ShadowWrapJNI.saveImageResult);
			assertEquals(path, ShadowWrapJNI.saveImagePath);

			Bitmap saved = BitmapFactory.decodeFile(path);
			assertEquals(size[0], saved.getWidth());
			assertEquals(size[1], saved.getHeight());
			for (int j = 0; j < size[1]; j++) {
				for (int i = 0; i < size[0]; i++) {
					assertEquals(pixel(i, j), saved.getPixel(i, size[1] - 1 - j));
				}
			}
		}
	}

	@Test
	public void imageSaveFailsWhenTheFolderIsAFile() throws Exception {
		assertTrue(new File(activity.getCacheDir(), "share_image").createNewFile());
		saveImage(2, 2);
		assertEquals(WrapJNI.ESaveCacheImageResult.Failed.Value(), ShadowWrapJNI.saveImageResult);
		assertEquals("", ShadowWrapJNI.saveImagePath);
	}

	// ---- Tweet ----

	private static final int REQUEST_TWEET = 3;

	/** Installs the Twitter app as a host with the given share activities. */
	private void installTwitter(String... activities) throws Exception {
		for (String name : activities) {
			ComponentName component = new ComponentName("com.twitter.android", name);
			shadowOf(activity.getPackageManager()).addActivityIfNotPresent(component);
			IntentFilter filter = new IntentFilter(Intent.ACTION_SEND);
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			filter.addDataType("*/*");
			shadowOf(activity.getPackageManager()).addIntentFilterForActivity(component, filter);
		}
	}

	/** Starts TwitterActivity as the core does; returns it, created from the intent ShinoMas started. */
	private Intent startTweet(String text, String imagePath) {
		spActivity.m_runningActivity = spActivity.ERunningActivity.eTwitter;
		activity.startActivityForResult(new Intent(activity, TwitterActivity.class)
				.putExtra("PostText", text).putExtra("ImagePath", imagePath), REQUEST_TWEET);
		return shadowOf(activity).getNextStartedActivityForResult().intent;
	}

	/** The host hands TwitterActivity's result back to ShinoMas. */
	private void returnResult(Intent started, Activity twitter) {
		assertTrue(twitter.isFinishing());
		shadowOf(activity).receiveResult(started, shadowOf(twitter).getResultCode(), shadowOf(twitter).getResultIntent());
		assertEquals(spActivity.ERunningActivity.eNone, spActivity.m_runningActivity);
	}

	@Test
	public void tweetWithImageIsPosted() throws Exception {
		installTwitter("com.twitter.composer.ComposerActivity");
		saveImage(2, 2);
		Intent started = startTweet("Cleared stage 3!", ShadowWrapJNI.saveImagePath);
		TwitterActivity twitter = Robolectric.buildActivity(TwitterActivity.class, started).setup().get();

		Intent share = shadowOf(twitter).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_SEND, share.getAction());
		assertEquals("com.twitter.composer.ComposerActivity", share.getComponent().getClassName());
		assertEquals("Cleared stage 3!", share.getStringExtra(Intent.EXTRA_TEXT));
		assertEquals(Uri.parse("content://jp.hpgames.shinomas.provider/share_image/tweet_test_image.png"),
				share.getParcelableExtra(Intent.EXTRA_STREAM));
		assertTrue((share.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);

		shadowOf(twitter).receiveResult(share, Activity.RESULT_OK,
				new Intent().putExtra("content_view_result:data", "{\"isTweetPosted\":true}"));
		returnResult(started, twitter);
		assertEquals(WrapJNI.ETweetResult.Succeeded.Value(), ShadowWrapJNI.tweetResult);
	}

	@Test
	public void tweetWithoutImageIsCancelled() throws Exception {
		installTwitter("com.twitter.composer.ComposerActivity");
		Intent started = startTweet("Hello", "");
		TwitterActivity twitter = Robolectric.buildActivity(TwitterActivity.class, started).setup().get();

		Intent share = shadowOf(twitter).getNextStartedActivityForResult().intent;
		assertEquals("Hello", share.getStringExtra(Intent.EXTRA_TEXT));
		assertFalse(share.hasExtra(Intent.EXTRA_STREAM));
		assertEquals(0, share.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION);

		shadowOf(twitter).receiveResult(share, Activity.RESULT_CANCELED, null);
		returnResult(started, twitter);
		assertEquals(WrapJNI.ETweetResult.NotTweeted.Value(), ShadowWrapJNI.tweetResult);
	}

	@Test
	public void tweetWithoutTwitterApp() throws Exception {
		saveImage(2, 2);
		Intent started = startTweet("Hello", ShadowWrapJNI.saveImagePath);
		TwitterActivity twitter = Robolectric.buildActivity(TwitterActivity.class, started).setup().get();

		assertNull(shadowOf(twitter).getNextStartedActivityForResult());
		assertEquals(-99, shadowOf(twitter).getResultCode());
		returnResult(started, twitter);
		assertEquals(WrapJNI.ETweetResult.AppNotInstalled.Value(), ShadowWrapJNI.tweetResult);
	}

	@Test
	public void tweetRules() throws Exception {
		// Only a direct-message screen is not a place to tweet.
		installTwitter("com.twitter.android.DMActivity");
		TwitterActivity twitter = Robolectric.buildActivity(TwitterActivity.class, startTweet("a", "")).setup().get();
		assertEquals(-99, shadowOf(twitter).getResultCode());

		// OK without isTweetPosted true, with broken JSON or with no result, is not a tweet.
		installTwitter("com.twitter.composer.ComposerActivity");
		for (String json : new String[] {"{\"isTweetPosted\":false}", "not json", null}) {
			twitter = Robolectric.buildActivity(TwitterActivity.class, startTweet("a", "")).setup().get();
			Intent share = shadowOf(twitter).getNextStartedActivityForResult().intent;
			assertEquals("com.twitter.composer.ComposerActivity", share.getComponent().getClassName());
			shadowOf(twitter).receiveResult(share, Activity.RESULT_OK,
					json == null ? null : new Intent().putExtra("content_view_result:data", json));
			assertEquals(Activity.RESULT_CANCELED, shadowOf(twitter).getResultCode());
		}

		// A result that no tweet is waiting for does not reach the core.
		spActivity.m_runningActivity = spActivity.ERunningActivity.eNone;
		activity.onActivityResult(REQUEST_TWEET, Activity.RESULT_OK, null);
		assertFalse(ShadowWrapJNI.called("onTweetResult"));
	}

	// ---- Movie ----

	private void writeMovie(String name) throws IOException {
		File movie = new File(activity.getFilesDir(), "assets/movie/" + name + ".mp4");
		movie.getParentFile().mkdirs();
		try (InputStream logo = activity.getResources().openRawResource(R.raw.logo)) {
			Files.write(movie.toPath(), logo.readAllBytes());
		}
	}

	/**
	 * The video view's player, as the host runs it: it opens the view's URI, reports it prepared,
	 * and the view reports playing while its player plays.
	 */
	private MediaPlayer hostPlays(CMoviePlayer movie) throws IOException {
		MediaPlayer player = new MediaPlayer();
		player.setDataSource(activity, Uri.parse(shadowOf(movie.videoView).getVideoURIString()));
		player.setOnPreparedListener(shadowOf(movie.videoView).getOnPreparedListener());
		player.prepareAsync();
		idle();
		if (player.isPlaying()) {
			movie.videoView.start();
		}
		return player;
	}

	@Test
	public void movieIsCreatedPausedResumedAndStopped() throws Exception {
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
		writeMovie("KaguraOP");
		CMoviePlayer movie = new CMoviePlayer();
		movie.Create();
		assertTrue(movie.IsPlay());
		idle();

		ViewGroup content = activity.findViewById(android.R.id.content);
		View video = movie.videoView;
		assertSame(content, video.getParent());
		assertSame(content, movie.overlay.getParent());
		assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, video.getLayoutParams().width);
		assertEquals("android.resource://jp.hpgames.shinomas/" + R.raw.logo, shadowOf(movie.videoView).getVideoURIString());

		// The logo is prepared first; the movie file is swapped in and starts once prepared.
		MediaPlayer player = hostPlays(movie);
		assertNotNull(movie.m_FileInputStream);
		assertTrue(player.isPlaying());
		assertFalse(movie.preparing);

		movie.Resume();   // not paused: nothing to do
		idle();
		assertFalse(movie.IsPause());

		movie.startTime -= 1500;   // played for 1.5 s
		assertTrue(movie.IsPlay());
		movie.Pause();
		idle();
		assertTrue(movie.IsPause());
		assertTrue(movie.pausedPosition >= 1500);

		movie.Resume();
		idle();
		player = hostPlays(movie);
		assertFalse(movie.IsPause());
		assertTrue(player.isPlaying());
		assertEquals(movie.pausedPosition, player.getCurrentPosition(), 100);

		View overlay = movie.overlay;
		movie.StopPlayback();
		idle();
		assertNull(movie.videoView);
		assertNull(video.getParent());
		assertNull(overlay.getParent());
		try {
			movie.m_FileInputStream.available();
			fail("the movie file stays open");
		} catch (IOException closed) {
		}
	}

	@Test
	public void aPauseWhilePreparingKeepsNoTimeAndAMissingMovieEnds() throws Exception {
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
		CMoviePlayer movie = new CMoviePlayer();
		movie.Create();
		movie.Pause();
		idle();
		assertTrue(movie.IsPause());
		assertEquals(0, movie.pausedPosition);

		// No file to swap in: each form ends, and its views go.
		hostPlays(movie);
		idle();
		assertFalse(movie.IsPlay());
		assertNull(movie.videoView);
		movie.Create("Opening");
		idle();
		View video = movie.videoView;
		hostPlays(movie);
		idle();
		assertFalse(movie.IsPlay());
		assertNull(video.getParent());
	}

	@Test
	public void namedMovieOnAWideScreenIsSixteenByNineAndEndsItself() throws Exception {
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
		writeMovie("Ending");
		shadowOf(spActivity.ms_display).setRealWidth(2400);
		shadowOf(spActivity.ms_display).setRealHeight(1080);
		CMoviePlayer movie = new CMoviePlayer();
		movie.Create("Ending");
		idle();

		FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) movie.videoView.getLayoutParams();
		assertEquals(2401, params.width);
		assertEquals(2401 * 9 / 16, params.height);
		assertEquals(2401, movie.overlay.getLayoutParams().width);

		hostPlays(movie);
		assertNotNull(movie.m_FileInputStream);   // only Ending.mp4 exists
		assertFalse(movie.preparing);

		View video = movie.videoView;
		shadowOf(movie.videoView).getOnCompletionListener().onCompletion(null);
		idle();
		assertNull(video.getParent());
		assertNull(movie.videoView);
	}

	// ---- Web views ----

	private static WebView viewOf(int index) {
		return ((CWebViewMng.CWebViewInfo) CWebViewMng.webViews.get(index)).webView.webView;
	}

	private static WebResourceRequest request(String url) {
		return new WebResourceRequest() {
			@Override public Uri getUrl() { return Uri.parse(url); }
			@Override public boolean isForMainFrame() { return true; }
			@Override public boolean isRedirect() { return false; }
			@Override public boolean hasGesture() { return true; }
			@Override public String getMethod() { return "GET"; }
			@Override public Map<String, String> getRequestHeaders() { return null; }
		};
	}

	@Test
	public void webViewsAreCreatedRunScriptsOpenBlogsAndEnd() {
		CWebViewMng mng = new CWebViewMng();
		int news = mng.Create(10, 20, 300, 200, "https://news.example/top");
		int menu = mng.Create(0, 0, 100, 50, "https://news.example/menu");
		assertEquals(0, news);
		assertEquals(1, menu);
		idle();

		WebView first = viewOf(0), second = viewOf(1);
		ViewGroup content = activity.findViewById(android.R.id.content);
		assertSame(content, first.getParent());
		assertEquals(300, first.getLayoutParams().width);
		assertEquals(200, first.getLayoutParams().height);
		assertEquals(10f, first.getTranslationX(), 0f);
		assertEquals(20f, first.getTranslationY(), 0f);
		assertTrue(first.getSettings().getJavaScriptEnabled());
		assertTrue(first.getSettings().getUserAgentString().endsWith(" shinomasapp"));
		assertEquals("https://news.example/top", shadowOf(first).getLastLoadedUrl());
		assertEquals("https://news.example/menu", shadowOf(second).getLastLoadedUrl());
		assertEquals("", mng.CallbackMessageWebView(news));

		// A queued script runs when the page has finished; a direct one runs now.
		mng.CallFuctionJavaScriptWebView(news, "update(3)");
		idle();
		assertEquals("https://news.example/top", shadowOf(first).getLastLoadedUrl());
		WebViewClient client = shadowOf(first).getWebViewClient();
		client.onPageFinished(first, "https://news.example/top");
		assertEquals("javascript:update(3)", shadowOf(first).getLastLoadedUrl());
		mng.DirectCallFunctionJavaScriptWebView(menu, "open()");
		idle();
		assertEquals("javascript:open()", shadowOf(second).getLastLoadedUrl());

		// A blog link opens in the device browser.
		assertTrue(client.shouldOverrideUrlLoading(first, request("https://gameblog.example/entry/5")));
		Intent browser = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, browser.getAction());
		assertEquals(Uri.parse("https://gameblog.example/entry/5"), browser.getData());

		mng.GoTermWebView(news);
		idle();
		assertNull(first.getParent());
		assertTrue(shadowOf(first).wasDestroyCalled());
		assertEquals(1, CWebViewMng.webViews.size());
		assertSame(content, second.getParent());

		mng.Term();
		idle();
		assertNull(second.getParent());
		assertTrue(shadowOf(second).wasDestroyCalled());
		assertTrue(CWebViewMng.webViews.isEmpty());

		// After Term, a new web view can be made.
		assertEquals(2, new CWebViewMng().Create(0, 0, 10, 10, "https://news.example/again"));
		idle();
		assertEquals("https://news.example/again", shadowOf(viewOf(0)).getLastLoadedUrl());
	}

	@Test
	public void webViewRules() {
		CWebViewMng mng = new CWebViewMng();
		CWebViewMng.nextHandle = 100;
		assertEquals(100, mng.Create(0, 0, 10, 10, "https://news.example/"));
		assertEquals(0, mng.Create(0, 0, 10, 10, "https://news.example/"));
		idle();

		// Other links stay in the view; blog links leave it, through either callback.
		WebViewClient client = shadowOf(viewOf(0)).getWebViewClient();
		assertFalse(client.shouldOverrideUrlLoading(viewOf(0), request("https://news.example/next")));
		assertNull(shadowOf(activity).getNextStartedActivity());
		assertTrue(client.shouldOverrideUrlLoading(viewOf(0), "http://www.gameblog.example/"));
		assertEquals(Uri.parse("http://www.gameblog.example/"), shadowOf(activity).getNextStartedActivity().getData());

		// Once handles wrap, two live views can share one; ending it ends both and leaves the rest working.
		CWebViewMng.nextHandle = 0;
		assertEquals(0, mng.Create(0, 0, 10, 10, "https://news.example/"));
		mng.GoTermWebView(0);
		idle();
		assertEquals(1, CWebViewMng.webViews.size());
		CWebViewMng.Pause();
		mng.CallFuctionJavaScriptWebView(100, "f()");
	}
}
