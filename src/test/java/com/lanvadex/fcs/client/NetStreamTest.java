/*
 * Drives NetStream against nginx-rtmp. Each stream gets its own NetConnection to the live or vod
 * application, and a publisher A sends data and media that a player B receives under the same
 * name. Statuses go to the StatusSink queue, while metadata and messages share a separate queue,
 * so tests read them in arrival order. Each test uses its own stream name so that streams left
 * open by earlier tests don't interfere.
 */
package com.lanvadex.fcs.client;

import static org.junit.Assert.*;

import com.lanvadex.fcs.TestServers;
import com.lanvadex.fcs.TestServers.StatusSink;
import com.lanvadex.fcs.common.Message;
import com.lanvadex.fcs.common.OnMessageHandler;
import com.lanvadex.fcs.shared.TCJavaSerializer;
import com.lanvadex.fcs.shared.TCMessage;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.ClassRule;
import org.junit.Test;

/**
 * NetStream against nginx-rtmp: a publisher A and a player B.
 */
public class NetStreamTest {
	@ClassRule
	public static TestServers.Nginx _nginx = new TestServers.Nginx();

	public static class StreamSink extends StatusSink implements OnMessageHandler {
		/**
		 * One queue holds both metadata maps and messages, so tests can check their relative
		 * order.
		 */
		public final LinkedBlockingQueue<Object> got = new LinkedBlockingQueue<Object>();

		public void onMetaData(Map<?, ?> meta) {
			got.add(meta);
		}

		public boolean onMessage(Message m) {
			got.add(m);
			return true;
		}

		public void onUnhandledMessage(Message m) {
		}

		TCMessage media() throws InterruptedException {
			// Returns null after 5 s with nothing queued; a queued metadata map would fail the
			// cast.
			return (TCMessage) got.poll(5, TimeUnit.SECONDS);
		}
	}

	static NetStream stream(String app, StreamSink sink) throws Exception {
		NetConnection nc = new NetConnection();
		nc.registerSink(sink);
		nc.connect(_nginx.url(app));
		assertNotNull(sink.await("NetConnection.Connect.Success"));
		NetStream ns = new NetStream(nc);
		// The same sink receives both connection statuses and stream statuses.
		ns.registerSink(sink);
		return ns;
	}

	static NetStream publisher(String name, StreamSink sink) throws Exception {
		NetStream a = stream("live", sink);
		assertTrue(a.publish(name, "live"));
		assertNotNull(sink.await("NetStream.Publish.Start"));
		return a;
	}

	static NetStream player(String name, StreamSink sink) throws Exception {
		NetStream b = stream("live", sink);
		assertTrue(b.play(name));
		assertNotNull(sink.await("NetStream.Play.Start"));
		return b;
	}

	@Test
	public void publishAndPlay() throws Exception {
		publisher("s1", new StreamSink());
		player("s1", new StreamSink());
	}

	@Test
	public void dataAndMediaReachThePlayer() throws Exception {
		StreamSink sb = new StreamSink();
		NetStream a = publisher("s2", new StreamSink());
		player("s2", sb);
		Map<String, Object> meta = Collections.singletonMap("width", 320.0);
		// With meta copy on, nginx keeps this metadata and passes it to players, where it arrives
		// through onMetaData.
		assertTrue(a.send("@setDataFrame", new Object[] { "onMetaData", meta }));
		byte[][] frames = { { 0x2f, 1 }, { 0x12, 2 }, { 0x2f, 3 }, { 0x12, 4 } };
		for (int i = 0; i < frames.length; i++)
			assertTrue(a.sendMessage(0.1 * i, i % 2 == 0 ? 8 : 9, frames[i]));
		// The metadata must arrive before any media.
		assertEquals(meta, sb.got.poll(5, TimeUnit.SECONDS));
		for (int i = 0; i < frames.length; i++) {
			TCMessage m = sb.media();
			assertEquals(i % 2 == 0 ? 8 : 9, m.getMsgID());
			// The buffer may be longer than the message, so only the first getMsgLen bytes are
			// compared.
			assertArrayEquals(frames[i], Arrays.copyOf(m.getMsgBuffer(), m.getMsgLen()));
		}
	}

	@Test
	public void pauseReceiveAndTime() throws Exception {
		StreamSink sb = new StreamSink();
		NetStream a = publisher("s3", new StreamSink());
		NetStream b = player("s3", sb);
		assertTrue(b.pause(true));
		assertNotNull(sb.await("NetStream.Pause.Notify"));
		assertTrue(b.pause(false));
		assertNotNull(sb.await("NetStream.Unpause.Notify"));

		// receive(8, false) turns audio off for B, and the sleep lets that request reach nginx
		// before A sends.
		b.receive(8, false);
		Thread.sleep(300);
		a.sendMessage(1.0, 8, new byte[] { 0x2f, 5 });
		a.sendMessage(2.5, 9, new byte[] { 0x12, 6 });
		TCMessage m = sb.media();
		// The audio at 1.0 s is held back, so the first media B gets is the video at 2.5 s, and
		// getTime reports that message's timestamp in seconds.
		assertEquals(9, m.getMsgID());
		assertEquals(m.getMsgTime() / 1000.0, b.getTime(), 0.0001);
		assertTrue(b.getTime() > 0);
		// Nothing else follows within 500 ms.
		assertNull(sb.got.poll(500, TimeUnit.MILLISECONDS));
	}

