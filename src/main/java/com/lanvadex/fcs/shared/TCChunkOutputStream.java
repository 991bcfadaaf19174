/*
 * Produces the client's byte stream one piece at a time. Each WriteMessage call offers the
 * TWriteProc what is left of the current piece; when nothing is left, NextPiece builds the next
 * one. The pieces are C0+C1 first, then C2 once S1 has arrived through HandleFlowControlEvent,
 * then chunks. Control messages go out on chunk stream 2 ahead of the registered queues, whose
 * callbacks are polled in priority order. The public methods are synchronized, so events and
 * writes from different threads share one consistent state.
 */
package com.lanvadex.fcs.shared;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Random;

/**
 * Writes the client side of an RTMP connection: the handshake C0+C1 and C2, then the messages of
 * the registered queues and the protocol control messages, one chunk per WriteMessage call.
 */
public class TCChunkOutputStream {
	/**
	 * Events passed on from the input stream. Only HANDSHAKE, PEER_BANDWIDTH and SEND_ACK make
	 * this class queue something.
	 */
	public static final int EVENT_HANDSHAKE = 1;
	public static final int EVENT_WINDOW_SIZE = 2;
	public static final int EVENT_PEER_BANDWIDTH = 3;
	public static final int EVENT_ACK_RECEIVED = 4;
	public static final int EVENT_USER_CONTROL = 5;
	public static final int EVENT_SEND_ACK = 6;

	static final int HANDSHAKE_SIZE = 1536;

	TWriteProc _write = null;
	List<TChunkContext> _contexts = new ArrayList<>();
	/**
	 * Ids 0 and 1 select the longer basic headers and 2 is the control stream, so queues get ids
	 * from 3 upward.
	 */
	int _nextCsid = 3;
	TChunkContext _control = new TChunkContext();
	LinkedList<TCMessage> _controlQueue = new LinkedList<>();
	TChunkContext _current = null;
	/**
	 * Never changed here. _piece is sized for C0+C1 at 1537 bytes, and a chunk needs at most 3 +
	 * 11 + 4 + 128 = 146.
	 */
	int _chunkSize = 128;

	/* 0: C0+C1 to write, 1: C2 to write once S1 is in, 2: chunks */
	int _state = 0;
	byte[] _s1 = null;

	/* the piece being written: _piece[_pieceOff.._pieceLen) is still to go */
	byte[] _piece = new byte[1 + HANDSHAKE_SIZE];
	int _pieceOff = 0;
	int _pieceLen = 0;

	public TCChunkOutputStream() {
		_control._csid = 2;
	}

	public synchronized void SetCallbacks(TWriteProc write, TAckProc ack) {
		_write = write;
	}

	/**
	 * Gives the queue the next chunk stream id and puts it after the queues of the same or a
	 * higher priority.
	 */
	public synchronized void Register(TChunkContext ctx, int priority, int slot) {
		ctx._csid = _nextCsid++;
		ctx._priority = priority;
		ctx._slot = slot;
		int i = 0;
		// The scan stops at the first lower priority, so equal priorities keep registration order:
		// [5, 3] plus a new 3 gives [5, 3, new 3].
		while (i < _contexts.size() && _contexts.get(i)._priority >= priority)
			i++;
		_contexts.add(i, ctx);
	}

	/**
	 * Offers doWrite the rest of the last piece, or else the next piece: the handshake, or one
	 * chunk. pbDidWrite[0] is true when doWrite took bytes.
	 */
	public synchronized void WriteMessage(boolean[] pbDidWrite) {
		pbDidWrite[0] = false;
		// A piece that doWrite took only in part is resumed from _pieceOff, so no byte is skipped
		// or sent twice.
		if (_pieceOff >= _pieceLen && !NextPiece())
			return;
		int n = _write.doWrite(this, _piece, _pieceOff, _pieceLen - _pieceOff);
		if (n > 0) {
			_pieceOff += n;
			pbDidWrite[0] = true;
		}
	}

	/**
	 * Queues a user control message (type 4) holding data[0..len).
	 */
	public synchronized void SendUserCtrlMsg(byte[] data, int len) {
		byte[] body = new byte[len];
		System.arraycopy(data, 0, body, 0, len);
		_controlQueue.add(new TCMessage(4, 0, body));
	}

	/**
	 * Takes an event of the input stream; true when it queued something to write.
	 */
	public synchronized boolean HandleFlowControlEvent(int event, Object a1, Object a2) {
		switch (event) {
		case EVENT_HANDSHAKE:
			_s1 = (byte[]) a1;
			return true;
		case EVENT_PEER_BANDWIDTH:
			QueueControl(5, ((Number) a1).intValue());
			return true;
		case EVENT_SEND_ACK:
			QueueControl(3, ((Number) a1).intValue());
			return true;
		default:
			return false;
		}
	}

	/**
	 * Queues a protocol control message whose body is one 4-byte value.
	 */
	void QueueControl(int type, int value) {
		byte[] body = new byte[4];
		ChunkCommon.Set4ByteInt(body, 0, value);
		_controlQueue.add(new TCMessage(type, 0, body));
	}

