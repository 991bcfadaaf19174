/*
 * Converts between Java values and AMF bytes. A writer grows _buf as it goes. A reader walks _buf
 * up to _limit and throws IllegalStateException rather than read past it. PutVar and GetVar pick
 * AMF0, or AMF3 behind the switch marker for non-scalar values when the encoding is 3. Maps become
 * anonymous objects, and collections and arrays become arrays. Other objects go field by field,
 * typed when NetConnection has a name registered for their class. Reading rebuilds registered
 * classes, or else LinkedHashMaps. Reference tables let repeated objects and strings be written
 * once.
 */
package com.lanvadex.fcs.shared;

import com.lanvadex.fcs.client.NetConnection;

import java.lang.reflect.Array;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Writes and reads AMF0 values, with AMF3 values (behind the AMF0 switch marker 0x11) where the
 * object encoding is 3. A serializer is either a writer over a growable buffer or a reader over
 * a given byte range.
 */
public class TCJavaSerializer {
	static final int AMF0_NUMBER = 0x00;
	static final int AMF0_BOOLEAN = 0x01;
	static final int AMF0_STRING = 0x02;
	static final int AMF0_OBJECT = 0x03;
	static final int AMF0_NULL = 0x05;
	static final int AMF0_UNDEFINED = 0x06;
	static final int AMF0_REFERENCE = 0x07;
	static final int AMF0_ECMA_ARRAY = 0x08;
	static final int AMF0_OBJECT_END = 0x09;
	static final int AMF0_STRICT_ARRAY = 0x0A;
	static final int AMF0_DATE = 0x0B;
	static final int AMF0_LONG_STRING = 0x0C;
	static final int AMF0_UNSUPPORTED = 0x0D;
	static final int AMF0_XML_DOCUMENT = 0x0F;
	static final int AMF0_TYPED_OBJECT = 0x10;
	static final int AMF0_AVMPLUS = 0x11;

	static final int AMF3_UNDEFINED = 0x00;
	static final int AMF3_NULL = 0x01;
	static final int AMF3_FALSE = 0x02;
	static final int AMF3_TRUE = 0x03;
	static final int AMF3_INTEGER = 0x04;
	static final int AMF3_DOUBLE = 0x05;
	static final int AMF3_STRING = 0x06;
	static final int AMF3_XML_DOC = 0x07;
	static final int AMF3_DATE = 0x08;
	static final int AMF3_ARRAY = 0x09;
	static final int AMF3_OBJECT = 0x0A;
	static final int AMF3_XML = 0x0B;
	static final int AMF3_BYTE_ARRAY = 0x0C;

	/**
	 * The signed 29-bit range of AMF3 integers, -268435456 to 268435455. Integers outside it are
	 * written as doubles.
	 */
	static final int AMF3_INT_MIN = -(1 << 28);
	static final int AMF3_INT_MAX = (1 << 28) - 1;

	/**
	 * The class name, member names and kind of an AMF3 object.
	 */
	static class Traits {
		String _className;
		String[] _names;
		boolean _dynamic;
		boolean _externalizable;
	}

	int _objectEncoding;
	byte[] _buf;
	int _pos = 0;
	/** Writer: the written extent. Reader: the end of the readable range. */
	int _limit = 0;

	/**
	 * Reference tables, indexed in the order values were first written or read. Writers key
	 * objects by identity, so two equal but distinct maps are written in full twice.
	 */
	IdentityHashMap<Object, Integer> _amf0WriteRefs = new IdentityHashMap<>();
	List<Object> _amf0ReadRefs = new ArrayList<>();

	IdentityHashMap<Object, Integer> _amf3ObjectWriteRefs = new IdentityHashMap<>();
	Map<String, Integer> _amf3StringWriteRefs = new HashMap<>();
	Map<String, Integer> _amf3TraitsWriteRefs = new HashMap<>();
	List<Object> _amf3ObjectReadRefs = new ArrayList<>();
	List<String> _amf3StringReadRefs = new ArrayList<>();
	List<Traits> _amf3TraitsReadRefs = new ArrayList<>();

