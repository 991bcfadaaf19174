/*
 * Callback that TCChunkInputStream.Fire calls with an EVENT_ constant of TCChunkOutputStream and
 * its arguments.
 */
package com.lanvadex.fcs.shared;

/**
 * Receives the protocol events of the chunk layer: user control messages, window sizes, peer
 * bandwidth, acknowledgements and the progress of the handshake.
 */
public interface TAckProc {
	public void onAck(Object context, int event, Object arg1, Object arg2);
}
