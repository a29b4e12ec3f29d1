/*
 * A named channel that queues tasks in a bounded ArrayBlockingQueue and runs them on threads
 * borrowed from the owning SharedExecutor's pool. execute enqueues according to the block-wait
 * policy, then calls cleanUp and relaunch so the controller can hand this worker, as a Runnable,
 * to a pool thread; launch calls preRun before each hand-off. Each borrowed thread loops in run
 * until the queue empties or the thread count leaves its bounds, then releases itself and wakes
 * the controller again. resizeQueue can swap the queue field, so producers and moveToCurrent
 * re-read it.
 */
package qunar.concurrent;

import java.sql.Timestamp;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import com.google.common.util.concurrent.Uninterruptibles;

final class QueueWorker implements PooledExecutor, Runnable {
	private final static Logger log = LoggerFactory.getLogger(QueueWorker.class);
	/**
	 * Rank penalty per active thread once a channel is at or above minThreads, e.g. 2 actives add
	 * 2,000,000 to the time term.
	 */
	private final static int PASS = 1000000;

	private final SharedExecutor depot;
	private final String name;
	private final String threadName;
	/**
	 * Volatile because resizeQueue replaces it while producers and pool threads are reading it.
	 */
	private volatile ArrayBlockingQueue<Runnable> queue;
	/**
	 * Threads assigned to this channel, counted from preRun, before the pool thread starts, until
	 * run's finally block.
	 */
	private final AtomicInteger actives = new AtomicInteger();
	private final AtomicLong received = new AtomicLong();
	private final AtomicLong discarded = new AtomicLong();
	private final AtomicLong processed = new AtomicLong();
	private final AtomicLong failed = new AtomicLong();
	/**
	 * Starts a minute in the past so a new channel ranks as long idle: left = 0 - 60000 + 0 =
	 * -60000.
	 */
	private volatile long lastStart = System.currentTimeMillis() - 60000;
	/**
	 * Running average in ms where each new sample weighs half, e.g. an average of 100 followed by
	 * a 300 ms task gives 200.
	 */
	private volatile int avgProcessTime = 0;
	private volatile int minThreads = 2;
	private volatile int maxThreads = 4;
	/**
	 * -1 rejects at once when full; a positive value waits that long and then evicts older tasks;
	 * any other value keeps waiting in 1000 ms rounds.
	 */
	private volatile int blockWaitMillis = 0;
	private volatile RejectedExecutionHandler rejectedExecutionHandler;
	private volatile int queueCapacity;
	private volatile boolean suspend = false;

