/*
 * Packs and unpacks big-endian integers for the chunk streams and the serializer, and gives an int
 * minimum.
 */
package com.lanvadex.fcs.shared;

/**
 * Byte helpers shared by the chunk layer.
 */
public class ChunkCommon {
	/**
	 * Writes value big-endian into buf[off..off+3].
	 */
	public static void Set4ByteInt(byte[] buf, int off, int value) {
		buf[off] = (byte) (value >>> 24);
		buf[off + 1] = (byte) (value >>> 16);
		buf[off + 2] = (byte) (value >>> 8);
		buf[off + 3] = (byte) value;
	}

	/**
	 * Reads a big-endian value of n bytes (1 to 4) from buf[off].
	 */
	public static int GetNByteInt(byte[] buf, int off, int n) {
		int v = 0;
		// Each byte is masked to 0..255 before it is shifted in, so 0xFF reads as 255, not -1.
		// With n = 4 the result may be negative.
		for (int i = 0; i < n; i++)
			v = (v << 8) | (buf[off + i] & 0xFF);
		return v;
	}

	public static int CoreMin(int a, int b) {
		return a < b ? a : b;
	}
}
