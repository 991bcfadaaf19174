/*
 * Parses the server's byte stream. ReadMessage pulls every available byte from the TReadProc into
 * one buffer, and ParseNext then consumes the handshake and, after it, one chunk at a time. Each
 * message is assembled in the TChunkContext of its chunk stream id. A completed protocol control
 * message is applied here and reported through Fire; any other message is returned. A partial
 * chunk stays in the buffer until a later call completes it.
 */
package com.lanvadex.fcs.shared;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

/**
 * Reads the server side of an RTMP connection: the handshake S0+S1+S2, then chunks, which it
 * joins into messages. Protocol control messages are handled here and reported as events; every
 * other message is returned by ReadMessage.
 */
public class TCChunkInputStream {
	static final int HANDSHAKE_SIZE = 1536;
	/**
	 * Message header length by fmt 0 to 3: the full header, no stream id, timestamp delta only, or
	 * nothing.
	 */
	static final int[] MSG_HEADER_SIZE = { 11, 7, 3, 0 };

	TReadProc _read = null;
	TChunkContext _ackContext = new TChunkContext();
	/**
	 * Kept per chunk stream id: the last header values and the message being assembled. Headers
	 * with fmt 1 to 3 take what they leave out from here.
	 */
	Map<Integer, TChunkContext> _streams = new HashMap<>();

	/* bytes read and not yet parsed are _buf[_pos.._end) */
	byte[] _buf = new byte[8192];
	int _pos = 0;
	int _end = 0;
	TCMessage _completed = null;

	/* 0: waiting for S0+S1, 1: waiting for S2, 2: chunks */
	int _state = 0;
	/**
	 * Starts at 128 and changes only through a Set Chunk Size message from the server.
	 */
	int _chunkSize = 128;
	long _totalRead = 0;
	long _lastAck = 0;
	int _windowSize = 0;

	public void SetCallbacks(TReadProc read, TAckProc ack) {
		_read = read;
	}

	/**
	 * The context whose callbacks get this stream's events.
	 */
	public TChunkContext GetAckContext() {
		return _ackContext;
	}

	/**
	 * Takes all bytes doRead has, then returns the next whole message, or null when the bytes
	 * read so far hold none. pbBytesRemaining[0] is true when bytes of an unfinished chunk or
	 * message are kept.
	 */
	public TCMessage ReadMessage(boolean[] pbBytesRemaining) {
		Pull(pbBytesRemaining);
		TCMessage m = null;
		// The loop is needed because a chunk may complete no message, or complete a control
		// message; both leave m null.
		while (m == null && ParseNext()) {
			m = _completed;
			_completed = null;
			if (m != null && HandleControl(m))
				m = null;
		}
		pbBytesRemaining[0] = _end > _pos || HasPartial();
		return m;
	}

	/**
	 * Sends EVENT_SEND_ACK with the total count of bytes read once the bytes read since the last
	 * acknowledgement reach the window size.
	 */
	public void TriggerAck() {
		// Example: with a window of 2500000, 2600000 bytes read and none acknowledged, an ack of
		// 2600000 goes out. The next one fires at 5100000.
		if (_windowSize > 0 && _totalRead - _lastAck >= _windowSize) {
			_lastAck = _totalRead;
			Fire(TCChunkOutputStream.EVENT_SEND_ACK, Integer.valueOf((int) _totalRead), null);
		}
	}

	/**
	 * Appends what doRead gives to the buffer until it gives nothing.
	 */
	void Pull(boolean[] pb) {
		if (_pos == _end)
			_pos = _end = 0;
		while (true) {
			// A full buffer is compacted first. It is doubled only when unparsed bytes fill all of
			// it.
			if (_end == _buf.length) {
				if (_pos > 0) {
					System.arraycopy(_buf, _pos, _buf, 0, _end - _pos);
					_end -= _pos;
					_pos = 0;
				} else {
					_buf = Arrays.copyOf(_buf, _buf.length * 2);
				}
			}
			int n = _read.doRead(this, _buf, _end, _buf.length - _end, pb);
			if (n <= 0)
				break;
			_end += n;
			_totalRead += n;
		}
	}

