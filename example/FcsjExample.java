/*
 * Runs one client session against the RTMP server whose URL is the first argument: it connects,
 * calls echo, joins a remote shared object and sets one slot, then closes everything. Each step
 * waits up to five seconds on a latch or semaphore that a callback releases, and after a timeout
 * it carries on anyway.
 */
import com.lanvadex.fcs.client.NetConnection;
import com.lanvadex.fcs.client.SharedObject;
import com.lanvadex.fcs.common.Message;
import com.lanvadex.fcs.common.OnMessageHandler;
import com.lanvadex.fcs.common.OnResultHandler;
import com.lanvadex.fcs.common.StatusInfo;
import com.lanvadex.fcs.common.SyncInfo;
import com.lanvadex.fcs.util.ThreadPool;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

/**
 * Connects to the RTMP server at the URL given as argument, calls its echo method, keeps a shared
 * object in sync, then closes everything and ends.
 */
public class FcsjExample {
	public static void main(String[] args) throws Exception {
		// Throws ArrayIndexOutOfBoundsException when the program is started without an argument.
		String url = args[0];
		CountDownLatch connected = new CountDownLatch(1), echoed = new CountDownLatch(1);
		Semaphore synced = new Semaphore(0);

		NetConnection nc = new NetConnection();
		// The sink is a plain object, and the dispatcher finds its public onStatus by name through
		// reflection.
		nc.registerSink(new Object() {
			public void onStatus(StatusInfo info) {
				System.out.println("status: " + info);
				if ("NetConnection.Connect.Success".equals(info.getCode()))
					connected.countDown();
			}
		});
		nc.connect(url);
		if (!connected.await(5, TimeUnit.SECONDS))
			System.out.println("not connected");

		// Both callbacks count down, so the wait below ends on a reply or on an error, whichever
		// comes first.
		nc.call("echo", new OnResultHandler() {
			public void onResult(Object[] results) {
				System.out.println("echo: " + Arrays.asList(results));
				echoed.countDown();
			}

			public void onStatus(StatusInfo info) {
				System.out.println("echo failed: " + info);
				echoed.countDown();
			}
		}, "hello", 42.0);
		echoed.await(5, TimeUnit.SECONDS);

		SharedObject so = SharedObject.getRemote("example", url, null);
		// Each onSync releases one permit, and each tryAcquire below takes one. When a wait times
		// out, tryAcquire returns false, which is ignored, so the run goes on.
		so.registerSink(new SyncPrinter(synced));
		so.connect(nc);
		// The first onSync reports the use of the object; the change follows it.
		synced.tryAcquire(5, TimeUnit.SECONDS);
		so.setProperty("greeting", "hi");
		synced.tryAcquire(5, TimeUnit.SECONDS);

		so.close();
		nc.close();
		ThreadPool.shutdownAll();
	}

	/**
	 * Prints what each onSync reports.
	 */
	public static class SyncPrinter implements OnMessageHandler {
		final Semaphore _synced;

		SyncPrinter(Semaphore synced) {
			_synced = synced;
		}

		public void onSync(List<Object> list) {
			StringBuilder sb = new StringBuilder("sync:");
			for (Object o : list)
				sb.append(" ").append(((SyncInfo) o).getCode()).append(" ").append(((SyncInfo) o).getName());
			System.out.println(sb);
			_synced.release();
		}

		/**
		 * Returning false leaves every message unhandled, so each one also reaches
		 * onUnhandledMessage, which drops it.
		 */
		public boolean onMessage(Message m) {
			return false;
		}

		public void onUnhandledMessage(Message m) {
		}
	}
}
