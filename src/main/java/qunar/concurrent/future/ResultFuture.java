/*
 * Listenable future that adds a settable timeout and a non-blocking current-value read.
 */
package qunar.concurrent.future;

import com.google.common.util.concurrent.ListenableFuture;

public interface ResultFuture<T> extends ListenableFuture<T> {
    ResultFuture<T> setTimeout(long timeoutMillis);

    T getSnapshot();
}
