/*
 * Routes what an RTMP transport reads to user code. dispatch(t, m) sorts each message by its RTMP
 * type. Commands go to dispatchCommand, which completes the connect and createStream replies on
 * the transport or hands call replies to registered OnResultHandlers on a pool. Data messages and
 * server calls reach sinks through invoke, which calls their public methods by name. Audio, video
 * and shared-object messages go whole to OnMessageHandler sinks. Call and ping handlers draw their
 * transaction ids from one shared counter.
 */
package com.lanvadex.fcs.common;

import com.lanvadex.fcs.shared.TCCommand;
import com.lanvadex.fcs.shared.TCJavaSerializer;
import com.lanvadex.fcs.shared.TCMessage;
import com.lanvadex.fcs.util.ThreadPool;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.atomic.AtomicInteger;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Hands what arrives for a connection, a stream or a shared object to its sinks. Sinks are plain
 * objects whose public methods are called by name (onStatus, onSync, onMetaData, or the method a
 * server calls); OnMessageHandler sinks also get audio and video messages whole. Container sinks
 * get the shared-object messages of the connection. Replies to calls go to the OnResultHandler
 * registered under their transaction id, on the "FCSj_Worker" pool, or on "FCSj_Ping" for pings.
 */
public class MessageDispatcher {
	/**
	 * These are copy-on-write sets, so a sink may register or unregister during a dispatch while
	 * the loop goes on over a snapshot.
	 */
	List<Object> _sinks = new CopyOnWriteArrayList<Object>();
	Set<OnMessageHandler> _containerSinks = new CopyOnWriteArraySet<OnMessageHandler>();
	/**
	 * Each entry is removed when its reply arrives, so a second reply with the same id finds no
	 * handler and is only logged.
	 */
	Map<Integer, OnResultHandler> _responses = new ConcurrentHashMap<Integer, OnResultHandler>();
	Map<Integer, OnResultHandler> _pingResponses = new ConcurrentHashMap<Integer, OnResultHandler>();
	/**
	 * Transaction id 1 belongs to the connect command, so the first id handed out is 2.
	 */
	AtomicInteger _trxId = new AtomicInteger(1);

	private static Logger _log = LoggerFactory.getLogger(MessageDispatcher.class);

	public void registerSink(Object sink) {
		if (sink != null && !_sinks.contains(sink))
			_sinks.add(sink);
	}

	public void unregisterSink(Object sink) {
		_sinks.remove(sink);
	}

	public void registerContainerSink(OnMessageHandler sink) {
		_containerSinks.add(sink);
	}

	public Integer getNextTrxId() {
		return Integer.valueOf(_trxId.incrementAndGet());
	}

	/**
	 * A null handler still uses up an id, so the reply to that id is logged as having no handler.
	 */
	public Integer registerResponseObject(OnResultHandler orh) {
		Integer id = getNextTrxId();
		if (orh != null)
			_responses.put(id, orh);
		return id;
	}

	public Integer registerPingResponseObject(OnResultHandler orh) {
		Integer id = getNextTrxId();
		if (orh != null)
			_pingResponses.put(id, orh);
		return id;
	}

	public void dispatch(StatusInfo info) {
		invoke("onStatus", new Object[] { info });
	}

	public void dispatchSync(List<Object> syncInfoList) {
		invoke("onSync", new Object[] { syncInfoList });
	}

	/**
	 * Calls the sinks' method of that name. When trxId is a non-zero number, the server waits for
	 * an answer, and the value the method returned goes back as a _result.
	 */
	public void dispatch(RtmpTransport t, String method, Object trxId, Object[] args) {
		Object[] ret = invoke(method, args);
		// A reply goes back only for a non-zero numeric trxId when some sink had the method. Data
		// messages pass null and get none. A void sink method still answers, with a null argument.
		// Example: a server call add with transaction 5 whose sink returns 3 gets back _result 5
		// with the argument 3 and a null command object.
		if (ret != null && t != null && trxId instanceof Number && ((Number) trxId).intValue() != 0) {
			TCCommand reply = new TCCommand(t.getObjectEncoding());
			reply.setMethodName("_result");
			reply.setTrxID(Integer.valueOf(((Number) trxId).intValue()));
			reply.setUserArg(ret[0]);
			t.queueCommandMessage(reply.getCommandResponse());
		}
	}

