// Stand-in for the Play Billing library's telemetry record of a call that failed
// (play_billing.zzfb); it is its own builder.
package com.google.android.gms.internal.play_billing;

public final class zzfb {
  private zzfj details;
  private int op;
  private zzfw feature;

  public static zzfb zzv() {
    return new zzfb();
  }

  /** Sets the result details. */
  public void zzi(zzfj details) {
    this.details = details;
  }

  /** Sets the feature asked about. */
  public void zzj(zzfw feature) {
    this.feature = feature;
  }

  /** Sets the call. */
  public void zzk(int op) {
    this.op = op;
  }

  /** The built record. */
  public zzfb zzc() {
    return this;
  }

  @Override
  public String toString() {
    return "call " + op + " failed, " + details + (feature == null ? "" : ", " + feature);
  }
}
