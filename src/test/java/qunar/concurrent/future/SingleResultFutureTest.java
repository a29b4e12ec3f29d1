/*
 * Tests SingleResultFuture. set() completes it and beats a later timeout. An unset future fails
 * with a TimeoutException after its delay, and later sets are refused. setTimeout returns the same
 * future and rejects a non-positive delay.
 */
package qunar.concurrent.future;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeoutException;

import org.junit.Test;

import qunar.concurrent.future.internal.SingleResultFuture;

public class SingleResultFutureTest {

    @Test
    public void setCompletesTheFutureAndCancelsItsTimeout() throws Exception {
        SingleResultFuture<String> future = new SingleResultFuture<String>();
        assertSame(future, future.setTimeout(100));
        assertNull(future.getSnapshot());
        assertTrue(future.set("value"));
        // Sleeps past the 100 ms timeout to show it does not replace the value already set.
        Thread.sleep(250);
        assertEquals("value", future.get());
        assertEquals("value", future.getSnapshot());
    }

    @Test
    public void unsetFutureTimesOut() throws Exception {
        SingleResultFuture<String> future = new SingleResultFuture<String>();
        future.setTimeout(50);
        try {
            future.get();
            fail();
        } catch (ExecutionException e) {
            assertTrue(e.getCause() instanceof TimeoutException);
        }
        // Once the timeout has completed the future, set() returns false.
        assertTrue(!future.set("late"));
    }

    @Test(expected = IllegalArgumentException.class)
    public void timeoutMustBePositive() {
        new SingleResultFuture<String>().setTimeout(0);
    }
}
