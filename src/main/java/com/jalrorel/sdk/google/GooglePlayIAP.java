/*
 * Tracks Google Play in-app purchases through one shared instance. init stores the settings,
 * reloads the saved list of owned SKUs and starts IabHelper setup. A successful setup sets ready,
 * tells the listener, then queries inventory; inventory and purchase results are handed to worker
 * threads. Non-consumable SKUs live in purchasedSkus and are saved after changes, while consumable
 * SKUs are consumed through the helper instead of being stored. The host reports outcomes via
 * StateListener and must forward activity results to onActivityResult.
 */
package com.jalrorel.sdk.google;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

/**
 * Also serves as the IabHelper callback target for setup, purchase completion and inventory query.
 */
public final class GooglePlayIAP implements IabHelper.OnIabPurchaseFinishedListener, IabHelper.OnIabSetupFinishedListener, IabHelper.QueryInventoryFinishedListener {
	private static volatile GooglePlayIAP instance = null;
	/**
	 * OK from purchase only means the purchase thread was started; the real outcome arrives later
	 * through StateListener.
	 */
	public static enum PurchaseResponseCode {
		OK,
		PRODUCT_NOT_SUPPORTED,
		NOT_INITED,
		GENERAL_ERROR;

		public final boolean isSuccess() {
			return this == OK;
		}
	}

	public static interface StateListener {
		public void onInited(boolean success);
		public void onPurchase(String sku);
		public void onRefund(String sku);
		public void onError(String sku, Error error);
	}

	/**
	 * Used both as the SharedPreferences file name and as the key of the single string entry
	 * inside that file.
	 */
	private final static String preferencesKey = new String(new byte[]{0x30, 0x47, 0x50, 0x50, 0x5f, 0x37, 0x34, 0x79, 0x37, 0x52, 0x73, 0x38, 0x30, 0x30, 0x31, 0x30});

	Activity activity = null;
	private StateListener listener = null;
	/**
	 * Also used as the lock for every read, change and save of the owned list.
	 */
	private final Vector<String> purchasedSkus = new Vector<String>();
	/**
	 * Maps SKU to true when consumable; SKUs missing from the map count as non-consumable.
	 */
	private Hashtable<String, Boolean> consumableFlags = null;
	/**
	 * Set only after setup succeeds; it gates purchase, restorePurchases and getReadyHelper.
	 */
	private boolean ready = false;

	IabHelper helper = null;

	String developerPayload = null;

	boolean debug = false;

	private GooglePlayIAP() {
		// singleton
	}

	public static synchronized GooglePlayIAP getInstance() {
		if (instance == null) {
			instance = new GooglePlayIAP();
		}
		return instance;
	}

	/**
	 * Can run once per helper: a second call throws until deinit clears the helper. loadPurchases
	 * needs activity, so it runs after the fields are set and before setup starts.
	 */
	public synchronized void init(final Hashtable<String,Boolean> aConsumableFlags, Activity activity, String base64publicKey, StateListener listener, String developerPayload, boolean debug) {
		if (this.helper != null) {
			throw new IllegalStateException("G_P inited");
		}
		if (activity == null) {
			throw new NullPointerException("G_P null cntxt");
		}
		if (base64publicKey == null) {
			throw new NullPointerException("G_P null 64");
		}
		if (listener == null) {
			throw new NullPointerException("G_P null lst");
		}

		this.consumableFlags = aConsumableFlags;
		this.activity = activity;
		this.listener = listener;
		// A null payload is stored as an empty string.
		this.developerPayload = developerPayload == null ? "" : developerPayload;
		this.debug = debug;

		loadPurchases();

		this.helper = new IabHelper(this.activity, base64publicKey);
		this.helper.enableDebugLogging(this.debug);
		this.helper.startSetup(this); // reports back through onIabSetupFinished
	}

	/**
	 * ready is not reset here; the callbacks check helper for null, so results arriving after
	 * deinit are dropped.
	 */
	public synchronized void deinit() {
		if (this.helper != null) {
			this.helper.dispose();
			this.helper = null;
		}
	}

	public synchronized PurchaseResponseCode purchase(String sku) {
		PurchaseResponseCode res = PurchaseResponseCode.GENERAL_ERROR;
		// do/while(false) gives one exit point; each break leaves the chosen error code in res.
		do {
			if (!this.ready || this.helper == null) {
				res = PurchaseResponseCode.NOT_INITED;
				break;
			}

			if (sku == null || sku.length() == 0) {
				res = PurchaseResponseCode.PRODUCT_NOT_SUPPORTED;
				break;
			}

			startPurchase(sku);

			res = PurchaseResponseCode.OK;
		} while (false);

		return res;
	}

	public void restorePurchases() {
		if (this.ready) {
			new RestoreTask(this).start();
		}
	}

