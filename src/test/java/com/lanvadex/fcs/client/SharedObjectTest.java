/*
 * Exercises SharedObject against StandInServer using two connections. A's changes show up on B as
 * onSync lists of SyncInfo, and send invokes a named method on every sink. Later tests cover
 * storage callbacks and name checks. The last ones build shared-object messages by hand and run
 * them through processMessage to pin down the rules for rejects, unknown events, clears and status
 * events. Each test uses its own object name so that the objects' states stay apart.
 */
package com.lanvadex.fcs.client;

import static org.junit.Assert.*;

import com.lanvadex.fcs.TestServers.StatusSink;
import com.lanvadex.fcs.common.Message;
import com.lanvadex.fcs.common.OnMessageHandler;
import com.lanvadex.fcs.common.SyncInfo;
import com.lanvadex.fcs.shared.TCJavaSerializer;
import com.lanvadex.fcs.shared.TCMessage;
import com.lanvadex.fcs.util.Util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import standin.StandInServer;

/**
 * SharedObject kept in sync through the stand-in server, for two connections A and B; and the
 * rules of processMessage on hand-made messages.
 */
public class SharedObjectTest {
	static StandInServer _server;
	static String _uri;

	public static class SyncSink extends StatusSink implements OnMessageHandler {
		final LinkedBlockingQueue<List<?>> syncs = new LinkedBlockingQueue<List<?>>();
		final LinkedBlockingQueue<List<Object>> hellos = new LinkedBlockingQueue<List<Object>>();

		/**
		 * Each call receives the whole list of changes from one update.
		 */
		public void onSync(List<?> list) {
			syncs.add(list);
		}

		/**
		 * Called by name when a send on the object uses the name hello.
		 */
		public void hello(Object a, Object b) {
			hellos.add(Arrays.asList(a, b));
		}

		public boolean onMessage(Message m) {
			return false;
		}

		public void onUnhandledMessage(Message m) {
		}

		/**
		 * The next onSync, as "code name" strings.
		 */
		List<String> sync() throws InterruptedException {
			List<?> list = syncs.poll(5, TimeUnit.SECONDS);
			assertNotNull(list);
			List<String> codes = new ArrayList<String>();
			// Whole-object events carry a null name, which gives entries such as "clear null".
			for (Object o : list)
				codes.add(((SyncInfo) o).getCode() + " " + ((SyncInfo) o).getName());
			return codes;
		}
	}

	@BeforeClass
	public static void start() throws Exception {
		_server = new StandInServer(0);
		_server.start();
		_uri = "rtmp://localhost:" + _server.getPort() + "/app";
	}

	@AfterClass
	public static void stop() {
		_server.close();
	}

	/**
	 * Connects a new NetConnection and the object to it; A's object persists on the server and
	 * B's doesn't, so the two are separate objects in this process.
	 */
	static SharedObject use(String name, boolean persistent, SyncSink sink) throws Exception {
		NetConnection nc = new NetConnection();
		nc.registerSink(sink);
		nc.connect(_uri);
		assertNotNull(sink.await("NetConnection.Connect.Success"));
		SharedObject so = SharedObject.getRemote(name, _uri, persistent ? SharedObject.ON_SERVER_ONLY : null);
		so.registerSink(sink);
		assertTrue(so.connect(nc));
		// The first sync after connecting must include a clear before the test goes on.
		assertTrue(sink.sync().contains("clear null"));
		return so;
	}

	@Test
	public void changesReachTheOtherUser() throws Exception {
		SyncSink sa = new SyncSink(), sb = new SyncSink();
		SharedObject a = use("so1", true, sa), b = use("so1", false, sb);
		a.setProperty("x", 1.0);
		// The writer gets success for its own change, while B gets change for the same slot.
		assertEquals(List.of("success x"), sa.sync());
		assertEquals(List.of("change x"), sb.sync());
		assertEquals(1.0, b.getProperty("x"));

		a.setProperty("x", 2.0);
		a.setProperty("x", 3.0);
		// With auto update on, each setProperty goes out on its own, so B gets two lists whose old
		// values are 1.0 and then 2.0.
		List<?> first = sb.syncs.poll(5, TimeUnit.SECONDS), second = sb.syncs.poll(5, TimeUnit.SECONDS);
		assertEquals(1.0, ((SyncInfo) first.get(0)).getOldValue());
		assertEquals(2.0, ((SyncInfo) second.get(0)).getOldValue());
		assertEquals(3.0, b.getProperty("x"));
		assertEquals(3.0, a.getProperty("x"));
	}