	QueueWorker(SharedExecutor depot, String name, int queueCapacity) {
		this.depot = depot;
		this.name = name;
		this.threadName = depot.threadName + '-' + name;
		this.queue = new ArrayBlockingQueue<Runnable>(queueCapacity);
		this.queueCapacity = queueCapacity;
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	public int getQueueCapacity() {
		return queueCapacity;
	}

	@Override
	public void setRejectedExecutionHandler(RejectedExecutionHandler rejectedExecutionHandler) {
		this.rejectedExecutionHandler = rejectedExecutionHandler;
	}

	/**
	 * 正常可执行的
	 */
	boolean isRunnable() {
		return !suspend && queue.size() != 0 && actives.get() < maxThreads;
	}

	/**
	 * 选中后执行之前的数量递增
	 */
	void preRun() {
		actives.incrementAndGet();
	}

	@Override
	public void run() {
		try {
			// The name shows how many threads this channel had active when this one started.
			Thread.currentThread().setName(threadName + ':' + actives.get());
			for (;;) {
				if (suspend) {
					break;
				}
				// Can hold after maxThreads is lowered below the current count; the extra thread
				// leaves without taking a task.
				if (actives.get() > maxThreads) {
					log.warn("subpool <{}> 执行队列超出最大限制, actives/max : {}/{}",
							threadName, actives, maxThreads);
					break;
				}
				Runnable runner = queue.poll();
				if (runner == null) {
					break;
				}
				final long start = lastStart = System.currentTimeMillis();
				try {
					runner.run();
					processed.incrementAndGet();
				} catch (Exception e) {
					failed.incrementAndGet();
					log.warn("subpool {} error", threadName, e);
				}
				final int elapse = (int) (System.currentTimeMillis() - start);
				avgProcessTime = (avgProcessTime == 0) ? elapse : (elapse + avgProcessTime) / 2;
				// Whichever thread finishes a task while more than minThreads are active exits, so
				// the count drifts back down to minThreads.
				if (actives.get() > minThreads) {
					break;
				}
			}
		} finally {
			// Order matters: actives drops before cleanUp so isRunnable can readmit this channel,
			// and allThreads drops before relaunch so launch sees the freed pool slot.
			Thread.currentThread().setName(threadName + ":FREE");
			actives.decrementAndGet();
			depot.cleanUp(this);// 立即清除自己的状态防止controller判断延迟
			depot.allThreads.decrementAndGet();
			depot.relaunch();
		}
	}

	@Override
	public void execute(Runnable command) {
		received.incrementAndGet();
		// The local copy keeps every offer on one queue even if resizeQueue swaps the field;
		// moveToCurrent below carries anything left behind.
		final ArrayBlockingQueue<Runnable> queue = this.queue;
		if (!queue.offer(command)) {// full
			if (blockWaitMillis == -1) {
				log.warn("subpool <{}> 因队列满丢弃当前任务; actives/queueSize: {}/{}",
						threadName, actives, queue.size());
				depot.reject(command, rejectedExecutionHandler);
			} else {
				try {
					// Example with blockWaitMillis 200: one 200 ms wait, then up to 100 oldest
					// tasks are evicted to the handler, one per failed offer, until the new task
					// fits.
					final boolean allowCancel = blockWaitMillis > 0;
					final int waits = allowCancel ? blockWaitMillis : 1000;
					boolean queued;
					while (!(queued = queue.offer(command, waits, TimeUnit.MILLISECONDS))) {// full
						log.warn("subpool <{}> 在阻塞{}ms之后仍然无法进入队列; actives/queueSize: {}/{}",
								threadName, waits, actives, queue.size());
						if (allowCancel) {
							// 在这期间不太可能被占用的
							for (int i = 0; i < 100 && !(queued = queue.offer(command)); i++) {
								// Evicted tasks go to the rejection handler; discarded counts only
								// these evictions, not the immediate rejects of the -1 policy.
								depot.reject(queue.poll(), rejectedExecutionHandler);
								long c = discarded.incrementAndGet();
								log.error("subpool<{}> 因队列阻塞, 已经丢弃任务{}个; actives/queueSize: {}/{} ; avgTime(ms):{}",
										threadName, c, actives, queue.size(), avgProcessTime);
							}
							// A positive limit gets only one timed wait, whatever the eviction
							// result.
							break;
						}
					}
					// Still not queued after 100 evictions: the new task itself is rejected.
					if (!queued) {
						depot.reject(command, rejectedExecutionHandler);
					}
				} catch (InterruptedException e) {
					log.info("subpool <{}> interrupted.", threadName);
					Thread.currentThread().interrupt();
					depot.reject(command, rejectedExecutionHandler);
				}
			}
		}
		moveToCurrent(queue);// resized meanwhile
		// cleanUp and relaunch then let the controller start a thread if this channel is now
		// runnable.
		depot.cleanUp(this);
		depot.relaunch();
	}

	int rank() {
		return rank(this.lastStart, this.avgProcessTime, actives.get(), minThreads, maxThreads);
	}

	private int rank(long lastStart, int avgProcessTime, int count, int minThreads, int maxThreads) {
		if (suspend || count >= maxThreads) {
			return Integer.MAX_VALUE;
		}
		// left is average task time minus time since the last start, so long-idle channels rank
		// lower. Example: 3 active, min 2, 5000 ms idle, avg 100 gives 3,000,000 - 4,900 =
		// 2,995,100; with 1 active it is -4,900.
		int left = 0 - (int) (System.currentTimeMillis() - lastStart) + avgProcessTime;
		return count < minThreads ? left : PASS * count + left;
	}

	@Override
	public void pause() {
		// Only stops threads from taking further tasks; execute still accepts and queues work.
		this.suspend = true;
	}

	@Override
	public void restart() {
		this.suspend = false;
		depot.cleanUp(this);
		depot.relaunch();
	}

	@Override
	public String toString() {
		return threadName + "(ca " + (queue.size() + queue.remainingCapacity()) +
				", qs " + queue.size() +
				", ac " + actives +
				", ct " + processed +
				", avg " + avgProcessTime + ','
				+ new Timestamp(lastStart)
				+ ')';
	}

	@Override
	public void setBlockWaitMillis(int blockWaitMillis) {
		this.blockWaitMillis = blockWaitMillis;
	}

	@Override
	public int getBlockWaitMillis() {
		return blockWaitMillis;
	}

	@Override
	public int getMinThreads() {
		return minThreads;
	}

	@Override
	public void setMinThreads(int min) {
		if (min < 0)
			throw new IllegalArgumentException();
		minThreads = min;
	}

	@Override
	public int getMaxThreads() {
		return maxThreads;
	}

	@Override
	public void setMaxThreads(int maxThreads) {
		// Rejects 0 or a maximum below the current minimum, so callers change minThreads first.
		if (maxThreads <= 0 || maxThreads < minThreads)
			throw new IllegalArgumentException();
		this.maxThreads = maxThreads;
	}

	@Override
	public void resizeQueue(int capacity) {
		if (this.queueCapacity == capacity)
			return;
		// Pending tasks move to the new queue, and so do those offered to the old one meanwhile.
		// More pending than the new capacity throws IllegalArgumentException.
		final ArrayBlockingQueue<Runnable> old = queue;
		if (old.size() > capacity)
			throw new IllegalArgumentException();
		final ArrayBlockingQueue<Runnable> resized = new ArrayBlockingQueue<Runnable>(capacity);
		// Tasks offered to the old queue after the size check stay there until moveToCurrent
		// carries them over.
		old.drainTo(resized, capacity);
		queue = resized;
		this.queueCapacity = capacity;
		moveToCurrent(old);
		depot.cleanUp(this);
		depot.relaunch();
	}

	/**
	 * Moves the tasks left in a replaced queue to the current one, waiting for room when it is
	 * full.
	 */
	private void moveToCurrent(ArrayBlockingQueue<Runnable> from) {
		// Repeats if the queue is swapped again during the move, each round draining the previous
		// queue into the newest.
		for (ArrayBlockingQueue<Runnable> to; from != (to = queue); from = to) {
			for (Runnable task; (task = from.poll()) != null;) {
				if (!to.offer(task)) {
					// On a full target, wake the controller so a thread starts draining it, then
					// block until room appears, ignoring interrupts.
					depot.cleanUp(this);
					depot.relaunch();
					Uninterruptibles.putUninterruptibly(to, task);
				}
			}
		}
	}

	@Override
	public int getQueueSize() {
		return queue.size();
	}

	@Override
	public int getActiveCount() {
		return actives.get();
	}

	@Override
	public long getDiscarded() {
		return discarded.get();
	}

	@Override
	public long getProcessed() {
		return processed.get();
	}

	@Override
	public long getFailed() {
		return failed.get();
	}

	@Override
	public long getReceived() {
		return received.get();
	}

}
