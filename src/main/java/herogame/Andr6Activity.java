/*
 * Launcher activity that, on Android 6 and later, requests permission to write external storage
 * when it is missing. It keeps a 0/1 flag that is 1 from that request until an answer with the
 * same request code arrives, whether granted or denied. It also reports whether the active network
 * is connected, as 1 or 0.
 */
package herogame;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;

import com.jalrorel.sdk.android.HCApplication;

public class Andr6Activity extends HCApplication {

	/**
	 * Holds the same object as the static in HCApplication, but typed as this subclass; both are
	 * set during onCreate.
	 */
	public static Andr6Activity instance = null;

	private static final int PERMISSION_REQUEST_CODE = 6;

	/**
	 * Stays 0 when the permission is already held or the platform is older than Android 6, because
	 * no request is made then.
	 */
	private int needWhile = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		instance = this;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
				&& checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			needWhile = 1;
			requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, PERMISSION_REQUEST_CODE);
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		if (requestCode == PERMISSION_REQUEST_CODE) {
			// Cleared without reading grantResults, so a denial ends the wait just as a grant
			// does.
			needWhile = 0;
		}
	}

	public int getNeedWhile() {
		return needWhile;
	}

	public int isConnectingToInternet() {
		ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getActiveNetworkInfo();
		// With no active network, getActiveNetworkInfo gives null, and that counts as 0.
		return (info != null && info.isConnected()) ? 1 : 0;
	}
}