	/**
	 * A writer starts with 256 bytes and grows as needed.
	 */
	public TCJavaSerializer(int objectEncoding) {
		_objectEncoding = objectEncoding;
		_buf = new byte[256];
	}

	/**
	 * A reader over buf[0..limit). It keeps the given array, so the array must stay unchanged
	 * while it is read.
	 */
	public TCJavaSerializer(byte[] buf, int limit, int objectEncoding) {
		_objectEncoding = objectEncoding;
		_buf = buf;
		_limit = limit;
	}

	public byte[] GetBuf() {
		return _buf;
	}

	public int GetPos() {
		return _pos;
	}

	public void SetPos(int pos) {
		_pos = pos;
	}

	/* ---------- raw writing ---------- */

	void ensure(int n) {
		// The buffer grows to at least double its size, so a run of small writes costs amortized
		// constant time; one large write gets exactly the room it needs.
		if (_pos + n > _buf.length)
			_buf = Arrays.copyOf(_buf, Math.max(_buf.length * 2, _pos + n));
	}

	void advance(int n) {
		_pos += n;
		if (_pos > _limit)
			_limit = _pos;
	}

	public void PutByte(byte b) {
		ensure(1);
		_buf[_pos] = b;
		advance(1);
	}

	public void PutDWord(int v) {
		ensure(4);
		ChunkCommon.Set4ByteInt(_buf, _pos, v);
		advance(4);
	}

	void PutWord(int v) {
		ensure(2);
		_buf[_pos] = (byte) (v >>> 8);
		_buf[_pos + 1] = (byte) v;
		advance(2);
	}

	void PutDouble(double d) {
		long bits = Double.doubleToLongBits(d);
		// The IEEE 754 bits go out high word first, big-endian like every AMF number.
		PutDWord((int) (bits >>> 32));
		PutDWord((int) bits);
	}

	void PutBytes(byte[] b) {
		ensure(b.length);
		System.arraycopy(b, 0, _buf, _pos, b.length);
		advance(b.length);
	}

	/**
	 * Writes a 2-byte length and the UTF-8 bytes of s.
	 */
	public void PutString(String s) {
		byte[] b = s.getBytes(StandardCharsets.UTF_8);
		// The 2-byte length limits names to 65535 UTF-8 bytes. writeAmf0 switches longer string
		// values to a long string instead.
		if (b.length > 0xFFFF)
			throw new IllegalArgumentException("string of " + b.length + " bytes exceeds 65535");
		PutWord(b.length);
		PutBytes(b);
	}

	/* ---------- raw reading ---------- */

	void need(int n) {
		// A negative n comes from a 4-byte length of 0x80000000 or more, which reads as negative.
		if (n < 0 || _pos + n > _limit)
			throw new IllegalStateException("AMF read of " + n + " bytes at " + _pos + " passes the end " + _limit);
	}

	public byte GetByte() {
		need(1);
		return _buf[_pos++];
	}

	int GetUByte() {
		return GetByte() & 0xFF;
	}

	public int GetDWord() {
		need(4);
		int v = ChunkCommon.GetNByteInt(_buf, _pos, 4);
		_pos += 4;
		return v;
	}

	int GetWord() {
		need(2);
		int v = ChunkCommon.GetNByteInt(_buf, _pos, 2);
		_pos += 2;
		return v;
	}

	double GetDouble() {
		long hi = GetDWord() & 0xFFFFFFFFL;
		long lo = GetDWord() & 0xFFFFFFFFL;
		return Double.longBitsToDouble((hi << 32) | lo);
	}

	String GetUTF8(int len) {
		need(len);
		String s = new String(_buf, _pos, len, StandardCharsets.UTF_8);
		_pos += len;
		return s;
	}

	/**
	 * Reads a string preceded by its length in lenBytes bytes (2 or 4).
	 */
	public String GetString(int lenBytes) {
		int len = (lenBytes == 4) ? GetDWord() : GetWord();
		return GetUTF8(len);
	}

