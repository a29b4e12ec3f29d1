/*
 * Checks that SingleRunner skips a run that overlaps one already in progress. It reports RUNNING
 * while busy, returns to PENDING afterwards, records a last-run time, and runs again once free.
 */
package qunar.concurrent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;

import com.google.common.util.concurrent.Uninterruptibles;

public class SingleRunnerTest {

	@Test
	public void overlappingRunIsSkipped() throws Exception {
		CountDownLatch started = new CountDownLatch(1);
		CountDownLatch release = new CountDownLatch(1);
		AtomicInteger runs = new AtomicInteger();
		SingleRunner runner = SingleRunner.create(() -> {
			runs.incrementAndGet();
			started.countDown();
			Uninterruptibles.awaitUninterruptibly(release);
		});
		// Before any run, getLastTime() is 0; after a finished run it is positive.
		assertEquals(0, runner.getLastTime());
		Thread first = new Thread(runner);
		first.start();
		assertTrue(started.await(5, TimeUnit.SECONDS));
		assertEquals(SingleRunner.State.RUNNING, runner.getState());
		// Called on the test thread while the first run is blocked. It returns without calling the
		// task, so runs stays at 1.
		runner.run();
		assertEquals(1, runs.get());
		release.countDown();
		first.join(5000);
		assertEquals(SingleRunner.State.PENDING, runner.getState());
		assertTrue(runner.getLastTime() > 0);
		runner.run();
		assertEquals(2, runs.get());
	}
}
