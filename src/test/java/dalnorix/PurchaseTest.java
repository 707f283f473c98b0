/*
 * Exercises the purchase steps against a fake billing binder that stands in for the Play Store,
 * and against no service at all. Each test gets a fresh activity and PurchaseProc from the field
 * initializers, asks for a step, then polls the matching wait method through until, which idles
 * the main looper between polls so callbacks and worker results are delivered. Store answers with
 * bundles of a code, a message, purchase JSON and signatures, and records what it was asked so the
 * tests can check what the proc sent.
 */
package dalnorix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Looper;

import com.android.vending.billing.IInAppBillingService;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.function.BooleanSupplier;

import jp.hpgames.shinomas.ShinoMas;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** In-app purchase: every step through spActivity.createPurchase and PurchaseProc, polled as the native core does. */
@RunWith(RobolectricTestRunner.class)
public class PurchaseTest {
  /**
   * Each product carries an offerToken, so the tests can see whether the purchase call passed it
   * on.
   */
  private static final String GEM100 = "{\"productId\":\"gem100\",\"title\":\"100 Gems (ShinoMas)\",\"price\":\"¥1,200\",\"offerToken\":\"offer-100\"}";
  private static final String GEM500 = "{\"productId\":\"gem500\",\"title\":\"500 Gems (ShinoMas)\",\"price\":\"$0.99\",\"offerToken\":\"offer-500\"}";
  /**
   * A purchase the store already owns before setup, used to check the inventory getters and
   * consumption by its token.
   */
  private static final String OWNED = "{\"orderId\":\"GPA.0\",\"productId\":\"gem500\",\"purchaseToken\":\"token-0\"}";

