/*
 * Stand-in for Google sign-in's client (a sign-in service, not rebuilt here). Its API client
 * connection is only a state that reconnect and disconnect change.
 */
package com.google.android.gms.auth.api.signin;

import com.google.android.gms.common.api.GoogleApiClient;

public class GoogleSignInClient {
  public final GoogleSignInOptions options;
  private final GoogleApiClient apiClient = new GoogleApiClient();

  GoogleSignInClient(GoogleSignInOptions options) {
    this.options = options;
  }

  public GoogleApiClient asGoogleApiClient() {
    return apiClient;
  }
}