	/**
	 * Consumes one handshake part or one whole chunk from the buffer; false when the buffer does
	 * not hold one yet. A message completed by the chunk is left in _completed.
	 */
	boolean ParseNext() {
		int avail = _end - _pos;
		if (_state == 0) {
			if (avail < 1 + HANDSHAKE_SIZE)
				return false;
			// S0 is one version byte. S1 is passed on so the output stream can send it back as C2.
			byte[] s1 = Arrays.copyOfRange(_buf, _pos + 1, _pos + 1 + HANDSHAKE_SIZE);
			_pos += 1 + HANDSHAKE_SIZE;
			_state = 1;
			Fire(TCChunkOutputStream.EVENT_HANDSHAKE, s1, null);
			return true;
		}
		if (_state == 1) {
			if (avail < HANDSHAKE_SIZE)
				return false;
			// S2 is skipped without being checked.
			_pos += HANDSHAKE_SIZE;
			_state = 2;
			return true;
		}
		if (avail < 1)
			return false;
		int p = _pos;
		int b0 = _buf[p++] & 0xFF;
		int fmt = b0 >>> 6;
		int csid = b0 & 0x3F;
		if (csid == 0) {
			if (avail < 2)
				return false;
			// A two-byte basic header covers ids 64 to 319. A three-byte header covers 64 plus a
			// little-endian 16-bit value: bytes 0x10 0x01 give 64 + 16 + 256 = 336.
			csid = 64 + (_buf[p++] & 0xFF);
		} else if (csid == 1) {
			if (avail < 3)
				return false;
			csid = 64 + (_buf[p] & 0xFF) + ((_buf[p + 1] & 0xFF) << 8);
			p += 2;
		}
		// Every early return comes before _pos or any context changes, so the same chunk is parsed
		// again once more bytes arrive.
		if (_end - p < MSG_HEADER_SIZE[fmt])
			return false;
		TChunkContext st = _streams.get(csid);
		if (st == null) {
			st = new TChunkContext();
			st._csid = csid;
			_streams.put(csid, st);
		}
		long ts = 0;
		boolean ext = st._ext;
		int len = st._len;
		int type = st._type;
		int sid = st._streamID;
		if (fmt <= 2) {
			ts = ChunkCommon.GetNByteInt(_buf, p, 3);
			// 0xFFFFFF means the timestamp is in a 4-byte extended field. With fmt 3 the chunk
			// stream's stored flag applies.
			ext = ts == 0xFFFFFF;
			p += 3;
		}
		if (fmt <= 1) {
			len = ChunkCommon.GetNByteInt(_buf, p, 3);
			type = _buf[p + 3] & 0xFF;
			p += 4;
		}
		if (fmt == 0) {
			// The message stream id is little-endian: bytes 01 00 00 00 read as 0x01000000, which
			// reverses to 1.
			sid = Integer.reverseBytes(ChunkCommon.GetNByteInt(_buf, p, 4));
			p += 4;
		}
		if (ext) {
			if (_end - p < 4)
				return false;
			if (fmt <= 2)
				ts = ChunkCommon.GetNByteInt(_buf, p, 4) & 0xFFFFFFFFL;
			p += 4;
		}
		// Any header other than fmt 3 starts a new message. fmt 3 starts one only when none is in
		// progress, and then reuses the stored length, type and delta.
		boolean starting = fmt <= 2 || st._msg == null;
		int done = starting ? 0 : st._done;
		// Example: a 300-byte message with a chunk size of 128 arrives in chunks of 128, 128 and
		// 44 bytes.
		int n = ChunkCommon.CoreMin(_chunkSize, len - done);
		if (_end - p < n)
			return false;

		// The whole chunk is there: its header fields take effect.
		_pos = p + n;
		if (starting) {
			if (fmt == 0) {
				st._time = ts;
				st._delta = 0;
			} else {
				if (fmt <= 2)
					st._delta = ts;
				// fmt 1 and 2 carry a delta that is added to the previous time; fmt 3 repeats the
				// stored delta. Times wrap at 32 bits.
				st._time = (st._time + st._delta) & 0xFFFFFFFFL;
			}
			if (fmt <= 2)
				st._ext = ext;
			st._len = len;
			st._type = type;
			st._streamID = sid;
			st._msg = new TCMessage(type, st._time, new byte[len]);
			st._msg.setStreamID(Integer.valueOf(sid));
			st._done = 0;
		}
		System.arraycopy(_buf, p, st._msg.getMsgBuffer(), st._done, n);
		st._done += n;
		if (st._done >= st._len) {
			_completed = st._msg;
			st._msg = null;
		}
		return true;
	}

	boolean HasPartial() {
		for (TChunkContext st : _streams.values())
			if (st._msg != null)
				return true;
		return false;
	}

	/**
	 * Handles protocol control messages (types 1 to 6); false for every other message.
	 */
	boolean HandleControl(TCMessage m) {
		byte[] b = m.getMsgBuffer();
		int len = m.getMsgLen();
		switch (m.getMsgID()) {
		case 1:
			// The top bit is cleared and zero is ignored, so the chunk size stays positive.
			if (len >= 4 && (ChunkCommon.GetNByteInt(b, 0, 4) & 0x7FFFFFFF) > 0)
				_chunkSize = ChunkCommon.GetNByteInt(b, 0, 4) & 0x7FFFFFFF;
			return true;
		case 2:
			if (len >= 4) {
				TChunkContext st = _streams.get(ChunkCommon.GetNByteInt(b, 0, 4));
				// Abort: the partial message on that chunk stream is dropped, and its next chunk
				// starts a new one.
				if (st != null)
					st._msg = null;
			}
			return true;
		case 3:
			if (len >= 4)
				Fire(TCChunkOutputStream.EVENT_ACK_RECEIVED, Integer.valueOf(ChunkCommon.GetNByteInt(b, 0, 4)), null);
			return true;
		case 4:
			if (len >= 2)
				Fire(TCChunkOutputStream.EVENT_USER_CONTROL, m, null);
			return true;
		case 5:
			if (len >= 4) {
				_windowSize = ChunkCommon.GetNByteInt(b, 0, 4);
				Fire(TCChunkOutputStream.EVENT_WINDOW_SIZE, Integer.valueOf(_windowSize), null);
			}
			return true;
		case 6:
			if (len >= 4) {
				// Without the limit-type byte, limit type 2 (dynamic) is assumed.
				Integer limitType = Integer.valueOf(len >= 5 ? b[4] & 0xFF : 2);
				Fire(TCChunkOutputStream.EVENT_PEER_BANDWIDTH, Integer.valueOf(ChunkCommon.GetNByteInt(b, 0, 4)), limitType);
			}
			return true;
		default:
			return false;
		}
	}

	/**
	 * Sends an event to the ack context's callback.
	 */
	void Fire(int event, Object a1, Object a2) {
		if (_ackContext._ackProc != null)
			_ackContext._ackProc.onAck(_ackContext._ackContext, event, a1, a2);
	}
}
