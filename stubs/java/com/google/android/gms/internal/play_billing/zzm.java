// Stand-in for the Play Billing library's precondition helper (play_billing.zzm).
package com.google.android.gms.internal.play_billing;

public final class zzm {
  private zzm() {}

  /** Returns value; throws NullPointerException with message when it is null. */
  public static <T> T zzc(T value, Object message) {
    if (value == null) {
      throw new NullPointerException(String.valueOf(message));
    }
    return value;
  }
}
