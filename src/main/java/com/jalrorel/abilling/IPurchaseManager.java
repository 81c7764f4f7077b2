/*
 * Declares a store integration's life: start with a listener, key and parameter string, request
 * product info, add purchases, finish transactions, then stop.
 */
package com.jalrorel.abilling;

import java.util.Hashtable;

public interface IPurchaseManager {

	public boolean start(IPurchaseEventListener listener, String publicKey, String appParams);

	public void stop();

	public boolean isStarted();

	public void requestProductsInfo();

	public boolean addPurchase(String productId, int requestCode, Hashtable<String, String> params);

	public void finishTransaction(Object transaction);
}
