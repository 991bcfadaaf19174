/*
 * Client side of an RTMP-style chunked connection over a non-blocking SocketChannel. connect
 * builds the initial "connect" command as stream 0's first message, opens the channel and hands
 * this object to the Connector; register, onSelection and onInterestOps are the selection
 * callbacks. onSelection finishes the connect, then clears read or write interest and runs Reader
 * or Writer on the IO pool. Those tasks move bytes between the socket and _inbuf/_outbuf, which
 * the chunk streams reach through doRead/doWrite, and re-arm interest through addInterestOps. Each
 * Stream keeps per-slot message queues that the output chunk stream drains through getMessage, and
 * a close requested while a task is running is finished by that task.
 */
package com.lanvadex.fcs.common;

import com.lanvadex.fcs.client.Version;
import com.lanvadex.fcs.shared.ChunkCommon;
import com.lanvadex.fcs.shared.Globals;
import com.lanvadex.fcs.shared.TAckProc;
import com.lanvadex.fcs.shared.TCChunkInputStream;
import com.lanvadex.fcs.shared.TCChunkOutputStream;
import com.lanvadex.fcs.shared.TCCommand;
import com.lanvadex.fcs.shared.TCJavaSerializer;
import com.lanvadex.fcs.shared.TCMessage;
import com.lanvadex.fcs.shared.TChunkContext;
import com.lanvadex.fcs.shared.TGetMsgProc;
import com.lanvadex.fcs.shared.TReadProc;
import com.lanvadex.fcs.shared.TWriteProc;
import com.lanvadex.fcs.util.Connector;
import com.lanvadex.fcs.util.ThreadPool;
import com.lanvadex.fcs.util.Transport;
import com.lanvadex.fcs.util.Util;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.Channel;
import java.nio.channels.ClosedChannelException;
import java.nio.channels.NoConnectionPendingException;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.SocketChannel;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RtmpTransport implements Transport, TAckProc, TReadProc, TWriteProc, Globals, Version {
	public static final String FLASH_VERSION = "FCSj/1.13";

	Connector _connector = Connector.getDefault();
	ThreadPool _iopool = ThreadPool.get("FCSj_IO");
	ThreadPool _tpool = ThreadPool.get("FCSj_Worker");
	/**
	 * Bytes read from the socket but not yet parsed; kept in write mode between Reader runs and
	 * flipped only while _inchunks parses it through doRead.
	 */
	ByteBuffer _inbuf = ByteBuffer.allocateDirect(4096);
	/**
	 * Chunk bytes produced by _outchunks through doWrite; kept in write mode, and flipped by
	 * Writer only around the socket write.
	 */
	ByteBuffer _outbuf = ByteBuffer.allocateDirect(4096);
	SocketChannel _channel = null;
	SelectionKey _selkey = null;
	/**
	 * Interest bits requested by pool threads, merged into the key by onInterestOps and then reset
	 * to 0.
	 */
	int _interestOps = 0;
	static final int MAX_FINISH_ATTEMPTS = 8;
	/**
	 * Counts OP_CONNECT selections on which finishConnect did not complete; detach resets it.
	 */
	int _numFinishAttempts = 0;
	TCChunkInputStream _inchunks = null;
	TCChunkOutputStream _outchunks = null;
	String _type = null;
	boolean _connected = false;
	/**
	 * close sets _closing; while _reading or _writing is set, close only marks the transport and
	 * the running task completes the close.
	 */
	boolean _closing = false;
	boolean _closed = false;
	boolean _reading = false;
	boolean _writing = false;
	Reader _reader = new Reader();
	Writer _writer = new Writer();
	final static Integer _zeroKey = new Integer(0);
	Stream _stream0 = null;
	/**
	 * Streams keyed by stream id; Reader routes each incoming message through this map, and
	 * messages for absent ids are logged and dropped.
	 */
	Map<Integer, Stream> _streams = new HashMap<>();
	/**
	 * Streams created by createStream, keyed by the transaction id of their createStream command.
	 */
	Map<Integer, Stream> _pendingStreams = new HashMap<>();

	private static Logger _log = null;

	/**
	 * Registers this transport as the callback target of the input chunk stream, its ack context
	 * and the output chunk stream.
	 */
	public RtmpTransport() {
		if (_log == null)
			_log = LoggerFactory.getLogger(RtmpTransport.class);
		_inchunks = new TCChunkInputStream();
		_inchunks.SetCallbacks(this, this);
		_inchunks.GetAckContext().SetCallbacks(this, this);
		_outchunks = new TCChunkOutputStream();
		_outchunks.SetCallbacks(this, this);
	}

	/**
	 * Same wiring as the default constructor; the given type is sent as "type" in the connect
	 * command, where null means "nonprivate".
	 */
	public RtmpTransport(String type) {
		if (_log == null)
			_log = LoggerFactory.getLogger(RtmpTransport.class);
		_inchunks = new TCChunkInputStream();
		_inchunks.SetCallbacks(this, this);
		_inchunks.GetAckContext().SetCallbacks(this, this);
		_outchunks = new TCChunkOutputStream();
		_outchunks.SetCallbacks(this, this);
		_type = type;
	}

	/**
	 * Fills defaults into the caller's URI (port 1935, host localhost), then builds the connect
	 * command with transaction id 1. Returns as soon as the non-blocking connect has started;
	 * success or failure reaches md later as dispatched status.
	 */
	public Stream connect(Util.URI uri, int audioProps, int videoProps, int objectEncoding, Object[] args, MessageDispatcher md) throws IOException {
		if (uri.port < 0)
			uri.port = 1935;
		if (uri.host == null)
			uri.host = "localhost";

		_objectEncoding = objectEncoding;
		TCCommand response = new TCCommand(_objectEncoding);
		response.setMethodName("connect");
		response.setTrxID(new Integer(1));
		response.setResponseData("app", uri.app);
		response.setResponseData("tcUrl", uri.toString());
		response.setResponseData("flashVer", FLASH_VERSION);
		response.setResponseData("swfUrl", uri.toString());
		response.setResponseData("objectEncoding", new Integer(objectEncoding));

		if (_type == null) {
			response.setResponseData("type", "nonprivate");
		} else {
			response.setResponseData("type", _type);
		}

		if (audioProps != 0)
			response.setResponseData("audioCodecs", new Integer(audioProps));
		if (videoProps != 0)
			response.setResponseData("videoCodecs", new Integer(videoProps));
		for (int i = 0; i < args.length; i++) {
			response.setUserArg(args[i]);
		}
		// The connect command becomes stream 0's first message, which getMessage hands out before
		// anything queued and before _connected is checked.
		_stream0 = new Stream(md, response.getCommandResponse());
		_stream0._id = new Integer(0);
		_stream0._mode = Stream.MODE_COMMANDS;
		_stream0.createDataContext();
		_streams.put(_zeroKey, _stream0);
		_uri = uri;
		InetSocketAddress address = new InetSocketAddress(InetAddress.getByName(uri.host), uri.port);

		_log.info(Thread.currentThread() + " Connecting to " + address + "( " + uri.host + ", " + uri.port + ")");

		// The lock is held while the channel is opened, handed to the Connector and connected, so
		// the synchronized onSelection cannot run against a half-built channel.
		synchronized (this) {
			_channel = SocketChannel.open();
			_channel.configureBlocking(false);
			_connector.add(this);
			_channel.connect(address);
		}
		return _stream0;
	}

	/**
	 * Returns null before connect or after detach. Otherwise it takes the next transaction id from
	 * stream 0's dispatcher, files the new stream under that id and queues a createStream command
	 * on stream 0. The returned stream has no id yet.
	 */
	public Stream createStream(MessageDispatcher md) {
		Stream s = null;
		Stream s0 = _stream0;
		if (s0 == null)
			return null;
		s = new Stream(md);

		Integer trxId = s0._md.getNextTrxId();
		_pendingStreams.put(trxId, s);

		TCCommand cmdCreate = new TCCommand(_objectEncoding);
		cmdCreate.setMethodName("createStream");
		cmdCreate.setTrxID(trxId);
		queueCommandMessage(cmdCreate.getCommandResponse());
		return s;
	}

	public Util.URI getURI() {
		return _uri;
	}

	public boolean isConnected() {
		return _connected;
	}

	/**
	 * Idempotent through _closed. Unlike close, it neither waits for a running Reader or Writer
	 * nor removes the transport from the Connector. _closed is set in finally even if dispatch
	 * throws.
	 */
	public synchronized void abort() {
		if (_closed)
			return;
		_connected = false;
		_log.info("Connection Aborted Abnormally");
		try {
			Stream s0 = _stream0;
			if (s0 != null) {
				s0._md.dispatch(new StatusInfo("status", "NetConnection.Connect.Closed", "FCSj connector shutdown abnormally!", null));
			}
			detach();
		} finally {
			_closed = true;
		}
	}

	/**
	 * With debug logging on, it logs the caller's stack. If a Reader or Writer is active, only
	 * _closing is set and the task's finally block calls close again after clearing its flag.
	 * Otherwise it leaves the Connector, reports Closed on stream 0 and detaches.
	 */
	public synchronized void close() {
		if (_log.isDebugEnabled()) {
			StackTraceElement[] stackTraceList = Thread.currentThread().getStackTrace();
			StringBuilder stackTraceBuilder = new StringBuilder();
			for (StackTraceElement stackTrace : stackTraceList) {
				stackTraceBuilder.append(stackTrace.toString());
			}
			_log.debug("Close called with following tack trace:" + stackTraceBuilder.toString());
		}
		if (_closed)
			return;
		_connected = false;
		_closing = true;
		if (_reading || _writing) {
			_log.info("Attempt to close connection while still reading or writing. URI: " + _uri + " R: " + _reading + " W: " + _writing);
		} else {
			try {
				_connector.remove(this);
				Stream s0 = _stream0;
				if (s0 != null) {
					s0._md.dispatch(new StatusInfo("status", "NetConnection.Connect.Closed", null, null));
				}
				detach();
			} finally {
				_closed = true;
			}
		}
	}

	/**
	 * Clearing the stream map makes Reader drop later messages as unknown and makes
	 * queueCommandMessage discard commands.
	 */
	public void detach() {
		_numFinishAttempts = 0;
		_streams.clear();
		_stream0 = null;
	}

	public void register(Selector selector) {
		try {
			// Registers read, write and connect interest with this transport as the key
			// attachment; a closed channel is only logged.
			_selkey = _channel.register(selector, SelectionKey.OP_READ | SelectionKey.OP_WRITE | SelectionKey.OP_CONNECT, this);
		} catch (ClosedChannelException ccx) {
			_log.error(ccx.getMessage(), ccx);
		}
	}

	/**
	 * Cancels the key and closes the channel; both fields end null whether or not close throws.
	 */
	public synchronized void unregister(Selector selector) {
		SelectionKey sk = _selkey;
		if (sk != null)
			sk.cancel();
		_selkey = null;

		try {
			Channel chan = _channel;
			if (chan != null)
				chan.close();
			_channel = null;
		} catch (IOException iox) {
			_log.error(iox.getMessage(), iox);
		}
	}

	/**
	 * Pool threads do not touch the key themselves; they record the bits and ask the Connector to
	 * call onInterestOps.
	 */
	private synchronized void addInterestOps(int ops) {
		_interestOps |= ops;
		_connector.setInterestOps(this);
	}

	/**
	 * Only adds bits to the key. Pending bits are cleared even when the key is gone or invalid, so
	 * they are dropped.
	 */
	public synchronized void onInterestOps() {
		SelectionKey sk = _selkey;
		if (sk != null && sk.isValid())
			sk.interestOps(sk.interestOps() | _interestOps);
		_interestOps = 0;
	}

	public synchronized void onSelection(SelectionKey sk) {
		if (_closed)
			return;
		Stream s0 = _stream0;
		MessageDispatcher md0 = null;
		if (s0 != null)
			md0 = s0._md;
		if (_log.isDebugEnabled()) {
			_log.debug(Thread.currentThread() + " sk.interestOps =" + dumpSelectionKey(sk));
		}

		// If finishConnect completes, the key switches to read|write and readiness is handled on a
		// later selection. If the connect is still pending, up to 8 more selections are allowed:
		// the counter goes 0 to 8, and on the ninth pending selection Connect.Failed is
		// dispatched.
		if (sk.isConnectable()) {
			try {
				try {
					if (_channel.finishConnect()) {
						sk.interestOps(SelectionKey.OP_READ | SelectionKey.OP_WRITE);
						return;
					}
				} catch (NoConnectionPendingException e) {
					_log.warn("Received NoConnectionPendingException");
				}
				if (!_channel.isConnectionPending() || _numFinishAttempts >= MAX_FINISH_ATTEMPTS) {
					_log.error("Connection failed; Channel Connection Pending: " + _channel.isConnectionPending() + " Finish Attempts: " + _numFinishAttempts + " URL: " + _uri);
					md0.dispatch(new StatusInfo("status", "NetConnection.Connect.Failed", null, null));
				} else {
					_numFinishAttempts++;
					return;
				}
			} catch (IOException iox) {
				_log.error(iox.getMessage(), iox);
				md0.dispatch(new StatusInfo("status", "NetConnection.Connect.Failed", null, null));
				return;
			}
		}

		// A failed connect falls through to here, so the not-connected channel is closed.
		if (!_channel.isConnected()) {
			close();
			return;
		}

		if (sk.isReadable()) {
			// Read interest is dropped while Reader runs so the selector does not keep reporting
			// the same readiness; Reader adds it back when done.
			sk.interestOps(sk.interestOps() & ~SelectionKey.OP_READ);
			if (_log.isDebugEnabled())
				_log.debug(Thread.currentThread() + " sk is readable - interest ops:" + dumpSelectionKey(sk));
			_iopool.addTask(_reader);
		}
		if (sk.isWritable()) {
			// Write interest is dropped for the same reason, and Writer re-adds it only if output
			// remains.
			sk.interestOps(sk.interestOps() & ~SelectionKey.OP_WRITE);
			if (_log.isDebugEnabled())
				_log.debug(Thread.currentThread() + " sk is writable - interest ops:" + dumpSelectionKey(sk));
			_iopool.addTask(_writer);
		}
	}

	/**
	 * Read interest is requested together with write, so a pending read is not left disarmed.
	 */
	public void triggerWrite() {
		addInterestOps(SelectionKey.OP_READ | SelectionKey.OP_WRITE);
	}

	/**
	 * Before connect or after detach, stream 0 is missing; the NullPointerException is caught and
	 * the message is dropped with an error log.
	 */
	public void queueCommandMessage(TCMessage msg) {
		try {
			_streams.get(_zeroKey).queueMessage(msg);
		} catch (NullPointerException e) {
			_log.error("Disconnected, message discarded!");
			return;
		}
		triggerWrite();
	}

	/**
	 * A null name selects the worker pool, and an unrecognised name returns null.
	 */
	public ThreadPool.Stats getStats(String which) {
		if (which == null)
			which = "fcsj.tpool.workers";
		if (which.equals("fcsj.tpool.workers"))
			return _tpool.getStats();
		else if (which.equals("fcsj.tpool.io"))
			return _iopool.getStats();
		else
			return null;
	}

	/**
	 * run is synchronized on the Reader, so two queued read tasks never touch _inbuf at once.
	 */
	public class Reader implements Runnable {
		public synchronized void run() {
			try {
				// The flag is set under the transport lock so close sees it and defers.
				synchronized (RtmpTransport.this) {
					if (_closing)
						return;
					_reading = true;
				}
				TCMessage m = null;
				boolean[] pbBytesRemaining = { true };

				// At most two reads per task, after which read interest is re-armed, so the pool
				// thread does not spin on a busy socket.
				for (int i = 0; i < 2; i++) // Avoid tight loops
				{
					int nread = _channel.read(_inbuf);
					if (nread == -1 || !_channel.isConnected()) {
						_log.info("Connection read error: " + nread + " LP: " + _channel.socket().getLocalPort() + " RP: " + _channel.socket().getPort() + " URI: " + _uri);
						// _reading is cleared first so this close is not deferred to the task
						// itself.
						_reading = false;
						close();
						return;
					}
					if (nread == 0)
						break;
					_inbuf.flip();
					if (_log.isDebugEnabled())
						_log.debug(Thread.currentThread() + " Read " + nread + " into _inbuf " + _inbuf);
					// ReadMessage pulls bytes through doRead; each complete message goes to its
					// stream's dispatcher, and a partial chunk stays in the buffer.
					while ((m = _inchunks.ReadMessage(pbBytesRemaining)) != null) {
						if (_log.isDebugEnabled())
							_log.debug(Thread.currentThread() + " Got message " + m + " on stream id ");
						Stream s = _streams.get(new Integer(m.getStreamID()));
						if (s != null) {
							s._md.dispatch(RtmpTransport.this, m);
						} else {
							if (_log.isWarnEnabled())
								_log.warn("Unknown stream id " + m.getStreamID());
						}
					}
					// Moves unparsed bytes to the front so the next read appends after them.
					_inbuf.compact();
				}
				_inchunks.TriggerAck();
				addInterestOps(SelectionKey.OP_READ | SelectionKey.OP_WRITE);
			} catch (Exception x) {
				_log.error("Closing due to exception during read", x);
				close();
				return;
			} finally {
				// Runs on every exit, including the early return, so a close requested during the
				// read is completed here.
				synchronized (RtmpTransport.this) {
					_reading = false;
					if (_closing)
						close();
				}
			}
		}
	}

	public class Writer implements Runnable {
		public synchronized void run() {
			try {
				synchronized (RtmpTransport.this) {
					if (_closing)
						return;
					_writing = true;
				}
				boolean[] pbDidWrite = { true };

				for (int i = 0; i < 2; i++) {
					// In write mode position < limit means free space; filling stops when the
					// buffer is full or the last WriteMessage produced nothing.
					while (_outbuf.position() < _outbuf.limit() && pbDidWrite[0]) {
						_outchunks.WriteMessage(pbDidWrite);
					}

					_outbuf.flip();
					if (_log.isDebugEnabled())
						_log.debug(Thread.currentThread() + "About to Write into _outbuf " + _outbuf);
					int nwrite = _channel.write(_outbuf);
					if (_log.isDebugEnabled())
						_log.debug(Thread.currentThread() + " Write " + nwrite + " into _outbuf " + _outbuf);
					_outbuf.compact();
					if (nwrite > 0) {
						_log.info("Write " + nwrite + " bytes into channel, remote address (" + _uri.host + ", " + _uri.port + ")");
					}
					if (nwrite == -1) {
						_writing = false;
						close();
						return;
					}
					// A zero-byte write means the socket buffer is full; the loop stops and the
					// leftover stays in _outbuf.
					if (nwrite == 0)
						break;
				}

				// Write interest is re-armed unless nothing is buffered and the chunk stream had
				// nothing more to give.
				if (_outbuf.position() <= 0 && !pbDidWrite[0])
					return;
				addInterestOps(SelectionKey.OP_WRITE);
			} catch (Exception x) {
				_log.error("Error during write, closing", x);
				close();
				return;
			} finally {
				synchronized (RtmpTransport.this) {
					_writing = false;
					if (_closing)
						close();
				}
			}
		}
	}

	/**
	 * Output slots each have their own queue and chunk context. _mode gates which operations are
	 * allowed: commands for stream 0, otherwise undefined, publish or subscribe.
	 */
	public class Stream implements TGetMsgProc {
		Integer _id = null;
		MessageDispatcher _md = null;
		Map<Integer, List<TCMessage>> _mqs = new HashMap<>();
		Map<Integer, TChunkContext> _contexts = new HashMap<>();
		TCMessage _firstMsg = null;
		/**
		 * getMessage serves queued messages only while the transport is connected and this is
		 * false.
		 */
		boolean _blocked = true;
		double _buftime = .1;
		double _buflen = 0;
		double _time = 0;
		double _publishTime;
		boolean _recvAudio = true;
		boolean _recvVideo = true;
		boolean _recvData = true;
		boolean _paused = false;
		static final int MODE_UNDEFINED = 0;
		static final int MODE_COMMANDS = 1;
		static final int MODE_SUBSCRIBE = 2;
		static final int MODE_PUBLISH = 3;
		int _mode = MODE_UNDEFINED;

		public Stream(MessageDispatcher md) {
			_md = md;
		}

		public Stream(MessageDispatcher md, TCMessage firstMsg) {
			_md = md;
			_firstMsg = firstMsg;
		}

		/**
		 * Sets up slot 2 with priority 10 ahead of time; connect uses it for stream 0.
		 */
		public void createDataContext() {
			Integer slot = new Integer(2);

			TChunkContext ctx = new TChunkContext();
			_contexts.put(slot, ctx);
			ctx.SetCallbacks(this, ctx);
			_outchunks.Register(ctx, 10, slot.intValue());
			_mqs.put(slot, Collections.synchronizedList(new LinkedList<TCMessage>()));
		}

		/**
		 * Sending the buffer size needs the id, so it is sent as soon as the id is known.
		 */
		public void setStreamID(Integer id) {
			_id = id;
			sendBufferSize();
		}

		public void queueMessage(TCMessage m) {
			Integer slot = new Integer(m.getMsgSlot());

			TChunkContext ctx;
			List<TCMessage> mq = _mqs.get(slot);
			// The first message for a slot creates its context and priority: slot 0 gets 100, slot
			// 1 gets 1, any other gets 10.
			if (mq == null) {
				ctx = new TChunkContext();
				_contexts.put(slot, ctx);
				ctx.SetCallbacks(this, ctx);
				int priority = 10;
				switch (slot.intValue()) {
				case 0:
					priority = 100;
					break;
				case 1:
					priority = 1;
				}

				// The queue is in place before the writer can see the context, so getMessage never
				// puts an empty queue of its own over it.
				_mqs.put(slot, mq = Collections.synchronizedList(new LinkedList<TCMessage>()));
				_outchunks.Register(ctx, priority, slot.intValue());
			}
			mq.add(m);
			triggerWrite();
		}

		/**
		 * Called through the context's TGetMsgProc callback with the slot in qid. The first
		 * message is returned once, ahead of everything else, whatever the slot or connection
		 * state. Otherwise the head of the slot's queue is stamped with this stream's id and
		 * reported through the one-element arrays; null means nothing to send now.
		 */
		public TCMessage getMessage(Object context, int qid, int[] streamID, long[] timeStamp) {
			TCMessage m;
			if (_firstMsg != null) {
				m = _firstMsg;
				_firstMsg = null;
				return m;
			}
			if (_connected && !_blocked) {
				Integer slot = new Integer(qid);
				List<TCMessage> mq = _mqs.get(slot);
				if (mq == null) {
					_mqs.put(slot, mq = Collections.synchronizedList(new LinkedList<TCMessage>()));
				}
				if (mq.isEmpty())
					return null;
				m = mq.remove(0);
				m.setStreamID(_id);
				streamID[0] = m.getStreamID();
				timeStamp[0] = m.getMsgTime();
				return m;
			}

			return null;
		}

		/**
		 * Command streams never close. Subscribe and publish streams queue closeStream with
		 * transaction id 0, and every other mode is just reset.
		 */
		public synchronized void close() {
			if (_mode == MODE_COMMANDS) {
				return;
			} else if ((_mode == MODE_SUBSCRIBE) || (_mode == MODE_PUBLISH)) {
				TCCommand cmd = new TCCommand(_objectEncoding);
				cmd.setMethodName("closeStream");
				cmd.setTrxID(new Integer(0));
				queueMessage(cmd.getCommandResponse());

				triggerWrite();
			}
			_paused = false;
			_time = 0;
			_mode = MODE_UNDEFINED;
		}

		/**
		 * Allowed only from the undefined mode; the start time recorded here is the base for
		 * send's message times.
		 */
		public boolean publish(String name, String type) {
			if (_mode != MODE_UNDEFINED)
				return false;
			_mode = MODE_PUBLISH;
			_publishTime = System.currentTimeMillis();
			TCCommand cmd = new TCCommand(_objectEncoding);
			cmd.setMethodName("publish");
			cmd.setUserArg(name);
			cmd.setUserArg(type);
			queueMessage(cmd.getCommandResponse());
			return true;
		}

		public boolean send(String methodName, Object[] args) {
			if (_mode != MODE_PUBLISH)
				return false;
			TCJavaSerializer serializer = new TCJavaSerializer(_objectEncoding);
			serializer.PutVar(methodName, false);
			for (int i = 0; i < args.length; i++) {
				serializer.PutVar(args[i], false);
			}
			TCMessage pMsg = new TCMessage();
			// data message
			pMsg.setMsgID(18);
			// Time is seconds since publish; a message sent 2500 ms later gets 2.5.
			pMsg.setTime((System.currentTimeMillis() - _publishTime) / 1000.0);
			pMsg.write(serializer.GetBuf(), serializer.GetPos());
			queueMessage(pMsg);
			return true;
		}

		public boolean sendMessage(TCMessage message) {
			if (_mode != MODE_PUBLISH)
				return false;
			queueMessage(message);
			return true;
		}

		/**
		 * Only from the undefined mode; sends name, start, length and a reset code.
		 */
		public boolean play(String whatToPlay, double start, double length, boolean reset, boolean ignore) {
			if (_mode != MODE_UNDEFINED)
				return false;
			_mode = MODE_SUBSCRIBE;
			_paused = false;
			TCCommand cmdPlay = new TCCommand(_objectEncoding);
			cmdPlay.setMethodName("play");
			cmdPlay.setUserArg(whatToPlay);
			cmdPlay.setUserArg(new Double(start));
			cmdPlay.setUserArg(new Double(length));
			// Reset code: neither flag gives 0, reset gives 1, ignore gives 2, both give 3.
			int iResetType = ignore ? 2 : 0;
			if (reset)
				iResetType = ignore ? 3 : 1;
			cmdPlay.setUserArg(new Integer(iResetType));
			queueMessage(cmdPlay.getCommandResponse());

			return true;
		}

		public boolean seek(double offset) {
			if (_mode != MODE_SUBSCRIBE)
				return false;

			TCCommand cmd = new TCCommand(_objectEncoding);
			cmd.setMethodName("seek");
			cmd.setUserArg(new Double(offset));
			queueMessage(cmd.getCommandResponse());

			return true;
		}

		public boolean pause(boolean pausePlay) {
			if (_mode != MODE_SUBSCRIBE)
				return false;
			// The pause command carries the new paused flag and the current _time.
			_paused = pausePlay;

			TCCommand cmd = new TCCommand(_objectEncoding);
			cmd.setMethodName("pause");
			cmd.setTrxID(new Integer(0));
			cmd.setUserArg(new Boolean(_paused));
			cmd.setUserArg(new Double(_time));
			queueMessage(cmd.getCommandResponse());

			triggerWrite();

			return true;
		}

		/**
		 * Type 18 changes only the local flag; types 8 and 9 also queue receiveAudio or
		 * receiveVideo, and other types are ignored.
		 */
		public void receive(int type, boolean recv) {
			switch (type) {
			case 18: // data
				_recvData = recv;
				break;
			case 9: // video
			case 8: // audio
				TCCommand cmd = new TCCommand(_objectEncoding);
				if (type == 8) {
					_recvAudio = recv;
					cmd.setMethodName("receiveAudio");
				} else {
					_recvVideo = recv;
					cmd.setMethodName("receiveVideo");
				}
				cmd.setUserArg(new Boolean(recv));
				queueMessage(cmd.getCommandResponse());
			}
		}

		public void setBufferTime(double buftime) {
			_buftime = buftime;
			// Without an id the value is only stored; setStreamID sends it later.
			if (_id != null)
				sendBufferSize();
		}

		public double getBufferTime() {
			return _buftime;
		}

		public double getBufferLength() {
			return _buflen;
		}

		public double getTime() {
			return _time;
		}

		private void sendBufferSize() {
			// Ten bytes: a 2-byte event type 3, a 4-byte stream id and a 4-byte buffer time in ms,
			// so a _buftime of 0.1 becomes 100 (the cast truncates).
			byte[] buf = new byte[10];

			// user control message: buffer time in milliseconds
			buf[0] = 0;
			buf[1] = 3;

			ChunkCommon.Set4ByteInt(buf, 2, _id.intValue());
			ChunkCommon.Set4ByteInt(buf, 6, (int) (_buftime * 1000));

			_outchunks.SendUserCtrlMsg(buf, buf.length);
			triggerWrite();
		}
	}

	// TReadProc
	public int doRead(Object context, byte[] buffer, int offset, int length, boolean[] pbBytesRemaining) {
		// Copies the smaller of the unread bytes and the request. With 100 bytes left and 150
		// requested, 100 are copied and pbBytesRemaining is set true.
		int nbytes = ChunkCommon.CoreMin(_inbuf.limit() - _inbuf.position(), length);

		pbBytesRemaining[0] = (length - nbytes) > 0;
		if (_log.isDebugEnabled())
			_log.debug(Thread.currentThread() + " Getting " + nbytes + " from _inbuf " + _inbuf);
		_inbuf.get(buffer, offset, nbytes);
		return nbytes;
	}

	// TWriteProc
	public int doWrite(Object context, byte[] buffer, int offset, int length) {
		// Copies only as much as fits in _outbuf and returns that count, which may be less than
		// length.
		int nbytes = ChunkCommon.CoreMin(_outbuf.limit() - _outbuf.position(), length);

		_outbuf.put(buffer, offset, nbytes);
		if (_log.isDebugEnabled())
			_log.debug(Thread.currentThread() + " Putting " + nbytes + " into _outbuf " + _outbuf);
		return nbytes;
	}

	// TAckProc
	// XXX NOTE: This CODE is invoked on the input processing thread
	public void onAck(Object context, int iEvent, Object pArg1, Object pArg2) {
		if (iEvent == TCChunkOutputStream.EVENT_USER_CONTROL) {
			TCMessage m = (TCMessage) pArg1;
			byte[] msgBuffer = m.getMsgBuffer();
			// The event type is the first two bytes, read big-endian.
			short sType = (short) ((msgBuffer[0] << 8) & 0xFF00 | (msgBuffer[1] & 0xFF));

			switch (sType) {
			case 6:
				// answer with user control type 7, echoing the 4-byte payload
				byte[] data = new byte[6];
				data[0] = 0;
				data[1] = 7;
				data[2] = msgBuffer[2];
				data[3] = msgBuffer[3];
				data[4] = msgBuffer[4];
				data[5] = msgBuffer[5];
				_outchunks.SendUserCtrlMsg(data, data.length);
				triggerWrite();
				break;
			default:
				break;
			}
		} else if (_outchunks.HandleFlowControlEvent(iEvent, pArg1, pArg2))
			triggerWrite();
	}

	// DEBUG OPERATIONS

	private String dumpSelectionKey(SelectionKey sk) {
		// Used only in debug logs; lists the interest bits set on the key.
		int ops = sk.interestOps();
		String s = "";
		if ((ops & SelectionKey.OP_ACCEPT) != 0)
			s += " OP_ACCEPT";
		if ((ops & SelectionKey.OP_CONNECT) != 0)
			s += " OP_CONNECT";
		if ((ops & SelectionKey.OP_READ) != 0)
			s += " OP_READ";
		if ((ops & SelectionKey.OP_WRITE) != 0)
			s += " OP_WRITE";
		return s;
	}

	/* transport URI */
	Util.URI _uri = null;

	/**
	 * The encoding passed to connect, and 0 before any connect.
	 */
	public int getObjectEncoding() {
		return _objectEncoding;
	}

	int _objectEncoding = 0;

}
