// Stand-in for Google Play Billing Library 1.x (com.android.billingclient:billing), which no
// registry reached here serves. This class is the store: a product catalog and what the user owns,
// kept in this process. It answers unpaid: only a test's own call to pay(sku) lets the next billing
// flow of that product succeed. Listeners are called back on the main thread, posted, not from
// inside the call. Only the members that the project calls are here.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public class BillingClient {

	public interface BillingResponse {
		int OK = 0;
		int USER_CANCELED = 1;
		int ITEM_ALREADY_OWNED = 7;
		int ITEM_NOT_OWNED = 8;
	}

	public interface SkuType {
		String INAPP = "inapp";
	}

	private static final Map<String, SkuDetails> catalog = new LinkedHashMap<String, SkuDetails>();
	private static final Map<String, Purchase> owned = new LinkedHashMap<String, Purchase>();
	private static final Set<String> paid = new HashSet<String>();

	/** Puts a product into the store's catalog. */
	public static void addProduct(SkuDetails details) {
		catalog.put(details.getSku(), details);
	}

	/** A test's own call: the user pays the next billing flow of this product. */
	public static void pay(String sku) {
		paid.add(sku);
	}

	/** Empties the catalog, what is owned and what is paid. */
	public static void clearStore() {
		catalog.clear();
		owned.clear();
		paid.clear();
	}

	public static Builder newBuilder(Context context) {
		return new Builder(context);
	}

	public static final class Builder {
		private final Context context;
		private PurchasesUpdatedListener listener;

		private Builder(Context context) {
			this.context = context;
		}

		public Builder setListener(PurchasesUpdatedListener listener) {
			this.listener = listener;
			return this;
		}

		public BillingClient build() {
			return new BillingClient(context, listener);
		}
	}

	private final Handler mainHandler = new Handler(Looper.getMainLooper());
	private final Context context;
	private final PurchasesUpdatedListener listener;
	private boolean ready = false;

	private BillingClient(Context context, PurchasesUpdatedListener listener) {
		this.context = context;
		this.listener = listener;
	}

	public void startConnection(final BillingClientStateListener stateListener) {
		mainHandler.post(() -> {
			ready = true;
			stateListener.onBillingSetupFinished(BillingResponse.OK);
		});
	}

	public void endConnection() {
		ready = false;
	}

	public boolean isReady() {
		return ready;
	}

	public void querySkuDetailsAsync(SkuDetailsParams params, final SkuDetailsResponseListener responseListener) {
		final List<SkuDetails> found = new ArrayList<SkuDetails>();
		for (String sku : params.getSkusList()) {
			if (catalog.containsKey(sku)) {
				found.add(catalog.get(sku));
			}
		}
		mainHandler.post(() -> responseListener.onSkuDetailsResponse(BillingResponse.OK, found));
	}

	public Purchase.PurchasesResult queryPurchases(String skuType) {
		return new Purchase.PurchasesResult(new ArrayList<Purchase>(owned.values()));
	}

	public int launchBillingFlow(Activity activity, BillingFlowParams params) {
		String sku = params.getSku();
		final int response;
		final List<Purchase> purchases;
		if (owned.containsKey(sku)) {
			response = BillingResponse.ITEM_ALREADY_OWNED;
			purchases = Collections.singletonList(owned.get(sku));
		} else if (paid.remove(sku)) {
			Purchase purchase = new Purchase(sku, UUID.randomUUID().toString(), System.currentTimeMillis(),
					context.getPackageName());
			owned.put(sku, purchase);
			response = BillingResponse.OK;
			purchases = Collections.singletonList(purchase);
		} else {
			response = BillingResponse.USER_CANCELED;
			purchases = null;
		}
		mainHandler.post(() -> listener.onPurchasesUpdated(response, purchases));
		return BillingResponse.OK;
	}

	public void consumeAsync(final String purchaseToken, final ConsumeResponseListener consumeListener) {
		int response = BillingResponse.ITEM_NOT_OWNED;
		for (Purchase purchase : owned.values()) {
			if (purchase.getPurchaseToken().equals(purchaseToken)) {
				owned.remove(purchase.getSku());
				response = BillingResponse.OK;
				break;
			}
		}
		final int result = response;
		mainHandler.post(() -> consumeListener.onConsumeResponse(result, purchaseToken));
	}
}
