// Stand-in for the purchase verification server (the VRFYURL app parameter), which can't be had here.
// A small HTTP server on a loopback port that counts the requests it gets and answers each with a
// refusal: its body is never the answer that confirms a purchase. It reads nothing of the request.
package verifyserver;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicInteger;

public class VerifyServer {
	private final HttpServer server;
	private final AtomicInteger requests = new AtomicInteger();

	public VerifyServer() throws IOException {
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/", exchange -> {
			requests.incrementAndGet();
			byte[] body = "refused".getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(200, body.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		});
		server.start();
	}

	/** The address to give as VRFYURL. */
	public String url() {
		return "http://127.0.0.1:" + server.getAddress().getPort() + "/verify";
	}

	public int requests() {
		return requests.get();
	}

	public void stop() {
		server.stop(0);
	}
}
