/*
 * Handler whose dispatch logs any Throwable instead of letting it leave the looper, plus static
 * helpers. A shared main-thread handler is created lazily; getDefaultHandler returns the handler
 * set by setDefaultHandler, falling back to it.
 */
package app.util;

import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;

public class SafeHandler extends Handler {
	private static volatile Handler defaultHandler = null;
	private static volatile Handler mainHandler = null;

	public SafeHandler(Looper looper) {
		super(looper);
	}

	@Override
	public void dispatchMessage(Message msg) {
		try {
			super.dispatchMessage(msg);
		} catch (Throwable e) {
			DebugLog.logThrowable(e);
		}
	}

	public static Handler getDefaultHandler() {
		if (defaultHandler != null) return defaultHandler;
		return getMainHandler();
	}

	public static Handler getMainHandler() {
		// Double-checked locking; volatile makes the built handler visible to other threads.
		if (mainHandler == null) {
			synchronized (SafeHandler.class) {
				if (mainHandler == null) mainHandler = new SafeHandler(Looper.getMainLooper());
			}
		}
		return mainHandler;
	}

	@SuppressWarnings("deprecation")
	public static boolean isCurrentThread(Handler handler) {
		int sdk = Build.VERSION.SDK_INT;
		Looper looper = handler.getLooper();
		return (sdk >= Build.VERSION_CODES.M) ? looper.isCurrentThread() : (looper.getThread() == Thread.currentThread());
	}

	public static Handler newLooperHandler() {
		Looper looper = Looper.myLooper();
		// Threads without a looper, and the main thread, get the shared main handler instead of a
		// new one.
		return ((looper == null) || (looper == Looper.getMainLooper())) ? getMainHandler() : new SafeHandler(looper);
	}

	public static Handler newThreadHandler(String name) {
		HandlerThread thread = new HandlerThread(name);
		thread.start();
		return new SafeHandler(thread.getLooper());
	}

	public static void postOrRun(Handler handler, Runnable runnable) {
		if (SafeHandler.isCurrentThread(handler)) {
			runnable.run();
		} else {
			handler.post(runnable);
		}
	}

	public static void setDefaultHandler(Handler handler) {
		defaultHandler = handler;
	}
}
