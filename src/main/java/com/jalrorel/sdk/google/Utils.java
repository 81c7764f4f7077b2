/*
 * Static helpers: an MD5 digest of a string as lowercase hex, and an HTTP GET that returns the
 * whole response body as bytes, or null when anything fails.
 */
package com.jalrorel.sdk.google;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;

public final class Utils {

	private Utils() {
	}

	public static String MD5(String str) {
		try {
			byte[] digest = MessageDigest.getInstance("MD5").digest(str.getBytes("UTF-8"));
			StringBuilder hex = new StringBuilder();
			for (byte b : digest) {
				// Masking with 0xff and formatting with %02x keeps each byte unsigned and two
				// digits wide, so the result is always 32 characters; "abc" gives
				// 900150983cd24fb0d6963f7d28e17f72.
				hex.append(String.format("%02x", b & 0xff));
			}
			return hex.toString();
		} catch (Exception e) {
			// Checked exceptions from the digest lookup or the encoding become unchecked, so
			// callers need no try block.
			throw new IllegalStateException(e);
		}
	}

	public static byte[] httpRequest(String url) {
		HttpURLConnection connection = null;
		try {
			connection = (HttpURLConnection) new URL(url).openConnection();
			connection.setRequestMethod("GET");
			InputStream in = connection.getInputStream();
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			for (int n; (n = in.read(buffer)) != -1; ) {
				out.write(buffer, 0, n);
			}
			in.close();
			return out.toByteArray();
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		} finally {
			// Runs on both the success and the failure path, so the connection is released either
			// way.
			if (connection != null) {
				connection.disconnect();
			}
		}
	}
}