	/* ---------- values ---------- */

	public void PutVar(Object v, boolean resetRefs) {
		if (resetRefs)
			_amf0WriteRefs.clear();
		// Numbers, booleans, strings and null stay AMF0 even with encoding 3. The AMF3 tables are
		// cleared on every switch, as readAmf0 clears its own at each AVMPLUS marker.
		if (_objectEncoding == 3 && v != null && !(v instanceof Boolean) && !(v instanceof Number)
				&& !(v instanceof CharSequence) && !(v instanceof Character)) {
			PutByte((byte) AMF0_AVMPLUS);
			_amf3ObjectWriteRefs.clear();
			_amf3StringWriteRefs.clear();
			_amf3TraitsWriteRefs.clear();
			writeAmf3(v);
		} else {
			writeAmf0(v);
		}
	}

	/**
	 * Writes name as a 2-byte-length UTF-8 string, then the value.
	 */
	public void PutVar(String name, Object v, boolean resetRefs) {
		PutString(name);
		PutVar(v, resetRefs);
	}

	public Object GetVar(boolean resetRefs) {
		if (resetRefs)
			_amf0ReadRefs.clear();
		return readAmf0();
	}

	/**
	 * Reads a 2-byte-length UTF-8 name into name[0], then the value.
	 */
	public Object GetVar(String[] name, boolean resetRefs) {
		name[0] = GetString(2);
		return GetVar(resetRefs);
	}

	/* ---------- AMF0 writing ---------- */

	void writeAmf0(Object v) {
		if (v == null) {
			PutByte((byte) AMF0_NULL);
		} else if (v instanceof Boolean) {
			PutByte((byte) AMF0_BOOLEAN);
			PutByte((byte) (((Boolean) v) ? 1 : 0));
		} else if (v instanceof Number) {
			PutByte((byte) AMF0_NUMBER);
			PutDouble(((Number) v).doubleValue());
		} else if (v instanceof CharSequence || v instanceof Character) {
			// The limit counts UTF-8 bytes, not chars: 40000 characters of two bytes each take a
			// long string.
			byte[] b = v.toString().getBytes(StandardCharsets.UTF_8);
			if (b.length > 0xFFFF) {
				PutByte((byte) AMF0_LONG_STRING);
				PutDWord(b.length);
			} else {
				PutByte((byte) AMF0_STRING);
				PutWord(b.length);
			}
			PutBytes(b);
		} else if (v instanceof Date) {
			PutByte((byte) AMF0_DATE);
			// Milliseconds as a double, then a 2-byte time zone written as 0.
			PutDouble(((Date) v).getTime());
			PutWord(0);
		} else {
			// Objects, maps, lists and arrays seen before in this writer become 2-byte references.
			// Once the table reaches 65536 entries it stops growing, and later objects are written
			// in full each time.
			Integer ref = _amf0WriteRefs.get(v);
			if (ref != null) {
				PutByte((byte) AMF0_REFERENCE);
				PutWord(ref);
				return;
			}
			int index = _amf0WriteRefs.size();
			if (index <= 0xFFFF)
				_amf0WriteRefs.put(v, index);
			// Keys go through String.valueOf, so a key 1 and a key "1" are both written as "1".
			if (v instanceof Map) {
				PutByte((byte) AMF0_OBJECT);
				for (Map.Entry<?, ?> e : ((Map<?, ?>) v).entrySet()) {
					PutString(String.valueOf(e.getKey()));
					writeAmf0(e.getValue());
				}
				putObjectEnd();
			} else if (v instanceof Collection || v.getClass().isArray()) {
				List<Object> items = toList(v);
				PutByte((byte) AMF0_STRICT_ARRAY);
				PutDWord(items.size());
				for (Object item : items)
					writeAmf0(item);
			} else {
				// Unregistered classes go as anonymous objects and read back as maps.
				String name = NetConnection.getRegisteredName(v.getClass());
				if (name != null) {
					PutByte((byte) AMF0_TYPED_OBJECT);
					PutString(name);
				} else {
					PutByte((byte) AMF0_OBJECT);
				}
				for (Field f : fieldsOf(v.getClass())) {
					PutString(f.getName());
					writeAmf0(fieldValue(f, v));
				}
				putObjectEnd();
			}
		}
	}

