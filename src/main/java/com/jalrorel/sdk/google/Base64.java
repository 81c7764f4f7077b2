/*
 * Static wrapper that encodes bytes as standard padded Base64 text through java.util.Base64.
 */
package com.jalrorel.sdk.google;

public final class Base64 {

	private Base64() {
	}

	public static String encode(byte[] data) {
		return java.util.Base64.getEncoder().encodeToString(data);
	}
}
