/*
 * One-element arrays act as out-parameters, filled alongside the returned message.
 */
package com.lanvadex.fcs.shared;

/**
 * Hands the chunk output stream the next message of queue qid, or null when there is none. The
 * message's stream id and time in ms go into streamID[0] and timeStamp[0].
 */
public interface TGetMsgProc {
	public TCMessage getMessage(Object context, int qid, int[] streamID, long[] timeStamp);
}
