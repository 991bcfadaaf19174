/*
 * Copying goes into buf from index off onward. The one-element boolean array is an out-parameter.
 */
package com.lanvadex.fcs.shared;

/**
 * Supplies the bytes the chunk input stream reads. Returns the count copied, which may be less
 * than len; pbBytesRemaining[0] tells whether more bytes were wanted than were there.
 */
public interface TReadProc {
	public int doRead(Object context, byte[] buf, int off, int len, boolean[] pbBytesRemaining);
}
