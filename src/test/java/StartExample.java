/*
 * Robolectric walk-through that prints the launcher's permission and connectivity values, answers
 * the permission request and prints the flag again. It then puts two products in the store and
 * starts billing with an app parameter string. That string names the verification server and the
 * product list. Next it requests product info and buys one product, idling the main looper after
 * each asynchronous call so the store's posted callbacks reach the listener. Nothing is asserted;
 * results only go to standard output.
 */
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageManager;
import android.os.Looper;

import java.io.IOException;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.SkuDetails;
import com.jalrorel.abilling.GooglePlayBilling;
import com.jalrorel.abilling.IPurchaseEventListener;

import herogame.Andr6Activity;
import verifyserver.VerifyServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

/** The start: runs the launcher activity under Robolectric, then the game's use of the billing. */
@RunWith(RobolectricTestRunner.class)
public class StartExample {

	@Test
	public void run() throws IOException {
		// the host's part: launch the activity and answer the permission dialog
		Andr6Activity activity = Robolectric.buildActivity(Andr6Activity.class).setup().get();
		Andr6Perm perm = new Andr6Perm();
		System.out.println("getNeedWhile() = " + perm.getNeedWhile());
		System.out.println("isConnectingToInternet() = " + perm.isConnectingToInternet());
		ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
		// Answering with the recorded request's own code is what clears the flag; an answer with
		// any other code would leave it at 1.
		activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
		System.out.println("after the answer, getNeedWhile() = " + perm.getNeedWhile());

		// the game's part: the store holds two products, the verification server refuses
		VerifyServer verifyServer = new VerifyServer();
		// Prices are given in micros, so 990000 is 0.99 in the currency.
		BillingClient.addProduct(new SkuDetails("gems", "$0.99", "Gems", "A pile of gems", 990000, "USD"));
		BillingClient.addProduct(new SkuDetails("armor", "$4.99", "Armor", "Heavy armor", 4990000, "USD"));
		GooglePlayBilling billing = new GooglePlayBilling();
		billing.start(new IPurchaseEventListener() {
			public void handleSkuDetails(int storeId, String skuDetails) {
				System.out.println("handleSkuDetails(" + storeId + ", " + skuDetails + ")");
			}

			public void handlePurchaseEvent(int storeId, String productId, int quantity, int state,
					Object transaction, String errorText) {
				System.out.println("handlePurchaseEvent(" + storeId + ", " + productId + ", " + quantity + ", " + state + ")");
			}
		}, "", "GID--BEGIN1GID--END VRFYURL--BEGIN" + verifyServer.url() + "VRFYURL--END PRDCTS--BEGINgems=1;armor=0PRDCTS--END");
		billing.requestProductsInfo();
		// Runs the store's posted connection and product-details callbacks, which otherwise would
		// not run before the purchase.
		shadowOf(Looper.getMainLooper()).idle();
		// No BillingClient.pay call comes before this, so the store does not complete the
		// purchase.
		billing.addPurchase("gems", 1, null);
		shadowOf(Looper.getMainLooper()).idle();
		billing.stop();
		verifyServer.stop();
	}
}
