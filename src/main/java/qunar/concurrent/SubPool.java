/*
 * A per-name task queue that feeds the shared pool. execute adds tasks to a bounded queue and
 * drops the oldest ones when the queue stays full. changeState keeps this sub-pool's entry in the
 * pool's prepared map in line with its queue size, actives and rank. When the shared pool runs it
 * as a Runnable, run takes tasks from the queue, updates the timing rank and counters, then frees
 * its active slot and recomputes its state. resizeQueue swaps in a new queue and moves pending
 * tasks across.
 */
package qunar.concurrent;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ConcurrentSkipListMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import com.google.common.util.concurrent.Uninterruptibles;

/**
 * 子线程任务队列
 */
class SubPool implements SubThreadPool, Runnable {
	private static final Logger log = LoggerFactory.getLogger(SubPool.class);

	final String name;
	final SharedThreadPool pool;
	volatile int minThreads;
	volatile int maxThreads;
	volatile int blockWait;
	volatile int avgTime = 0;
	volatile long lastRan = 0;
	volatile long rank = 0;

	volatile ArrayBlockingQueue<Runnable> workQueue;

	private final AtomicLong recived = new AtomicLong();
	private final AtomicLong discarded = new AtomicLong();
	private final AtomicLong processed = new AtomicLong();
	private final AtomicLong failed = new AtomicLong();

	private final int id;

	SubPool(String name, SharedThreadPool pool, int id) {
		this.name = name;
		this.pool = pool;
		this.id = id;
		this.workQueue = new ArrayBlockingQueue<Runnable>(pool.defaultQueueSize);
		this.minThreads = pool.defaultMinThreads;
		this.maxThreads = pool.defaultMaxThreads;
		this.blockWait = pool.defaultBlockWait;
	}

	/**
	 * 执行任务
	 */
	@Override
	public void execute(Runnable runner) {
		this.recived.incrementAndGet();
		final ArrayBlockingQueue<Runnable> workQueue = this.workQueue;
		// On a full queue the shared pool is woken first, so workers can drain the queue during
		// the timed wait.
		if (!workQueue.offer(runner)) {
			pool.relaunch();
			boolean offered = false;
			if (this.blockWait > 0) {
				try {
					offered = workQueue.offer(runner, blockWait, TimeUnit.MILLISECONDS);
				} catch (InterruptedException e) {
					// The interrupt flag is restored before wrapping, and the task is not queued.
					Thread.currentThread().interrupt();
					throw new RuntimeException(e);
				}
				if (!offered) {
					log.warn("线程池阻塞了 " + this.blockWait + "ms 之后仍然无法进入处理队列; actives: " + actives + "; path :" + this);
				}
			}

			// 队列已满时丢弃最旧的任务, 腾出位置
			for (int i = 0; !offered && i < 100; i++) {
				if (workQueue.offer(runner)) {
					break;
				}
				workQueue.poll();
				long c = this.discarded.incrementAndGet();
				if (c < 100 || c % 100 == 0) {
					log.error("已经丢弃任务 " + c + " 个,因为队列已满!! queue: " + this.workQueue.size() + ";actives: " + actives + ";  path :" + this);
				}
			}
		}
		// If resizeQueue replaced the queue while the task was being offered to the old one, this
		// moves the task to the current queue.
		moveToCurrent(workQueue);// resized meanwhile
		this.changeState();
		this.pool.relaunch();
	}

	/**
	 * Runs of this sub-pool counted by launch and not yet finished; the count includes the thread
	 * that is calling runTask.
	 */
	final AtomicInteger actives = new AtomicInteger();

	/**
	 * 活动线程与最小线程的距离, 值为负时无须排队
	 */
	int distanceOfMinThreads() {
		// For example, with minThreads 2, actives 0 gives -1 and actives 3 gives 1; every sub-pool
		// below its minimum shares -1.
		int i = actives.get() - minThreads;
		if (i < 0) {
			i = -1;
		}
		return i;
	}

	boolean shouldRun() {
		return workQueue.size() > 0 && actives.get() < maxThreads;
	}

	boolean active = false;

