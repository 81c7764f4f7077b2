/*
 * Checks MD5 and Base64 against known outputs, and that httpRequest returns the server's "refused"
 * body while the server runs and null after it stops.
 */
package com.jalrorel.sdk.google;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.nio.charset.StandardCharsets;

import org.junit.Test;

import verifyserver.VerifyServer;

public class UtilsTest {

	@Test
	public void md5AndBase64GiveTheKnownValues() {
		assertEquals("900150983cd24fb0d6963f7d28e17f72", Utils.MD5("abc"));
		assertEquals("aGVyb2dhbWUsY29pbnMsdDE=", Base64.encode("herogame,coins,t1".getBytes(StandardCharsets.UTF_8)));
	}

	@Test
	public void httpRequestReturnsTheBodyOrNullWhenItFails() throws Exception {
		VerifyServer server = new VerifyServer();
		String url = server.url();
		assertEquals("refused", new String(Utils.httpRequest(url), StandardCharsets.UTF_8));
		server.stop();
		// Once stopped, the port takes no connections, so the request fails inside httpRequest and
		// yields null.
		assertNull(Utils.httpRequest(url));
	}
}
