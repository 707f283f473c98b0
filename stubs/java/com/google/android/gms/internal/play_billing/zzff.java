// Stand-in for the Play Billing library's telemetry record of a call that succeeded
// (play_billing.zzff); it is its own builder.
package com.google.android.gms.internal.play_billing;

public final class zzff {
  private int op;
  private zzfw feature;

  public static zzff zzv() {
    return new zzff();
  }

  /** Sets the feature asked about. */
  public void zzi(zzfw feature) {
    this.feature = feature;
  }

  /** Sets the call. */
  public void zzj(int op) {
    this.op = op;
  }

  /** The built record. */
  public zzff zzc() {
    return this;
  }

  @Override
  public String toString() {
    return "call " + op + " succeeded" + (feature == null ? "" : ", " + feature);
  }
}