	void putObjectEnd() {
		PutWord(0);
		PutByte((byte) AMF0_OBJECT_END);
	}

	/* ---------- AMF0 reading ---------- */

	Object readAmf0() {
		int marker = GetUByte();
		switch (marker) {
		case AMF0_NUMBER:
			// Numbers always read back as Double, whatever type they were written from.
			return GetDouble();
		case AMF0_BOOLEAN:
			return GetByte() != 0;
		case AMF0_STRING:
			return GetString(2);
		case AMF0_LONG_STRING:
		case AMF0_XML_DOCUMENT:
			return GetString(4);
		case AMF0_NULL:
		case AMF0_UNDEFINED:
		case AMF0_UNSUPPORTED:
			return null;
		case AMF0_REFERENCE: {
			int ref = GetWord();
			if (ref >= _amf0ReadRefs.size())
				throw new IllegalStateException("AMF0 reference " + ref + " of " + _amf0ReadRefs.size());
			return _amf0ReadRefs.get(ref);
		}
		case AMF0_OBJECT: {
			Map<String, Object> map = new LinkedHashMap<>();
			_amf0ReadRefs.add(map);
			readAmf0Properties(map, null);
			return map;
		}
		case AMF0_ECMA_ARRAY: {
			// The count is only a hint and is ignored; pairs are read up to the end marker.
			GetDWord();
			Map<String, Object> map = new LinkedHashMap<>();
			_amf0ReadRefs.add(map);
			readAmf0Properties(map, null);
			return map;
		}
		case AMF0_STRICT_ARRAY: {
			int count = GetDWord();
			// Each item takes at least one byte, so a count above the bytes left is rejected
			// before the list is sized.
			if (count < 0 || count > _limit - _pos)
				throw new IllegalStateException("AMF0 strict array of " + count + " items");
			List<Object> list = new ArrayList<>(count);
			_amf0ReadRefs.add(list);
			for (int i = 0; i < count; i++)
				list.add(readAmf0());
			return list;
		}
		case AMF0_DATE: {
			double ms = GetDouble();
			GetWord();
			return new Date((long) ms);
		}
		case AMF0_TYPED_OBJECT: {
			// The object enters the table before its members are read, so a member that refers
			// back to it resolves.
			Object obj = newInstance(GetString(2));
			_amf0ReadRefs.add(obj);
			if (obj instanceof Map) {
				@SuppressWarnings("unchecked")
				Map<String, Object> map = (Map<String, Object>) obj;
				readAmf0Properties(map, null);
			} else {
				readAmf0Properties(null, obj);
			}
			return obj;
		}
		case AMF0_AVMPLUS:
			_amf3ObjectReadRefs.clear();
			_amf3StringReadRefs.clear();
			_amf3TraitsReadRefs.clear();
			return readAmf3();
		default:
			throw new IllegalStateException("AMF0 marker 0x" + Integer.toHexString(marker) + " at " + (_pos - 1));
		}
	}

	/**
	 * Reads name/value pairs up to the object end marker into map, or into the fields of obj.
	 */
	void readAmf0Properties(Map<String, Object> map, Object obj) {
		while (true) {
			String name = GetString(2);
			// An empty name followed by 0x09 ends the object. An empty name followed by any other
			// byte is read as a property with an empty name.
			if (name.isEmpty() && _pos < _limit && (_buf[_pos] & 0xFF) == AMF0_OBJECT_END) {
				_pos++;
				return;
			}
			Object value = readAmf0();
			if (map != null)
				map.put(name, value);
			else
				setField(obj, name, value);
		}
	}

	/* ---------- AMF3 writing ---------- */

