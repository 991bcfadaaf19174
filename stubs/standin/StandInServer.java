/*
 * Reads RTMP chunks on one thread per client and reassembles them per chunk stream into messages.
 * It answers commands and shared-object messages on that same thread. Shared objects live in a
 * static map whose lock also covers every update and fan-out, so all servers in the process share
 * them.
 */
package standin;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;

/**
 * Stand-in: a small RTMP application server that stands in for a media server's application
 * methods and shared objects, used by the tests and the example. It listens on 127.0.0.1 only,
 * answers connect, echo and ping (echo and ping return the call's argument bytes unchanged),
 * fails every other method, and keeps process-wide shared objects whose slot values are stored
 * as the bytes the clients sent. It uses no class of the client library.
 */
public class StandInServer {
	/** Shared objects by name, for every server of the process. */
	static final Map<String, SharedObj> _objects = new HashMap<>();

	final ServerSocket _server;
	final Set<Client> _clients = new HashSet<>();
	volatile boolean _closed = false;

	public StandInServer(int port) {
		try {
			_server = new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	public int getPort() {
		return _server.getLocalPort();
	}

	/**
	 * Starts accepting clients on a daemon thread.
	 */
	public void start() {
		Thread t = new Thread(this::acceptLoop, "standin-accept");
		t.setDaemon(true);
		t.start();
	}

	/**
	 * Closes the server socket and every client socket.
	 */
	public void close() {
		_closed = true;
		try {
			_server.close();
		} catch (IOException e) {
		}
		List<Client> clients;
		synchronized (_clients) {
			clients = new ArrayList<>(_clients);
		}
		for (Client c : clients) {
			c.closeSocket();
		}
	}

	public static void main(String[] args) {
		StandInServer server = new StandInServer(args.length > 0 ? Integer.parseInt(args[0]) : 1935);
		System.out.println("stand-in RTMP server listening on 127.0.0.1:" + server.getPort());
		server.acceptLoop();
	}

	void acceptLoop() {
		try {
			while (!_closed) {
				Socket s = _server.accept();
				s.setTcpNoDelay(true);
				Client c = new Client(s);
				synchronized (_clients) {
					if (_closed) {
						s.close();
						return;
					}
					_clients.add(c);
				}
				Thread t = new Thread(c, "standin-client");
				t.setDaemon(true);
				t.start();
			}
		} catch (IOException e) {
			if (!_closed) {
				System.err.println("stand-in: accept failed: " + e);
			}
		}
	}

	void dropClient(Client c) {
		synchronized (_objects) {
			for (SharedObj so : _objects.values()) {
				so._users.remove(c);
			}
		}
		synchronized (_clients) {
			_clients.remove(c);
		}
		c.closeSocket();
	}

	/**
	 * One client connection: handshake, then chunks in, messages handled on this thread.
	 */
	class Client implements Runnable {
		final Socket _socket;
		DataInputStream _in;
		OutputStream _out;
		int _inChunkSize = 128;
		int _outChunkSize = 128;
		final Map<Integer, ChunkState> _chunks = new HashMap<>();

		Client(Socket socket) {
			_socket = socket;
		}

		public void run() {
			try {
				_in = new DataInputStream(new BufferedInputStream(_socket.getInputStream()));
				_out = new BufferedOutputStream(_socket.getOutputStream());
				handshake();
				while (true) {
					readChunk();
				}
			} catch (EOFException | SocketException e) {
			} catch (Exception e) {
				if (!_closed) {
					System.err.println("stand-in: client dropped: " + e);
				}
			} finally {
				dropClient(this);
			}
		}

		void closeSocket() {
			try {
				_socket.close();
			} catch (IOException e) {
			}
		}

		void handshake() throws IOException {
			byte[] c01 = new byte[1537];
			_in.readFully(c01);
			byte[] s = new byte[1 + 1536 + 1536];
			s[0] = 3;
			putInt(s, 1, (int) System.currentTimeMillis());
			byte[] random = new byte[1528];
			new Random().nextBytes(random);
			System.arraycopy(random, 0, s, 9, 1528);
			System.arraycopy(c01, 1, s, 1537, 1536);
			synchronized (this) {
				_out.write(s);
				_out.flush();
			}
			_in.readFully(new byte[1536]);
		}

		int read3() throws IOException {
			return (_in.readUnsignedByte() << 16) | (_in.readUnsignedByte() << 8) | _in.readUnsignedByte();
		}

		void readChunk() throws IOException {
			int b = _in.readUnsignedByte();
			int fmt = b >> 6;
			int csid = b & 0x3F;
			if (csid == 0) {
				csid = 64 + _in.readUnsignedByte();
			} else if (csid == 1) {
				int lo = _in.readUnsignedByte();
				csid = 64 + lo + (_in.readUnsignedByte() << 8);
			}
			ChunkState c = _chunks.computeIfAbsent(csid, k -> new ChunkState());
			if (fmt < 3) {
				// Message timestamps, extended ones included, are read and discarded, and every
				// message sent carries timestamp 0, whereas RTMP peers carry real times.
				long ts = read3();
				if (fmt < 2) {
					c._len = read3();
					c._type = _in.readUnsignedByte();
					if (fmt == 0) {
						c._sid = Integer.reverseBytes(_in.readInt());
					}
				}
				c._ext = ts == 0xFFFFFF;
				if (c._ext) {
					_in.readInt();
				}
				c._buf = null;
			} else {
				if (c._ext) {
					_in.readInt();
				}
			}
			if (c._buf == null) {
				c._buf = new byte[c._len];
				c._got = 0;
			}
			int n = Math.min(_inChunkSize, c._len - c._got);
			_in.readFully(c._buf, c._got, n);
			c._got += n;
			if (c._got == c._len) {
				byte[] body = c._buf;
				c._buf = null;
				onMessage(c._type, c._sid, body);
			}
		}

		void onMessage(int type, int sid, byte[] body) throws IOException {
			switch (type) {
			case 1:
				_inChunkSize = getInt(body, 0) & 0x7FFFFFFF;
				break;
			case 2: {
				ChunkState c = _chunks.get(getInt(body, 0));
				if (c != null) {
					c._buf = null;
				}
				break;
			}
			case 17:
			case 20:
				onCommand(type, sid, body);
				break;
			case 16:
			case 19:
				onSharedObject(this, type, body);
				break;
			default:
				break;
			}
		}

		void onCommand(int type, int sid, byte[] body) throws IOException {
			Amf r = new Amf(body, type == 17 ? 1 : 0);
			String name = (String) r.value();
			double trx = ((Number) r.value()).doubleValue();
			Object cmd = r.value();
			Out w = new Out();
			if (type == 17) {
				w.write(0);
			}
			// connect succeeds for any application and parameters, unlike a media server
			// application, which can refuse a connection. Only the requested objectEncoding is
			// read, and it is echoed back.
			if (name.equals("connect")) {
				Object enc = (cmd instanceof Map) ? ((Map<?, ?>) cmd).get("objectEncoding") : null;
				send(5, 0, new byte[] { 0, 0x26, 0x25, (byte) 0xA0 });
				send(6, 0, new byte[] { 0, 0x26, 0x25, (byte) 0xA0, 2 });
				send(1, 0, new byte[] { 0, 0, 0x10, 0 });
				w.str("_result");
				w.num(trx);
				w.obj("fmsVer", "FMS/3,5,0,0", "capabilities", 31.0);
				w.obj("level", "status", "code", "NetConnection.Connect.Success",
						"description", "Connection succeeded.",
						"objectEncoding", (enc instanceof Number) ? ((Number) enc).doubleValue() : 0.0);
			} else if (name.equals("echo") || name.equals("ping")) {
				w.str("_result");
				w.num(trx);
				w.write(5);
				w.write(body, r._pos, body.length - r._pos);
			} else {
				w.str("_error");
				w.num(trx);
				w.write(5);
				w.obj("level", "error", "code", "NetConnection.Call.Failed",
						"description", "Method not found (" + name + ").");
			}
			send(type, sid, w.toByteArray());
		}

		/**
		 * Writes one message: fmt 0 header then fmt 3 continuations, at the server's chunk size,
		 * on chunk stream 2 for protocol control messages and 3 for the rest. A write failure
		 * closes the socket, which ends this client's thread.
		 */
		synchronized void send(int type, int sid, byte[] body) {
			int csid = (type <= 6) ? 2 : 3;
			try {
				for (int off = 0; off == 0 || off < body.length; off += _outChunkSize) {
					if (off == 0) {
						byte[] h = new byte[12];
						h[0] = (byte) csid;
						h[4] = (byte) (body.length >> 16);
						h[5] = (byte) (body.length >> 8);
						h[6] = (byte) body.length;
						h[7] = (byte) type;
						putInt(h, 8, Integer.reverseBytes(sid));
						_out.write(h);
					} else {
						_out.write(0xC0 | csid);
					}
					_out.write(body, off, Math.min(_outChunkSize, body.length - off));
				}
				_out.flush();
				if (type == 1) {
					_outChunkSize = getInt(body, 0);
				}
			} catch (IOException e) {
				closeSocket();
			}
		}
	}

	/**
	 * Header fields of one incoming chunk stream and its message in progress.
	 */
	static class ChunkState {
		int _len;
		int _type;
		int _sid;
		boolean _ext;
		byte[] _buf;
		int _got;
	}

	/**
	 * A shared object: slot values as received, a version, and its users.
	 */
	static class SharedObj {
		final String _name;
		int _version = 0;
		final Map<String, byte[]> _slots = new LinkedHashMap<>();
		final Map<Client, User> _users = new LinkedHashMap<>();

		SharedObj(String name) {
			_name = name;
		}
	}

	/**
	 * The persistence flags a user sent in its use request, and the message type it used.
	 */
	record User(int flags, int type) {
	}

	/**
	 * Handles a shared object message: applies its events, then sends one message to each
	 * client that got events, with the events gathered in order.
	 */
	static void onSharedObject(Client from, int type, byte[] body) {
		// Persistence flags are only sent back. Every shared object stays in memory for the life
		// of the process, whereas a media server keeps persistent ones across restarts.
		Amf r = new Amf(body, type == 16 ? 1 : 0);
		String name = r.str(r.u16());
		r.s32();
		int flags = r.s32();
		r.s32();
		synchronized (_objects) {
			SharedObj so = _objects.computeIfAbsent(name, SharedObj::new);
			Map<Client, Out> out = new LinkedHashMap<>();
			while (r._pos < body.length) {
				int ev = r.u8();
				int len = r.s32();
				int start = r._pos;
				r._pos += len;
				switch (ev) {
				case 1: {
					so._users.put(from, new User(flags, type));
					Out o = events(out, from);
					o.event(11, null, 0, 0);
					o.event(8, null, 0, 0);
					for (Map.Entry<String, byte[]> e : so._slots.entrySet()) {
						Out d = new Out();
						d.utf(e.getKey());
						d.write(e.getValue(), 0, e.getValue().length);
						o.event(4, d.toByteArray(), 0, d.size());
					}
					break;
				}
				case 2:
					so._users.remove(from);
					break;
				case 3:
				case 10: {
					Amf d = new Amf(body, start);
					int nameLen = d.u16();
					String slot = d.str(nameLen);
					if (ev == 3) {
						so._slots.put(slot, Arrays.copyOfRange(body, d._pos, start + len));
					} else {
						so._slots.remove(slot);
					}
					so._version++;
					events(out, from).event(5, body, start, 2 + nameLen);
					for (Client c : so._users.keySet()) {
						if (c != from) {
							events(out, c).event(ev == 3 ? 4 : 9, body, start, ev == 3 ? len : 2 + nameLen);
						}
					}
					break;
				}
				case 6:
					events(out, from).event(6, body, start, len);
					for (Client c : so._users.keySet()) {
						if (c != from) {
							events(out, c).event(6, body, start, len);
						}
					}
					break;
				default:
					break;
				}
			}
			for (Map.Entry<Client, Out> e : out.entrySet()) {
				User u = so._users.get(e.getKey());
				int uflags = (u != null) ? u.flags() : flags;
				int utype = (u != null) ? u.type() : type;
				Out m = new Out();
				if (utype == 16) {
					m.write(0);
				}
				m.utf(so._name);
				m.int32(so._version);
				m.int32(uflags);
				m.int32(0);
				m.write(e.getValue().toByteArray(), 0, e.getValue().size());
				e.getKey().send(utype, 0, m.toByteArray());
			}
		}
	}

	static Out events(Map<Client, Out> out, Client c) {
		return out.computeIfAbsent(c, k -> new Out());
	}

	static int getInt(byte[] b, int off) {
		return ((b[off] & 0xFF) << 24) | ((b[off + 1] & 0xFF) << 16) | ((b[off + 2] & 0xFF) << 8) | (b[off + 3] & 0xFF);
	}

	static void putInt(byte[] b, int off, int v) {
		b[off] = (byte) (v >> 24);
		b[off + 1] = (byte) (v >> 16);
		b[off + 2] = (byte) (v >> 8);
		b[off + 3] = (byte) v;
	}

	/**
	 * AMF0 reader over a byte array, from a start position.
	 */
	static class Amf {
		final byte[] _buf;
		int _pos;

		Amf(byte[] buf, int pos) {
			_buf = buf;
			_pos = pos;
		}

		int u8() {
			return _buf[_pos++] & 0xFF;
		}

		int u16() {
			return (u8() << 8) | u8();
		}

		int s32() {
			int v = getInt(_buf, _pos);
			_pos += 4;
			return v;
		}

		double num() {
			long hi = s32() & 0xFFFFFFFFL;
			return Double.longBitsToDouble((hi << 32) | (s32() & 0xFFFFFFFFL));
		}

		String str(int len) {
			String s = new String(_buf, _pos, len, StandardCharsets.UTF_8);
			_pos += len;
			return s;
		}

		Object value() throws IOException {
			int marker = u8();
			switch (marker) {
			case 0x00:
				return num();
			case 0x01:
				return u8() != 0;
			case 0x02:
				return str(u16());
			case 0x03:
				return props();
			case 0x05:
			case 0x06:
				return null;
			case 0x07:
				u16();
				return null;
			case 0x08:
				s32();
				return props();
			case 0x0A: {
				int n = s32();
				List<Object> list = new ArrayList<>();
				for (int i = 0; i < n; i++) {
					list.add(value());
				}
				return list;
			}
			case 0x0B: {
				double ms = num();
				u16();
				return new Date((long) ms);
			}
			case 0x0C:
				return str(s32());
			case 0x10:
				str(u16());
				return props();
			default:
				throw new IOException("unsupported AMF0 marker " + marker);
			}
		}

		Map<String, Object> props() throws IOException {
			Map<String, Object> m = new LinkedHashMap<>();
			while (true) {
				String key = str(u16());
				if (key.isEmpty() && _buf[_pos] == 0x09) {
					_pos++;
					return m;
				}
				m.put(key, value());
			}
		}
	}

	/**
	 * Growable output with AMF0 and shared-object event writers.
	 */
	static class Out extends ByteArrayOutputStream {
		void int32(int v) {
			write(v >> 24);
			write(v >> 16);
			write(v >> 8);
			write(v);
		}

		void utf(String s) {
			byte[] b = s.getBytes(StandardCharsets.UTF_8);
			write(b.length >> 8);
			write(b.length);
			write(b, 0, b.length);
		}

		void str(String s) {
			write(2);
			utf(s);
		}

		void num(double d) {
			long bits = Double.doubleToLongBits(d);
			write(0);
			int32((int) (bits >> 32));
			int32((int) bits);
		}

		/**
		 * Writes an anonymous object from key/value pairs (String or Number values).
		 */
		void obj(Object... kv) {
			write(3);
			for (int i = 0; i < kv.length; i += 2) {
				utf((String) kv[i]);
				if (kv[i + 1] instanceof Number) {
					num(((Number) kv[i + 1]).doubleValue());
				} else {
					str((String) kv[i + 1]);
				}
			}
			write(0);
			write(0);
			write(9);
		}

		void event(int type, byte[] data, int off, int len) {
			write(type);
			int32(len);
			if (len > 0) {
				write(data, off, len);
			}
		}
	}
}