	/**
	 * Every message the transport reads for this dispatcher's stream.
	 */
	public void dispatch(RtmpTransport t, TCMessage m) {
		RtmpTransport.Stream s = t._streams.get(Integer.valueOf(m.getStreamID()));
		int type = m.getMsgID();
		switch (type) {
		case 20:
		case 17:
			// AMF3 command and data messages (17 and 15) begin with one byte before their AMF0
			// values, hence offset 1.
			dispatchCommand(t, s, readValues(t, m, type == 17 ? 1 : 0));
			break;
		case 18:
		case 15:
			// A stream id the transport doesn't know gives a null s, and the message passes. A
			// known stream must have data receiving switched on.
			if (s != null && !s._recvData)
				return;
			setTime(s, m);
			List<Object> values = readValues(t, m, type == 15 ? 1 : 0);
			// The first value names the sink method and the rest are its arguments. The null trxId
			// means no reply is sent.
			if (!values.isEmpty() && values.get(0) instanceof String)
				dispatch(t, (String) values.remove(0), null, values.toArray());
			break;
		case 19:
		case 16:
			dispatchWhole(_containerSinks, m);
			break;
		case 8:
		case 9:
			if (s != null && !(type == 8 ? s._recvAudio : s._recvVideo))
				return;
			setTime(s, m);
			dispatchWhole(_sinks, m);
			break;
		default:
			if (_log.isDebugEnabled())
				_log.debug("Message not dispatched: " + m);
		}
	}

	void dispatchCommand(RtmpTransport t, RtmpTransport.Stream s, List<Object> values) {
		// The values are name, transaction id, command object, then arguments. Only the arguments
		// from index 3 on go further; the command object is dropped.
		if (values.size() < 3 || !(values.get(0) instanceof String)) {
			_log.warn("Malformed command " + values);
			return;
		}
		String method = (String) values.get(0);
		Object trx = values.get(1);
		Object[] args = values.subList(3, values.size()).toArray();
		if ("onStatus".equals(method)) {
			dispatch(statusOf(args));
			return;
		}
		if (!"_result".equals(method) && !"_error".equals(method)) {
			dispatch(t, method, trx, args);
			return;
		}
		final boolean ok = "_result".equals(method);
		Integer id = Integer.valueOf(trx instanceof Number ? ((Number) trx).intValue() : 0);
		// Transaction 1 on stream 0 before the connection is up is the reply to connect. On
		// success the transport is marked connected, stream 0 is unblocked and triggerWrite is
		// called. The status goes to the sinks in every case.
		if (id.intValue() == 1 && s != null && s == t._stream0 && !t._connected) {
			StatusInfo info = statusOf(args);
			if (ok && "NetConnection.Connect.Success".equals(info.getCode())) {
				t._connected = true;
				s._blocked = false;
				t.triggerWrite();
			}
			dispatch(info);
			return;
		}
		// A reply to createStream carries the new stream id as its first number. The pending
		// stream is filed under that id and unblocked.
		RtmpTransport.Stream ps = t._pendingStreams.remove(id);
		if (ps != null) {
			if (ok && args.length > 0 && args[0] instanceof Number) {
				Integer streamId = Integer.valueOf(((Number) args[0]).intValue());
				t._streams.put(streamId, ps);
				ps.setStreamID(streamId);
				ps._blocked = false;
				t.triggerWrite();
			} else {
				_log.error("createStream failed: " + statusOf(args));
			}
			return;
		}
		// Call handlers are queued to the FCSj_Worker pool and ping handlers to FCSj_Ping. The id
		// is looked up in the call map first.
		String pool = "FCSj_Worker";
		OnResultHandler orh = _responses.remove(id);
		if (orh == null) {
			orh = _pingResponses.remove(id);
			pool = "FCSj_Ping";
		}
		if (orh == null) {
			_log.warn("No handler for " + method + " of transaction " + id);
			return;
		}
		final OnResultHandler handler = orh;
		ThreadPool.get(pool).addTask(new Runnable() {
			public void run() {
				if (ok)
					handler.onResult(args);
				else
					handler.onStatus(statusOf(args));
			}
		});
	}

