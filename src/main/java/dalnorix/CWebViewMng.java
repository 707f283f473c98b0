/*
 * Keeps a static list of WebViews, each found by an integer handle that Create returns. Create
 * records the geometry, then posts the view's construction and afterwards the URL load to the main
 * looper, so the load runs after the view exists. JavaScript can be queued to run on the next page
 * finish or posted to run at once, while links containing a blog host open in an outside browser.
 * GoTermWebView removes one handle's views, and Term removes all of them and empties the list.
 * Pause and Resume pass through to each view's timers.
 */
package dalnorix;

import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.view.ViewGroup;

import java.util.ArrayList;

/**
 * WebViewのラッパークラス
 *
 */
public class CWebViewMng {
    // WebView生成情報管理クラス
    public class CWebViewInfo {
        public int       m_iPosX;           // 表示位置ｘ
        public int       m_iPosY;           // 表示位置ｙ
        public int       m_iWidth;          // 横幅
        public int       m_iHeight;         // 高さ
        public String    m_pURL;            // URL
        public CWebView webView;            // WebViewラッパー
        /**
         * Assigned from nextHandle, so it lies between 0 and 100.
         */
        public int       m_iHandle;         // WebView管理用ハンドル

        /**
         * Stores values only; the WebView itself is built by CWebView.Create.
         */
        public void SetInfo( int x, int y , int w, int h, String url )
        {
            m_iPosX = x;
            m_iPosY = y;
            m_iWidth = w;
            m_iHeight = h;
            m_pURL = url;
        }
    };

    /**
     * Shared by all instances. Term empties it, so a later Create starts a new set.
     */
    public static ArrayList webViews    = new java.util.ArrayList<CWebViewInfo>();     // WebViews
    /**
     * Counts 0 to 100 and then wraps to 0, so the 102nd Create reuses handle 0 and any
     * handle-based call acts on every entry that still carries it.
     */
    public static int        nextHandle = 0;                                            // 次のハンドル

    /**
     * pauseTimers acts on all WebViews in the process, so pausing through any one entry pauses
     * them all.
     */
    public static void Pause() {
        if(webViews != null) {
            for(int i=0; i<webViews.size(); i++) {
                CWebViewInfo wvi = ((CWebViewInfo)webViews.get(i));
                wvi.webView.OnPause();
            }
        }
    }

    public static void Resume() {
        if(webViews != null) {
            for(int i=0; i<webViews.size(); i++) {
                CWebViewInfo wvi = ((CWebViewInfo)webViews.get(i));
                wvi.webView.OnResume();
            }
        }
    }

    ///////////////////////////////////////////////////////////
    //!
    //! @brief Webviewのラッパークラス。
    //! WebViewを生成し、JavaScriptの実行を登録する。
    //!
    ///////////////////////////////////////////////////////////
    public class CWebView {
        /**
         * Null until the posted construction runs on the main thread, and again after teardown.
         */
        public WebView webView;                  // WebViewクラス

        /**
         * Empty means nothing queued; it is not cleared after loading, so every later page finish
         * runs it again.
         */
        public String pendingUrl;                // ページ読み込み完了時に読み込むURL

        public CWebView(){
            webView    = null;
            pendingUrl = "";
        }

        /**
         * Only queues the call; for example "init()" becomes "javascript:init()" and runs at the
         * next onPageFinished.
         */
        public void CallFunctionJavaScript( String functionName )    // JavaScript更新
        {
            pendingUrl = "javascript:" + functionName;
        }