	/**
	 * 计算自己的状态, 并更新在待执行队列中的位置
	 * 
	 * @return 是否应该运行
	 */
	synchronized boolean changeState() {
		int distance = distanceOfMinThreads();
		boolean run = shouldRun();
		ConcurrentSkipListMap<StateKey, SubPool> prepared = this.pool.prepared;
		if (run) {
			if (active) {
				// Skip-list keys are placed by comparison on insert, so a changed key is removed
				// and reinserted rather than altered; active records whether key is now in
				// prepared.
				if (distance != this.key.threadState || rank != this.key.time) {
					prepared.remove(key);
					this.key = new StateKey(this.id, this.distanceOfMinThreads(), rank);
					prepared.put(this.key, this);
				}
			} else {
				this.key = new StateKey(this.id, this.distanceOfMinThreads(), rank);
				prepared.put(this.key, this);
			}
			this.active = true;
			return true;
		} else {
			if (this.active) {
				this.active = false;
				prepared.remove(key);
			}
			this.active = false;
			return false;
		}
	}

	private final void runTask() {
		Runnable runner = null;
		// At or below minThreads the thread keeps draining the queue; above it, the thread runs
		// one task and returns to the shared pool for other sub-pools.
		if (actives.get() <= minThreads) {
			while ((runner = workQueue.poll()) != null) {
				runOnce(runner);
			}
		} else {
			runner = workQueue.poll();
			if (runner == null) {
				return;
			} else {
				runOnce(runner);
				return;
			}
		}
	}

	private final void runOnce(Runnable runner) {
		long start = lastRan = System.currentTimeMillis();
		try {
			runner.run();
			this.processed.incrementAndGet();
		} catch (Throwable t) {
			this.failed.incrementAndGet();
			log.warn("线程运行错误, path: " + this.name, t);
		}
		// Each new duration halves the gap to the average: avgTime 40 and a 10 ms run give 25.
		// rank is start time plus average, so sub-pools that ran long ago or run fast sort
		// earlier.
		this.avgTime = ((int) (System.currentTimeMillis() - start) + this.avgTime) / 2;
		this.rank = this.lastRan + this.avgTime;
	}

	@Override
	public final void run() {
		try {
			// After stop, each run returns at once and its tasks stay queued.
			if (!pool.running) {
				return;
			}
			runTask();
		} finally {
			// Frees the slot counted in launch; changeState puts the sub-pool back in prepared if
			// work remains.
			actives.decrementAndGet();
			changeState();
		}
	}

	/**
	 * The key this sub-pool is stored under in prepared while active is true.
	 */
	private volatile StateKey key;

	@Override
	public String toString() {
		return pool.poolName + "-" + name;
	}
	
	@Override
	public String getName() {
		return name;
	}

	@Override
	public int getBlockWait() {
		return blockWait;
	}

	@Override
	public void setBlockWait(int blockWait) {
		this.blockWait = blockWait;
	}

	@Override
	public int getMinThreads() {
		return minThreads;
	}

	@Override
	public void setMinThreads(int min) {
		this.minThreads = min;
	}

	@Override
	public int getMaxThreads() {
		return maxThreads;
	}

	@Override
	public void setMaxThreads(int maxThreads) {
		this.maxThreads = maxThreads;
	}

	@Override
	public void resizeQueue(int size) {
		// The current contents move to the new queue, and so do those offered to the old one
		// meanwhile. A size below the number queued throws IllegalArgumentException.
		final ArrayBlockingQueue<Runnable> old = workQueue;
		if (old.size() > size)
			throw new IllegalArgumentException();
		final ArrayBlockingQueue<Runnable> resized = new ArrayBlockingQueue<Runnable>(size);
		// The size check above leaves room for every task present at that point; tasks added later
		// are moved by moveToCurrent.
		old.drainTo(resized, size);
		// Published before the move, so an offer that races the swap lands either in the old
		// queue, which is drained below, or in the new one.
		workQueue = resized;
		moveToCurrent(old);
		changeState();
		pool.relaunch();
	}

	/**
	 * Moves the tasks left in a replaced queue to the current one, waiting for room when it is
	 * full.
	 */
	private void moveToCurrent(ArrayBlockingQueue<Runnable> from) {
		// Loops until the source is the current queue, following any further replacement made
		// during the move.
		for (ArrayBlockingQueue<Runnable> to; from != (to = workQueue); from = to) {
			for (Runnable task; (task = from.poll()) != null;) {
				// When the target is full, the pool is woken so workers can free room; the put
				// then blocks, ignoring interrupts, until it succeeds.
				if (!to.offer(task)) {
					changeState();
					pool.relaunch();
					Uninterruptibles.putUninterruptibly(to, task);
				}
			}
		}
	}

	@Override
	public int getActiveCount() {
		return actives.get();
	}

	@Override
	public int getQueued() {
		return this.workQueue.size();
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
	public long getRecived() {
		return recived.get();
	}
}