	@Test
	public void severalChangesGoAsOneMessage() throws Exception {
		SyncSink sa = new SyncSink(), sb = new SyncSink();
		SharedObject a = use("so2", true, sa);
		use("so2", false, sb);
		Map<Object, Object> props = new LinkedHashMap<Object, Object>();
		props.put("p", 1.0);
		props.put("q", 2.0);
		// setProperties sends both slots in one update, so B's single onSync list has two entries.
		a.setProperties(props);
		assertEquals(2, sb.sync().size());

		// Drains A's success list first, so that later sync checks aren't confused by it.
		sa.sync();
		a.setAutoUpdate(false);
		a.setProperty("r", 3.0);
		// With auto update off, the change stays local; B sees nothing within 500 ms, until
		// update() sends it.
		assertNull(sb.syncs.poll(500, TimeUnit.MILLISECONDS));
		a.update();
		assertEquals(List.of("change r"), sb.sync());
	}

	@Test
	public void removalDeletesOnBothSides() throws Exception {
		SyncSink sa = new SyncSink(), sb = new SyncSink();
		SharedObject a = use("so3", true, sa), b = use("so3", false, sb);
		a.setProperty("x", 5.0);
		sa.sync();
		sb.sync();
		// Setting null removes the slot: B gets delete and A gets success, and both then read
		// null.
		a.setProperty("x", null);
		assertEquals(List.of("delete x"), sb.sync());
		assertEquals(List.of("success x"), sa.sync());
		assertNull(b.getProperty("x"));
		assertNull(a.getProperty("x"));
	}

	@Test
	public void sendReachesEveryUser() throws Exception {
		SyncSink sa = new SyncSink(), sb = new SyncSink();
		SharedObject a = use("so4", true, sa);
		use("so4", false, sb);
		assertTrue(a.send("hello", new Object[] { "hi", 2.0 }));
		// The sender's own sink is called too, with the arguments in their original order.
		assertEquals(Arrays.asList("hi", 2.0), sa.hellos.poll(5, TimeUnit.SECONDS));
		assertEquals(Arrays.asList("hi", 2.0), sb.hellos.poll(5, TimeUnit.SECONDS));
		a.close();
		// After close, send returns false.
		assertFalse(a.send("hello", new Object[0]));
	}

	@Test
	public void storageLoadsStoresAndRemoves() throws Exception {
		List<String> calls = new ArrayList<String>();
		SharedObject.Storage storage = new SharedObject.Storage() {
			public SharedObject.Data load() {
				Map<String, SharedObject.Slot> slots = new HashMap<String, SharedObject.Slot>();
				slots.put("y", new SharedObject.Slot(0, "loaded"));
				// load supplies the initial slots, so y is present without any connect.
				return new SharedObject.Data("so5", _uri, 0, 3, slots);
			}

			public void store(SharedObject.Data data) {
				calls.add("store " + data.slots.keySet());
			}

			public void remove() {
				calls.add("remove");
			}
		};
		SharedObject so = SharedObject.getRemote("so5", _uri, storage);
		assertEquals("loaded", so.getProperty("y"));
		so.setProperty("z", 1.0);
		so.flush();
		so.close();
		assertTrue(SharedObject.remove("so5", Util.parseURI(_uri), storage));
		// flush and close each call store with both slots, and then remove calls storage.remove.
		// Removal also drops the cached object, so the next getRemote builds a new one.
		assertEquals(List.of("store [y, z]", "store [y, z]", "remove"), calls);
		assertNotSame(so, SharedObject.getRemote("so5", _uri, storage));
	}

