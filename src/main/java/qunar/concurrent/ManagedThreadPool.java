/*
 * A ThreadPoolExecutor subclass with no behaviour of its own: its constructor passes every
 * argument to ThreadPoolExecutor, so sizing, queueing, thread creation and rejection all follow
 * that class.
 */
package qunar.concurrent;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * The thread pool that SharedExecutor and SharedThreadPool lend to their channels.
 */
public class ManagedThreadPool extends ThreadPoolExecutor {

	public ManagedThreadPool(int corePoolSize, int maximumPoolSize, long keepAliveTime, TimeUnit unit,
			BlockingQueue<Runnable> workQueue, ThreadFactory threadFactory, RejectedExecutionHandler handler) {
		super(corePoolSize, maximumPoolSize, keepAliveTime, unit, workQueue, threadFactory, handler);
	}

}
