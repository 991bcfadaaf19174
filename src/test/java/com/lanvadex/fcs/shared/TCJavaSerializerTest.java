/*
 * Checks the bytes TCJavaSerializer writes under encoding 0 (AMF0) and 3 (AMF3), and that GetVar
 * reads them back. write runs PutVar on a fresh serializer and bytes cuts its buffer at GetPos.
 * read decodes from position 0 and fails unless the whole array is consumed. Several tests use
 * count on the raw bytes to prove that a string or header was written once, so its repeats became
 * references.
 */
package com.lanvadex.fcs.shared;

import static org.junit.Assert.*;

import com.lanvadex.fcs.client.NetConnection;

import java.util.*;

import org.junit.Test;

public class TCJavaSerializerTest {
	public static class Point {
		int x;
		String label;
		transient int skipped;
	}

	static TCJavaSerializer write(int enc, Object v) {
		TCJavaSerializer js = new TCJavaSerializer(enc);
		js.PutVar(v, false);
		return js;
	}

	static byte[] bytes(TCJavaSerializer js) {
		return Arrays.copyOf(js.GetBuf(), js.GetPos());
	}

	static Object read(byte[] b) {
		TCJavaSerializer js = new TCJavaSerializer(b, b.length, 0);
		Object v = js.GetVar(false);
		assertEquals(b.length, js.GetPos());
		return v;
	}

	/**
	 * Slides one byte at a time, so overlapping matches count: searching 'aa' in 'aaa' gives 2.
	 */
	static int count(byte[] hay, byte[] needle) {
		int n = 0;
		for (int i = 0; i + needle.length <= hay.length; i++)
			if (Arrays.equals(Arrays.copyOfRange(hay, i, i + needle.length), needle))
				n++;
		return n;
	}

	@Test
	public void amf3RepeatedObjectsAndStringsAreReferences() {
		Map<String, Object> inner = new HashMap<>();
		inner.put("k", "v");
		String s = "repeated-string";
		// shared repeats one map and holds two equal but distinct Strings. copies holds a separate
		// equal map, which must be written in full, so its output is longer.
		List<Object> shared = Arrays.asList(inner, inner, s, new String(s));
		List<Object> copies = Arrays.asList(inner, new HashMap<>(inner), s, s);
		byte[] b = bytes(write(3, shared));
		// 0x11 is AMF0's switch-to-AMF3 marker. The bytes of s appear once even though two String
		// objects were written, so strings are reused by content, not by identity.
		assertEquals(0x11, b[0]);
		assertEquals(1, count(b, s.getBytes()));
		assertTrue(b.length < bytes(write(3, copies)).length);
		List<?> back = (List<?>) read(b);
		assertSame(back.get(0), back.get(1));
		assertEquals(inner, back.get(0));
		assertEquals(s, back.get(3));
	}

	@Test
	public void amf3RegisteredClassUsesTraitsReference() {
		NetConnection.registerClass("test.Point", Point.class);
		Point p1 = new Point(), p2 = new Point();
		p1.x = 3;
		p1.label = "a";
		p2.x = -7;
		p2.label = "b";
		byte[] b = bytes(write(3, new Object[] { p1, p2 }));
		// Class and field names occur once, so the second Point reused the first's traits. 0x0A is
		// the AMF3 object marker and 0x01 is a traits reference to index 0.
		assertEquals(1, count(b, "test.Point".getBytes()));
		assertEquals(1, count(b, "label".getBytes()));
		assertEquals(1, count(b, new byte[] { 0x0A, 0x01 }));
		List<?> back = (List<?>) read(b);
		Point r1 = (Point) back.get(0), r2 = (Point) back.get(1);
		assertEquals(3, r1.x);
		assertEquals("a", r1.label);
		assertEquals(-7, r2.x);
		assertEquals("b", r2.label);
	}

