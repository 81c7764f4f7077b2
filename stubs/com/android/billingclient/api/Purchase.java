// Stand-in for Google Play Billing Library 1.x (com.android.billingclient:billing), which no
// registry reached here serves; see BillingClient for the store it talks to.
package com.android.billingclient.api;

import java.util.List;

public class Purchase {
	private final String sku;
	private final String purchaseToken;
	private final long purchaseTime;
	private final String packageName;

	Purchase(String sku, String purchaseToken, long purchaseTime, String packageName) {
		this.sku = sku;
		this.purchaseToken = purchaseToken;
		this.purchaseTime = purchaseTime;
		this.packageName = packageName;
	}

	public String getSku() {
		return sku;
	}

	public String getPurchaseToken() {
		return purchaseToken;
	}

	public long getPurchaseTime() {
		return purchaseTime;
	}

	public String getPackageName() {
		return packageName;
	}

	public static class PurchasesResult {
		private final List<Purchase> purchasesList;

		PurchasesResult(List<Purchase> purchasesList) {
			this.purchasesList = purchasesList;
		}

		public List<Purchase> getPurchasesList() {
			return purchasesList;
		}
	}
}
