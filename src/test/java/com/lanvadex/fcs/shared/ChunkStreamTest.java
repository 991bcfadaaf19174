/*
 * Tests the RTMP chunk layer by looping TCChunkOutputStream's bytes into TCChunkInputStream within
 * one process. The output pulls messages queued in q through the registered chunk context and
 * writes them to wire in pieces of at most 50 bytes. The input reads from src up to lim and
 * reports control events through the ack callback into acks. setUp completes the handshake first,
 * so every test starts with both streams past it.
 */
package com.lanvadex.fcs.shared;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.*;
import org.junit.Before;
import org.junit.Test;

public class ChunkStreamTest {
	TCChunkOutputStream out = new TCChunkOutputStream();
	TCChunkInputStream in = new TCChunkInputStream();
	ByteArrayOutputStream wire = new ByteArrayOutputStream();
	ByteArrayOutputStream src = new ByteArrayOutputStream();
	/**
	 * rd is how far the input has read into src; lim is how much of src it may see, which lets
	 * tests release bytes gradually.
	 */
	int rd, lim;
	List<Object[]> acks = new ArrayList<>();
	LinkedList<TCMessage> q = new LinkedList<>();

	@Before
	public void setUp() {
		// doWrite takes at most 50 bytes a call, so pieces are written in parts
		out.SetCallbacks((c, b, o, l) -> {
			int n = Math.min(l, 50);
			wire.write(b, o, n);
			return n;
		}, null);
		in.SetCallbacks((c, b, o, l, r) -> {
			int n = Math.min(l, lim - rd);
			System.arraycopy(src.toByteArray(), rd, b, o, n);
			rd += n;
			return n;
		}, null);
		in.GetAckContext().SetCallbacks((TAckProc) (c, e, a1, a2) -> acks.add(new Object[] { e, a1, a2 }), null);
		TChunkContext ctx = new TChunkContext();
		ctx.SetCallbacks((TGetMsgProc) (c, qid, sid, ts) -> q.poll(), ctx);
		out.Register(ctx, 10, 2);
		// The first output is 1537 bytes, a version byte plus 1536. Feeding 3073 bytes (one plus
		// two times 1536) yields no messages but a handshake event, whose argument goes back to
		// the output, which then answers with 1536 bytes.
		assertEquals(1537, drain().length);
		feed(new byte[3073]);
		assertTrue(read().isEmpty());
		assertEquals(TCChunkOutputStream.EVENT_HANDSHAKE, acks.get(0)[0]);
		assertTrue(out.HandleFlowControlEvent(1, acks.remove(0)[1], null));
		assertEquals(1536, drain().length);
	}

	byte[] drain() {
		wire.reset();
		boolean[] d = { true };
		// Loops until WriteMessage clears the flag, which ends the drain once nothing is left to
		// write.
		while (d[0])
			out.WriteMessage(d);
		return wire.toByteArray();
	}

	void feed(byte[] b) {
		src.write(b, 0, b.length);
		lim = src.size();
	}

	List<TCMessage> read() {
		List<TCMessage> l = new ArrayList<>();
		TCMessage m;
		// Stops at the first null, when no complete message is available yet.
		while ((m = in.ReadMessage(new boolean[1])) != null)
			l.add(m);
		return l;
	}

	static TCMessage msg(int type, long time, int len, int sid) {
		byte[] b = new byte[len];
		// Seeding with len + time gives each message a reproducible body.
		new Random(len + time).nextBytes(b);
		TCMessage m = new TCMessage(type, time, b);
		m.setStreamID(sid);
		return m;
	}

	static void same(TCMessage a, TCMessage b) {
		assertEquals(a.getMsgID(), b.getMsgID());
		assertEquals(a.getMsgTime(), b.getMsgTime());
		assertEquals(a.getStreamID(), b.getStreamID());
		// Compares only the first getMsgLen bytes, since the buffers may be longer than the
		// message.
		assertArrayEquals(Arrays.copyOf(a.getMsgBuffer(), a.getMsgLen()), Arrays.copyOf(b.getMsgBuffer(), b.getMsgLen()));
	}

	/** Sends m and returns its bytes after checking that the input decodes it. */
	byte[] roundTrip(TCMessage m) {
		q.add(m);
		byte[] w = drain();
		feed(w);
		List<TCMessage> got = read();
		assertEquals(1, got.size());
		same(m, got.get(0));
		return w;
	}

	@Test
	public void headerFormatsFollowTheChanges() {
		// time, length, type, stream id, expected fmt
		int[][] s = { { 0, 10, 20, 0, 0 }, { 0, 20, 20, 0, 1 }, { 10, 20, 20, 0, 2 }, { 30, 20, 18, 0, 1 },
				{ 40, 20, 18, 0, 2 }, { 5, 20, 18, 0, 0 }, { 5, 20, 18, 1, 0 }, { 9, 300, 18, 1, 1 } };
		// Trace of the table: the first message is fmt 0. Only the length changes, fmt 1. Only the
		// time changes, fmt 2. The type changes at time 30, fmt 1. A delta of 10 after a delta of
		// 20, fmt 2. The time goes back to 5, fmt 0. The stream id changes, fmt 0. The length
		// changes, fmt 1.
		for (int[] r : s) {
			byte[] w = roundTrip(msg(r[2], r[0], r[1], r[3]));
			// The basic header holds fmt in the top two bits and chunk stream 3 below them.
			assertEquals(r[4] << 6 | 3, w[0] & 0xFF);
		}
	}

