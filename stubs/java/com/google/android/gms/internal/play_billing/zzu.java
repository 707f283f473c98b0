// Stand-in for the Play Billing library's immutable list (play_billing.zzu).
package com.google.android.gms.internal.play_billing;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

public final class zzu {
  private zzu() {}

  /** An immutable copy of items. */
  public static <E> List<E> zzj(Collection<? extends E> items) {
    return Collections.unmodifiableList(new ArrayList<E>(items));
  }

  /** The empty immutable list. */
  public static <E> List<E> zzk() {
    return Collections.emptyList();
  }
}
