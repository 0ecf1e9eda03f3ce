// Stand-in for the licence server (MRC-Server): always refuses, licence expired. See the class comment.
package server;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;

import com.sun.net.httpserver.HttpServer;

/**
 * Stand-in for the MRC licence server that LicenseScreen asks before the full game starts (JAD
 * property MRC-Server). It listens on 127.0.0.1 only and refuses every request with the reply
 * "1", licence expired. Run: java -cp target/classes server.LicenseServer PORT
 */
public class LicenseServer {
	public static HttpServer start(int port) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/", exchange -> {
			System.out.println("licence request: " + exchange.getRequestURI());
			byte[] body = "1".getBytes();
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
		System.out.println("licence stand-in on 127.0.0.1:" + args[0] + ", answering: licence expired");
	}
}
