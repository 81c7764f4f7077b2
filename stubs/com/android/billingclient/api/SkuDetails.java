// Stand-in for Google Play Billing Library 1.x (com.android.billingclient:billing), which no
// registry reached here serves; see BillingClient for the store it talks to.
package com.android.billingclient.api;

public class SkuDetails {
	private final String sku;
	private final String price;
	private final String title;
	private final String description;
	private final long priceAmountMicros;
	private final String priceCurrencyCode;

	public SkuDetails(String sku, String price, String title, String description, long priceAmountMicros,
			String priceCurrencyCode) {
		this.sku = sku;
		this.price = price;
		this.title = title;
		this.description = description;
		this.priceAmountMicros = priceAmountMicros;
		this.priceCurrencyCode = priceCurrencyCode;
	}

	public String getSku() {
		return sku;
	}

	public String getPrice() {
		return price;
	}

	public String getTitle() {
		return title;
	}

	public String getDescription() {
		return description;
	}

	public long getPriceAmountMicros() {
		return priceAmountMicros;
	}

	public String getPriceCurrencyCode() {
		return priceCurrencyCode;
	}
}
