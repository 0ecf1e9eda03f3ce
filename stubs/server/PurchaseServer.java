// Stand-in for the purchase server (Glu-AP-URL): answers unpaid. See the class comment.
// lastQuery is read by the tests alone.
package server;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;

import com.sun.net.httpserver.HttpServer;

/**
 * Stand-in for the purchase server the demo's phone-number step calls (DemoManager.callUrl, JAD
 * property Glu-AP-URL). It listens on 127.0.0.1 only and answers "1", not paid; only code in the
 * same JVM that sets paid (a test) makes it answer "0", paid.
 * Run: java -cp target/classes server.PurchaseServer PORT
 */
public class PurchaseServer {
	public static volatile boolean paid;
	public static volatile String lastQuery;

	public static HttpServer start(int port) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/", exchange -> {
			lastQuery = exchange.getRequestURI().getQuery();
			System.out.println("purchase request: " + exchange.getRequestURI());
			byte[] body = (paid ? "0" : "1").getBytes();
			exchange.sendResponseHeaders(200, body.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		});
		server.start();
		return server;
	}

	public static void main(String[] args) throws IOException {
		start(Integer.parseInt(args[0]));
		System.out.println("purchase stand-in on 127.0.0.1:" + args[0] + ", answering: not paid");
	}
}