        /**
         * x and y are applied as translations and w and h as layout size, in pixels.
         */
        public void Create( int x, int y , int w, int h ){        // WebView生成

            // WebViewの実行だけはメインスレッドで行う
            new Handler(Looper.getMainLooper()).post( new Runnable() {
                @Override
                public void run() {
                    webView = new WebView( spActivity.ms_spActivity );
                    webView.setTranslationX( x );
                    webView.setTranslationY( y );
                    webView.getSettings().setUseWideViewPort(true);             // コンテンツに合わせるか
                    webView.getSettings().setLoadWithOverviewMode(true);        // コンテンツに合わせるか
                    webView.getSettings().setJavaScriptEnabled(true);           // JSの有効化
                    webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
                    webView.getSettings().setAllowFileAccess(true);
                    webView.getSettings().setAllowContentAccess(true);
                    webView.setBackgroundColor( Color.TRANSPARENT );
                    String useragent = webView.getSettings().getUserAgentString();
                    // Pages can tell this app's requests apart by the token appended to the
                    // default User-Agent.
                    webView.getSettings().setUserAgentString( useragent + " shinomasapp" );      // User-Agentにアプリ識別子を追加
                    spActivity.ms_spActivity.addContentView( webView, new ViewGroup.LayoutParams( w, h ));

                    webView.setWebViewClient( new WebViewClient() {
                        @Override
                        public boolean shouldOverrideUrlLoading( WebView view, String url ) {
                            // Any URL containing the blog host, anywhere in the string, goes to
                            // the external browser; returning true stops the WebView from
                            // navigating there itself.
                            if (-1 != url.indexOf("gameblog.example")) {
                                // ブログのURLは端末にあるブラウザで表示する
                                webView.stopLoading();
                                CExtBrowser browser = new CExtBrowser();
                                browser.OpenURI(url, false);
                                return true;
                            } else {
                                // False lets the WebView load every other URL in place.
                                return false;
                            }
                        }

                        @Override
                        public boolean shouldOverrideUrlLoading( WebView view, WebResourceRequest request ) {
                            final String url = request.getUrl().toString();
                            if (-1 != url.indexOf("gameblog.example")) {
                                // ブログのURLは端末にあるブラウザで表示する
                                webView.stopLoading();
                                CExtBrowser browser = new CExtBrowser();
                                browser.OpenURI(url, false);
                                return true;
                            } else {
                                return false;
                            }
                        }

                        @Override
                        public void onPageFinished( WebView view, String url ) {
                            if ( pendingUrl.isEmpty() == false)
                            {
                                // Runs the queued JavaScript against the page that just finished
                                // loading.
                                webView.loadUrl( pendingUrl );
                            }
                        }
                    });

                    webView.setWebChromeClient( new WebChromeClient() );
                }});
        }

        public void OnPause() {
            if(webView != null) {
                webView.pauseTimers();
            }
        }

        /**
         * resumeTimers is also process-wide, undoing Pause for every WebView.
         */
        public void OnResume() {
            if(webView != null) {
                webView.resumeTimers();
            }
        }

    }

    ///////////////////////////////////////////////////////////////////
    /**
     * WebViewを生成し、ハンドルを返す
     *
     * @param x      WebView配置位置のx座標
     * @param y      WebView配置位置のy座標
     * @param w      WebView 幅
     * @param h      WebView 高さ
     * @param url    WebViewロードするURL
     * @return intWebViewハンドル
     */
    public int Create( final int x, final int y , final int w, final int h, final String url ) {
        // Returns the handle right away; the view and its page appear later when the main thread
        // runs the posted work.
        CWebViewInfo info = new CWebViewInfo();
        info.SetInfo( x, y, w, h, url );

        // WebView 生成情報設定
        CWebView webView = new CWebView();
        info.webView = webView;
        info.webView.Create( x, y, w, h );                  // WebView生成

        // URLの読み込みもメインスレッドで行う
        final CWebView target = info.webView;
        // Posted after the construction runnable on the same looper, so it runs second; the null
        // check covers a view torn down before it runs.
        new Handler(Looper.getMainLooper()).post( new Runnable() {
            @Override
            public void run() {
                if (target.webView != null) {
                    target.webView.loadUrl( url );
                }
            }
        });

        // ハンドル設定
        info.m_iHandle = nextHandle;
        ++nextHandle;
        // Example: when the handle given out is 100, nextHandle becomes 101 and wraps to 0.
        if ( nextHandle > 100 ) {
            nextHandle = 0;
        }

        // WebView Page退避
        webViews.add( info );

        return info.m_iHandle;
    }