	/**
	 * Puts the next piece into _piece; false when there is nothing to write.
	 */
	boolean NextPiece() {
		if (_state == 0) {
			byte[] random = new byte[HANDSHAKE_SIZE - 8];
			new Random().nextBytes(random);
			_piece[0] = 3;
			// C1 is a 4-byte time, 4 zero bytes, then 1528 random bytes.
			ChunkCommon.Set4ByteInt(_piece, 1, (int) System.currentTimeMillis());
			ChunkCommon.Set4ByteInt(_piece, 5, 0);
			System.arraycopy(random, 0, _piece, 9, random.length);
			SetPiece(1 + HANDSHAKE_SIZE);
			_state = 1;
			return true;
		}
		if (_state == 1) {
			if (_s1 == null)
				return false;
			// C2 is S1 sent back byte for byte.
			System.arraycopy(_s1, 0, _piece, 0, HANDSHAKE_SIZE);
			SetPiece(HANDSHAKE_SIZE);
			_state = 2;
			return true;
		}
		// The order is: the control message in progress, the next queued control message, the rest
		// of the current queue message, and then a new message from the first queue that has one.
		// Control chunks can come between the chunks of a queue message, but another queue's
		// message waits until that message ends.
		if (_control._msg != null) {
			PutChunk(_control);
			return true;
		}
		if (!_controlQueue.isEmpty()) {
			PutFirstChunk(_control, _controlQueue.removeFirst(), 0, 0);
			return true;
		}
		if (_current != null) {
			PutChunk(_current);
			if (_current._msg == null)
				_current = null;
			return true;
		}
		for (TChunkContext c : _contexts) {
			if (c._msgProc == null)
				continue;
			// MIN_VALUE marks an output the callback did not fill; the message's own stream id and
			// time are used instead.
			int[] streamID = { Integer.MIN_VALUE };
			long[] timeStamp = { Long.MIN_VALUE };
			TCMessage m = c._msgProc.getMessage(c._msgContext, c._slot, streamID, timeStamp);
			if (m != null) {
				int sid = (streamID[0] == Integer.MIN_VALUE) ? m.getStreamID() : streamID[0];
				long time = (timeStamp[0] == Long.MIN_VALUE) ? m.getMsgTime() : timeStamp[0];
				PutFirstChunk(c, m, sid, time);
				if (c._msg != null)
					_current = c;
				return true;
			}
		}
		return false;
	}

	void SetPiece(int len) {
		_pieceOff = 0;
		_pieceLen = len;
	}

	/**
	 * Puts the first chunk of m: fmt 0 for the first message of the chunk stream, a time that
	 * went backwards or another stream id; fmt 1 when the length or type changed; else fmt 2.
	 */
	void PutFirstChunk(TChunkContext c, TCMessage m, int sid, long time) {
		time &= 0xFFFFFFFFL;
		int len = m.getMsgLen();
		int type = m.getMsgID();
		int fmt;
		long field;
		// Example: times 1000 then 1040 on the same stream, with equal length and type, give fmt 2
		// with 40. A time of 900 after 1000 gives fmt 0 with 900.
		if (!c._started || time < c._time || sid != c._streamID) {
			fmt = 0;
			field = time;
		} else {
			fmt = (len != c._len || type != c._type) ? 1 : 2;
			field = time - c._time;
		}
		c._started = true;
		c._time = time;
		c._len = len;
		c._type = type;
		c._streamID = sid;
		// The timestamp is extended when the field needs more than 24 bits. PutPayload then
		// repeats the 4-byte value in every chunk of the message.
		c._ext = field >= 0xFFFFFF;
		c._extValue = field;
		c._msg = m;
		c._done = 0;

		int p = PutBasicHeader(fmt, c._csid);
		p = Put3ByteInt(p, c._ext ? 0xFFFFFF : (int) field);
		if (fmt <= 1) {
			p = Put3ByteInt(p, len);
			_piece[p++] = (byte) type;
		}
		if (fmt == 0) {
			ChunkCommon.Set4ByteInt(_piece, p, Integer.reverseBytes(sid));
			p += 4;
		}
		PutPayload(c, p);
	}

	/**
	 * Puts a continuation chunk (fmt 3) of c's message in progress.
	 */
	void PutChunk(TChunkContext c) {
		PutPayload(c, PutBasicHeader(3, c._csid));
	}

	/**
	 * Puts the extended timestamp when the message has one, then the next chunk of its body.
	 */
	void PutPayload(TChunkContext c, int p) {
		if (c._ext) {
			ChunkCommon.Set4ByteInt(_piece, p, (int) c._extValue);
			p += 4;
		}
		int n = ChunkCommon.CoreMin(_chunkSize, c._len - c._done);
		System.arraycopy(c._msg.getMsgBuffer(), c._done, _piece, p, n);
		c._done += n;
		if (c._done >= c._len)
			c._msg = null;
		SetPiece(p + n);
	}

	int PutBasicHeader(int fmt, int csid) {
		// Ids under 64 fit in the first byte. Up to 319, a second byte holds the id minus 64.
		// Beyond that, two little-endian bytes hold it: 400 gives 0x50 0x01.
		if (csid < 64) {
			_piece[0] = (byte) (fmt << 6 | csid);
			return 1;
		}
		_piece[1] = (byte) (csid - 64);
		if (csid < 320) {
			_piece[0] = (byte) (fmt << 6);
			return 2;
		}
		_piece[0] = (byte) (fmt << 6 | 1);
		_piece[2] = (byte) ((csid - 64) >> 8);
		return 3;
	}

	int Put3ByteInt(int p, int v) {
		_piece[p] = (byte) (v >> 16);
		_piece[p + 1] = (byte) (v >> 8);
		_piece[p + 2] = (byte) v;
		return p + 3;
	}
}