	void PutU29(int v) {
		// Negative values become 29-bit two's complement, so -1 becomes 0x1FFFFFFF and takes four
		// bytes.
		v &= 0x1FFFFFFF;
		// Seven bits go in each byte, with the top bit flagging another byte; a fourth byte holds
		// eight bits. Example: 300 gives 0x82 0x2C.
		if (v < 0x80) {
			PutByte((byte) v);
		} else if (v < 0x4000) {
			PutByte((byte) ((v >> 7) | 0x80));
			PutByte((byte) (v & 0x7F));
		} else if (v < 0x200000) {
			PutByte((byte) ((v >> 14) | 0x80));
			PutByte((byte) (((v >> 7) & 0x7F) | 0x80));
			PutByte((byte) (v & 0x7F));
		} else {
			PutByte((byte) ((v >> 22) | 0x80));
			PutByte((byte) (((v >> 15) & 0x7F) | 0x80));
			PutByte((byte) (((v >> 8) & 0x7F) | 0x80));
			PutByte((byte) v);
		}
	}

	/**
	 * Writes an AMF3 string without marker: a reference when it was written before.
	 */
	void putAmf3String(String s) {
		// The empty string is always written inline as 0x01 and never enters the table, just as
		// getAmf3String never adds it.
		if (s.isEmpty()) {
			PutU29(1);
			return;
		}
		Integer ref = _amf3StringWriteRefs.get(s);
		if (ref != null) {
			// A reference is the index shifted left with bit 0 clear. An inline string is its byte
			// length shifted left with bit 0 set, so "hi" starts with 0x05.
			PutU29(ref << 1);
			return;
		}
		_amf3StringWriteRefs.put(s, _amf3StringWriteRefs.size());
		byte[] b = s.getBytes(StandardCharsets.UTF_8);
		PutU29((b.length << 1) | 1);
		PutBytes(b);
	}

	void writeAmf3(Object v) {
		if (v == null) {
			PutByte((byte) AMF3_NULL);
		} else if (v instanceof Boolean) {
			PutByte((byte) (((Boolean) v) ? AMF3_TRUE : AMF3_FALSE));
		} else if (v instanceof Number) {
			// Only an in-range Integer, Short or Byte uses the integer type. A Long, even a small
			// one, is written as a double.
			if ((v instanceof Integer || v instanceof Short || v instanceof Byte)
					&& ((Number) v).intValue() >= AMF3_INT_MIN && ((Number) v).intValue() <= AMF3_INT_MAX) {
				PutByte((byte) AMF3_INTEGER);
				PutU29(((Number) v).intValue());
			} else {
				PutByte((byte) AMF3_DOUBLE);
				PutDouble(((Number) v).doubleValue());
			}
		} else if (v instanceof CharSequence || v instanceof Character) {
			PutByte((byte) AMF3_STRING);
			putAmf3String(v.toString());
		} else {
			int marker = (v instanceof Date) ? AMF3_DATE : (v instanceof byte[]) ? AMF3_BYTE_ARRAY
					: (v instanceof Collection || v.getClass().isArray()) ? AMF3_ARRAY : AMF3_OBJECT;
			PutByte((byte) marker);
			Integer ref = _amf3ObjectWriteRefs.get(v);
			if (ref != null) {
				PutU29(ref << 1);
				return;
			}
			// The object takes its table index before its contents are written, so a cycle becomes
			// a reference instead of endless recursion.
			_amf3ObjectWriteRefs.put(v, _amf3ObjectWriteRefs.size());
			switch (marker) {
			case AMF3_DATE:
				// 1 is the inline flag with no other data.
				PutU29(1);
				PutDouble(((Date) v).getTime());
				break;
			case AMF3_BYTE_ARRAY:
				PutU29((((byte[]) v).length << 1) | 1);
				PutBytes((byte[]) v);
				break;
			case AMF3_ARRAY: {
				List<Object> items = toList(v);
				// The dense count goes with the inline bit, then an empty key, which says there is
				// no associative part.
				PutU29((items.size() << 1) | 1);
				putAmf3String("");
				for (Object item : items)
					writeAmf3(item);
				break;
			}
			default:
				writeAmf3Object(v);
			}
		}
	}

