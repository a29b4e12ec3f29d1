/*
 * Runs tasks from many named sub-pools on one shared ThreadPoolExecutor. Callers get a SubPool per
 * name from getTaskQueue and submit tasks to it. Each sub-pool with queued work and spare capacity
 * sits in the prepared skip-list map, ordered by StateKey. Waking the controller makes it call
 * launch, which hands the first such sub-pool to the executor as a Runnable and counts it in
 * allActives. afterExecute lowers that count again and wakes the controller. Queued tasks only run
 * after start has been called, because SubPool.run returns at once while running is false.
 */
package qunar.concurrent;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentSkipListMap;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.ReentrantLock;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SharedThreadPool {
	private static final Logger log = LoggerFactory.getLogger(SharedThreadPool.class);

	/**
	 * 默认队列大小
	 */
	final int defaultQueueSize;

	/**
	 * 默认最小线程数
	 */
	volatile int defaultMinThreads = 1;

	/**
	 * 默认最大线程数
	 */
	volatile int defaultMaxThreads = 1;
	/**
	 * 提交任务时,如果用户队列大小已满, 则等待数毫秒, 如果仍不能提交的话, 则直接丢弃
	 */
	volatile int defaultBlockWait = 50;

	/**
	 * 名值
	 */
	final String poolName;

	/**
	 * 共用的线程池
	 */
	final ThreadPoolExecutor threadPool;

	/**
	 * 是否正在运行, 如果不是,则新的待执行的任务无法启动
	 */
	volatile boolean running = false;

	/**
	 * Serializes launch, so that one call's check of allActives against the maximum and its submit
	 * are not interleaved with another call's.
	 */
	private final ReentrantLock execLock = new ReentrantLock();

	/**
	 * 子任务队列名值对
	 */
	private final ConcurrentHashMap<String, SubPool> mapping = new ConcurrentHashMap<String, SubPool>();

	/**
	 * 待执行的任务队列
	 */
	final ConcurrentSkipListMap<StateKey, SubPool> prepared = new ConcurrentSkipListMap<StateKey, SubPool>();

	/**
	 * id生成器
	 */
	private final AtomicInteger subID = new AtomicInteger();

	/**
	 * 活动的线程任务数
	 */
	private final AtomicInteger allActives = new AtomicInteger();

	public SharedThreadPool(String poolName, int defaultQueueSize, int corePoolSize, int maximumPoolSize,
	        long keepAliveTimeSeconds) {
		this.poolName = "SharedTP-" + poolName;
		this.defaultQueueSize = defaultQueueSize;
		// The SynchronousQueue holds no tasks, so a submit needs a free thread or room to start
		// one; AbortPolicy throws RejectedExecutionException otherwise, and launch catches it.
		this.threadPool = new ManagedThreadPool(corePoolSize, maximumPoolSize, keepAliveTimeSeconds, TimeUnit.SECONDS,
		        new SynchronousQueue<Runnable>(), new NamedThreadFactory(this.poolName), new ThreadPoolExecutor.AbortPolicy()) {
			@Override
			protected void afterExecute(Runnable r, Throwable ex) {
				super.afterExecute(r, ex);
				// Each sub-pool run handed out by launch releases its slot here, and the
				// controller is woken so another waiting sub-pool can be launched.
				allActives.decrementAndGet();
				controller.wakeup();
			}
		};
	}

	public void start() {
		running = true;
	}

	public void stop() {
		if (running) {
			running = false;
			threadPool.shutdown();
		}
	}

	/**
	 * 控制器
	 */
	private final SleepyTask controller = new SleepyTask() {
		@Override
		public void runTask() {
			launch();
		}
	};

	/**
	 * 唤醒控制器
	 */
	void relaunch() {
		controller.wakeup();
	}

	/**
	 * 加载待处理的任务
	 */
	private void launch() {
		int maxSize = threadPool.getMaximumPoolSize();
		// 寻找比较轻松的任务
		Map.Entry<StateKey, SubPool> entry = this.prepared.firstEntry();
		if (entry == null) {
			return;
		}
		// Only the first entry is tried per call; StateKey puts sub-pools below their minimum
		// threads first, then those with the lowest rank.
		final SubPool sp = entry.getValue();

		final ReentrantLock mainLock = execLock;
		mainLock.lock();
		try {
			// 如果线程池在一定限制内
			if (this.allActives.get() < maxSize) {
				// The entry may be stale, since another thread may have drained its queue or
				// raised its actives to maxThreads after firstEntry.
				if (!sp.shouldRun()) {
					return;
				}
				try {
					// Counting the run before changeState lets the new state move the sub-pool
					// within prepared, or remove it once it reaches maxThreads.
					sp.actives.incrementAndGet();
					sp.changeState();
					if (this.threadPool.getPoolSize() < maxSize) {
						this.threadPool.execute(sp);
					} else {
						try {
							// With a SynchronousQueue this offer succeeds only if an idle pool
							// thread takes it within 1 ms; otherwise the count is rolled back and
							// the sub-pool stays in prepared.
							if (!this.threadPool.getQueue().offer(sp, 1, TimeUnit.MILLISECONDS)) {
								sp.actives.decrementAndGet();
								sp.changeState();
								return;
							}
						} catch (InterruptedException e) {
							sp.actives.decrementAndGet();
							sp.changeState();
							return;
						}
					}
					// Counted only after a successful hand-off, so rejected or untaken runs never
					// hold a slot.
					this.allActives.incrementAndGet();
				} catch (RejectedExecutionException e) {
					sp.actives.decrementAndGet();
					sp.changeState();
					log.error("意外, 外部控制的线程池计数器(" + this.threadPool.getActiveCount() + "/" + allActives.get()
					        + ")与线程池容量(" + maxSize + ")不一致! , " + this.poolName);
				}
			}
		} finally {
			mainLock.unlock();
		}
	}

	/**
	 * 根据路径获取任务队列(非精确order)
	 */
	public SubThreadPool getTaskQueue(String name) {
		SubPool tq = mapping.get(name);
		if (tq != null) {
			return tq;
		}
		// Interning gives every equal name one shared String instance; putIfAbsent settles
		// concurrent creation, and the losing SubPool is dropped even though it used up an id.
		name = name.intern();
		SubPool newTQ = new SubPool(name, this, subID.incrementAndGet());
		tq = mapping.putIfAbsent(name, newTQ);
		if (tq == null) {
			this.taskOnCreated(newTQ);
			return newTQ;
		}
		return tq;
	}

	/**
	 * Hook for subclasses, called once for the SubPool that won creation of each name; it does
	 * nothing here.
	 */
	protected void taskOnCreated(SubThreadPool tq) {

	}

	/**
	 * 总共等待执行的任务数量
	 */
	public int getAllQueueSize() {
		// Sums the queues one at a time while they change, so the total is not taken at a single
		// moment.
		int size = 0;
		for (SubPool pool : this.mapping.values()) {
			size += pool.workQueue.size();
		}
		return size;
	}

	public long getAllDiscarded() {
		long size = 0;
		for (SubPool pool : this.mapping.values()) {
			size += pool.getDiscarded();
		}
		return size;
	}

	public long getAllProcessed() {
		long size = 0;
		for (SubPool pool : this.mapping.values()) {
			size += pool.getProcessed();
		}
		return size;
	}

	public long getAllFailed() {
		long size = 0;
		for (SubPool pool : this.mapping.values()) {
			size += pool.getFailed();
		}
		return size;
	}

	/**
	 * 活动的任务队列的数量
	 */
	public int getActiveChannels() {
		// Counts the sub-pools now in prepared, that is, those with queued work and fewer actives
		// than their maxThreads.
		return prepared.size();
	}

	public int getDefaultMinThreads() {
		return defaultMinThreads;
	}

	/**
	 * A new default applies only to sub-pools created afterwards, because the SubPool constructor
	 * copies the defaults.
	 */
	public void setDefaultMinThreads(int defaultMinThreads) {
		this.defaultMinThreads = defaultMinThreads;
	}

	public int getDefaultMaxThreads() {
		return defaultMaxThreads;
	}

	public void setDefaultMaxThreads(int defaultMaxThreads) {
		this.defaultMaxThreads = defaultMaxThreads;
	}

	public int getDefaultBlockWait() {
		return defaultBlockWait;
	}

	public void setDefaultBlockWait(int defaultBlockWait) {
		this.defaultBlockWait = defaultBlockWait;
	}

	public int getActiveCount() {
		// Threads actually running tasks in the executor, which can briefly differ from
		// allActives.
		return threadPool.getActiveCount();
	}
}