  private final ShinoMas activity = Robolectric.buildActivity(ShinoMas.class,
      new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup().get();
  /**
   * Every step in a test goes through this one proc, created after the activity is set up.
   */
  private final PurchaseProc proc = activity.createPurchase();

  @After
  public void deletePurchase() {
    // Runs after every test, so the purchase created in the field initializer is always torn down,
    // even when an assertion failed.
    activity.deletePurchase();
  }

  @Test
  public void withoutPlayStoreEveryStepAnswersUnpaid() {
    // No resolve info is registered here, so binding finds no service and setup ends with code 3
    // and its message.
    activity.purchaseSetupStep();
    until(proc::waitSetup);
    assertEquals(3, proc.GetErrorCode());
    assertEquals("Billing service unavailable on device.", activity.purchaseGetErrorMsg());
    assertFalse(activity.purchaseChkError());
    // With no service every inventory query answers empty, 0 or false rather than failing.
    assertFalse(proc.emptyInventoryPurchace());
    assertEquals(0, proc.emptyInventoryPurchaceNum());
    assertEquals("", proc.getEmptyInventoryPurchaceProductID(0));
    assertEquals("", proc.GetInventoryJson("gem500") + proc.GetInventorySignature("gem500") + proc.GetInventoryOrderId("gem500"));

    proc.SetSkusList(new String[] {"gem100", "gem500"});
    proc.getPurchaseItemStep();
    until(proc::waitGetPurchaseItem);
    // Without a service the product query ends with -1, and every detail getter returns an empty
    // string.
    assertEquals(-1, proc.GetErrorCode());
    assertEquals("", proc.GetSkuDetailPrice("gem100") + proc.GetSkuDetailPriceStr("gem100")
        + proc.GetSkuDetailTitle("gem100") + proc.GetSkuDetailProductID("gem100"));

    activity.purchaselaunchPurchaseFlow("gem100", "");
    until(proc::waitlaunchPurchaseFlow);
    assertEquals(-1, proc.GetErrorCode());
    assertEquals("", proc.GetOrderId() + proc.GetPurchaseJson() + proc.GetSignature() + proc.GetPurchaseItemId());

    proc.consumeAsync("gem100");
    until(proc::waitconsumeAsync);
    // Consuming with nothing owned ends with 5.
    assertEquals(5, proc.GetErrorCode());
  }

  @Test
  public void storeListsInventorySellsAndConsumes() {
    // install registers the store before setup, so the bind made by purchaseSetupStep reaches it.
    Store store = install(new Store(true));
    store.own(OWNED, "sig-0");
    activity.purchaseSetupStep();
    until(proc::waitSetup);
    assertEquals(0, proc.GetErrorCode());
    assertTrue(proc.emptyInventoryPurchace());
    assertEquals(1, proc.emptyInventoryPurchaceNum());
    assertTrue(proc.emptyInventoryPurchaceItemID("gem500"));
    assertEquals("gem500", proc.getEmptyInventoryPurchaceProductID(0));
    // Inventory getters are keyed by product id and return the owned JSON, its signature and
    // fields read from that JSON.
    assertEquals(OWNED, proc.GetInventoryJson("gem500"));
    assertEquals("sig-0", proc.GetInventorySignature("gem500"));
    assertEquals("gem500", proc.GetInventoryeItemId("gem500"));
    assertEquals("GPA.0", proc.GetInventoryOrderId("gem500"));
    // Consumes by the token inside the owned JSON, which is why store.consumed then holds token-0.
    proc.inventoryconsumeAsync("gem500");
    until(proc::waitinventoryconsumeAsync);
    assertEquals(0, proc.GetErrorCode());
    assertEquals(List.of("token-0"), store.consumed);

    proc.SetSkusList(new String[] {"gem100", "gem500"});
    proc.getPurchaseItemStep();
    until(proc::waitGetPurchaseItem);
    assertEquals(0, proc.GetErrorCode());
    assertEquals(2, proc.GetSkuDetailNum());
    // The numeric price keeps only the digits of the display string: "¥1,200" gives "1200", and
    // "$0.99" gives "099" in the next test.
    assertEquals("1200", proc.GetSkuDetailPrice("gem100"));
    assertEquals("¥1,200", proc.GetSkuDetailPriceStr("gem100"));
    // The parenthesised suffix is dropped but the space before it is kept: "100 Gems (ShinoMas)"
    // becomes "100 Gems ".
    assertEquals("100 Gems ", proc.GetSkuDetailTitle("gem100"));
    assertEquals("gem500", proc.GetSkuDetailProductID("gem500"));

    activity.purchaselaunchPurchaseFlow("gem100", "");
    until(proc::waitlaunchPurchaseFlow);
    assertEquals(0, proc.GetErrorCode());
    assertTrue(proc.emptyPurchase());
    // With product details supported, the offer token from the product JSON reaches the purchase
    // call.
    assertEquals("offer-100", store.offerToken);
    // Store numbers orders from 1, so the first sale is GPA.1 with token-1 and sig-1.
    assertEquals("GPA.1", proc.GetOrderId());
    assertEquals(store.owned.get(0)[0], proc.GetPurchaseJson());
    assertEquals("sig-1", proc.GetSignature());
    assertEquals("gem100", proc.GetPurchaseItemId());
    proc.consumeAsync("gem100");
    until(proc::waitconsumeAsync);
    assertEquals(0, proc.GetErrorCode());
    // consumeAsync uses the token of the purchase just made, after the earlier token-0.
    assertEquals(List.of("token-0", "token-1"), store.consumed);
  }

  @Test
  public void storeWithoutProductDetailsAnswersThroughSkuDetails() {
    // With product details off, the proc must answer through getSkuDetails, and the purchase call
    // gets a null offer token.
    Store store = install(new Store(false));
    proc.SetSkusList(new String[] {"gem100", "gem500"});
    proc.getPurchaseItemStep();
    until(proc::waitGetPurchaseItem);
    assertEquals(2, proc.GetSkuDetailNum());
    assertEquals("099", proc.GetSkuDetailPrice("gem500"));
    assertEquals("$0.99", proc.GetSkuDetailPriceStr("gem500"));
    assertEquals("500 Gems ", proc.GetSkuDetailTitle("gem500"));
    assertEquals("gem100", proc.GetSkuDetailProductID("gem100"));

    activity.purchaselaunchPurchaseFlow("gem500", "");
    until(proc::waitlaunchPurchaseFlow);
    assertEquals("GPA.1", proc.GetOrderId());
    assertNull(store.offerToken);
  }

  @Test
  public void purchaseRules() {
    Store store = install(new Store(true));
    activity.purchaseSetupStep();
    until(proc::waitSetup);
    // A product that the store does not sell starts no flow and ends with the query's own code.
    activity.purchaselaunchPurchaseFlow("gem999", "");
    until(proc::waitlaunchPurchaseFlow);
    assertEquals(0, proc.GetErrorCode());
    // The store owns nothing afterwards, so purchase was never called for the unknown product.
    assertFalse(proc.emptyPurchase());
    assertTrue(store.owned.isEmpty());
    // A refusal from the store is the flow's result, and no purchase is kept.
    store.refusal = 7;
    activity.purchaselaunchPurchaseFlow("gem100", "");
    until(proc::waitlaunchPurchaseFlow);
    // The store's code and message are passed through unchanged, and the order id stays empty.
    assertEquals(7, proc.GetErrorCode());
    assertEquals("already owned", proc.GetErrorMsg());
    assertEquals("", proc.GetOrderId());
  }

  @Test
  public void consumeRules() {
    Store store = install(new Store(true));
    store.own("{\"orderId\":\"GPA.0\",\"productId\":\"gem500\",\"purchaseToken\":\"token-0\",\"purchaseState\":4}", "sig-0");
    activity.purchaseSetupStep();
    until(proc::waitSetup);
    // A pending purchase (state 4) is not consumed.
    proc.consumeAsync("gem500");
    until(proc::waitconsumeAsync);
    // The pending purchase is refused with 5 before consume is called, which is why store.consumed
    // holds only the test token afterwards.
    assertEquals(5, proc.GetErrorCode());
    // The static test product is consumed by its debug token even when it is not owned; the store answers.
    proc.consumeAsync("android.test.purchased");
    until(proc::waitconsumeAsync);
    assertEquals(8, proc.GetErrorCode());
    // The debug token is "inapp:", the package, ":" and the product id; the store owns no such
    // token, so it answers 8 and that code is passed through.
    assertEquals(List.of("inapp:jp.hpgames.shinomas:android.test.purchased"), store.consumed);
  }

  @Test
  public void storeThatDoesNotAnswerTimesOutAfter30Seconds() throws InterruptedException {
    Store store = install(new Store(true));
    // A latch of 1 blocks getProductDetails and getPurchases until released; the default latch of
    // 0 lets them return at once.
    store.hang = new CountDownLatch(1);
    activity.purchaseSetupStep();
    shadowOf(Looper.getMainLooper()).idle();
    // The native core polls from its own thread; the purchases query ends with the timeout.
    Thread core = new Thread(proc::waitSetup);
    core.start();
    for (int i = 0; core.isAlive(); i++) {
      // 200 simulated seconds bound the wait well past the 30-second timeout.
      assertTrue(i < 200);
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
      core.join(20);
    }
    assertFalse(proc.emptyInventoryPurchace());

    proc.SetSkusList(new String[] {"gem100"});
    proc.getPurchaseItemStep();
    for (int i = 0; !proc.waitGetPurchaseItem(); i++) {
      assertTrue(i < 200);
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }
    // The product query times out as well, ending with -3.
    assertEquals(-3, proc.GetErrorCode());
    // The store's late answer is dropped.
    store.hang.countDown();
    // Releasing the latch lets the blocked store call return; the sleep gives its thread time to
    // post and the idle delivers it, yet the code must stay -3.
    Thread.sleep(100);
    shadowOf(Looper.getMainLooper()).idle();
    assertEquals(-3, proc.GetErrorCode());
  }

  /** Polls a wait method as the native core does, letting the main looper and the worker run between polls. */
  private static void until(BooleanSupplier done) {
    for (int i = 0; !done.getAsBoolean(); i++) {
      // 500 polls with a 10 ms real sleep each give the worker about five seconds before the test
      // fails with "still waiting".
      assertTrue("still waiting", i < 500);
      shadowOf(Looper.getMainLooper()).idle();
      try {
        Thread.sleep(10);
      } catch (InterruptedException e) {
        throw new AssertionError(e);
      }
    }
  }

  /** Makes the BIND intent resolve to the Play Store and hands store to bindService. */
  private static Store install(Store store) {
    ResolveInfo info = new ResolveInfo();
    info.serviceInfo = new ServiceInfo();
    info.serviceInfo.packageName = "com.android.vending";
    info.serviceInfo.name = "com.android.vending.billing.InAppBillingService";
    // The resolve info's package must match the intent's package, so the package manager resolves
    // this BIND intent to it.
    Intent bind = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
    shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(bind, info);
    // bindService for that component then hands store back as the binder.
    shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
        new ComponentName(info.serviceInfo.packageName, info.serviceInfo.name), store);
    return store;
  }