	void writeAmf3Object(Object v) {
		String name = (v instanceof Map) ? null : NetConnection.getRegisteredName(v.getClass());
		if (name == null) {
			// 0x0B means inline traits (bits 0 and 1), dynamic (bit 3) and no sealed members. All
			// anonymous objects share the traits under the name "", so only the first writes them
			// in full.
			putAmf3Traits("", 0x0B, null);
			if (v instanceof Map) {
				for (Map.Entry<?, ?> e : ((Map<?, ?>) v).entrySet()) {
					String key = String.valueOf(e.getKey());
					// An empty key would read back as the end of the dynamic members, so it is
					// left out.
					if (key.isEmpty())
						continue;
					putAmf3String(key);
					writeAmf3(e.getValue());
				}
			} else {
				for (Field f : fieldsOf(v.getClass())) {
					putAmf3String(f.getName());
					writeAmf3(fieldValue(f, v));
				}
			}
			putAmf3String("");
		} else {
			List<Field> fields = fieldsOf(v.getClass());
			// 0x03 with the member count from bit 4 means sealed and not dynamic: a class with 2
			// fields gives 0x23.
			putAmf3Traits(name, 0x03 | (fields.size() << 4), fields);
			for (Field f : fields)
				writeAmf3(fieldValue(f, v));
		}
	}

	/**
	 * Writes the traits of an object (header bits, class name and sealed member names), or a
	 * reference to traits written before under the same class name.
	 */
	void putAmf3Traits(String className, int header, List<Field> fields) {
		Integer ref = _amf3TraitsWriteRefs.get(className);
		if (ref != null) {
			// A traits reference has bits 01 below the index: index 1 gives 0x05.
			PutU29((ref << 2) | 1);
			return;
		}
		_amf3TraitsWriteRefs.put(className, _amf3TraitsWriteRefs.size());
		PutU29(header);
		putAmf3String(className);
		if (fields != null) {
			for (Field f : fields)
				putAmf3String(f.getName());
		}
	}

	/* ---------- AMF3 reading ---------- */

	int GetU29() {
		// Up to three 7-bit groups, then a full fourth byte; 0x82 0x2C reads back as 300.
		int v = 0;
		for (int i = 0; i < 3; i++) {
			int b = GetUByte();
			v = (v << 7) | (b & 0x7F);
			if ((b & 0x80) == 0)
				return v;
		}
		return (v << 8) | GetUByte();
	}

	String getAmf3String() {
		int h = GetU29();
		if ((h & 1) == 0) {
			int ref = h >> 1;
			if (ref >= _amf3StringReadRefs.size())
				throw new IllegalStateException("AMF3 string reference " + ref + " of " + _amf3StringReadRefs.size());
			return _amf3StringReadRefs.get(ref);
		}
		String s = GetUTF8(h >> 1);
		if (!s.isEmpty())
			_amf3StringReadRefs.add(s);
		return s;
	}

	Object amf3ObjectRef(int h) {
		int ref = h >> 1;
		if (ref >= _amf3ObjectReadRefs.size())
			throw new IllegalStateException("AMF3 object reference " + ref + " of " + _amf3ObjectReadRefs.size());
		return _amf3ObjectReadRefs.get(ref);
	}

