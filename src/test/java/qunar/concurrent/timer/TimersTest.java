/*
 * Tests the Timer contract. Through Timers.DEFAULT, a task runs no earlier than its delay,
 * receives the handle newTimeout returned, and a cancelled task never runs. A HashedWheelTimer's
 * stop() returns the handles of tasks that have not run.
 */
package qunar.concurrent.timer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.Collections;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;

public class TimersTest {

    private static class Recording implements TimerTask {
        final AtomicReference<Timeout> ranWith = new AtomicReference<Timeout>();
        final CountDownLatch ran = new CountDownLatch(1);

        @Override
        public void run(Timeout timeout) {
            ranWith.set(timeout);
            ran.countDown();
        }
    }

    @Test
    public void taskRunsAfterTheDelayUnlessCancelled() throws Exception {
        Recording task = new Recording();
        Recording cancelled = new Recording();
        long start = System.nanoTime();
        Timeout timeout = Timers.DEFAULT.newTimeout(task, 100, TimeUnit.MILLISECONDS);
        Timeout stopped = Timers.DEFAULT.newTimeout(cancelled, 100, TimeUnit.MILLISECONDS);
        assertTrue(stopped.cancel());
        assertTrue(task.ran.await(5, TimeUnit.SECONDS));
        // Elapsed time is measured from before scheduling, so it must be at least the 100 ms
        // delay.
        assertTrue(System.nanoTime() - start >= TimeUnit.MILLISECONDS.toNanos(100));
        assertSame(timeout, task.ranWith.get());
        // Waits another 100 ms so the cancelled task, due at the same moment, would have fired by
        // now if cancel() had failed.
        Thread.sleep(100);
        assertEquals(1, cancelled.ran.getCount());
    }

    @Test
    public void stopReturnsTheTasksNotRun() throws Exception {
        Timer timer = new HashedWheelTimer(10, TimeUnit.MILLISECONDS);
        Recording task = new Recording();
        // A one-hour delay means the task cannot run before stop(), which must return this same
        // handle.
        Timeout pending = timer.newTimeout(task, 1, TimeUnit.HOURS);
        assertEquals(Collections.singleton(pending), timer.stop());
        assertEquals(1, task.ran.getCount());
    }
}
