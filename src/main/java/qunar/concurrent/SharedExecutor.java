/*
 * Shares one ThreadPoolExecutor among named QueueWorker channels that getExecutor creates on
 * demand. cleanUp keeps a channel in the prepared set while it has queued work and spare thread
 * quota. relaunch wakes the controller task, whose launch pass hands prepared workers to the pool,
 * choosing by rank when the pool is close to full. allThreads counts workers handed to the pool;
 * each worker lowers it when its thread leaves. Workers call back into reject, cleanUp and
 * relaunch, and read threadName and threadPool.
 */
package qunar.concurrent;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 使用SynchronousQueue的特性和自定义的QueueWorker一起实现的共享线程池。 其中具有比ThreadPoolExecutor更好和更自由的控制方式，提供阻塞，放弃，阻塞一段时间再放弃的
 * 能够控制空闲时间的超时或保持的方式来释放线程。也提供最多最小任务数的控制来预防频繁的线程释放或偶然性的繁忙。
 */
public class SharedExecutor {
    private final static Logger log = LoggerFactory.getLogger(SharedExecutor.class);

    private final ConcurrentMap<String, QueueWorker> mapping = new ConcurrentHashMap<String, QueueWorker>();
    /**
     * Workers that had queued tasks and room for another thread at their last cleanUp.
     */
    private final Set<QueueWorker> prepared = Collections.newSetFromMap(new ConcurrentHashMap<QueueWorker, Boolean>());
    /**
     * Mirrors the size of prepared, adjusted only when add or remove actually changed the set,
     * giving launch a cheap count.
     */
    private final AtomicInteger preparedSize = new AtomicInteger();

    final String threadName;
    final ThreadPoolExecutor threadPool;

    private int defaultMinThreads = 1;
    private int defaultMaxThreads = 4;
    private int defaultQueueSize = 1000;
    private int defaultBlockWait = 0;
    private RejectedExecutionHandler defaultRejectedExecutionHandler;
    /**
     * 75% of the maximum pool size, at least 1: max 100 gives 75, max 1 gives 1.
     */
    private final int threshold;

    /**
     * Workers handed out by launch whose run has not yet finished.
     */
    final AtomicInteger allThreads = new AtomicInteger();

    public SharedExecutor(String threadName) {
        // Defaults: a 1000-task queue per channel, 10 core and 100 maximum pool threads, and a
        // DiscardPolicy that drops rejected tasks silently.
        this(threadName, 1000, 10, 100, new ThreadPoolExecutor.DiscardPolicy());
    }

    public SharedExecutor(String threadName, int defaultQueueSize, int corePoolSize, int maximumPoolSize) {
        this(threadName, defaultQueueSize, corePoolSize, maximumPoolSize, new ThreadPoolExecutor.DiscardPolicy());
    }

    public SharedExecutor(String threadName, int defaultQueueSize, int corePoolSize, int maximumPoolSize,
                          RejectedExecutionHandler rejectedExecutionHandler) {
        super();
        this.threadName = "SharedTP-" + threadName;
        this.defaultQueueSize = defaultQueueSize;
        // A SynchronousQueue holds nothing, so each worker goes straight to a thread; idle
        // non-core threads end after 60 seconds.
        this.threadPool = new ManagedThreadPool(corePoolSize, maximumPoolSize, 60, TimeUnit.SECONDS,
                new SynchronousQueue<Runnable>(), new NamedThreadFactory(this.threadName),
                new RejectedExecutionHandler() {
                    @Override
                    public void rejectedExecution(Runnable r, ThreadPoolExecutor executor) {
                        // When the pool is at its maximum with no idle thread, put blocks the
                        // thread running launch until a pool thread takes the worker; after
                        // shutdown the worker is dropped.
                        if (!executor.isShutdown()) {
                            try {
                                executor.getQueue().put(r);
                            } catch (InterruptedException e) {
                                throw new RuntimeException(e);
                            }
                        }
                    }
                });
        threshold = Math.max((int) (maximumPoolSize * 0.75), 1);
        this.defaultRejectedExecutionHandler = rejectedExecutionHandler;
    }

    void reject(Runnable r, RejectedExecutionHandler handler) {
        // Without a handler, a rejected or evicted task is dropped with no callback.
        if (handler == null)
            return;
        handler.rejectedExecution(r, threadPool);
    }

    public RejectedExecutionHandler getDefaultRejectedExecutionHandler() {
        return defaultRejectedExecutionHandler;
    }

    public void setDefaultRejectedExecutionHandler(RejectedExecutionHandler rejectedExecutionHandler) {
        this.defaultRejectedExecutionHandler = rejectedExecutionHandler;
    }

    public void shutdown() {
        // Channels still queue tasks, but workers handed to the pool afterwards are dropped by the
        // rejection handler above.
        threadPool.shutdown();
    }

    private final SleepyTask controller = new SleepyTask() {

        @Override
        public void runTask() {
            // launch runs on this controller task. relaunch() only calls wakeup() on it.
            SharedExecutor.this.launch();
        }

    };

    void relaunch() {
        controller.wakeup();
    }

    /**
     * Syncs the worker's membership in prepared with isRunnable, checking twice because producers
     * and pool threads change its state concurrently. It returns true when the first check found
     * the worker not runnable and the second did not readmit it; launch skips such workers.
     */
    boolean cleanUp(QueueWorker qw) {
        boolean removed = false;
        if (!qw.isRunnable()) {
            if (prepared.remove(qw))
                preparedSize.decrementAndGet();
            removed = true;
        }
        if (qw.isRunnable()) {
            if (prepared.add(qw))
                preparedSize.incrementAndGet();
            removed = false;
        }
        return removed;
    }

