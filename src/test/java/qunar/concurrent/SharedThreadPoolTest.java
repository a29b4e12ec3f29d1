/*
 * Tests SharedThreadPool sub-queues obtained by name. Two tasks in "a" and one in "b" must run at
 * the same time on one pool. A full sub-queue with a short block wait drops its oldest task. An
 * interrupted caller gets a RuntimeException. Resizing a sub-queue under load must run each task
 * once.
 */
package qunar.concurrent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;

import com.google.common.util.concurrent.Uninterruptibles;

public class SharedThreadPoolTest {
	private final SharedThreadPool pool = new SharedThreadPool("test", 1, 3, 3, 60);
	private final CountDownLatch release = new CountDownLatch(1);

	@After
	public void stop() {
		release.countDown();
		pool.stop();
	}

	private Runnable await(CountDownLatch started) {
		return () -> {
			started.countDown();
			Uninterruptibles.awaitUninterruptibly(release);
		};
	}

	@Test
	public void subQueuesRunAtTheSameTimeOnOnePool() throws Exception {
		// The long block wait makes the resize test's submitters wait for room rather than evict
		// tasks, so ran can reach exactly 200000.
		pool.setDefaultBlockWait(5000);
		pool.start();
		SubThreadPool a = pool.getTaskQueue("a");
		// a needs two threads, because the latch of 3 opens only when both a tasks and b's task
		// run together.
		a.setMaxThreads(2);
		SubThreadPool b = pool.getTaskQueue("b");
		CountDownLatch started = new CountDownLatch(3);
		a.execute(await(started));
		a.execute(await(started));
		b.execute(await(started));
		assertTrue("two in a and one in b at once", started.await(5, TimeUnit.SECONDS));
		release.countDown();
		while (pool.getAllProcessed() < 3) {
			Thread.sleep(10);
		}
		assertEquals(2, a.getProcessed());
		assertEquals(0, pool.getAllQueueSize());
	}

	@Test
	public void fullSubQueueDropsItsOldestTask() throws Exception {
		pool.setDefaultBlockWait(20);
		pool.start();
		SubThreadPool a = pool.getTaskQueue("a");
		CountDownLatch started = new CountDownLatch(1);
		a.execute(await(started));
		assertTrue(started.await(5, TimeUnit.SECONDS));
		CountDownLatch oldest = new CountDownLatch(1);
		CountDownLatch newest = new CountDownLatch(1);
		a.execute(oldest::countDown);
		// An interrupted caller on a full sub-queue gets a RuntimeException, and the interrupt
		// flag stays set.
		Thread.currentThread().interrupt();
		try {
			a.execute(newest::countDown);
			fail("an interrupted caller is told");
		} catch (RuntimeException expected) {
			assertTrue("interrupt kept", Thread.interrupted());
		}
		// After the 20 ms wait the oldest queued task is evicted and counted as discarded, and
		// newest runs in its place. oldest keeps a count of 1 because it never ran.
		a.execute(newest::countDown);
		assertEquals(1, a.getDiscarded());
		assertEquals(1, pool.getAllDiscarded());
		release.countDown();
		assertTrue(newest.await(5, TimeUnit.SECONDS));
		assertEquals(1, oldest.getCount());
	}

	@Test
	public void resizingUnderLoadRunsEachTaskOnce() throws Exception {
		pool.setDefaultBlockWait(5000);
		pool.start();
		SubThreadPool a = pool.getTaskQueue("a");
		SharedExecutorTest.resizeUnderLoad(a, a::resizeQueue);
	}
}
