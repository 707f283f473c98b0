/*
 * Stand-in for Google sign-in's options (a sign-in service, not rebuilt here): which account data
 * the app asks for.
 */
package com.google.android.gms.auth.api.signin;

public final class GoogleSignInOptions {
  public static final GoogleSignInOptions DEFAULT_SIGN_IN = new GoogleSignInOptions(false);

  public final boolean email;

  private GoogleSignInOptions(boolean email) {
    this.email = email;
  }

  public static final class Builder {
    private boolean email;

    public Builder(GoogleSignInOptions options) {
      email = options.email;
    }

    public Builder requestEmail() {
      email = true;
      return this;
    }

    public GoogleSignInOptions build() {
      return new GoogleSignInOptions(email);
    }
  }
}