	@Test
	public void chunkSizeChangeAppliesToReading() {
		byte[] body = new byte[1000];
		new Random(1).nextBytes(body);
		ByteBuffer b = ByteBuffer.allocate(2000);
		// A set-chunk-size message (type 1) of 4096 on chunk stream 2, then a 1000-byte message in
		// one chunk on stream 3. The read only yields the message if the new size took effect.
		b.put(h0(2, 4, 1, 0)).putInt(4096).put(h0(3, 1000, 8, 0)).put(body);
		feed(Arrays.copyOf(b.array(), b.position()));
		List<TCMessage> got = read();
		assertEquals(1, got.size());
		same(new TCMessage(8, 0, body), got.get(0));
	}

	static byte[] h0(int csid, int len, int type, int sid) {
		// Type 0 header: fmt 0 and the csid in the first byte, a zero 3-byte timestamp, a 3-byte
		// length followed by the type byte, then the stream id in little-endian order.
		return ByteBuffer.allocate(12).putInt(csid << 24).putInt(len << 8 | type).order(ByteOrder.LITTLE_ENDIAN).putInt(sid).array();
	}

	@Test
	public void messageSplitAcrossReads() {
		for (int piece : new int[] { 1, 7, 129 }) {
			TCMessage[] ms = { msg(20, 3, 300, 1), msg(9, 4, 5, 1), msg(9, 8, 128, 1) };
			wire.reset();
			for (TCMessage m : ms)
				q.add(m);
			byte[] w = drain();
			src.write(w, 0, w.length);
			List<TCMessage> got = new ArrayList<>();
			// Releases piece bytes at a time, so headers and bodies are split at many points. src
			// keeps the earlier runs' bytes, and rd continues from where it stopped.
			while (lim < src.size()) {
				lim = Math.min(lim + piece, src.size());
				got.addAll(read());
			}
			assertEquals(3, got.size());
			for (int i = 0; i < 3; i++)
				same(ms[i], got.get(i));
		}
	}

	@Test
	public void extendedTimestampOnFirstAndContinuationChunks() {
		byte[] w = roundTrip(msg(9, 0x1000000, 300, 1));
		byte[] ext = { (byte) 0xFF, (byte) 0xFF, (byte) 0xFF };
		// A timestamp of 0x1000000 doesn't fit in 3 bytes, so the field holds FF FF FF and 4
		// extended bytes follow.
		assertArrayEquals(ext, Arrays.copyOfRange(w, 1, 4));
		// 300 bytes at chunk size 128 give chunks of 128, 128 and 44. The first header is 16
		// bytes, and each continuation is 0xC3 plus the 4-byte extended time, 5 bytes in all, so
		// the continuations sit at 144 and 277.
		for (int at : new int[] { 16 + 128, 16 + 128 + 5 + 128 }) {
			assertEquals(0xC3, w[at] & 0xFF);
			assertEquals(0x1000000, ByteBuffer.wrap(w, at + 1, 4).getInt());
		}
		assertEquals(16 + 128 + (5 + 128) + (5 + 44), w.length);
		// a delta of 0xFFFFFF or more, then a small delta again
		w = roundTrip(msg(9, 0x1FFFFFF, 300, 1));
		assertArrayEquals(ext, Arrays.copyOfRange(w, 1, 4));
		w = roundTrip(msg(9, 0x2000005, 300, 1));
		// A delta of 6 fits in the header, so a 4-byte fmt 2 header and 1-byte continuations carry
		// no extended time: 4+128+129+45 bytes.
		assertEquals(4 + 128 + (1 + 128) + (1 + 44), w.length);
	}

	@Test
	public void userControlMessageGoesToOnAck() {
		byte[] ping = { 0, 6, 0, 0, 1, 2 };
		out.SendUserCtrlMsg(ping, 6);
		byte[] w = drain();
		// Fmt 0 on chunk stream 2.
		assertEquals(2, w[0]);
		feed(w);
		// The input routes a type 4 message to the ack callback instead of returning it.
		assertTrue(read().isEmpty());
		assertEquals(1, acks.size());
		assertEquals(TCChunkOutputStream.EVENT_USER_CONTROL, acks.get(0)[0]);
		TCMessage m = (TCMessage) acks.get(0)[1];
		assertEquals(4, m.getMsgID());
		assertArrayEquals(ping, Arrays.copyOf(m.getMsgBuffer(), m.getMsgLen()));
	}
}
