// Stand-in for the Play Billing library's telemetry record of a call's result (play_billing.zzfj);
// it is its own builder.
package com.google.android.gms.internal.play_billing;

public final class zzfj {
  private int code;
  private String message;
  private int reason;

  public static zzfj zzv() {
    return new zzfj();
  }

  /** Sets the message. */
  public void zzi(String message) {
    this.message = message;
  }

  /** Sets the response code. */
  public void zzj(int code) {
    this.code = code;
  }

  /** Sets why the call failed. */
  public void zzk(int reason) {
    this.reason = reason;
  }

  @Override
  public String toString() {
    return "code " + code + " reason " + reason + ": " + message;
  }
}
