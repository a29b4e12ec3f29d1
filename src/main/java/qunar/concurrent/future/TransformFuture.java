/*
 * Presents a source ResultFuture as a future of another type by passing each non-null source value
 * through a function at read time. Completion, listeners, cancellation and timeouts all go to the
 * source, so this wrapper keeps no state of its own. The function runs again on every get or
 * getSnapshot call and its result is not cached.
 */
package qunar.concurrent.future;

import com.google.common.base.Function;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

public class TransformFuture<S, T> implements ResultFuture<T> {
    private final ResultFuture<S> future;
    private final Function<S, T> function;

    public TransformFuture(ResultFuture<S> future, Function<S, T> function) {
        this.future = future;
        this.function = function;
    }

    public static <S, T> TransformFuture<S, T> create(ResultFuture<S> future, Function<S, T> function) {
        return new TransformFuture<S, T>(future, function);
    }

    @Override
    public ResultFuture<T> setTimeout(long timeoutMillis) {
        // The timeout is set on the source, and the wrapper is returned so calls can chain.
        future.setTimeout(timeoutMillis);
        return this;
    }

    @Override
    public T getSnapshot() {
        S src = future.getSnapshot();
        // A null source value skips the function and stays null, so the function never receives
        // null.
        if (src == null) {
            return null;
        }
        else {
            return function.apply(src);
        }
    }

    @Override
    public void addListener(final Runnable listener, Executor executor) {
        future.addListener(listener, executor);
    }

    @Override
    public boolean cancel(boolean mayInterruptIfRunning) {
        return future.cancel(mayInterruptIfRunning);
    }

    @Override
    public boolean isCancelled() {
        return future.isCancelled();
    }

    @Override
    public boolean isDone() {
        return future.isDone();
    }

    @Override
    public T get() throws InterruptedException, ExecutionException {
        S src = future.get();
        // Exceptions from the source get pass through unchanged, and an exception thrown by the
        // function reaches the caller of get.
        if (src == null) {
            return null;
        }
        else {
            return function.apply(src);
        }
    }

    @Override
    public T get(long timeout, TimeUnit unit) throws InterruptedException, ExecutionException, TimeoutException {
        S src = future.get(timeout, unit);
        if (src == null) {
            return null;
        }
        else {
            return function.apply(src);
        }
    }
}