  /** The test's own Play Store: two products, the purchases it owns, and what it was asked. */
  static class Store extends Binder implements IInAppBillingService {
    /**
     * Decides what isProductDetailsSupported answers, and so whether the proc asks through
     * getProductDetails or getSkuDetails.
     */
    final boolean productDetails;
    final Map<String, String> products = Map.of("gem100", GEM100, "gem500", GEM500);
    /**
     * Each entry is {json, signature}; purchase appends new ones and consume removes them by
     * token.
     */
    final List<String[]> owned = new ArrayList<>();
    final List<String> consumed = new ArrayList<>();
    /**
     * volatile because the test thread replaces the latch while store calls block on another
     * thread.
     */
    volatile CountDownLatch hang = new CountDownLatch(0);
    volatile int refusal;
    volatile String offerToken;
    /**
     * Order counter, changed only inside the synchronized purchase.
     */
    int orders;

    Store(boolean productDetails) {
      this.productDetails = productDetails;
      // attachInterface lets queryLocalInterface with DESCRIPTOR return this object itself, so
      // calls reach these methods directly.
      attachInterface(this, DESCRIPTOR);
    }

    void own(String json, String signature) {
      owned.add(new String[] {json, signature});
    }

    @Override public IBinder asBinder() {
      return this;
    }

