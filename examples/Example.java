/*
 * Runs six small tasks across two named channels of one SharedExecutor, prints each channel's
 * received and processed counters, and shuts the executor down. It then wraps a SingleResultFuture
 * that is never set in a TransformFuture with a 100 ms timeout, so the read ends in an
 * ExecutionException.
 */
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutionException;

import com.google.common.base.Function;

import qunar.concurrent.PooledExecutor;
import qunar.concurrent.SharedExecutor;
import qunar.concurrent.future.ResultFuture;
import qunar.concurrent.future.TransformFuture;
import qunar.concurrent.future.internal.SingleResultFuture;

/**
 * Runs a few tasks on two channels of one SharedExecutor, then reads a future that times out.
 */
public class Example {
    public static void main(String[] args) throws Exception {
        SharedExecutor executor = new SharedExecutor("example");
        // Six counts: two channel names times three tasks each, so await() returns only once every
        // task body has run.
        final CountDownLatch done = new CountDownLatch(6);
        for (String name : new String[] { "orders", "mails" }) {
            PooledExecutor channel = executor.getExecutor(name);
            for (int i = 0; i < 3; i++) {
                channel.execute(new Runnable() {
                    @Override
                    public void run() {
                        done.countDown();
                    }
                });
            }
        }
        done.await();
        for (String name : executor.names()) {
            PooledExecutor channel = executor.getIfExists(name);
            System.out.println(name + ": received " + channel.getReceived() + ", processed " + channel.getProcessed());
        }
        executor.shutdown();

        // Nothing ever calls set() on source, so the only way text completes is its 100 ms
        // timeout.
        SingleResultFuture<Integer> source = new SingleResultFuture<Integer>();
        ResultFuture<String> text = TransformFuture.create(source, new Function<Integer, String>() {
            @Override
            public String apply(Integer value) {
                return "value " + value;
            }
        }).setTimeout(100);
        try {
            System.out.println(text.get());
        } catch (ExecutionException e) {
            // The tests for these futures expect the cause here to be a TimeoutException.
            System.out.println("no value in time: " + e.getCause());
        }
    }
}
