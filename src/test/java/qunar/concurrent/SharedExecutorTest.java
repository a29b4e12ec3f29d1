/*
 * Tests SharedExecutor channels that share one pool. A channel is one PooledExecutor per name. The
 * tests check channel reuse, per-channel and total counters, and the maxThreads limit. They also
 * check what a full queue does for each blockWaitMillis setting, pausing and resizing, and the
 * validation of thread limits. Blocking tasks wait on the release latch. The @After method opens
 * that latch before shutdown so no worker is left stuck.
 */
package qunar.concurrent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.IntConsumer;

import org.junit.After;
import org.junit.Test;

import com.google.common.util.concurrent.Uninterruptibles;

public class SharedExecutorTest {
	/**
	 * Synchronized because the rejection handler can be called from several submitting threads at
	 * once, as in resizeUnderLoad.
	 */
	private final List<Runnable> rejected = Collections.synchronizedList(new ArrayList<Runnable>());
	private final List<PooledExecutor> created = new ArrayList<PooledExecutor>();
	/**
	 * taskOnCreated is overridden to record each new channel in creation order, which the first
	 * test compares against.
	 */
	private final SharedExecutor executor = new SharedExecutor("test", 10, 2, 8, (r, pool) -> rejected.add(r)) {
		@Override
		protected void taskOnCreated(PooledExecutor tq) {
			created.add(tq);
		}
	};
	private final CountDownLatch release = new CountDownLatch(1);

	@After
	public void shutdown() {
		release.countDown();
		executor.shutdown();
	}

	/**
	 * Returned task signals that it has started, then holds its thread until release opens.
	 */
	private Runnable await(CountDownLatch started) {
		return () -> {
			started.countDown();
			Uninterruptibles.awaitUninterruptibly(release);
		};
	}

	/** A channel with one thread, busy with a blocked task and a full queue of one. */
	private PooledExecutor fullChannel(int blockWaitMillis) throws InterruptedException {
		PooledExecutor channel = executor.getExecutor("full");
		channel.resizeQueue(1);
		channel.setMinThreads(1);
		channel.setMaxThreads(1);
		channel.setBlockWaitMillis(blockWaitMillis);
		CountDownLatch started = new CountDownLatch(1);
		// Wait until the blocker has taken the only thread, so the next task goes to the queue
		// instead of starting.
		channel.execute(await(started));
		assertTrue(started.await(5, TimeUnit.SECONDS));
		channel.execute(() -> {
		});
		assertEquals(1, channel.getQueueSize());
		return channel;
	}

	@Test
	public void channelsShareThePoolAndCountTheirTasks() throws Exception {
		// Set before any channel exists; the check on a.getMaxThreads() shows new channels take
		// the default.
		executor.setDefaultMaxThreads(2);
		PooledExecutor a = executor.getExecutor("a");
		assertSame(a, executor.getExecutor("a"));
		assertNull(executor.getIfExists("b"));
		PooledExecutor b = executor.getExecutor("b");
		assertEquals(Arrays.asList(a, b), created);
		assertEquals(2, a.getMaxThreads());

		CountDownLatch started = new CountDownLatch(2);
		for (int i = 0; i < 3; i++) {
			a.execute(await(started));
		}
		assertTrue(started.await(5, TimeUnit.SECONDS));
		// Gives a third task time to start if the limit of 2 were not applied; it must instead
		// stay queued, giving a total queue size of 1.
		Thread.sleep(100);
		assertEquals("at most maxThreads at once", 2, a.getActiveCount());
		assertEquals(1, executor.getAllQueueSize());

		CountDownLatch done = new CountDownLatch(1);
		// A task that throws is counted in getAllFailed, and the next task on b still runs.
		b.execute(() -> {
			throw new IllegalStateException("fails");
		});
		b.execute(done::countDown);
		assertTrue("b runs while a is busy", done.await(5, TimeUnit.SECONDS));
		release.countDown();
		// Polls the shared counters, since nothing else reports when the released tasks have
		// finished.
		while (executor.getAllProcessed() < 4) {
			Thread.sleep(10);
		}
		assertEquals(3, a.getReceived());
		assertEquals(3, a.getProcessed());
		assertEquals(1, executor.getAllFailed());
		assertEquals(0, executor.getAllDiscarded());
		assertEquals(new HashSet<String>(Arrays.asList("a", "b")), new HashSet<String>(executor.names()));
	}

	@Test
	public void fullQueueWithMinusOneRejectsAtOnce() throws Exception {
		// -1: with the queue full, the new task goes straight to the handler, and nothing is
		// counted as discarded.
		PooledExecutor channel = fullChannel(-1);
		Runnable task = () -> {
		};
		channel.execute(task);
		assertEquals(Arrays.asList(task), rejected);
		assertEquals(0, channel.getDiscarded());
	}

