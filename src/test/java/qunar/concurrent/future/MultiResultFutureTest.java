/*
 * Tests MultiResultFuture through Sum, which adds up the parts that succeed. The future completes
 * only after send() and after every setter has delivered. Each setter takes one value. A failed
 * part fails the whole future with a ResultException that holds every part's exception, in the
 * order they were set.
 */
package qunar.concurrent.future;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.concurrent.ExecutionException;

import org.junit.Test;

import qunar.concurrent.future.internal.MultiResultFuture;
import qunar.concurrent.future.internal.ResultSetter;

public class MultiResultFutureTest {

    private static class Sum extends MultiResultFuture<Integer, Integer> {
        private int sum;

        @Override
        protected synchronized void onPart(Throwable ex, Integer partValue) {
            if (partValue != null) {
                sum += partValue;
            }
        }

        @Override
        protected synchronized Integer currentValue() {
            return sum;
        }
    }

    @Test
    public void doneOnceSentAndEveryPartDelivered() throws Exception {
        Sum future = new Sum();
        ResultSetter<Integer> first = future.createSetter();
        ResultSetter<Integer> second = future.createSetter();
        first.set(1);
        // A second set on the same setter returns false and is ignored, so the sum stays 1 + 2 =
        // 3.
        assertFalse(first.set(10));
        second.set(2);
        // Every setter has delivered, but the future stays incomplete until send(); getSnapshot()
        // still shows the running total.
        assertFalse("not done before send()", future.isDone());
        assertEquals(Integer.valueOf(3), future.getSnapshot());
        future.send();
        assertEquals(Integer.valueOf(3), future.get());
    }

    @Test
    public void failedPartFailsTheWholeWithEveryException() throws Exception {
        Sum future = new Sum();
        ResultSetter<Integer> ok = future.createSetter();
        ResultSetter<Integer> bad = future.createSetter();
        ResultSetter<Integer> worse = future.createSetter();
        future.send();
        ok.set(1);
        Exception one = new IllegalStateException("one");
        Exception two = new IllegalStateException("two");
        bad.setException(one);
        // One failure does not complete the future while worse is still pending.
        assertFalse(future.isDone());
        worse.setException(two);
        try {
            future.get();
            fail();
        } catch (ExecutionException e) {
            assertTrue(e.getCause() instanceof ResultException);
            assertArrayEquals(new Throwable[] { one, two }, e.getCause().getSuppressed());
        }
    }
}
