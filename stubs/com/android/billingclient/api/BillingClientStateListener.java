// Stand-in for Google Play Billing Library 1.x (com.android.billingclient:billing), which no
// registry reached here serves; see BillingClient for the store it talks to.
package com.android.billingclient.api;

public interface BillingClientStateListener {
	void onBillingSetupFinished(int billingResponseCode);

	void onBillingServiceDisconnected();
}
