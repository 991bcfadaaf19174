/*
 * Bytes are taken from buf starting at index off.
 */
package com.lanvadex.fcs.shared;

/**
 * Takes the bytes the chunk output stream writes. Returns the count taken, which may be less than
 * len; the rest is offered again later.
 */
public interface TWriteProc {
	public int doWrite(Object context, byte[] buf, int off, int len);
}