	@Test
	public void fullQueueWithZeroBlocksUntilQueued() throws Exception {
		PooledExecutor channel = fullChannel(0);
		CountDownLatch ran = new CountDownLatch(1);
		Thread caller = new Thread(() -> channel.execute(ran::countDown));
		caller.start();
		// After 300 ms the caller is still inside execute(). It returns only after release frees
		// the thread and the queue has room.
		caller.join(300);
		assertTrue("caller waits for room", caller.isAlive());
		release.countDown();
		assertTrue(ran.await(5, TimeUnit.SECONDS));
		assertTrue(rejected.isEmpty());
	}

	@Test
	public void interruptedCallerHandsTheTaskToTheHandler() throws Exception {
		PooledExecutor channel = fullChannel(0);
		Runnable task = () -> {
		};
		// Interrupting before the blocking wait sends the task to the handler. The interrupt flag
		// must still be set afterwards.
		Thread.currentThread().interrupt();
		channel.execute(task);
		assertTrue("interrupt kept", Thread.interrupted());
		assertEquals(Arrays.asList(task), rejected);
	}

	@Test
	public void fullQueueWithPositiveWaitEvictsTheOldest() throws Exception {
		// A positive wait: after about 50 ms of a full queue, the oldest queued task is evicted to
		// the handler and counted as discarded, and the new task takes its place.
		PooledExecutor channel = fullChannel(50);
		CountDownLatch ran = new CountDownLatch(1);
		channel.execute(ran::countDown);
		assertEquals(1, rejected.size());
		assertEquals(1, channel.getDiscarded());
		assertEquals(1, executor.getAllDiscarded());
		release.countDown();
		assertTrue("the new task stays queued", ran.await(5, TimeUnit.SECONDS));
	}

	@Test
	public void pausedChannelKeepsItsTasksUntilRestart() throws Exception {
		PooledExecutor channel = executor.getExecutor("paused");
		channel.pause();
		CountDownLatch ran = new CountDownLatch(3);
		for (int i = 0; i < 3; i++) {
			channel.execute(ran::countDown);
		}
		Thread.sleep(100);
		assertEquals(0, channel.getProcessed());

		// Resizing works while paused. Growing to 10 keeps all 3 queued tasks. Shrinking to 2 is
		// refused and leaves the capacity at 10.
		channel.resizeQueue(10);
		assertEquals(3, channel.getQueueSize());
		try {
			channel.resizeQueue(2);
			fail("three tasks do not fit in two");
		} catch (IllegalArgumentException expected) {
		}
		assertEquals(10, channel.getQueueCapacity());

		channel.restart();
		assertTrue(ran.await(5, TimeUnit.SECONDS));
	}

	@Test
	public void resizingUnderLoadRunsEachTaskOnce() throws Exception {
		PooledExecutor channel = executor.getExecutor("resized");
		resizeUnderLoad(channel, channel::resizeQueue);
	}

	/** Two callers submit 200000 tasks while the queue grows; each task must run once. */
	static void resizeUnderLoad(Executor target, IntConsumer resizeQueue) throws Exception {
		AtomicInteger ran = new AtomicInteger();
		Runnable submit = () -> {
			for (int i = 0; i < 100000; i++) {
				target.execute(ran::incrementAndGet);
			}
		};
		Thread caller = new Thread(submit), other = new Thread(submit);
		caller.start();
		other.start();
		// Capacity grows by 1000, from 1000 up to 50000, only while the first caller is still
		// submitting, so there are at most 50 resizes.
		for (int capacity = 1000; caller.isAlive() && capacity <= 50000; capacity += 1000) {
			resizeQueue.accept(capacity);
		}
		caller.join();
		other.join();
		// Waits up to about 3 s (300 × 10 ms). The extra 50 ms lets any duplicate run push the
		// count past 200000 before the check.
		for (int i = 0; i < 300 && ran.get() < 200000; i++) {
			Thread.sleep(10);
		}
		Thread.sleep(50);
		assertEquals(200000, ran.get());
	}

	@Test
	public void badThreadLimitsAreRefused() {
		PooledExecutor channel = executor.getExecutor("limits");
		// With min 2, a max of 0 or 1 is refused, and so is a min of -1. The final check shows a
		// refused call leaves min unchanged.
		channel.setMinThreads(2);
		for (int max : new int[] { 0, 1 }) {
			try {
				channel.setMaxThreads(max);
				fail("max " + max);
			} catch (IllegalArgumentException expected) {
			}
		}
		try {
			channel.setMinThreads(-1);
			fail("min -1");
		} catch (IllegalArgumentException expected) {
		}
		assertEquals(2, channel.getMinThreads());
	}
}