	@Test
	public void datesInAmf0AndAmf3() {
		Date d = new Date(1234567890123L);
		byte[] b0 = bytes(write(0, d));
		// An AMF0 date is marker 0x0B, an 8-byte double of milliseconds and a 2-byte time zone: 1
		// + 8 + 2 = 11. In AMF3 the 0x11 switch, date marker 0x08 and inline flag 0x01 take the
		// three bytes before the double.
		assertEquals(11, b0.length);
		assertEquals(0x0B, b0[0]);
		assertEquals(d, read(b0));
		byte[] b3 = bytes(write(3, d));
		assertEquals(11, b3.length);
		assertArrayEquals(new byte[] { 0x11, 0x08, 0x01 }, Arrays.copyOf(b3, 3));
		assertEquals(d, read(b3));
	}

	@Test
	public void longStringsUseMarker0C() {
		// 70000 exceeds 65535, the largest length a 2-byte AMF0 header holds, so marker 0x0C with
		// a 4-byte length is expected. 65535 'x's still use 0x02.
		char[] c = new char[70000];
		Arrays.fill(c, 'x');
		String big = new String(c);
		byte[] b = bytes(write(0, big));
		assertEquals(0x0C, b[0]);
		TCJavaSerializer js = new TCJavaSerializer(b, b.length, 0);
		js.GetByte();
		assertEquals(70000, js.GetDWord());
		assertEquals(big, read(b));
		assertEquals(0x02, bytes(write(0, big.substring(0, 65535)))[0]);
	}

	@Test
	public void ecmaArrayReadsAsMap() {
		// The bytes are marker 0x08, count 2, key a with number 1.0, key b with string x, then an
		// empty key and end marker 0x09. The keys must come back in wire order.
		byte[] b = { 0x08, 0, 0, 0, 2, 0, 1, 'a', 0x00, 0x3F, (byte) 0xF0, 0, 0, 0, 0, 0, 0,
				0, 1, 'b', 0x02, 0, 1, 'x', 0, 0, 0x09 };
		Map<?, ?> m = (Map<?, ?>) read(b);
		assertEquals(Arrays.asList("a", "b"), new ArrayList<Object>(m.keySet()));
		assertEquals(1.0, m.get("a"));
		assertEquals("x", m.get("b"));
	}

	@Test
	public void amf0RepeatedObjectIsReference07() {
		Map<String, Object> inner = new LinkedHashMap<>();
		inner.put("n", 1);
		byte[] b = bytes(write(0, Arrays.asList(inner, inner)));
		// The repeat is AMF0 reference marker 0x07 with 2-byte index 1. The Integer 1 reads back
		// as the double 1.0.
		assertEquals(1, count(b, new byte[] { 0x07, 0x00, 0x01 }));
		List<?> back = (List<?>) read(b);
		assertSame(back.get(0), back.get(1));
		assertEquals(1.0, ((Map<?, ?>) back.get(0)).get("n"));
	}

	@Test
	public void commandBodyDecodes() {
		for (int enc : new int[] { 0, 3 }) {
			TCCommand cmd = new TCCommand(enc);
			cmd.setMethodName("echo");
			cmd.setTrxID(5);
			cmd.setUserArg("hi");
			cmd.setUserArg(Collections.singletonMap("k", 2));
			TCMessage m = cmd.getCommandResponse();
			// 17 and 20 are the RTMP command message types for AMF3 and AMF0. The AMF3 body opens
			// with a 0 byte and then holds the same AMF0 values: name, transaction id 5.0, null,
			// then the user arguments in the order set. Only the map argument switches to AMF3
			// (0x11), so its 2 stays an integer there.
			assertEquals(enc == 0 ? 20 : 17, m.getMsgID());
			TCJavaSerializer js = new TCJavaSerializer(m.getMsgBuffer(), m.getMsgLen(), 0);
			if (enc == 3)
				assertEquals(0, js.GetByte());
			assertEquals("echo", js.GetVar(false));
			assertEquals(5.0, js.GetVar(false));
			assertNull(js.GetVar(false));
			assertEquals("hi", js.GetVar(false));
			assertEquals((enc == 0 ? 0x03 : 0x11), m.getMsgBuffer()[js.GetPos()]);
			Map<?, ?> arg = (Map<?, ?>) js.GetVar(false);
			assertEquals(enc == 0 ? (Object) 2.0 : (Object) 2, arg.get("k"));
			assertEquals(m.getMsgLen(), js.GetPos());
		}
	}
}