    ///////////////////////////////////////////////////////////////////
    /**
     * WebViewを削除する。
     * @param handle 削除するWebViewのハンドル
     */
    public void GoTermWebView( int handle ) {
        // Every entry with the matching handle is torn down and removed from the list.
        int   deleteNum = -1;
        // Every entry with a matching handle is torn down, since wrapped handles can repeat.
        for (int i=0; i<webViews.size(); i++) {
            CWebViewInfo   info = (CWebViewInfo)webViews.get(i);
            if( handle == info.m_iHandle ) {
                final CWebView target = info.webView;
                // Viewの除去はメインスレッドで行う
                new Handler(Looper.getMainLooper()).post( new Runnable() {
                    @Override
                    public void run() {
                        // Null once Term or an earlier GoTermWebView has already destroyed this
                        // view.
                        if (target.webView != null) {
                            ((ViewGroup)target.webView.getParent()).removeView(target.webView);
                            target.webView.stopLoading();
                            // Clients are detached before destroy so no callback reaches code that
                            // expects a live view.
                            target.webView.setWebChromeClient(null);
                            target.webView.setWebViewClient(null);
                            target.webView.destroy();
                            target.webView = null;
                        }
                    }
                });
                // Cleared on the caller's thread while the posted runnable still holds the
                // CWebView through target.
                info.webView = null;
                deleteNum = i;
            }
        }
        if( deleteNum != -1 ){
            // Removal happens after the loop so indices stay valid during iteration.
            webViews.removeIf( entry -> ((CWebViewInfo)entry).m_iHandle == handle );
        }
    }

    ///////////////////////////////////////////////////////////////////
    //!
    //! @brief JavaScriptの関数実行
    //! ページ読み込み完了時に実行するよう登録
    //!
    ///////////////////////////////////////////////////////////////////
    public void CallFuctionJavaScriptWebView(int handle, String funciton ) {
        //! ハンドル値からWebViewを持ってくる
        for (int i=0; i<webViews.size(); i++) {
            // Applies to every entry with this handle; nothing happens when none match.
            CWebViewInfo   info = (CWebViewInfo)webViews.get(i);
            if( handle == info.m_iHandle ) {
                info.webView.CallFunctionJavaScript( funciton );
            }
        }
    }

    ///////////////////////////////////////////////////////////////////
    //!
    //! @brief JSからのメッセージを取得する。
    //!
    //! @param  handle ハンドル
    //! @return String メッセージ（常に空文字列）
    ///////////////////////////////////////////////////////////////////
    public String CallbackMessageWebView( int handle ) {
        for (int i=0; i<webViews.size(); i++) {
            CWebViewInfo   info = (CWebViewInfo)webViews.get(i);
            if( handle == info.m_iHandle ) {
                // The handle lookup has no effect on the result.
                return "";
            }
        }
        return "";
    }

    ///////////////////////////////////////////////////////////////////
    //!
    //! @brief JavaScriptの関数実行
    //! 実行予約が入るのではなく即座に実行される
    //!
    ///////////////////////////////////////////////////////////////////
    public void DirectCallFunctionJavaScriptWebView(int handle, String functionName ) {
        // Unlike CallFuctionJavaScriptWebView, nothing is kept in pendingUrl, so the script runs
        // once on whatever page is loaded when the runnable executes.
        for (int i=0; i<webViews.size(); i++) {
            CWebViewInfo   info = (CWebViewInfo)webViews.get(i);
            if( handle == info.m_iHandle ) {
                final String query = "javascript:" + functionName;
                final CWebView target = info.webView;
                new Handler(Looper.getMainLooper()).post( new Runnable() {
                    @Override
                    public void run() {
                        if (target.webView != null) {
                            target.webView.loadUrl( query );
                        }
                    }
                });
            }
        }
    }

    ///////////////////////////////////////////////////////////////////
    /**
     * 全てのWebViewを終了する。
     */
    public void Term() {
        // Each entry's view is destroyed on the main thread later, but its list entry is dropped
        // right away.
        for (int i=0; i<webViews.size(); i++) {
            CWebViewInfo   info = (CWebViewInfo)webViews.get(i);
            final CWebView target = info.webView;
            // Viewの除去はメインスレッドで行う
            new Handler(Looper.getMainLooper()).post( new Runnable() {
                @Override
                public void run() {
                    if (target.webView != null) {
                        ((ViewGroup)target.webView.getParent()).removeView(target.webView);
                        target.webView.stopLoading();
                        target.webView.setWebChromeClient(null);
                        target.webView.setWebViewClient(null);
                        target.webView.destroy();
                        target.webView = null;
                    }
                }
            });
            // The posted runnable keeps target, so clearing this field does not stop the teardown.
            info.webView = null;
        }
        // After this the list is empty, so Pause and Resume do nothing until the next Create.
        webViews.clear();
    }

}
