/*
 * Activity that keeps the most recently created instance in a static field, so other code can
 * reach it; getInstance returns null until an onCreate has run.
 */
package com.jalrorel.sdk.android;

import android.app.Activity;
import android.os.Bundle;

public class HCApplication extends Activity {

	private static HCApplication instance = null;

	public static HCApplication getInstance() {
		return instance;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		instance = this;
	}
}
