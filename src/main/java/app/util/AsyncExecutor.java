/*
 * Runs fire-and-forget tasks on one shared, lazily created thread pool, and also makes named
 * single-thread executors and offers a sleep helper. execute passes each task to getExecutor,
 * which builds the pool at most once. Every thread these methods create is a NamedThread, which
 * catches and logs any throwable the task throws.
 */
package app.util;

import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

public class AsyncExecutor {
	private static volatile ExecutorService executor = null;

	public static void execute(Runnable runnable) {
		getExecutor().execute(runnable);
	}

	public static Executor getExecutor() {
		// Double-checked locking on the volatile field ensures only one pool is ever built, and
		// later calls skip the lock.
		if (executor == null) {
			synchronized (AsyncExecutor.class) {
				if (executor == null) {
					// There are zero core threads and a SynchronousQueue, so each task goes to an
					// idle thread or a new one. Thread count is unbounded, and idle threads exit
					// after 60 seconds.
					executor = new ThreadPoolExecutor(0, Integer.MAX_VALUE,
							60L, TimeUnit.SECONDS, new SynchronousQueue<>(), r -> new NamedThread(r));
				}
			}
		}
		return executor;
	}

	private static Thread newThread(String threadName, Runnable target) {
		return new NamedThread(target, threadName);
	}

	public static ExecutorService newSingleThreadExecutor(String threadName) {
		return Executors.newSingleThreadExecutor((r) ->
				newThread(threadName, r)
		);
	}

	public static void sleepQuietly(long millis) {
		try {
			Thread.sleep(millis);
		} catch (Throwable e) {
			DebugLog.logThrowable(e);
		}
	}

	private static class NamedThread extends Thread {
		/**
		 * The counter is shared by all pool threads, so names run "Async #1", "Async #2" and so on
		 * in creation order.
		 */
		private static final AtomicInteger threadCounter = new AtomicInteger(1);
		NamedThread(Runnable runnable) {
			super(runnable, "Async #" + threadCounter.getAndIncrement());
		}
		NamedThread(Runnable runnable, String name) {
			super(runnable, name);
		}

		@Override
		public void run() {
			try {
				super.run();
			} catch (Throwable t) {
				DebugLog.logThrowable(t);
			}
		}
	}
}
