/*
 * Calls methods on StandInServer through NetConnection.call and checks what comes back to an
 * OnResultHandler. Results queues both result arrays and status objects, so a test can tell a
 * reply from a failure. It also records the thread that delivered the last result. The server
 * starts once for the class, on a port it chooses itself.
 */
package com.lanvadex.fcs.client;

import static org.junit.Assert.*;

import com.lanvadex.fcs.TestServers.StatusSink;
import com.lanvadex.fcs.common.OnResultHandler;
import com.lanvadex.fcs.common.StatusInfo;

import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import standin.StandInServer;

/**
 * NetConnection.call against the stand-in server, whose echo and ping return the arguments as
 * they came.
 */
public class RemoteCallTest {
	static StandInServer _server;

	public static class Point {
		public int n;
		public String label;
	}

	static class Results implements OnResultHandler {
		final LinkedBlockingQueue<Object> got = new LinkedBlockingQueue<Object>();
		String thread;

		public void onResult(Object[] results) {
			thread = Thread.currentThread().getName();
			got.add(results);
		}

		public void onStatus(StatusInfo info) {
			got.add(info);
		}

		Object next() throws InterruptedException {
			return got.poll(5, TimeUnit.SECONDS);
		}
	}

	@BeforeClass
	public static void start() throws Exception {
		// Port 0 lets the server pick its port; getPort reports the actual one.
		_server = new StandInServer(0);
		_server.start();
	}

	@AfterClass
	public static void stop() {
		_server.close();
	}

	/**
	 * With await false, the method returns right after connect, so a caller can issue calls before
	 * Connect.Success arrives.
	 */
	static NetConnection connect(int encoding, boolean await) throws Exception {
		NetConnection nc = new NetConnection();
		StatusSink sink = new StatusSink();
		nc.registerSink(sink);
		nc.SetObjectEncoding(encoding);
		nc.connect("rtmp://localhost:" + _server.getPort() + "/app");
		if (await)
			assertNotNull(sink.await("NetConnection.Connect.Success"));
		return nc;
	}

	static Object[] echo(NetConnection nc, Object... args) throws Exception {
		Results h = new Results();
		nc.call("echo", h, args);
		// A StatusInfo arriving instead of results would fail this cast.
		return (Object[]) h.next();
	}

	@Test
	public void echoReturnsTheValues() throws Exception {
		// Numbers are written as doubles because the values come back as doubles. The map, list,
		// null and Date must survive the round trip under both encoding 0 and encoding 3.
		Object[] args = { 42.0, "text", true, null, Map.of("a", 1.0, "b", "c"), List.of("x", 2.0), new Date(1234567890123L) };
		for (int encoding : new int[] { 0, 3 }) {
			NetConnection nc = connect(encoding, true);
			assertArrayEquals(args, echo(nc, args));
			nc.close();
		}
	}

	@Test
	public void registeredClassesComeBackTyped() throws Exception {
		Point p = new Point();
		p.n = 7;
		p.label = "seven";
		// Registration is static and outlives the connections, so it is undone below before other
		// tests run.
		NetConnection.registerClass("test.Point", Point.class);
		for (int encoding : new int[] { 0, 3 }) {
			NetConnection nc = connect(encoding, true);
			Point q = (Point) echo(nc, p)[0];
			assertEquals(7, q.n);
			assertEquals("seven", q.label);
			nc.close();
		}
		NetConnection.unregisterClass("test.Point", Point.class);
		NetConnection nc = connect(0, true);
		// Once unregistered, the same object comes back as a plain map, with n turned into 7.0.
		assertEquals(Map.of("n", 7.0, "label", "seven"), echo(nc, p)[0]);
		nc.close();
	}

	@Test
	public void pingAndUnknownMethod() throws Exception {
		NetConnection nc = connect(0, true);
		Results ping = new Results();
		nc.call("ping", ping);
		// ping with no arguments returns an empty result array, and the handler runs on a thread
		// whose name starts with FCSj_Ping.
		assertEquals(0, ((Object[]) ping.next()).length);
		assertTrue(ping.thread.startsWith("FCSj_Ping"));

		Results h = new Results();
		nc.call("nosuch", h, 1.0);
		StatusInfo info = (StatusInfo) h.next();
		// An unknown method yields an error-level Call.Failed status rather than results.
		assertEquals("error", info.getLevel());
		assertEquals("NetConnection.Call.Failed", info.getCode());
		nc.close();
	}

	@Test
	public void callBeforeConnectReplyIsHeld() throws Exception {
		NetConnection nc = connect(0, false);
		// The call is made before the connect finishes, and its reply is still delivered.
		assertEquals(Arrays.asList("early"), Arrays.asList(echo(nc, "early")));
		nc.close();
	}
}
