/*
 * Connects to the Play billing client, looks up the configured in-app products, launches purchases
 * and checks each purchase with a remote server before reporting it. start parses the app
 * parameter string into a game id, a verify URL and a SKU-to-consumable table, then opens the
 * billing connection on the UI thread. A product request made before the connection is ready is
 * deferred and replayed once setup succeeds. Purchases from onPurchasesUpdated and from
 * queryPurchases go through the VerifyPurchase AsyncTask: its background step calls
 * verifyPurchaseOnline, and its completion reports a state code to the event listener and consumes
 * consumable items.
 */
package com.jalrorel.abilling;

import android.os.AsyncTask;
import android.util.Log;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.jalrorel.sdk.android.HCApplication;
import com.jalrorel.sdk.google.Base64;
import com.jalrorel.sdk.google.Utils;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class GooglePlayBilling implements IPurchaseManager, PurchasesUpdatedListener {

	private IPurchaseEventListener purchaseEventListener = null;
	
	/**
	 * Set only by the connection callbacks: true after a successful setup, false on disconnect. It
	 * gates requestProductsInfo and addPurchase.
	 */
	private boolean enabled = false;
	private BillingClient mBillingClient;
    /**
     * Consume callback shared by every consumeAsync call in this class; it does nothing with the
     * response code or token.
     */
    ConsumeResponseListener listener=new ConsumeResponseListener() {
		@Override
		public void onConsumeResponse(int responseCode, String purchaseToken) {
		}
	};
    private static final boolean DEBUG = false;
    
	private static final int INTENT_REQUEST_CODE = 12121;	
	
	private static final String RMS_NAME = new String(new byte[]{48, 71, 80, 80, 95, 55, 52, 121, 55, 82, 115, 56, 48, 48, 49, 48});

	/**
	 * Bytes appended to the hash input in verifyPurchaseOnline to form the reply the server must
	 * return.
	 */
	private static final byte[] TRUE = new byte[]{116, 114, 117, 101};

	private static final boolean VERIFY_PURCHASE_ONLINE = true;	
	/**
	 * Fallback verify endpoint, used when appParams carries no VRFYURL value or an empty one.
	 */
	private static final byte[] VERIFY_PURCHASE_ONLINE_URL_DEFAULT = new byte[]{104, 116, 116, 112, 58, 47, 47, 121, 99, 46, 104, 101, 114, 111, 99, 114, 97, 102, 116, 46, 99, 111, 109, 47, 117, 115, 101, 114, 115, 47, 97, 112, 105};
	/**
	 * Query-string template appended to the verify URL; verifyPurchaseOnline runs bracketed-token
	 * replacements on it.
	 */
	private static final byte[] VERIFY_PURCHASE_ONLINE_URL_PARAMS = new byte[]{118, 61, 50, 38, 97, 99, 116, 105, 111, 110, 61, 115, 116, 111, 114, 101, 95, 118, 101, 114, 105, 102, 121, 38, 100, 97, 116, 97, 61, 91, 100, 93, 38, 115, 105, 103, 110, 61, 91, 115, 93, 38, 116, 105, 109, 101, 61, 91, 116, 93, 38, 103, 97, 109, 101, 95, 105, 100, 61, 91, 103, 105, 100, 93, 38, 115, 116, 111, 114, 101, 95, 105, 100, 61, 91, 115, 105, 100, 93, 38, 116, 97, 103, 61, 91, 116, 97, 103, 93};
	/**
	 * Sent as the type field and mixed into both the request signature and the expected reply.
	 */
	private static final int VERIFY_PURCHASE_ONLINE_STORE_ID = 2;
	
	private static final int GPIAP_ERROR_ONLINE_VERIFY_FAILED = 101;
	private static final int GPIAP_ERROR_DEFAULT = 111;	
	
	/**
	 * Maps each SKU from the PRDCTS parameter to whether it is consumed after purchase; its keys
	 * are also the SKU list sent in the details query.
	 */
	private Hashtable<String, Boolean> htConsumableFlags;
    private Hashtable<String, Integer> purchaseResultQueue;
    /**
     * Records a requestProductsInfo call made before setup finished, so onBillingSetupFinished can
     * issue it once.
     */
    private boolean wasRequestedInfo=false;
    /**
     * SKU of the latest addPurchase call; onPurchasesUpdated reports it when it receives a null
     * purchase list.
     */
    public String lastProductSKU="";
    @Override
    public boolean start(final IPurchaseEventListener listener, String publicKey, String appParams) {
    	purchaseEventListener = listener;
    	// Parsing happens synchronously before the connection is posted, so htConsumableFlags is
    	// filled before any billing callback can read it.
    	gameId = parseGameId(appParams);
    	vrfyUrl = parseVerifyUrl(appParams);
    	htConsumableFlags=parseConsumables(appParams);
    	 // The client is built and connected on the UI thread. start returns true at once, before
    	 // setup finishes, so isStarted stays false until onBillingSetupFinished reports OK.
    	 HCApplication.getInstance().runOnUiThread(new Runnable() {
             @Override
             public void run() {
                     mBillingClient = BillingClient.newBuilder(HCApplication.getInstance()).setListener(GooglePlayBilling.this).build();
                     mBillingClient.startConnection(new BillingClientStateListener() {
                         @Override
                         public void onBillingSetupFinished(int billingResponseCode) {
                             if (billingResponseCode == BillingClient.BillingResponse.OK) {
                                 enabled = true;
                                 // The flag is cleared before the replay, so the deferred request
                                 // is issued only once.
                                 if(wasRequestedInfo){
                                	 wasRequestedInfo=false;
                                	 requestProductsInfo();
                                 }
                                 Log.v("GooglePlayBilling", "onBillingSetupFinished");
                             }else{
                          	   Log.v("GooglePlayBilling", "onBillingSetupFinished error: "+billingResponseCode);
                             }
                         }
                         @Override
                         public void onBillingServiceDisconnected() {
                     		 // While disabled, addPurchase fails at once with state 2 and
                     		 // requestProductsInfo is deferred again.
                     		 enabled = false;
                     		 Log.v("GooglePlayBilling", "onBillingServiceDisconnected");
           
                         }
                     });
             }
		});
                
    	return true;
    }                                                                  
    
    @Override
    public void stop() {
        // The connection is ended and the client dropped only when the client reports ready.
        if ((mBillingClient != null)&&(mBillingClient.isReady())) {
            mBillingClient.endConnection();
            mBillingClient = null;
        }
    }
    
    @Override
    public boolean isStarted() {
        return enabled;
    }
    
    @Override
    public void requestProductsInfo() {
   	 // While disconnected the request is only recorded; onBillingSetupFinished reissues it after a
   	 // successful setup.
   	 if(!enabled){
		wasRequestedInfo=true;
	 }else{
		// Every SKU in the consumables table is queried, whether its flag is true or false.
		List<String> skuList = new ArrayList<String>();
		Enumeration<String> en= htConsumableFlags.keys();
		while(en.hasMoreElements()){
			skuList.add(en.nextElement());
		}
		final SkuDetailsParams.Builder skuDetailsParamsBuilder = SkuDetailsParams.newBuilder();
        skuDetailsParamsBuilder.setSkusList(skuList).setType(BillingClient.SkuType.INAPP);
        
         mBillingClient.querySkuDetailsAsync(skuDetailsParamsBuilder.build(),
				new SkuDetailsResponseListener() {
                        @Override
                        public void onSkuDetailsResponse(int responseCode,
                                            List<SkuDetails> skuDetailsList) {
                               // Process the result.
                       	if (responseCode == BillingClient.BillingResponse.OK) {
	                        	onGotSkuDetails(skuDetailsList);
								
						 }else{
						    Log.v("GooglePlayBilling", "error when try to request info: "+responseCode);	
						 }
                        }
                });
		// Owned purchases are read synchronously right after the asynchronous details request is
		// issued. They can therefore be handled before the SKU details arrive.
		onGotPurchasedSkus(mBillingClient.queryPurchases(BillingClient.SkuType.INAPP).getPurchasesList());
	}
   }
    
    
    /**
     * Flattens the details into one string. Within a record, fields are joined by __FDLM2014__,
     * and each record ends with __RECDLM2014__. Records keep list order, null fields become empty,
     * and a null list gives an empty string.
     */
    public void onGotSkuDetails(List<SkuDetails> skuDetailsList){
		String hsSkuDetails = "";
		if(skuDetailsList!=null){
		for (SkuDetails skuDetails: skuDetailsList) {
			if(skuDetails!=null){
				StringBuilder str = new StringBuilder(hsSkuDetails); 
				str.append(skuDetails.getSku()==null?"":skuDetails.getSku());
				str.append("__FDLM2014__");
				str.append(skuDetails.getPrice()==null?"":skuDetails.getPrice());
				str.append("__FDLM2014__");
				str.append(skuDetails.getTitle()==null?"":skuDetails.getTitle());
				str.append("__FDLM2014__");
				str.append(skuDetails.getDescription()==null?"":skuDetails.getDescription());
				str.append("__FDLM2014__");
				// Whole currency units only: integer division drops the fraction, so 4990000
				// micros gives 4 and 990000 gives 0.
				str.append(skuDetails.getPriceAmountMicros()/1000000);
				str.append("__FDLM2014__");
				str.append(skuDetails.getPriceCurrencyCode()==null?"":skuDetails.getPriceCurrencyCode());
				hsSkuDetails=str.toString()+"__RECDLM2014__";
				
			}
		}
		}
		// Runs even for a null or empty list, so each call reaches the listener with a possibly
		// empty string.
		purchaseEventListener.handleSkuDetails(4, hsSkuDetails);
	}    
    
    /**
     * Handles purchases already owned when queried. Consumable ones are consumed with no
     * verification and no event; the others are verified, then reported with state 3 or state 5.
     */
    public void onGotPurchasedSkus(List<Purchase> purchasesList){
		if(purchasesList==null){
			// A null list is reported as one event with an empty SKU and state 2.
			purchaseEventListener.handlePurchaseEvent(4, "", 1, 2, null, null);						
		}else{
			for (Purchase purchase: purchasesList) {
				boolean isConsumable=htConsumableFlags.get(purchase.getSku());
				if(isConsumable){
					mBillingClient.consumeAsync(purchase.getPurchaseToken(),listener);
				}else{
					VerifyPurchase verifyTask=new VerifyPurchase();
					verifyTask.state=3;
					verifyTask.execute(purchase);
				}
			}
		}
	}
    @Override
    public boolean addPurchase(String productId, int requestCode, Hashtable<String, String> params) {
    	 
    	// Rejected while the connection is not ready; the listener still receives state 2 for this
    	// product.
    	if (!enabled) {
    		Log.e("GooglePlayBilling", "addPurchase failed. not enabled!");
    		 purchaseEventListener.handlePurchaseEvent(4, productId, 1, 2, null, null);
    		return false;
    	}
    	
    	    	
    	lastProductSKU = productId;
        BillingFlowParams flowParams = BillingFlowParams.newBuilder()
                .setSku(productId)
                .setType(BillingClient.SkuType.INAPP)
                .build();
        // The result arrives later through onPurchasesUpdated, not through the return value.
        mBillingClient.launchBillingFlow(HCApplication.getInstance(), flowParams);
    	
    	return true; 
    }
    
    /**
     * A null list is reported as state 2 for lastProductSKU, whatever the response code. Otherwise
     * OK verifies each purchase with state 1, ITEM_ALREADY_OWNED verifies each with state 3, and
     * any other code reports state 2 for each purchase.
     */
    @Override
    public void onPurchasesUpdated(int responseCode, List<Purchase> purchasesList) {
        if (purchasesList == null) {
        	purchaseEventListener.handlePurchaseEvent(4, lastProductSKU, 1, 2, null, null);
        } else if (responseCode == BillingClient.BillingResponse.OK) {
            for (Purchase purchase : purchasesList) {
            	VerifyPurchase verifyTask=new VerifyPurchase();
            	verifyTask.state=1;
            	verifyTask.execute(purchase);
            }
        } else if (responseCode == BillingClient.BillingResponse.ITEM_ALREADY_OWNED) {
            for (Purchase purchase : purchasesList) {
            	VerifyPurchase verifyTask=new VerifyPurchase();
            	verifyTask.state=3;
            	verifyTask.execute(purchase);
            }
        } else {
            for (Purchase purchase : purchasesList) {
            	purchaseEventListener.handlePurchaseEvent(4, purchase.getSku(), 1, 2, null, null);
            }
        }
    }
    
    @Override
    public void finishTransaction(Object transaction) {
    }
    private String gameId = null;		
	private String vrfyUrl = null;
	
    /**
     * Runs verifyPurchaseOnline off the UI thread and reports the outcome on it. The caller sets
     * state before execute, and that code is reported on success. Each instance handles one
     * purchase, since an AsyncTask can be executed only once.
     */
    private class VerifyPurchase extends
			AsyncTask<Purchase, Void, Boolean> {
    	private Exception exception;
    	public Integer state=1;
    	private Purchase savedPurchase;
		@Override
		protected Boolean doInBackground(Purchase... args) {
			try {
				if(0<args.length){
				Purchase jsonData=args[0];
				savedPurchase=jsonData;
				return verifyPurchaseOnline(jsonData);
				}
			} catch (Exception e) {
				// The exception is kept for onPostExecute to print, and the task returns false,
				// which reports state 5.
				exception = e;
			}
			return false;
		}

		@Override
		protected void onPostExecute(Boolean success) {
			if (exception != null) {
				System.out.println("G_P vPO exc=" + exception);
				exception.printStackTrace();
			}
			// doInBackground returns a non-null Boolean on every path, so unboxing here gets a
			// value.
			if (success) {
				purchaseEventListener.handlePurchaseEvent(4, savedPurchase.getSku(), 1, (int)state, null, null);
				// Only state 1 results are consumed here, after verification and after the event;
				// state 3 purchases stay owned.
				if(state==1){
					boolean isConsumable=htConsumableFlags.get(savedPurchase.getSku());
					if(isConsumable){
						mBillingClient.consumeAsync(savedPurchase.getPurchaseToken(),listener);
					}
				}
			} else {
				// Reached when the server reply does not match or verification threw; both report
				// state 5.
				purchaseEventListener.handlePurchaseEvent(4, savedPurchase.getSku(), 1, 5, null, null);
			}						
		}
	}
	/**
	 * Signs the purchase data, sends it to the verify URL and returns true only when the response
	 * body equals a hash computed locally. Every exception is caught and gives false.
	 */
	private final boolean verifyPurchaseOnline(Purchase json) {
		boolean result = false;
		try {
		if (json != null) {
				String productId = json.getSku();
				String orderId = json.getPurchaseToken();
				String cmdType = VERIFY_PURCHASE_ONLINE_STORE_ID + "";
				String cmdTime = json.getPurchaseTime() + "";
				// For package p, SKU s and token t the payload is "p,s,t", which is then
				// Base64-encoded before hashing and sending.
				String cmdData = json.getPackageName() + "," + productId + "," + orderId;
				cmdData = Base64.encode(cmdData.getBytes());

				// signature sent with the request
				String cmdSign = Utils.MD5(Utils.MD5(cmdData) + cmdTime + gameId + cmdType);
				// response the server is expected to return for a valid purchase
				String cmdExpected = Utils.MD5(cmdData + cmdTime + gameId + cmdType
				 + new String(TRUE));
				String cmdUrl = vrfyUrl;
				if ((cmdUrl == null) || (cmdUrl.length() < 1)) {
					cmdUrl = new String(VERIFY_PURCHASE_ONLINE_URL_DEFAULT);
				}
				if (!cmdUrl.endsWith("?") && !cmdUrl.endsWith("&")) {
					if (cmdUrl.contains("?")) {
						cmdUrl += "&";
					} else {
						cmdUrl += "?";
					}
				}
				cmdUrl += new String(VERIFY_PURCHASE_ONLINE_URL_PARAMS);
				// Each value is URL-encoded before substitution, except the type, which is digits
				// only.
				cmdUrl = cmdUrl.replace("[d]", urlEncode(cmdData));
				cmdUrl = cmdUrl.replace("[s]", urlEncode(cmdSign));
				cmdUrl = cmdUrl.replace("[t]", urlEncode(cmdTime));
				cmdUrl = cmdUrl.replace("[gid]", urlEncode(gameId));
				cmdUrl = cmdUrl.replace("[sid]", cmdType);
				cmdUrl = cmdUrl.replace("[tag]", urlEncode(null == null ? ""
						: null));
				byte[] urlRsp = Utils.httpRequest(cmdUrl);
				// A null or empty reply leaves result false. The comparison is exact, so any extra
				// characters in the reply, whitespace included, fail verification.
				if ((urlRsp != null) && (urlRsp.length > 0)) {
					String str = new String(urlRsp);
					result = cmdExpected.equals(str);
					System.out.println("G_P vPO" + " r-" + (result ? '1' : '0'));
				}
		}
		}catch (Exception e) {
			System.out.println("G_P vPO exc=" + e);
			e.printStackTrace();
		}

		return result;
	}
	
	/**
	 * Encodes as UTF-8 form data, then turns "+" into %20 so spaces use query-string encoding; "a
	 * b+c" becomes "a%20b%2Bc". Null passes through as null.
	 */
	private static final String urlEncode(String str) {
		try {
			if (str != null) {
				str = URLEncoder.encode(str, "UTF-8");
				str = str.replace("+", "%20");
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		return str;
	}
	/**
	 * Returns the text between KEY--BEGIN and KEY--END; "GID--BEGIN42GID--END" gives "42". The
	 * greedy group runs to the last KEY--END on the same line. No match, or empty input, gives
	 * null. The key is compiled into a regex, so it must not contain metacharacters.
	 */
	private final String getParamValue(String appParams, String keyName) {
		String result = null;

		if (appParams != null && appParams.length() > 0 && keyName != null
				&& keyName.length() > 0) {
			try {
				Pattern regex = Pattern
						.compile(keyName + "--BEGIN(.*)" + keyName + "--END");
				Matcher matcher = regex.matcher(appParams);
				if (matcher.find()) {
					result = matcher.group(1);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		return result;
	}	
	private final String parseGameId(String appParams) {
		return getParamValue(appParams, "GID");
	}

	private final String parseVerifyUrl(String appParams) {
		return getParamValue(appParams, "VRFYURL");
	}

	private final String parseOVErrorText(String appParams) {
		return getParamValue(appParams, "ONLN_VRF_ER");
	}
	/**
	 * Parses PRDCTS as "sku=flag;sku=flag", where flag "1" means consumable and anything else
	 * means not. Entries without exactly two parts or with an empty SKU are skipped, and a
	 * repeated SKU keeps its last flag. For example, "a=1;b=0;c;d=" gives {a=true, b=false}, and a
	 * missing parameter gives an empty table.
	 */
	private final Hashtable<String, Boolean> parseConsumables(String appParams) {
		Hashtable<String, Boolean> result =new  Hashtable<String, Boolean>();

		String paramValue = getParamValue(appParams, "PRDCTS");

		if (paramValue != null && paramValue.length() > 0) {
			try {
				String[] entries =paramValue.split(";");
				for (String entry : entries) {
					String[] data =entry.split("=");
					if(data==null)continue;
					if(data.length!=2)continue;
					if(data[0]==null)continue;
					if(data[0].length()<=0)continue;
					String key=data[0];
					boolean value=false;
					try{
						value="1".equals(data[1]);
					}catch (Exception e) {
						value=false;
					}
					result.put(key, value);
				}
				
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		return result;
	}	
}