	Object readAmf3() {
		int marker = GetUByte();
		switch (marker) {
		case AMF3_UNDEFINED:
		case AMF3_NULL:
			return null;
		case AMF3_FALSE:
			return Boolean.FALSE;
		case AMF3_TRUE:
			return Boolean.TRUE;
		case AMF3_INTEGER:
			// Shifting left then right by 3 sign-extends bit 28, so 0x1FFFFFFF reads as -1.
			return (GetU29() << 3) >> 3;
		case AMF3_DOUBLE:
			return GetDouble();
		case AMF3_STRING:
			return getAmf3String();
		case AMF3_XML_DOC:
		case AMF3_XML:
		case AMF3_DATE:
		case AMF3_BYTE_ARRAY: {
			int h = GetU29();
			// Bit 0 clear means a reference to an earlier object. These types share the object
			// table with arrays and objects.
			if ((h & 1) == 0)
				return amf3ObjectRef(h);
			Object v;
			if (marker == AMF3_DATE) {
				v = new Date((long) GetDouble());
			} else {
				need(h >> 1);
				byte[] b = Arrays.copyOfRange(_buf, _pos, _pos + (h >> 1));
				_pos += b.length;
				v = (marker == AMF3_BYTE_ARRAY) ? b : new String(b, StandardCharsets.UTF_8);
			}
			_amf3ObjectReadRefs.add(v);
			return v;
		}
		case AMF3_ARRAY:
			return readAmf3Array();
		case AMF3_OBJECT:
			return readAmf3Object();
		default:
			throw new IllegalStateException("AMF3 marker 0x" + Integer.toHexString(marker) + " at " + (_pos - 1));
		}
	}

	Object readAmf3Array() {
		int h = GetU29();
		if ((h & 1) == 0)
			return amf3ObjectRef(h);
		int count = h >> 1;
		// A count larger than the bytes left can't be real, since each item takes at least one
		// byte.
		if (count > _limit - _pos)
			throw new IllegalStateException("AMF3 array of " + count + " items");
		String key = getAmf3String();
		// An empty first key means a plain list. Otherwise the named pairs and then the dense
		// items all go into one map, with the dense items under the keys "0", "1" and so on.
		if (key.isEmpty()) {
			List<Object> list = new ArrayList<>(count);
			_amf3ObjectReadRefs.add(list);
			for (int i = 0; i < count; i++)
				list.add(readAmf3());
			return list;
		}
		Map<String, Object> map = new LinkedHashMap<>();
		_amf3ObjectReadRefs.add(map);
		for (; !key.isEmpty(); key = getAmf3String())
			map.put(key, readAmf3());
		for (int i = 0; i < count; i++)
			map.put(String.valueOf(i), readAmf3());
		return map;
	}

	Object readAmf3Object() {
		int h = GetU29();
		if ((h & 1) == 0)
			return amf3ObjectRef(h);
		Traits traits;
		// Bit 1 clear means the traits are a reference. Bit 1 set means inline traits:
		// externalizable in bit 2, dynamic in bit 3 and the sealed member count from bit 4.
		if ((h & 2) == 0) {
			int ref = h >> 2;
			if (ref >= _amf3TraitsReadRefs.size())
				throw new IllegalStateException("AMF3 traits reference " + ref + " of " + _amf3TraitsReadRefs.size());
			traits = _amf3TraitsReadRefs.get(ref);
		} else {
			traits = new Traits();
			traits._externalizable = (h & 4) != 0;
			traits._dynamic = (h & 8) != 0;
			int count = h >> 4;
			if (count > _limit - _pos)
				throw new IllegalStateException("AMF3 traits of " + count + " members");
			traits._className = getAmf3String();
			traits._names = new String[traits._externalizable ? 0 : count];
			for (int i = 0; i < traits._names.length; i++)
				traits._names[i] = getAmf3String();
			_amf3TraitsReadRefs.add(traits);
		}
		// An externalizable object carries a body defined by its class that this reader has no way
		// to parse, so reading stops with an exception.
		if (traits._externalizable)
			throw new IllegalStateException("AMF3 externalizable object " + traits._className + " is not supported");
		// An empty class name means an anonymous object, which is read as a LinkedHashMap.
		Object obj = traits._className.isEmpty() ? new LinkedHashMap<String, Object>() : newInstance(traits._className);
		_amf3ObjectReadRefs.add(obj);
		for (String name : traits._names)
			putMember(obj, name, readAmf3());
		if (traits._dynamic) {
			for (String name = getAmf3String(); !name.isEmpty(); name = getAmf3String())
				putMember(obj, name, readAmf3());
		}
		return obj;
	}

