package jp.hpgames.shinomas;

import dalnorix.spActivity;

/**
 * The launcher activity. spActivity does the creating; the flags are read by
 * RegistrationIntentService and MyHandler.
 */
public class ShinoMas extends spActivity {
	public static Boolean pushEnabled = true;
	public static Boolean isForeground = false;
}
