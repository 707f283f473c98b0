// Stand-in for the Play Billing library's internal logger (play_billing.zzb): writes to the
// Android log.
package com.google.android.gms.internal.play_billing;

import android.util.Log;

public final class zzb {
  private zzb() {}

  /** Logs information. */
  public static void zzi(String tag, String message) {
    Log.i(tag, message);
  }

  /** Logs a warning. */
  public static void zzj(String tag, String message) {
    Log.w(tag, message);
  }
}
