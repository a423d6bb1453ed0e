/*
 * Stand-in for the licence server. It runs on this machine only (127.0.0.1) and refuses every
 * licence request with an HTTP error and a short reason; it never issues a licence.
 * Run: java stubs/licenseserver/LicenseServer.java <port>
 * The program finds it through the system property evbenia.licenseServer, e.g.
 * -Devbenia.licenseServer=http://127.0.0.1:<port>/
 */
import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

public class LicenseServer {

	public static void main(String[] args) throws Exception {
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
		server.createContext("/", exchange -> {
			exchange.getRequestBody().readAllBytes();
			byte[] reason = "licence request refused: this server issues no licences".getBytes(StandardCharsets.UTF_8);
			exchange.getResponseHeaders().set("Content-Type", "text/plain; charset=utf-8");
			exchange.sendResponseHeaders(403, reason.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(reason);
			}
		});
		server.start();
		System.out.println("licence server stand-in refusing requests on " + server.getAddress());
	}
}
