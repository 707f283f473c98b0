package display;

import android.view.WindowManager;

/**
 * Lets the full-screen window draw into the display cutout (API 28 and up).
 */
public class DisplayCutoutHelper {
	public static void setLayoutInDisplayCutoutMode(WindowManager.LayoutParams lp) {
		lp.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
	}
}
