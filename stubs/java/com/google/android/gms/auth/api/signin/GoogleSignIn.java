/*
 * Stand-in for Google sign-in (a sign-in service, not rebuilt here): GoogleSignIn.getClient hands
 * out a client that signs nobody in.
 */
package com.google.android.gms.auth.api.signin;

import android.app.Activity;

public final class GoogleSignIn {
  public static GoogleSignInClient getClient(Activity activity, GoogleSignInOptions options) {
    return new GoogleSignInClient(options);
  }
}