	/**
	 * Calls that come before setup has succeeded are ignored, and any exception from the helper is
	 * printed rather than thrown.
	 */
	public void onActivityResult(int requestCode, int resultCode, Intent payload) {
		if (debug) {
			System.out.println("G_P onActivityResult("+requestCode+", "+resultCode+", "+payload+")");
		}
		else {
			System.out.println("G_P oAR");
		}

		try {
			IabHelper helper = getReadyHelper();
			if (helper != null) {
				helper.handleActivityResult(requestCode, resultCode, payload);
			}
		}
		catch (Throwable e) {
			System.out.println("G_P oAR exc="+e);
			e.printStackTrace();
		}
	}

	@Override
	public void onIabSetupFinished(IabResult result) {
	    if (this.helper != null) {
			if (this.debug) {
				System.out.println("G_P oISF:" + result);
			}

			// On failure no inventory query is made, so the loaded list stays as saved.
			if (!result.isSuccess()) {
			    this.ready = false;
			    if (this.listener != null) {
					this.listener.onInited(false);
				}
				return;
			}

	        this.ready = true;

			if (this.listener != null) {
				this.listener.onInited(true);
			}

			try {
				// Runs after onInited(true), so the listener may still get onPurchase or onRefund
				// calls once init has been reported.
				this.helper.queryInventoryAsync(this);
			}
			catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	public void onIabPurchaseFinished(IabResult result, Purchase info) {
	    if (this.helper != null) {
			new PurchaseCompletionTask(this, result, info).start();
		}
	}

	@Override
	public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
	    if (this.helper != null) {
			if (this.debug) {
				System.out.println("G_P oQIF: " + result + "/" + inventory);
			}
			// A null result or inventory is ignored silently, even in debug mode.
			if (result == null || inventory == null) {
				return;
			}

			if (result.isSuccess()) {
				startInventoryProcessing(inventory);
			}
			else if (this.debug) {
				System.out.println("G_P oQIF res-" + result);
			}
		}
	}

	final IabHelper getReadyHelper() {
		return (this.ready ? this.helper : null);
	}

	private final void startPurchase(final String sku) {
		new PurchaseStartTask(this, sku).start();
		// yield only hints that the new thread may run; it does not wait for it.
		Thread.yield();
	}

	private final void startInventoryProcessing(final Inventory inventory) {
		new InventoryTask(this, inventory).start();
		Thread.yield();
	}

	/**
	 * Reconciles the stored list with the store's view. Example: saved {A,B}, inventory
	 * non-consumables {B,C}: C is added with onPurchase(C), A is removed with onRefund(A), then
	 * the list is saved once. Consumables are consumed with errors not reported.
	 */
	private final void processInventory(final Inventory inventory) {
		if (this.debug) {
			System.out.println("G_P pIP:" + inventory);
		}
		try {
			List<Purchase> all = inventory.getAllPurchases();

			// Local list shadowing the field; it holds only the non-consumable SKUs from this
			// inventory.
			Vector<String> purchasedSkus = new Vector<String>();
			Vector<Purchase> consumables = new Vector<Purchase>();

			for (Purchase pData: all) {
				String sku = pData.getSku();
				if (sku == null || sku.length() <= 0) {
					System.out.println("...G_P pIP bogus sku:" + sku);
					continue;
				}

				if (this.isConsumable(sku)) {
					consumables.add(pData);
				}
				else {
					purchasedSkus.add(sku);
				}
			}

			synchronized (this.purchasedSkus) {
				boolean changed = false;
				try {
					for (String sku: purchasedSkus) {
						if (!this.purchasedSkus.contains(sku)) {
							this.purchasedSkus.add(sku);
							changed = true;
							this.listener.onPurchase(sku);
						}
					}

					// Removal goes through the iterator so the Vector is not changed under an
					// active loop.
					for (Iterator<String> iter = this.purchasedSkus.iterator(); iter.hasNext(); ) {
						String sku = iter.next();
						if (!purchasedSkus.contains(sku)) {
							iter.remove();
							changed = true;
							this.listener.onRefund(sku);
						}
					}
				}
				catch (Exception e) {
					if (this.debug) {
						System.out.println("...G_P pIP NC exc: " + e);
					}
					e.printStackTrace();
				}
				finally {
					// Saves whenever anything changed, even if a listener call threw partway
					// through.
					if (changed) {
						savePurchases();
					}
				}
			}

			for (Purchase pData: consumables) {
				consumePurchase(pData, false);
			}
	    }
		catch (Exception e) {
			e.printStackTrace();
		}
	}

	private final void handlePurchase(final Purchase info) {
		if (this.debug) {
			System.out.println("G_P ppp: " + info);
		}
		try {
			String sku = info.getSku();
		    // Purchases without a SKU are dropped without any callback.
		    if (sku == null || sku.length() <= 0) {
		        return;
		    }

		    if (this.isConsumable(sku)) {
				consumePurchase(info, true);
		    }
		    else {
		    	recordPurchase(info);
		    }
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Adds the SKU without a duplicate check; the finally block saves the list even if the
	 * listener throws.
	 */
	private final void recordPurchase(final Purchase info) {
		synchronized (this.purchasedSkus) {
			try {
				String sku = info.getSku();
				this.purchasedSkus.add(sku);
				this.listener.onPurchase(sku);
			}
			catch (Exception e) {
				e.printStackTrace();
			}
			finally {
				savePurchases();
			}
		}
	}

	/**
	 * On success the listener gets onPurchase; on failure onError is called only when
	 * is2handlePurchase is true, so inventory-driven consumes fail silently. Consumed SKUs are
	 * never added to purchasedSkus.
	 */
	private final void consumePurchase(final Purchase info, final boolean is2handlePurchase) {
	    if (this.helper == null) {
	        return;
	    }

	    String sku = info.getSku();
	    Error error = null;
	    try {
	    	this.helper.consume(info);
		}
		catch (IabException e) {
			if (this.debug) {
				System.out.println("...G_P ppp cons err1: "+e);
			}
			e.printStackTrace();
			IabResult result = e.getResult();
			if (result == null) {
				// 101 is used when the IabException carries no result; 102 below covers any other
				// exception.
				error = new Error(101, null);
			}
			else {
				error = new Error(result);
			}
		}
		catch (Exception e) {
			System.out.println("...G_P ppp cons err2: "+e);
			e.printStackTrace();
			error = new Error(102, null);
		}

		if (error != null) {
			if (is2handlePurchase) {
				this.listener.onError(sku, error);
			}
		}
		else {
			// consumed successfully
			this.listener.onPurchase(sku);
		}
	}

	private boolean isConsumable(final String sku) {
		boolean ret = false;

		try {
			// Unboxing a null lookup throws, so an unknown SKU or a null map yields false.
			ret = this.consumableFlags.get(sku).booleanValue();
		}
		catch (Exception e) {}

		return ret;
	}

	private final void reportPurchaseError(IabResult result, Purchase pData) {
	    try {
			// Only a null or failed result is reported; the SKU is null when no purchase data came
			// back.
			if (result == null || result.isFailure()) {
				String sku = pData == null ? null : pData.getSku();
				Error error = new Error(result);
				this.listener.onError(sku, error);
			}
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Format: an int count, then each SKU via writeUTF, Base64-encoded into one preference string.
	 * commit writes synchronously; the lock is reentrant for callers already holding it.
	 */
	private final void savePurchases() {
		synchronized (this.purchasedSkus) {
			try {
				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				DataOutputStream dos = new DataOutputStream(baos);
				dos.writeInt(this.purchasedSkus.size());
				for (int i=0; i<this.purchasedSkus.size(); ++i) {
					dos.writeUTF(this.purchasedSkus.elementAt(i));
				}
				String data64str = Base64.encode(baos.toByteArray());
				SharedPreferences settings = this.activity.getSharedPreferences(preferencesKey, android.content.Context.MODE_PRIVATE);
				SharedPreferences.Editor editor = settings.edit();
				editor.putString(preferencesKey, data64str);
				editor.commit();
			}
			catch (Exception e) {
				if (this.debug) {
					System.out.println("G_P ssp err");
				}
				e.printStackTrace();
			}
		}
	}

	private final void loadPurchases() {
		synchronized (this.purchasedSkus) {
			try {
				// Cleared first, so a missing entry leaves an empty list; on a read error the
				// entries read before it remain.
				this.purchasedSkus.clear();
				SharedPreferences settings = activity.getSharedPreferences(preferencesKey, android.content.Context.MODE_PRIVATE);
				String data64str = settings.getString(preferencesKey, null);
				if (data64str == null) {
					return;
				}
				byte[] data64 = Base64.decode(data64str);
				if (data64 == null || data64.length <= 0) {
					return;
				}
				DataInputStream dis = new DataInputStream(new ByteArrayInputStream(data64));
				int size = dis.readInt();
				for (int i=0; i<size; ++i) {
					this.purchasedSkus.addElement(dis.readUTF());
				}
			}
			catch (Exception e) {
				if (this.debug) {
					System.out.println("G_P lpp err");
				}
			}
		}
	}

	/**
	 * Persists the empty list immediately.
	 */
	final void clearPurchases() {
		synchronized (this.purchasedSkus) {
			this.purchasedSkus.clear();
			savePurchases();
		}
	}


	/**
	 * Carries a billing response code and message, or a local code when no IabResult was
	 * available.
	 */
	public static final class Error {
		private int code;
		private String message;

		private Error(int code, String message) {
			this.code = code;
			this.message = message;
		}

		private Error(final IabResult result) {
			// A null result gives code 111 and no message.
			this.code = result == null ? 111 : result.getResponse();
			this.message = result == null ? null : result.getMessage();
		}

		public int getCode() { return this.code; }
		public String getMessage() { return this.message; }
		/**
		 * True only for codes 1 and -1005.
		 */
		public boolean isUserCanceled() { return (this.code == 1 || this.code == -1005); }
	}
}
