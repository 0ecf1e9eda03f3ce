/*
 * Drives LicenseScreen's requestStatus and checkLicense against an HttpServer on loopback. The
 * server answers each request with the next queued reply and records the request count and the
 * query string. One MIDlet from game.jad gives the screen its MIDlet, and the screen, queue and
 * counters are shared by all tests.
 */
import static org.junit.Assert.*;

import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayDeque;
import java.util.Arrays;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

/** LicenseScreen against this test's own server, which answers from a list of replies. */
public class LicenseScreenTest {
	static HttpServer server;
	/**
	 * Each request takes one reply off the queue, so a test queues exactly as many replies as the
	 * requests it expects.
	 */
	static final ArrayDeque<String> replies = new ArrayDeque<>(); // "500" answers that status
	static int requests;
	static String query;
	static LicenseScreen screen;

	@BeforeClass
	public static void start() throws Exception {
		// Port 0 lets the system pick a free port, which is read back when the screen's URL is
		// built.
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/", exchange -> {
			requests++;
			query = exchange.getRequestURI().getQuery();
			String reply = replies.poll();
			byte[] body = reply.getBytes();
			// Only the literal "500" gets that status; any other text, such as "3 6001", is sent
			// as the body with status 200.
			exchange.sendResponseHeaders(reply.equals("500") ? 500 : 200, body.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		});
		server.start();
		Host.start("game.jad");
		Host.waitFor(() -> GameMIDletTRANSG1.instance != null);
		screen = new LicenseScreen("http://127.0.0.1:" + server.getAddress().getPort() + "/mrc", 7, (byte) 2, "555", "1.0", GameMIDletTRANSG1.instance);
	}

	@AfterClass
	public static void stop() {
		server.stop(0);
	}

	/** The status the screen reads from these replies, and the number of requests it made. */
	static String status(String... answers) throws Exception {
		replies.addAll(Arrays.asList(answers));
		requests = 0;
		Method request = LicenseScreen.class.getDeclaredMethod("requestStatus");
		request.setAccessible(true);
		// For example, status("x", "1") gives "1 after 2": the unknown "x" is retried and the
		// second reply is read.
		return request.invoke(screen) + " after " + requests;
	}

	@Test
	public void readsTheStatusFromTheFirstByteAndTheExtendedCodes() throws Exception {
		assertEquals("0 after 1", status("0"));
		assertEquals("1 after 1", status("1"));
		assertEquals("2 after 1", status("2"));
		assertEquals("6001 after 1", status("3 6001"));
		assertEquals("6002 after 1", status("3 6002"));
		// The constructor's 7, 2, "555" and "1.0" reach the query as gid, cid, uid and ver.
		assertEquals("uid=555&cid=2&gid=7&ver=1.0", query);
	}

	@Test
	public void retriesAnUnknownReplyOrAFailedRequestThreeTimes() throws Exception {
		assertEquals("1 after 2", status("x", "1"));
		assertEquals("9 after 3", status("9", "9", "9"));
		assertEquals("3 after 3", status("3 6003", "3 6003", "3 6003"));
		assertEquals("-1 after 3", status("500", "500", "500"));
	}

	@Test
	public void asksTheServerOnlyWhenTheChecksAreDue() throws Exception {
		// the first run has no RMS_MRC record: offline, so it asks
		replies.add("0");
		requests = 0;
		assertEquals(0, screen.checkLicense());
		assertEquals("Validating License...", screen.message);
		// The second check makes no request, so the count stays at one.
		assertEquals(0, screen.checkLicense());
		assertEquals(1, requests);
	}
}
