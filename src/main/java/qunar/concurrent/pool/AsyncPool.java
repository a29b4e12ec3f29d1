/*
 * Pool that hands out objects asynchronously through a listenable future.
 */
package qunar.concurrent.pool;

import com.google.common.util.concurrent.ListenableFuture;

public interface AsyncPool<E> {
    ListenableFuture<E> borrow();
}
