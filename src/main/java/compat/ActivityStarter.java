package compat;

import android.content.Context;

public class ActivityStarter {
	/** PackageManager.PERMISSION_GRANTED when the app holds the permission. */
	public static int checkSelfPermission(Context context, String permission) {
		return context.checkSelfPermission(permission);
	}
}
