/*
 * Tests TransformFuture. Reads apply the function to the source's value, for example 7 becomes
 * "#7". setTimeout returns the same object. A timeout set on the transform fails the read with a
 * TimeoutException and also completes the source.
 */
package qunar.concurrent.future;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeoutException;

import org.junit.Test;

import com.google.common.base.Function;

import qunar.concurrent.future.internal.SingleResultFuture;

public class TransformFutureTest {
    private static final Function<Integer, String> TEXT = value -> "#" + value;

    @Test
    public void readsApplyTheFunctionToTheSource() throws Exception {
        SingleResultFuture<Integer> source = new SingleResultFuture<Integer>();
        TransformFuture<Integer, String> future = TransformFuture.create(source, TEXT);
        ResultFuture<String> timed = future.setTimeout(5000);
        // setTimeout returns this same instance, so it can be chained as in the example program.
        assertSame(future, timed);
        source.set(7);
        String value = timed.get();
        assertEquals("#7", value);
        assertEquals("#7", future.getSnapshot());
    }

    @Test
    public void timeoutReachesTheSource() throws Exception {
        SingleResultFuture<Integer> source = new SingleResultFuture<Integer>();
        ResultFuture<String> future = TransformFuture.create(source, TEXT).setTimeout(50);
        try {
            future.get();
            fail();
        } catch (ExecutionException e) {
            assertTrue(e.getCause() instanceof TimeoutException);
        }
        // The source was never set, yet it is done. So the timeout given to the transform was
        // applied to the source.
        assertTrue(source.isDone());
    }
}
