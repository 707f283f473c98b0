package jp.hpgames.shinomas;

import android.content.Intent;

import nativecore.ShadowWrapJNI;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app under Robolectric as Android would: the launcher intent, then resume. It plays
 * the host's part only and prints what reached the native core's stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class StartShinoMas {
	@Test
	public void start() throws InterruptedException {
		ShinoMas app = Robolectric.buildActivity(ShinoMas.class,
				new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER))
				.create().start().resume().visible().get();
		Thread.sleep(200);
		System.out.println("Started " + app.getComponentName().flattenToShortString());
		System.out.println("Screen " + ShadowWrapJNI.screenWidth + "x" + ShadowWrapJNI.screenHeight
				+ ", memory " + ShadowWrapJNI.memoryMB + " MB, version " + ShadowWrapJNI.versionName);
		System.out.println("Paths " + ShadowWrapJNI.paths);
		System.out.println("Main loop passes " + ShadowWrapJNI.loops);
		System.out.println("Calls " + ShadowWrapJNI.calls);
	}
}
