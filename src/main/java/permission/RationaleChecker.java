package permission;

import android.app.Activity;

public class RationaleChecker {
	/** Whether the app should explain why it asks for the permission. */
	public static boolean shouldShowRationale(Activity activity, String permission) {
		return activity.shouldShowRequestPermissionRationale(permission);
	}
}
