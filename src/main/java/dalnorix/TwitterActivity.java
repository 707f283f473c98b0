/*
 * Relays a post to the Twitter app and reports whether it went through. onCreate reads the
 * PostText and ImagePath extras and builds an ACTION_SEND intent aimed at com.twitter.android. If
 * the image file exists, it attaches it as a content URI built from the FileProvider's configured
 * roots. It then starts the first matching activity whose name has no "DM" for a result.
 * onActivityResult turns that result into RESULT_OK or RESULT_CANCELED for this activity's caller.
 * If no activity matches, the activity finishes with -99.
 */
package dalnorix;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;

import androidx.core.content.FileProvider;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

import provider.ContentRootConfig;

public class TwitterActivity extends Activity {

  /**
   * The request code is not checked, so any returned result is handled as the tweet result.
   */
  @Override public final void onActivityResult( int requestCode, int resultCode, Intent returnIntent ) {
    super.onActivityResult( requestCode, resultCode, returnIntent );

    // キャンセルされた
    if ( resultCode == RESULT_CANCELED ) {
      setResult( RESULT_CANCELED );

      finish();

      return;
    }

    // 投稿されたかどうかを結果のJSONから判定
    boolean isTweetPosted = false;
    // Only RESULT_OK whose JSON extra has isTweetPosted true reports OK; no result intent,
    // malformed JSON or a missing key leaves it false and reports CANCELED.
    if ( resultCode == RESULT_OK && returnIntent != null ) {
      String jsonStr = returnIntent.getStringExtra( "content_view_result:data" );
      try {
        JSONObject jsonObject = new JSONObject( jsonStr );
        isTweetPosted = jsonObject.getBoolean( "isTweetPosted" );
      } catch ( JSONException e ) { }
    }

    if ( isTweetPosted ) {
      setResult( RESULT_OK );
    } else {
      setResult( RESULT_CANCELED );
    }

    finish();
  }

  @Override public final void onCreate( Bundle savedInstanceState ) {
    super.onCreate( savedInstanceState );

    // ツイートする内容を取得
    Intent intent = getIntent();
    String postText = intent.getStringExtra("PostText");
    String imagePath = intent.getStringExtra("ImagePath");

    Intent twitterIntent = new Intent( Intent.ACTION_SEND );
    twitterIntent.putExtra( Intent.EXTRA_TEXT, postText );
    // A wildcard type lets the same intent carry text alone or text with an image.
    twitterIntent.setType( "*/*" );
    twitterIntent.setPackage( "com.twitter.android" );
    
    // An empty path shares the text only.
    if ( !imagePath.isEmpty() ) {
        // ファイル客体生成、存在しなければ何もしない
        File file = new File( imagePath );
        // A missing file is skipped silently and the text is still shared.
        if ( file.exists() ) {
            // FileProviderの設定からcontent URIを作成
            ContentRootConfig pathStrategy = FileProvider.getPathStrategy( this, getApplicationContext().getPackageName() + ".provider" );
            String canonicalPath;
            try {
                // The canonical path resolves links, so the prefix test against the roots compares
                // real paths.
                canonicalPath = file.getCanonicalPath();
            } catch ( IOException e ) {
                throw new IllegalArgumentException( "Failed to resolve canonical path for " + file );
            }
            // ファイルを含む最も深いルートを探す
            Map.Entry mostSpecific = null;
            // The root with the longest path that contains the file wins; for roots /x/cache and
            // /x/cache/share_image, a file under share_image maps to the second.
            for ( Map.Entry root : (Set<Map.Entry>) pathStrategy.roots.entrySet() ) {
                String rootPath = ( (File) root.getValue() ).getPath();
                if ( ContentRootConfig.belongsToRoot( canonicalPath, rootPath )
                        && ( mostSpecific == null || rootPath.length() > ( (File) mostSpecific.getValue() ).getPath().length() ) ) {
                    mostSpecific = root;
                }
            }
            if ( mostSpecific == null ) {
                throw new IllegalArgumentException( "Failed to find configured root that contains " + canonicalPath );
            }
            String rootPath = ( (File) mostSpecific.getValue() ).getPath();
            // The root prefix and its separator are stripped: root /x/cache with
            // /x/cache/share_image/a.png gives share_image/a.png, while a root ending in "/" has
            // no separator to skip.
            String relativePath = rootPath.endsWith( "/" ) ? canonicalPath.substring( rootPath.length() )
                    : canonicalPath.substring( rootPath.length() + 1 );
            // The root name is fully encoded, but the relative path keeps "/" unencoded so its
            // segments stay separate, e.g. cache/share_image/a.png.
            String encodedPath = Uri.encode( (String) mostSpecific.getKey() ) + "/" + Uri.encode( relativePath, "/" );
            Uri uri = new Uri.Builder().scheme( "content" ).authority( pathStrategy.authority ).encodedPath( encodedPath ).build();
            twitterIntent.putExtra( Intent.EXTRA_STREAM, uri );
            // Without this grant the receiving app could not open the content URI.
            twitterIntent.addFlags( Intent.FLAG_GRANT_READ_URI_PERMISSION );
        }
    }
        
        // Twitterアプリがある場合、そのアプリで投稿（DM画面は除く）
        PackageManager pm = getPackageManager();
        List<ResolveInfo> infos = pm.queryIntentActivities( twitterIntent, PackageManager.MATCH_DEFAULT_ONLY );
        for( ResolveInfo info : infos ) {
          // A prefix match also accepts packages whose names extend com.twitter.android.
          if( info.activityInfo.packageName.startsWith( "com.twitter.android" ) ) { 
            // Activities with "DM" in the class name are skipped so the direct-message composer is
            // never chosen; the first other match is used.
            if(!info.activityInfo.name.contains("DM")) {
              twitterIntent.setClassName( info.activityInfo.packageName, info.activityInfo.name );
              // The outcome arrives in onActivityResult, which sets this activity's result and
              // finishes it.
              startActivityForResult( twitterIntent, REQUEST_CODE_TWITTER );
                return;
           }
          }
        }

        // Twitterアプリがない場合
        int twitterUninstallBackNumber = -99;
        
        // -99 differs from RESULT_OK (-1) and RESULT_CANCELED (0), so the caller can tell that no
        // app was available.
        setResult( twitterUninstallBackNumber );
        finish();
  }

  private static final int REQUEST_CODE_TWITTER = 2;
}
