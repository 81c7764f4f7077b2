/*
 * Robolectric tests of GooglePlayBilling against an in-process store and a verification server
 * that answers every request with a refusal. Each test starts billing with an app parameter
 * string, then idles the main looper until the listener has recorded enough events. Details events
 * are recorded as "storeId details" and purchase events as "storeId productId quantity state". The
 * tests expect store id 4, state 2 for purchases that fail and state 5 for paid ones.
 */
package com.jalrorel.abilling;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.SkuDetails;

import herogame.Andr6Activity;
import verifyserver.VerifyServer;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GooglePlayBillingTest {

	/**
	 * Expected product record: sku, price, title, description, a number and the currency, joined
	 * by __FDLM2014__ and ended by __RECDLM2014__. The number is expected to be 0 for 990000
	 * micros and 4 for 4990000, which is the whole units with the fraction dropped.
	 */
	private static final String COINS = "coins__FDLM2014__$0.99__FDLM2014__Coins__FDLM2014__A bag of coins"
			+ "__FDLM2014__0__FDLM2014__USD__RECDLM2014__";
	private static final String SWORD = "sword__FDLM2014__$4.99__FDLM2014__Sword__FDLM2014__A sharp sword"
			+ "__FDLM2014__4__FDLM2014__USD__RECDLM2014__";

	private final List<String> events = new ArrayList<String>();
	private final IPurchaseEventListener listener = new IPurchaseEventListener() {
		@Override
		public void handleSkuDetails(int storeId, String skuDetails) {
			events.add(storeId + " " + skuDetails);
		}

		@Override
		public void handlePurchaseEvent(int storeId, String productId, int quantity, int state, Object transaction,
				String errorText) {
			events.add(storeId + " " + productId + " " + quantity + " " + state);
		}
	};
	private VerifyServer verifyServer;
	private GooglePlayBilling billing;

	@Before
	public void setUp() throws Exception {
		Robolectric.buildActivity(Andr6Activity.class).setup();
		verifyServer = new VerifyServer();
		BillingClient.clearStore();
		BillingClient.addProduct(new SkuDetails("coins", "$0.99", "Coins", "A bag of coins", 990000, "USD"));
		BillingClient.addProduct(new SkuDetails("sword", "$4.99", "Sword", "A sharp sword", 4990000, "USD"));
		BillingClient.addProduct(new SkuDetails("shield", "$2.99", "Shield", "A shield", 2990000, "USD"));
		billing = new GooglePlayBilling();
	}

	@After
	public void tearDown() {
		verifyServer.stop();
	}

	/**
	 * The PRDCTS list has coins=1, sword=0 and shield with no '='; the store sells all three.
	 */
	private void start() {
		billing.start(listener, "key", "GID--BEGIN7GID--END VRFYURL--BEGIN" + verifyServer.url()
				+ "VRFYURL--END PRDCTS--BEGINcoins=1;sword=0;shieldPRDCTS--END");
	}

	/**
	 * Tries up to 250 times, 20 ms apart, for about 5 s in all, idling the main looper each time
	 * so posted store callbacks run. The final assert fails the test if the condition never held.
	 */
	private void waitFor(BooleanSupplier condition) throws InterruptedException {
		for (int i = 0; i < 250 && !condition.getAsBoolean(); i++) {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertTrue(condition.getAsBoolean());
	}

	/**
	 * Reads ownership through a fresh client; the owned purchases are kept in static BillingClient
	 * state, so every client sees the same list.
	 */
	private List<String> owned() {
		List<String> skus = new ArrayList<String>();
		for (com.android.billingclient.api.Purchase purchase : BillingClient.newBuilder(Andr6Activity.instance)
				.build().queryPurchases(BillingClient.SkuType.INAPP).getPurchasesList()) {
			skus.add(purchase.getSku());
		}
		return skus;
	}

	/**
	 * Marks the sku paid so that its next billing flow succeeds, then expects the first new event
	 * to be quantity 1 with state 5.
	 */
	private void buyPaid(String sku) throws InterruptedException {
		int before = events.size();
		BillingClient.pay(sku);
		assertTrue(billing.addPurchase(sku, 1, null));
		waitFor(() -> events.size() > before);
		assertEquals("4 " + sku + " 1 5", events.get(before));
	}

	@Test
	public void startConnectsAndStopEnds() throws Exception {
		start();
		// The connection completes in a posted callback, so right after start the billing does not
		// count as started yet.
		assertFalse(billing.isStarted());
		waitFor(billing::isStarted);

		// Reads the private client by reflection to check that stop ends its connection.
		Field field = GooglePlayBilling.class.getDeclaredField("mBillingClient");
		field.setAccessible(true);
		BillingClient client = (BillingClient) field.get(billing);
		assertTrue(client.isReady());
		billing.stop();
		assertFalse(client.isReady());
	}

	@Test
	public void productsInfoAskedBeforeTheStoreAnswersIsDelivered() throws Exception {
		start();
		billing.requestProductsInfo();
		waitFor(() -> !events.isEmpty());
		String details = events.get(0);
		assertTrue(details.startsWith("4 "));
		assertTrue(details.contains(COINS));
		assertTrue(details.contains(SWORD));
		// the PRDCTS entry without '=' is skipped, though the store sells it
		assertFalse(details.contains("shield"));
	}

	@Test
	public void ownedProductsAreConsumedOrVerified() throws Exception {
		start();
		waitFor(billing::isStarted);
		buyPaid("coins");
		buyPaid("sword");
		assertEquals(List.of("coins", "sword"), owned());
		events.clear();

		billing.requestProductsInfo();
		// Expects two events, the details and one sword event, and expects coins (coins=1) to be
		// consumed while sword (sword=0) stays owned. Three verifier requests are expected: one
		// for each buyPaid call plus one for sword here; coins is not sent again.
		waitFor(() -> events.size() == 2 && owned().size() == 1);
		assertTrue(events.contains("4 sword 1 5"));
		assertEquals(List.of("sword"), owned());
		assertEquals(3, verifyServer.requests());
	}

	@Test
	public void purchasesAreRefusedUnlessPaidAndVerified() throws Exception {
		start();
		// Before the connection is ready, addPurchase is expected to return false and to report
		// state 2 before it returns.
		assertFalse(billing.addPurchase("coins", 1, null));
		assertEquals(List.of("4 coins 1 2"), events);
		waitFor(billing::isStarted);

		// Once ready but unpaid, addPurchase returns true; the store declines the purchase, state
		// 2 arrives later, and the verifier is never asked.
		assertTrue(billing.addPurchase("coins", 1, null));
		waitFor(() -> events.size() == 2);
		assertEquals("4 coins 1 2", events.get(1));
		assertEquals(0, verifyServer.requests());

		// A paid purchase goes to the verifier once; even though the verifier refuses, the event
		// is state 5 and the product stays owned.
		buyPaid("coins");
		assertEquals(1, verifyServer.requests());
		assertEquals(List.of("coins"), owned());

		// Coins are still owned, so the store answers already owned with the existing purchase;
		// that purchase is still reported as state 5 and is verified again, which makes two
		// requests.
		buyPaid("coins");
		assertEquals(2, verifyServer.requests());
	}
}
