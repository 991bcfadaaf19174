/*
 * Fixtures shared by the client tests. A JUnit class rule writes an nginx-rtmp config into a temp
 * folder, starts nginx on a free loopback port and waits until that port accepts connections. A
 * status sink is registered on client objects and collects their onStatus calls in a queue. Its
 * await method drains that queue, looking for one status code.
 */
package com.lanvadex.fcs;

import com.lanvadex.fcs.common.StatusInfo;

import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.rules.ExternalResource;

/**
 * Starts nginx with the RTMP module on a free loopback port, with an application "live" (live,
 * meta copy, publish notices) and an application "vod" that plays the files of a folder; and a
 * sink that queues the statuses it gets.
 */
public class TestServers {
	/**
	 * A class rule: nginx runs while the test class runs.
	 */
	public static class Nginx extends ExternalResource {
		public int port;
		public File dir;
		Process _proc;

		protected void before() throws Exception {
			dir = Files.createTempDirectory("nginx").toFile();
			// Port 0 lets the system pick a free port, which the config then tells nginx to listen
			// on.
			port = freePort();
			// ping 2s with ping_timeout 1s makes nginx drop a silent peer quickly. The debug error
			// log is read back by the buffer-time test, and the vod application plays files that
			// tests write into dir.
			String conf = "load_module /usr/lib/nginx/modules/ngx_rtmp_module.so;\n"
					+ "daemon off; master_process off; pid " + dir + "/nginx.pid;\n"
					+ "error_log " + dir + "/error.log debug;\n"
					+ "events { worker_connections 64; }\n"
					+ "rtmp { server { listen 127.0.0.1:" + port + "; chunk_size 4096; ping 2s; ping_timeout 1s;\n"
					+ "  application live { live on; meta copy; publish_notify on; }\n"
					+ "  application vod { play " + dir + "; } } }\n";
			File f = new File(dir, "nginx.conf");
			Files.writeString(f.toPath(), conf);
			// Falls back to an nginx found on the PATH.
			String bin = new File("/usr/sbin/nginx").exists() ? "/usr/sbin/nginx" : "nginx";
			_proc = new ProcessBuilder(bin, "-p", dir + "/", "-c", f.getPath(), "-e", dir + "/error.log")
					.redirectErrorStream(true).redirectOutput(new File(dir, "out.log")).start();
			// Polls up to 100 times at 50 ms intervals, so nginx gets about 5 s to start before
			// before() throws.
			awaitPort(port);
		}

		public String url(String app) {
			return "rtmp://localhost:" + port + "/" + app;
		}

		protected void after() {
			_proc.destroy();
		}
	}

	public static int freePort() throws IOException {
		// Binding port 0 makes the system assign a port; closing the socket leaves nothing
		// listening there.
		try (ServerSocket ss = new ServerSocket(0)) {
			return ss.getLocalPort();
		}
	}

	static void awaitPort(int port) throws Exception {
		for (int i = 0; i < 100; i++) {
			try (Socket s = new Socket("127.0.0.1", port)) {
				return;
			} catch (IOException x) {
				Thread.sleep(50);
			}
		}
		throw new IOException("nothing listens on " + port);
	}

	/**
	 * A sink whose onStatus queues the statuses it gets.
	 */
	public static class StatusSink {
		public final LinkedBlockingQueue<StatusInfo> statuses = new LinkedBlockingQueue<StatusInfo>();

		public void onStatus(StatusInfo info) {
			statuses.add(info);
		}

		/**
		 * Waits up to 5 s for a status with that code, skipping others; null when none came.
		 */
		public StatusInfo await(String code) throws InterruptedException {
			long end = System.currentTimeMillis() + 5000;
			StatusInfo s;
			// The timeout shrinks toward the deadline. A status with another code is taken off the
			// queue and lost, so callers must await codes in the order they arrive.
			while ((s = statuses.poll(end - System.currentTimeMillis(), TimeUnit.MILLISECONDS)) != null) {
				if (code.equals(s.getCode()))
					return s;
			}
			return null;
		}
	}
}