    @Override public boolean isProductDetailsSupported() {
      return productDetails;
    }

    @Override public List<String> getProductDetails(List<String> productIds) {
      // Blocks on the latch first, so a hanging store delays product answers too.
      awaitRelease();
      List<String> found = new ArrayList<>();
      for (String id : productIds) {
        // Unknown ids such as gem999 are left out, so asking only for them yields an empty list.
        if (products.containsKey(id)) {
          found.add(products.get(id));
        }
      }
      return found;
    }

    @Override public List<String> getSkuDetails(List<String> productIds) {
      // Both paths get identical JSON, so only the choice of method differs between the tests.
      return getProductDetails(productIds);
    }

    @Override public synchronized Bundle getPurchases() {
      awaitRelease();
      return answer(0, "", owned);
    }

    @Override public synchronized Bundle purchase(String productId, String offerToken) {
      // Recorded before the refusal check, so the offer token is seen even on a refused purchase.
      this.offerToken = offerToken;
      if (refusal != 0) {
        return answer(refusal, "already owned", List.of());
      }
      // The pre-increment numbers orders from 1.
      int n = ++orders;
      own("{\"orderId\":\"GPA." + n + "\",\"productId\":\"" + productId + "\",\"purchaseToken\":\"token-" + n + "\"}", "sig-" + n);
      // Only the new purchase is returned, as a one-entry view at the end of owned.
      return answer(0, "", owned.subList(owned.size() - 1, owned.size()));
    }

    @Override public synchronized int consume(String purchaseToken) {
      consumed.add(purchaseToken);
      // Every token asked for is recorded, matched or not; returns 0 when some owned JSON holds
      // that token and 8 otherwise.
      return owned.removeIf(p -> p[0].contains("\"purchaseToken\":\"" + purchaseToken + "\"")) ? 0 : 8;
    }

    private void awaitRelease() {
      try {
        hang.await();
      } catch (InterruptedException e) {
        // Rethrown unchecked because these overrides declare no checked exceptions.
        throw new IllegalStateException(e);
      }
    }

    /**
     * Builds the reply under the interface's CODE, MESSAGE, PURCHASES and SIGNATURES keys; both
     * lists are filled in the same order, so index i pairs a JSON with its signature.
     */
    private static Bundle answer(int code, String message, List<String[]> purchases) {
      Bundle bundle = new Bundle();
      bundle.putInt(CODE, code);
      bundle.putString(MESSAGE, message);
      ArrayList<String> json = new ArrayList<>();
      ArrayList<String> signatures = new ArrayList<>();
      for (String[] p : purchases) {
        json.add(p[0]);
        signatures.add(p[1]);
      }
      bundle.putStringArrayList(PURCHASES, json);
      bundle.putStringArrayList(SIGNATURES, signatures);
      return bundle;
    }
  }
}
