// Stand-in for the Play Store's in-app billing service, which billing.ClientImpl binds (action
// com.android.vending.billing.InAppBillingService.BIND, package com.android.vending). The Play
// Store is a host that is not here: nothing implements this, nothing resolves the BIND intent, so
// the app answers billing unavailable (unpaid). A store hands itself over as a local binder
// (Binder.attachInterface with DESCRIPTOR), which is how a test's own call may install one.
package com.android.vending.billing;

import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

import java.util.List;

public interface IInAppBillingService extends IInterface {
  String DESCRIPTOR = "com.android.vending.billing.IInAppBillingService";
  /** Keys of a purchases bundle: response code, message, purchase JSON texts, their signatures. */
  String CODE = "code", MESSAGE = "message", PURCHASES = "purchases", SIGNATURES = "signatures";

  /** Whether the store answers product details queries (else only SKU details). */
  boolean isProductDetailsSupported() throws RemoteException;

  /** JSON of each known in-app product among productIds: "productId", "title", "price", "offerToken". */
  List<String> getProductDetails(List<String> productIds) throws RemoteException;

  /** JSON of each known in-app SKU among productIds: "productId", "title", "price". */
  List<String> getSkuDetails(List<String> productIds) throws RemoteException;

  /** The owned in-app purchases, as a purchases bundle. */
  Bundle getPurchases() throws RemoteException;

  /** Buys productId (offerToken is null on the SKU path); answers a purchases bundle. */
  Bundle purchase(String productId, String offerToken) throws RemoteException;

  /** Consumes the purchase holding purchaseToken; answers a response code. */
  int consume(String purchaseToken) throws RemoteException;

  /**
   * A null binder throws NullPointerException here, and a binder without a local interface gives
   * null, unlike an AIDL-generated asInterface, which returns null for null and wraps a remote
   * binder in a proxy.
   */
  static IInAppBillingService asInterface(IBinder binder) {
    return (IInAppBillingService) binder.queryLocalInterface(DESCRIPTOR);
  }
}
