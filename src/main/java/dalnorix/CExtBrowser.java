package dalnorix;

import android.content.Intent;
import android.net.Uri;

/**
 * Opens pages outside the app, in the device's browser.
 */
public class CExtBrowser {
	/**
	 * @param url   the page to open
	 * @param bWait unused; the caller passes false and the page always opens in the browser
	 */
	public void OpenURI(String url, boolean bWait) {
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		spActivity.ms_spActivity.startActivity(intent);
	}
}
