package dalnorix;

import android.os.Process;

/**
 * Calls between the native core and the Java side.
 */
public class CCallJavaFunc {
	/**
	 * Called when the activity is destroyed. When the core has asked the app to end, the process
	 * ends with the activity instead of staying in the background.
	 */
	public static void CheckTerm() {
		if (WrapJNI.IsTermApp() != 0) {
			Process.killProcess(Process.myPid());
		}
	}
}
