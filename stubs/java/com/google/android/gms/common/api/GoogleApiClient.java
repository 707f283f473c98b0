/*
 * Stand-in for Google Play services' API client (a sign-in service, not rebuilt here): a
 * connection state with no server behind it.
 */
package com.google.android.gms.common.api;

public class GoogleApiClient {
  private boolean connected;

  public boolean isConnected() {
    return connected;
  }

  public void reconnect() {
    // Connects at once; Play services connects asynchronously.
    connected = true;
  }

  public void disconnect() {
    connected = false;
  }
}
