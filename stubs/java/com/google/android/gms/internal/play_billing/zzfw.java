// Stand-in for the Play Billing library's telemetry record of the feature a call asked about
// (play_billing.zzfw); it is its own builder.
package com.google.android.gms.internal.play_billing;

public final class zzfw {
  private int feature;

  public static zzfw zzv() {
    return new zzfw();
  }

  /** Sets the feature. */
  public void zzi(int feature) {
    this.feature = feature;
  }

  /** The built record. */
  public zzfw zzc() {
    return this;
  }

  @Override
  public String toString() {
    return "feature " + feature;
  }
}