	/**
	 * Whole messages go to the OnMessageHandler sinks; when none handles it, each gets it as
	 * unhandled.
	 */
	void dispatchWhole(Iterable<? extends Object> sinks, TCMessage m) {
		boolean handled = false;
		// Every handler's onMessage is called, even after one has returned true. handled only
		// decides whether the unhandled pass runs.
		for (Object sink : sinks) {
			if (sink instanceof OnMessageHandler && ((OnMessageHandler) sink).onMessage(m))
				handled = true;
		}
		if (!handled) {
			for (Object sink : sinks) {
				if (sink instanceof OnMessageHandler)
					((OnMessageHandler) sink).onUnhandledMessage(m);
			}
		}
	}

	/**
	 * A playing stream's time follows the messages it receives.
	 */
	void setTime(RtmpTransport.Stream s, TCMessage m) {
		// Message time is in milliseconds and stream time in seconds, so 2500 becomes 2.5.
		if (s != null && s._mode == RtmpTransport.Stream.MODE_SUBSCRIBE)
			s._time = m.getMsgTime() / 1000.0;
	}

	List<Object> readValues(RtmpTransport t, TCMessage m, int offset) {
		TCJavaSerializer js = new TCJavaSerializer(m.getMsgBuffer(), m.getMsgLen(), t.getObjectEncoding());
		js.SetPos(offset);
		List<Object> values = new ArrayList<Object>();
		// Reads values until the end of the message. A value that runs past the end makes the
		// serializer throw IllegalStateException out of dispatch.
		while (js.GetPos() < m.getMsgLen())
			values.add(js.GetVar(false));
		return values;
	}

	static StatusInfo statusOf(Object[] args) {
		// Takes the first Map among the arguments. With none, the status has level "error" and a
		// null code, description and info.
		for (Object a : args) {
			if (a instanceof Map) {
				Map<?, ?> info = (Map<?, ?>) a;
				return new StatusInfo(str(info.get("level")), str(info.get("code")), str(info.get("description")), info);
			}
		}
		return new StatusInfo("error", null, null, null);
	}

	static String str(Object o) {
		return o == null ? null : o.toString();
	}

	/**
	 * Calls the public method of that name on every sink that has one taking these arguments (or
	 * a single varargs parameter). Returns null when no sink had it, else the last return value.
	 */
	Object[] invoke(String name, Object[] args) {
		Object[] ret = null;
		for (Object sink : _sinks) {
			// getMethods lists public methods, inherited ones included. For each sink, the first
			// overload that accepts the arguments is called. When several sinks have the method,
			// the last one called supplies the return value.
			for (Method m : sink.getClass().getMethods()) {
				if (!m.getName().equals(name))
					continue;
				Object[] callArgs = args;
				// A method whose only parameter is varargs gets the whole argument array as that
				// one value.
				if (m.getParameterCount() != args.length) {
					if (!m.isVarArgs() || m.getParameterCount() != 1)
						continue;
					callArgs = new Object[] { args };
				}
				try {
					// This is needed to call a public method declared in a non-public class, such
					// as an anonymous sink in another package.
					m.setAccessible(true);
					ret = new Object[] { m.invoke(sink, callArgs) };
					break;
				} catch (IllegalArgumentException | IllegalAccessException x) {
					// The arguments don't fit this overload; another one may take them.
				} catch (InvocationTargetException x) {
					// A sink method that threw counts as not called: ret keeps its previous value,
					// and the next sink is tried.
					_log.error("Sink method " + name + " failed", x.getCause());
					break;
				}
			}
		}
		return ret;
	}
}
