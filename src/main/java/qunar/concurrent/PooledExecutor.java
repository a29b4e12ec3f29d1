/*
 * Executor contract for one named channel of a shared pool: thread bounds, the block-wait policy
 * for a full queue, queue resizing, pause and restart, and task counters. QueueWorker implements
 * it.
 */
package qunar.concurrent;

import java.util.concurrent.Executor;
import java.util.concurrent.RejectedExecutionHandler;

public interface PooledExecutor extends Executor {

	int getBlockWaitMillis();

	void setBlockWaitMillis(int blockWaitMillis);

	int getMinThreads();

	void setMinThreads(int min);

	int getMaxThreads();

	void setMaxThreads(int max);

	void resizeQueue(int capacity);

	void pause();

	void restart();

	int getQueueSize();

	int getActiveCount();

	long getDiscarded();

	long getProcessed();

	long getFailed();

	long getReceived();

	String getName();

	int getQueueCapacity();

	void setRejectedExecutionHandler(RejectedExecutionHandler handler);

}
