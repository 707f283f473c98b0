// Stand-in for the Play Billing library's SkuDetails (com.android.billingclient.api): one product
// as the store's SKU details query describes it. Only the members the app calls.
package com.android.billingclient.api;

import org.json.JSONException;
import org.json.JSONObject;

public class SkuDetails {
  /** The SKU JSON: "productId", "title", "price", ... */
  public final JSONObject b;

  /**
   * Unlike Play Billing, an empty productId is accepted.
   */
  public SkuDetails(String json) throws JSONException {
    b = new JSONObject(json);
  }
}