    private int getRemaining() {
        // Example with max 100 and threshold 75: 20 threads out leaves 80, which is kept; 40 out
        // leaves 60, which is cut to 1. So once more than a quarter of the pool is out, each round
        // starts a single top-ranked worker.
        int rem = threadPool.getMaximumPoolSize() - this.allThreads.get();
        // 这个数值是容许并发修改的,会有小的偏差,但为了避免统计的频繁过渡将会有这个阈值做缓冲,但过线程池的限制还是精确的
        if (rem > 0 && rem < threshold)
            rem = 1;
        return rem;
    }

    private void launch() {
        List<QueueWorker> list;
        // Each round re-reads the counts; cleanUp dropping non-runnable workers and preRun raising
        // active counts are what shrink prepared.
        while (preparedSize.get() > 0) {
            int remaining = getRemaining();
            if (remaining <= 0)
                break;
            // Enough room for every prepared channel: one thread each for those still runnable.
            if (preparedSize.get() < remaining) {
                list = new ArrayList<QueueWorker>(preparedSize.get());// maybe the size set changed
                for (QueueWorker qw : prepared) {
                    if (!cleanUp(qw)) {
                        list.add(qw);
                    }
                }
            } else {
                // Otherwise only the lowest rank is started; ties keep the first seen.
                int topRank = 0;
                QueueWorker top = null;
                for (QueueWorker qw : prepared) {
                    if (cleanUp(qw))
                        continue;
                    int rank = qw.rank();
                    if (top == null || rank < topRank) {
                        topRank = rank;
                        top = qw;
                    }
                }
                if (top == null) {
                    list = Collections.emptyList();
                } else {
                    list = Arrays.asList(top);
                }
            }
            for (QueueWorker qw : list) {
                // Both counters rise before execute, so the next round's isRunnable and
                // getRemaining already count this thread.
                qw.preRun();
                this.allThreads.incrementAndGet();
                threadPool.execute(qw);
            }
        }
    }

    public List<String> names() {
        // A copy, so channels created later do not change it.
        return new ArrayList<String>(this.mapping.keySet());
    }

    /**
     * 只取已分配的，否则就是null
     */
    public PooledExecutor getIfExists(String name) {
        return this.mapping.get(name);
    }

    public PooledExecutor getExecutor(String name) {
        PooledExecutor pe = this.mapping.get(name);
        if (pe != null)
            return pe;
        QueueWorker newTQ = new QueueWorker(this, name, defaultQueueSize);
        // If another thread registered the name first, its worker is returned and the one built
        // here is left unconfigured and unused.
        pe = this.mapping.putIfAbsent(name.intern(), newTQ);
        if (pe == null) {
            // The minimum goes first because setMaxThreads rejects a maximum below the current
            // minimum.
            newTQ.setMinThreads(this.defaultMinThreads);
            newTQ.setMaxThreads(this.defaultMaxThreads);
            newTQ.setBlockWaitMillis(this.defaultBlockWait);
            newTQ.setRejectedExecutionHandler(this.defaultRejectedExecutionHandler);
            taskOnCreated(newTQ);
            log.info("QueueWorker created {}", newTQ);
            return newTQ;
        } else
            return pe;
    }

    /**
     * Hook for subclasses, called once per newly registered channel after its defaults are set.
     */
    protected void taskOnCreated(PooledExecutor tq) {
    }

    public int getAllQueueSize() {
        // Reads each channel separately, so under load the total mixes slightly different moments.
        int size = 0;
        for (QueueWorker pool : this.mapping.values()) {
            size += pool.getQueueSize();
        }
        return size;
    }

    public long getAllDiscarded() {
        long size = 0;
        for (QueueWorker pool : this.mapping.values()) {
            size += pool.getDiscarded();
        }
        return size;
    }

    public long getAllProcessed() {
        long size = 0;
        for (QueueWorker pool : this.mapping.values()) {
            size += pool.getProcessed();
        }
        return size;
    }

    public long getAllFailed() {
        long size = 0;
        for (QueueWorker pool : this.mapping.values()) {
            size += pool.getFailed();
        }
        return size;
    }

    /**
     * 有待处理任务的通道数
     */
    public int getActiveChannels() {
        // Counts channels in prepared: those that had queued work and fewer than maxThreads active
        // at their last cleanUp.
        return this.prepared.size();
    }

    /** give the defaults to controll */

    public int getDefaultMinThreads() {
        return defaultMinThreads;
    }

    /**
     * Defaults apply only to channels that getExecutor creates afterwards.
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

    public int getDefaultQueueSize() {
        return defaultQueueSize;
    }

    public void setDefaultQueueSize(int defaultQueueSize) {
        this.defaultQueueSize = defaultQueueSize;
    }

    /** ThreadPool attributes */

    public int getCorePoolSize() {
        return this.threadPool.getCorePoolSize();
    }

    public void setCorePoolSize(int corePoolSize) {
        threadPool.setCorePoolSize(corePoolSize);
    }

    public int getMaximumPoolSize() {
        return this.threadPool.getMaximumPoolSize();
    }

    public void setMaximumPoolSize(int maximumPoolSize) {
        // getRemaining reads this maximum on every launch round, so changing it alters how many
        // workers are started.
        threadPool.setMaximumPoolSize(maximumPoolSize);
    }

    public long getKeepAliveTime(TimeUnit unit) {
        return this.threadPool.getKeepAliveTime(unit);
    }

    public void setKeepAliveTime(long time, TimeUnit unit) {
        threadPool.setKeepAliveTime(time, unit);
    }

    public int getActiveCount() {
        return threadPool.getActiveCount();
    }

}
