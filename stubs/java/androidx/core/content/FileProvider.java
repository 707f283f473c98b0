/*
 * Stand-in for androidx.core's FileProvider (androidx.core is an AAR, which Maven cannot put on a
 * class path). It holds the one member the app calls, getPathStrategy, which reads the provider's
 * paths XML from the manifest. Serving the files to other apps is the host's part and is not
 * rebuilt: the provider answers no queries.
 */
package androidx.core.content;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.content.res.XmlResourceParser;
import android.database.Cursor;
import android.net.Uri;

import java.io.File;
import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import provider.ContentRootConfig;

public class FileProvider extends ContentProvider {
  /** The roots of the provider registered under authority, from its FILE_PROVIDER_PATHS XML. */
  public static ContentRootConfig getPathStrategy(Context context, String authority) {
    ContentRootConfig config = new ContentRootConfig(authority);
    PackageManager pm = context.getPackageManager();
    ProviderInfo info = pm.resolveContentProvider(authority, PackageManager.GET_META_DATA);
    if (info == null) {
      throw new IllegalArgumentException("Couldn't find meta-data for provider with authority " + authority);
    }
    try (XmlResourceParser in = info.loadXmlMetaData(pm, "android.support.FILE_PROVIDER_PATHS")) {
      if (in == null) {
        throw new IllegalArgumentException("Missing android.support.FILE_PROVIDER_PATHS meta-data");
      }
      int type;
      while ((type = in.next()) != XmlPullParser.END_DOCUMENT) {
        if (type != XmlPullParser.START_TAG) {
          continue;
        }
        File base = null;
        if ("files-path".equals(in.getName())) {
          base = context.getFilesDir();
        } else if ("cache-path".equals(in.getName())) {
          base = context.getCacheDir();
        }
        if (base != null) {
          String path = in.getAttributeValue(null, "path");
          config.roots.put(in.getAttributeValue(null, "name"),
              new File(base, path == null ? "" : path).getCanonicalFile());
        }
      }
    } catch (IOException | XmlPullParserException e) {
      throw new IllegalArgumentException("Failed to parse android.support.FILE_PROVIDER_PATHS meta-data", e);
    }
    return config;
  }

  @Override public boolean onCreate() { return true; }
  @Override public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) { return null; }
  @Override public String getType(Uri uri) { return null; }
  @Override public Uri insert(Uri uri, ContentValues values) { return null; }
  @Override public int delete(Uri uri, String selection, String[] selectionArgs) { return 0; }
  @Override public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) { return 0; }
}