	@SuppressWarnings("unchecked")
	void putMember(Object obj, String name, Object value) {
		if (obj instanceof Map)
			((Map<String, Object>) obj).put(name, value);
		else
			setField(obj, name, value);
	}

	/* ---------- objects and fields ---------- */

	/**
	 * An instance of the class registered under name, or a LinkedHashMap when there is none or
	 * it cannot be made.
	 */
	static Object newInstance(String name) {
		Class<?> cls = NetConnection.getRegisteredClass(name);
		if (cls != null) {
			try {
				// Needs a no-argument constructor, which may be private. Any failure gives a map
				// that holds the members instead.
				Constructor<?> c = cls.getDeclaredConstructor();
				c.setAccessible(true);
				return c.newInstance();
			} catch (ReflectiveOperationException | RuntimeException e) {
				// falls through to a map
			}
		}
		return new LinkedHashMap<String, Object>();
	}

	/**
	 * The non-static, non-transient fields of cls and its superclasses, superclass fields first.
	 */
	static List<Field> fieldsOf(Class<?> cls) {
		List<Class<?>> chain = new ArrayList<>();
		// Each class is inserted at the front, so superclass fields come first; Object itself adds
		// none.
		for (Class<?> c = cls; c != null && c != Object.class; c = c.getSuperclass())
			chain.add(0, c);
		List<Field> fields = new ArrayList<>();
		for (Class<?> c : chain) {
			for (Field f : c.getDeclaredFields()) {
				int mod = f.getModifiers();
				if (Modifier.isStatic(mod) || Modifier.isTransient(mod) || f.isSynthetic())
					continue;
				try {
					// Fields that can't be made accessible, such as some JDK fields under module
					// rules, are skipped.
					f.setAccessible(true);
				} catch (RuntimeException e) {
					continue;
				}
				fields.add(f);
			}
		}
		return fields;
	}

	static Object fieldValue(Field f, Object obj) {
		try {
			return f.get(obj);
		} catch (IllegalAccessException e) {
			return null;
		}
	}

	/**
	 * Sets the field called name on obj to value, converted to the field's type; values that do
	 * not fit the field are left out.
	 */
	static void setField(Object obj, String name, Object value) {
		for (Field f : fieldsOf(obj.getClass())) {
			if (!f.getName().equals(name))
				continue;
			try {
				// convert narrows numbers, so 42.0 into an int field becomes 42, and turns lists
				// into arrays element by element. Other values pass through unchanged.
				Object v = convert(value, f.getType());
				// null is not set on a primitive field, which keeps its value. A value of the
				// wrong type throws IllegalArgumentException and is dropped.
				if (v != null || !f.getType().isPrimitive())
					f.set(obj, v);
			} catch (IllegalAccessException | IllegalArgumentException e) {
				// the value does not fit the field
			}
		}
	}

	static Object convert(Object value, Class<?> type) {
		if (value instanceof Number) {
			Number n = (Number) value;
			if (type == int.class || type == Integer.class)
				return n.intValue();
			if (type == long.class || type == Long.class)
				return n.longValue();
			if (type == double.class || type == Double.class)
				return n.doubleValue();
			if (type == float.class || type == Float.class)
				return n.floatValue();
			if (type == short.class || type == Short.class)
				return n.shortValue();
			if (type == byte.class || type == Byte.class)
				return n.byteValue();
		}
		if (value instanceof List && type.isArray()) {
			List<?> list = (List<?>) value;
			Object arr = Array.newInstance(type.getComponentType(), list.size());
			for (int i = 0; i < list.size(); i++)
				Array.set(arr, i, convert(list.get(i), type.getComponentType()));
			return arr;
		}
		return value;
	}

	static List<Object> toList(Object v) {
		// Always a copy, so a change to v after this call doesn't affect what is written.
		if (v instanceof Collection)
			return new ArrayList<Object>((Collection<?>) v);
		int n = Array.getLength(v);
		List<Object> list = new ArrayList<>(n);
		for (int i = 0; i < n; i++)
			list.add(Array.get(v, i));
		return list;
	}
}
