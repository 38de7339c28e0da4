package draroVio;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;

/**
 * The one thread that runs every session's work in order: received messages, timers and
 * deliveries.
 */
public final class ThreadManager {

	static final ThreadFactory daemonThreads = new ThreadFactory() {
		@Override
		public Thread newThread(Runnable r) {
			Thread thread = new Thread(r, "draroVio");
			thread.setDaemon(true);
			return thread;
		}
	};

	public static final ScheduledExecutorService executor = Executors.newSingleThreadScheduledExecutor(daemonThreads);

	private ThreadManager() {
	}
}
