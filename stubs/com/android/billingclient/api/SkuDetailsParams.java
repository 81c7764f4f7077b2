// Stand-in for Google Play Billing Library 1.x (com.android.billingclient:billing), which no
// registry reached here serves; see BillingClient for the store it talks to.
package com.android.billingclient.api;

import java.util.List;

public class SkuDetailsParams {
	private List<String> skusList;

	public static Builder newBuilder() {
		return new Builder();
	}

	public List<String> getSkusList() {
		return skusList;
	}

	public static final class Builder {
		private final SkuDetailsParams params = new SkuDetailsParams();

		public Builder setSkusList(List<String> skusList) {
			params.skusList = skusList;
			return this;
		}

		// the store sells one type of product
		public Builder setType(String type) {
			return this;
		}

		public SkuDetailsParams build() {
			return params;
		}
	}
}
