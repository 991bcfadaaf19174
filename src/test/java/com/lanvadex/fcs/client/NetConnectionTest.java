/*
 * Runs NetConnection against the nginx started by the class rule, with one connection per test.
 * Outcomes are checked through statuses that a StatusSink queues. Each test connects to the live
 * application, asserts on connection state or on an awaited status code, and closes.
 */
package com.lanvadex.fcs.client;

import static org.junit.Assert.*;

import com.lanvadex.fcs.TestServers;
import com.lanvadex.fcs.TestServers.StatusSink;
import com.lanvadex.fcs.common.RtmpTransport;
import com.lanvadex.fcs.util.Util;

import java.util.Collections;

import org.junit.ClassRule;
import org.junit.Test;

/**
 * NetConnection against nginx-rtmp.
 */
public class NetConnectionTest {
	/**
	 * One nginx process serves every test in the class.
	 */
	@ClassRule
	public static TestServers.Nginx _nginx = new TestServers.Nginx();

	static NetConnection connected(NetConnection nc, StatusSink sink) throws Exception {
		// The sink is registered before connect so that the success status cannot be missed.
		nc.registerSink(sink);
		nc.connect(_nginx.url("live"));
		assertNotNull(sink.await("NetConnection.Connect.Success"));
		return nc;
	}

	@Test
	public void connectReportsSuccessAndUri() throws Exception {
		NetConnection nc = connected(new NetConnection(), new StatusSink());
		assertTrue(nc.isConnected());
		Util.URI uri = nc.getURI();
		assertEquals("localhost", uri.host);
		assertEquals(_nginx.port, uri.port);
		assertEquals("live", uri.app);
		nc.close();
	}

	@Test
	public void statsReportThePools() throws Exception {
		NetConnection nc = connected(new NetConnection(), new StatusSink());
		// getStats takes a pool name: null yields a non-null overall result and an unknown name
		// yields null.
		assertTrue(nc.getStats("fcsj.tpool.io").threads > 0);
		assertNotNull(nc.getStats(null));
		assertNull(nc.getStats("nosuch"));
		nc.close();
	}

	@Test
	public void connectWithPropsEncodingAndArgs() throws Exception {
		NetConnection nc = new NetConnection();
		StatusSink sink = new StatusSink();
		nc.registerSink(sink);
		// Audio and video support flags and object encoding 3 are set before connect, which here
		// also passes extra arguments.
		nc.SetAudioProps(NetConnection.SupportSoundProps.SUPPORT_SND_ALL);
		nc.SetVideoProps(NetConnection.SupportVideoProps.SUPPORT_VID_ALL);
		nc.SetObjectEncoding(3);
		nc.connect(_nginx.url("live"), "user", 7.0, Collections.singletonMap("k", "v"));
		assertNotNull(sink.await("NetConnection.Connect.Success"));
		assertTrue(nc.isConnected());
		nc.close();
	}

	@Test
	public void closeAndReconnect() throws Exception {
		StatusSink sink = new StatusSink();
		NetConnection nc = connected(new NetConnection(), sink);
		nc.close();
		assertNotNull(sink.await("NetConnection.Connect.Closed"));
		assertFalse(nc.isConnected());

		connected(nc, sink);
		// Connecting again while already connected replaces the transport: the first one ends up
		// disconnected and a different one is in place.
		RtmpTransport first = nc._rtmpTransport;
		nc.connect(_nginx.url("live"));
		assertNotNull(sink.await("NetConnection.Connect.Success"));
		assertFalse(first.isConnected());
		assertNotSame(first, nc._rtmpTransport);
		assertTrue(nc.isConnected());
		nc.close();
	}

	@Test
	public void idleConnectionAnswersPings() throws Exception {
		StatusSink sink = new StatusSink();
		NetConnection nc = connected(new NetConnection(), sink);
		// nginx pings after 2 s of silence and drops the peer 1 s later without an answer.
		Thread.sleep(7000);
		assertTrue(nc.isConnected());
		// An empty queue shows that no Closed or Failed status came during the wait.
		assertTrue(sink.statuses.isEmpty());
		nc.close();
	}

	@Test
	public void connectFailures() throws Exception {
		StatusSink sink = new StatusSink();
		NetConnection nc = new NetConnection();
		nc.registerSink(sink);
		// A non-rtmp scheme, and then a port with nothing listening, both end in Connect.Failed,
		// and the connection stays unconnected.
		nc.connect("http://localhost/live");
		assertNotNull(sink.await("NetConnection.Connect.Failed"));
		nc.connect("rtmp://localhost:" + TestServers.freePort() + "/live");
		assertNotNull(sink.await("NetConnection.Connect.Failed"));
		assertFalse(nc.isConnected());
	}
}
