/*
 * Mutable state with no logic of its own. The fields are package-private, so the chunk streams in
 * this package read and write them directly. The two SetCallbacks overloads are chosen by the
 * static type of the callback argument.
 */
package com.lanvadex.fcs.shared;

/**
 * The state of one chunk stream: an output queue registered with TCChunkOutputStream, the ack
 * context of a TCChunkInputStream, or one incoming chunk stream id. It holds the callbacks, the
 * chunk stream id, priority and slot, the header fields of the last message on the chunk stream,
 * and the message in progress.
 */
public class TChunkContext {
	TGetMsgProc _msgProc = null;
	Object _msgContext = null;
	TAckProc _ackProc = null;
	Object _ackContext = null;

	int _csid = 0;
	int _priority = 0;
	int _slot = 0;

	/* header fields of the last message on this chunk stream */
	boolean _started = false;
	long _time = 0;
	long _delta = 0;
	int _len = 0;
	int _type = 0;
	int _streamID = 0;
	boolean _ext = false;
	long _extValue = 0;

	/* message in progress and its bytes sent or received */
	TCMessage _msg = null;
	/**
	 * Starts at 0 for each new message and goes up as its bytes pass, until it reaches the message
	 * length.
	 */
	int _done = 0;

	/**
	 * Sets where the output stream asks for this queue's next message.
	 */
	public void SetCallbacks(TGetMsgProc proc, Object context) {
		// This overload and the TAckProc one both accept a bare null, so a call that passes a
		// literal null for the callback does not compile without a cast.
		_msgProc = proc;
		_msgContext = context;
	}

	/**
	 * Sets where the input stream sends its events.
	 */
	public void SetCallbacks(TAckProc proc, Object context) {
		_ackProc = proc;
		_ackContext = context;
	}
}