	@Test
	public void illegalNamesAndOtherUris() throws Exception {
		// Empty names, double slashes, .. and colons are all refused with null.
		for (String name : new String[] { "", "a//b", "../x", "a:b" })
			assertNull(SharedObject.getRemote(name, _uri, null));
		NetConnection nc = new NetConnection();
		StatusSink sink = new StatusSink();
		nc.registerSink(sink);
		nc.connect("rtmp://localhost:" + _server.getPort() + "/other");
		assertNotNull(sink.await("NetConnection.Connect.Success"));
		// An object made for the app URI won't connect through a connection to another app.
		assertFalse(SharedObject.getRemote("so6", _uri, null).connect(nc));
	}

	@Test
	public void sizeCountsEncodedSlots() throws Exception {
		SharedObject so = SharedObject.getRemote("size", _uri, null);
		assertEquals(0, so.getSize());
		so.setProperty("x", 1.0);
		// the name's 2-byte length and 1 byte, then an AMF0 number of 9 bytes
		assertEquals(12, so.getSize());
	}

	/**
	 * Runs a hand-made message with these events through processMessage of a connected object.
	 */
	static SharedObject process(SharedObject so, int version, Object[][] events) {
		// Body layout: the name, the version and two zero dwords, then for each event a type byte,
		// a 4-byte length and the event body.
		TCJavaSerializer js = new TCJavaSerializer(0);
		js.PutString("rules");
		js.PutDWord(version);
		js.PutDWord(0);
		js.PutDWord(0);
		for (Object[] e : events) {
			js.PutByte(((Integer) e[0]).byteValue());
			int lenPos = js.GetPos();
			js.PutDWord(0);
			if (e[0].equals(4))
				js.PutVar((String) e[1], e[2], false);
			else
				for (int i = 1; i < e.length; i++)
					js.PutString((String) e[i]);
			int end = js.GetPos();
			js.SetPos(lenPos);
			// Back-patches the length as the body size without the length field itself: with
			// lenPos at p, the body starts at p + 4, so the length is end - p - 4.
			js.PutDWord(end - lenPos - 4);
			js.SetPos(end);
		}
		TCMessage msg = new TCMessage();
		// Type 19 is the shared-object message type that processMessage handles.
		msg.setMsgID(19);
		msg.write(js.GetBuf(), js.GetPos());
		TCJavaSerializer in = new TCJavaSerializer(msg.getMsgBuffer(), msg.getMsgLen(), 0);
		// Consumes the name, so the reader stands at the version, where processMessage begins
		// reading.
		in.GetString(2);
		so.processMessage(msg, in, msg.getMsgLen());
		return so;
	}

	@Test
	public void processMessageRules() throws Exception {
		SyncSink sink = new SyncSink();
		SharedObject so = SharedObject.getRemote("rules", _uri, null);
		so.registerSink(sink);
		// Attaches an unconnected NetConnection directly to the field.
		so._nc = new NetConnection();
		// With auto update off, x stays an unsent local edit, which is what makes the next server
		// change a reject.
		so.setAutoUpdate(false);
		so.setProperty("x", 1.0);
		// A server change to a slot with a local edit is a reject; the server's value wins.
		process(so, 5, new Object[][] { { 4, "x", 2.0 } });
		assertEquals(List.of("reject x"), sink.sync());
		assertEquals(2.0, so.getProperty("x"));
		// The message's version becomes the object's version.
		assertEquals(5, so._version);
		// An unknown event is skipped by its length and the events after it still apply.
		process(so, 6, new Object[][] { { 42, "abc" }, { 4, "y", "v" } });
		assertEquals(List.of("change y"), sink.sync());
		assertEquals("v", so.getProperty("y"));
		// Event 8 clears every slot and is reported as clear with a null name.
		process(so, 7, new Object[][] { { 8 } });
		assertEquals(List.of("clear null"), sink.sync());
		assertNull(so.getProperty("y"));
		// Event 7 carries a code and a level, and reaches the sinks as a status.
		process(so, 8, new Object[][] { { 7, "SharedObject.Flush.Failed", "error" } });
		assertEquals("error", sink.await("SharedObject.Flush.Failed").getLevel());
	}
}
