/*
 * Robolectric tests of the launcher's permission flag and connectivity check. Each test builds the
 * activity, which runs onCreate, then reads the values through a newly made Andr6Perm. They expect
 * those values to follow the activity's state: the flag tracks whether the permission request is
 * still unanswered, and connectivity tracks the active network.
 */
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import herogame.Andr6Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowNetworkInfo;

@RunWith(RobolectricTestRunner.class)
public class Andr6PermTest {

	@Test
	public void needWhileUntilThePermissionRequestIsAnswered() {
		Andr6Activity activity = Robolectric.buildActivity(Andr6Activity.class).setup().get();
		Andr6Perm perm = new Andr6Perm();
		// The permission is not held yet, so onCreate requested it and the flag is expected to be
		// 1.
		assertEquals(1, perm.getNeedWhile());

		ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
		assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, request.requestedPermissions[0]);
		// The request code comes from the recorded request itself, so the activity matches it; a
		// denial is passed to show that any answer clears the flag.
		activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
				new int[]{PackageManager.PERMISSION_DENIED});
		assertEquals(0, perm.getNeedWhile());
	}

	@Test
	public void noNeedWhileWhenThePermissionIsGranted() {
		// Granting before the activity is built makes onCreate skip the request, so the flag never
		// becomes 1.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		Robolectric.buildActivity(Andr6Activity.class).setup();
		assertEquals(0, new Andr6Perm().getNeedWhile());
	}

	@Test
	public void connectingToInternetFollowsTheActiveNetwork() {
		Robolectric.buildActivity(Andr6Activity.class).setup();
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		// A connected Wi-Fi network makes isConnected true, giving 1; setting the active network
		// to null below gives 0.
		shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
		assertEquals(1, new Andr6Perm().isConnectingToInternet());

		shadowOf(cm).setActiveNetworkInfo(null);
		assertEquals(0, new Andr6Perm().isConnectingToInternet());
	}
}
