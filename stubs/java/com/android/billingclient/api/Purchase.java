// Stand-in for the Play Billing library's Purchase (com.android.billingclient.api): a purchase as
// the Play Store reports it, its JSON text and signature. Only the members the app calls.
package com.android.billingclient.api;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

public class Purchase {
  /** The purchase JSON as the store sent it. */
  public final String a;
  /** The store's signature of {@link #a}. */
  public final String b;
  /** {@link #a} parsed. */
  public final JSONObject c;

  public Purchase(String json, String signature) throws JSONException {
    a = json;
    b = signature;
    c = new JSONObject(json);
  }

  /** The purchased product ids: "productIds", or the single "productId". */
  public List<String> a() {
    List<String> ids = new ArrayList<>();
    JSONArray array = c.optJSONArray("productIds");
    // With neither key present this adds one entry, where Play Billing's getProducts returns an
    // empty list.
    if (array == null) {
      ids.add(c.optString("productId"));
    } else {
      for (int i = 0; i < array.length(); i++) {
        ids.add(array.optString(i));
      }
    }
    return ids;
  }
}