	@Test
	public void bufferTime() throws Exception {
		StreamSink sb = new StreamSink();
		NetStream b = stream("live", sb);
		// The buffer time is set before play and again while playing; nginx logs each value in
		// milliseconds, first 2000 and then 3000.
		b.setBufferTime(2.0);
		assertEquals(2.0, b.getBufferTime(), 0);
		assertTrue(b.play("s4"));
		assertNotNull(sb.await("NetStream.Play.Start"));
		b.setBufferTime(3.0);
		assertEquals(3.0, b.getBufferTime(), 0);
		// nginx's debug log shows each buffer time it got for the stream.
		String log = "";
		// Re-reads the log up to 50 times at 100 ms intervals until the second value shows up.
		for (int i = 0; i < 50 && !log.contains("buflen=3000"); i++, Thread.sleep(100))
			log = Files.readString(new File(_nginx.dir, "error.log").toPath());
		assertTrue(log.contains("set_buflen msid=1 buflen=2000"));
		assertTrue(log.contains("set_buflen msid=1 buflen=3000"));
	}

	@Test
	public void seekInFile() throws Exception {
		ByteArrayOutputStream flv = new ByteArrayOutputStream();
		// A 9-byte FLV header followed by a zero first previous-tag size.
		flv.write(new byte[] { 'F', 'L', 'V', 1, 1, 0, 0, 0, 9, 0, 0, 0, 0 });
		// Ten tags at 0, 500, ..., 4500 ms. Each tag is 11 header bytes plus a 2-byte body, hence
		// a previous-tag size of 13, and t fits in the two low timestamp bytes.
		for (int t = 0; t < 5000; t += 500) {
			// a video tag: type, size, time, stream id, a keyframe, then the previous tag size
			flv.write(new byte[] { 9, 0, 0, 2, 0, (byte) (t >> 8), (byte) t, 0, 0, 0, 0, 0x12, 0, 0, 0, 0, 13 });
		}
		Files.write(new File(_nginx.dir, "clip.flv").toPath(), flv.toByteArray());
		StreamSink sb = new StreamSink();
		NetStream b = stream("vod", sb);
		assertTrue(b.play("clip.flv"));
		assertNotNull(sb.await("NetStream.Play.Start"));
		// 2.0 s lies within the clip's 0 to 4500 ms.
		assertTrue(b.seek(2.0));
		assertNotNull(sb.await("NetStream.Seek.Notify"));
	}

	@Test
	public void closeUnpublishes() throws Exception {
		StreamSink sb = new StreamSink();
		NetStream a = publisher("s5", new StreamSink());
		player("s5", sb);
		// nginx counts a stream as live from its first frame on.
		a.sendMessage(0, 9, new byte[] { 0x12, 0 });
		assertNotNull(sb.media());
		// Closing A makes nginx tell players the stream is unpublished. Afterwards every call on A
		// returns false and both times read 0.
		a.close();
		assertNotNull(sb.await("NetStream.Play.UnpublishNotify"));
		assertFalse(a.publish("s5", "live"));
		assertFalse(a.send("x", new Object[0]));
		assertFalse(a.play("s5"));
		assertFalse(a.pause(true));
		assertEquals(0, a.getTime(), 0);
		assertEquals(0, a.getBufferTime(), 0);
	}

	@Test
	public void reservedDataNamesSkipTheSinks() throws Exception {
		StreamSink sb = new StreamSink();
		NetStream b = stream("live", sb);
		// This sink has methods named play and onStatus that would add markers to got if dispatch
		// ever called them.
		b.registerSink(new Object() {
			public void play(Object o) {
				sb.got.add("play");
			}

			public void onStatus(Object o) {
				sb.got.add("onStatus");
			}
		});
		Map<String, Object> meta = Collections.singletonMap("width", 320.0);
		for (String name : new String[] { "play", "onStatus", "onMetaData" }) {
			TCJavaSerializer js = new TCJavaSerializer(0);
			js.PutVar(name, false);
			js.PutVar(meta, false);
			// Type 18 data messages named play, onStatus and onMetaData go straight to the
			// dispatcher, without the network.
			b._md.dispatch(b._nc._rtmpTransport, new TCMessage(18, 0, Arrays.copyOf(js.GetBuf(), js.GetPos())));
		}
		// Only the onMetaData map lands in got, so the reserved names play and onStatus never
		// reached the sinks.
		assertEquals(List.of(meta), new ArrayList<Object>(sb.got));
	}

	@Test
	public void wrongModeCallsFail() throws Exception {
		NetStream a = publisher("s6", new StreamSink());
		// A publishing stream rejects play, seek and pause; a stream that neither publishes nor
		// plays rejects send and seek.
		assertFalse(a.play("s6"));
		assertFalse(a.seek(1.0));
		assertFalse(a.pause(true));
		NetStream b = stream("live", new StreamSink());
		assertFalse(b.send("x", new Object[0]));
		assertFalse(b.seek(1.0));
	}
}
