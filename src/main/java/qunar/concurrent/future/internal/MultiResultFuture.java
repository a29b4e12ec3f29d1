/*
 * Builds one result from several parts. Each setter from createSetter counts one pending part, and
 * each part is passed to onPart. The future completes once send has been called and the count is
 * back to zero. Any failure from a part or from onPart fails the whole future with a
 * ResultException holding the collected throwables; otherwise the future is set to currentValue.
 */
package qunar.concurrent.future.internal;

import java.util.LinkedList;
import java.util.concurrent.atomic.AtomicInteger;

import qunar.concurrent.future.ResultException;

public abstract class MultiResultFuture<T, P> extends SingleResultFuture<T> {

    private final AtomicInteger count = new AtomicInteger();
    private final LinkedList<Throwable> exceptions = new LinkedList<Throwable>();

    /**
     * Only moves forward: 0 until send, 1 while parts are pending, 2 once finish has completed the
     * future.
     */
    private volatile int status = 0;//0:inited, 1:send, 2:done

    public ResultSetter<P> createSetter() {
        count.incrementAndGet();
        return new InnerSetter();
    }

    private void receivePart(Throwable ex, P partValue) {
        try {
            this.onPart(ex, partValue);
        }
        catch (Throwable t) {
            // An exception thrown by onPart replaces the part's own exception, if any.
            ex = t;
        }

        if (ex != null) {
            synchronized (exceptions) {
                exceptions.add(ex);
            }
        }
        // Parts may arrive before send: with two setters, the second part brings the count to
        // zero, but finish waits for status 1, and send then finishes.
        if (count.decrementAndGet() == 0) {
            finish();
        }
    }

    /* mark as sent; finishes at once if no parts are pending */
    public void send() {
        if (this.status == 0) {
            this.status = 1;
            if (count.get() == 0) {
                this.finish();
            }
        }
    }

    /* finish all parts and make final result */
    private synchronized void finish() {
        // finish is reached both from send and from the last part, and the synchronized check lets
        // only one of them move the status to 2.
        if (this.status == 1 && count.get() == 0) {
            this.status = 2;
            if (!exceptions.isEmpty()) {
                this.setException(new ResultException("request found exceptions", exceptions));
            }
            else {
                try {
                    T result = this.currentValue();
                    this.set(result);
                }
                catch (Throwable t) {
                    this.setException(t);
                }
            }
        }
    }

    protected abstract void onPart(Throwable ex, P partValue);
    protected abstract T currentValue();

    @Override
    public T getSnapshot() {
        return this.currentValue();
    }

    private class InnerSetter implements ResultSetter<P> {

        private boolean state = false;

        @Override
        public boolean set(P value) {
            synchronized (this) {
                // Each setter accepts one outcome; later calls return false and leave the count
                // alone.
                if (state) { return false; }
                state = true;
            }
            MultiResultFuture.this.receivePart(null, value);
            return true;
        }

        @Override
        public synchronized boolean setException(Throwable ex) {
            synchronized (this) {
                if (state) { return false; }
                state = true;
            }
            MultiResultFuture.this.receivePart(ex == null ? new IllegalStateException("unknowable exception") : ex, null);
            return true;
        }

        @Override
        public boolean isSettable() {
            return !MultiResultFuture.this.isDone();
        }

    }
}
