/*
 * Holds one message as a growable byte body plus its type, millisecond time and stream id, and
 * maps the type to an output queue. write appends to the body and grows it as needed. getMsgBuffer
 * returns the backing array itself, so only its first getMsgLen bytes are the message.
 */
package com.lanvadex.fcs.shared;

import com.lanvadex.fcs.common.Message;

import java.util.Arrays;

/**
 * One RTMP message: its type, time in ms, message stream id and body.
 */
public class TCMessage implements Message {
	int _type = 0;
	long _time = 0;
	int _streamID = 0;
	byte[] _body;
	/**
	 * Count of used bytes in _body; _body.length is only the capacity and may be larger.
	 */
	int _len = 0;

	public TCMessage() {
		_body = new byte[64];
	}

	/**
	 * The array is kept as given and all of it counts as used; a null body throws at body.length.
	 */
	public TCMessage(int type, long timeMs, byte[] body) {
		_type = type;
		_time = timeMs;
		_body = body;
		_len = body.length;
	}

	public void setMsgID(int type) {
		_type = type;
	}

	public int getMsgID() {
		return _type;
	}

	/**
	 * Appends len bytes of buf to the body.
	 */
	public void write(byte[] buf, int len) {
		if (_len + len > _body.length)
			_body = Arrays.copyOf(_body, Math.max(_body.length * 2, _len + len));
		System.arraycopy(buf, 0, _body, _len, len);
		_len += len;
	}

	/**
	 * Sets the time in seconds; it is kept in whole milliseconds.
	 */
	public void setTime(double seconds) {
		// The cast truncates toward zero, so 1.2345 seconds becomes 1234 ms.
		_time = (long) (seconds * 1000);
	}

	public long getMsgTime() {
		return _time;
	}

	public void setStreamID(Integer id) {
		// A null id is stored as stream 0.
		_streamID = (id == null) ? 0 : id.intValue();
	}

	public int getStreamID() {
		return _streamID;
	}

	/**
	 * The output queue of this message's type. Commands and shared-object messages go to queue 0,
	 * served first; audio and video share queue 1, served last, so they keep the order they were
	 * sent in; data messages and the rest go to queue 2, ahead of the media they describe.
	 */
	public int getMsgSlot() {
		switch (_type) {
		case 20:
		case 17:
		case 19:
		case 16:
			return 0;
		case 8:
		case 9:
			return 1;
		default:
			return 2;
		}
	}

	public byte[] getMsgBuffer() {
		return _body;
	}

	public int getMsgLen() {
		return _len;
	}

	public String toString() {
		return "{type " + _type + ", len " + _len + ", stream " + _streamID + ", time " + _time + "}";
	}
}
