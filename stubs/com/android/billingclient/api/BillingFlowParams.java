// Stand-in for Google Play Billing Library 1.x (com.android.billingclient:billing), which no
// registry reached here serves; see BillingClient for the store it talks to.
package com.android.billingclient.api;

public class BillingFlowParams {
	private String sku;

	public static Builder newBuilder() {
		return new Builder();
	}

	public String getSku() {
		return sku;
	}

	public static final class Builder {
		private final BillingFlowParams params = new BillingFlowParams();

		public Builder setSku(String sku) {
			params.sku = sku;
			return this;
		}

		// the store sells one type of product
		public Builder setType(String type) {
			return this;
		}

		public BillingFlowParams build() {
			return params;
		}
	}
}
