/*
 * Callbacks from a store integration: product details as one string, and each purchase event with
 * its state and transaction.
 */
package com.jalrorel.abilling;

public interface IPurchaseEventListener {

	public void handleSkuDetails(int storeId, String skuDetails);

	public void handlePurchaseEvent(int storeId, String productId, int quantity, int state, Object transaction, String errorText);
}
