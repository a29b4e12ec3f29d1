/*
 * Future completed by a single set or setException, with an optional timer that fails it with
 * TimeoutException if it is still pending when the delay elapses. Completing the future cancels
 * the pending timer, and the timer's run checks isDone, so a late tick does nothing.
 */
package qunar.concurrent.future.internal;

import com.google.common.base.Preconditions;
import com.google.common.util.concurrent.AbstractFuture;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import qunar.concurrent.future.ResultFuture;
import qunar.concurrent.timer.Timeout;
import qunar.concurrent.timer.TimerTask;
import qunar.concurrent.timer.Timers;

public class SingleResultFuture<T> extends AbstractFuture<T> implements ResultFuture<T>, ResultSetter<T>, TimerTask {
    private Timeout timeout;

    @Override
    public ResultFuture<T> setTimeout(long timeoutMillis) {
        // Each call replaces any earlier timer, so the delay counts from the latest call.
        Preconditions.checkArgument(timeoutMillis > 0, "timeoutMillis must > 0");
        if (!this.isDone()) {
            resetTimeout(timeoutMillis);
        }
        //避免并发导致resetTimeout设置的抛弃
        if (this.isDone()) {
            resetTimeout(0);
        }
        return this;
    }

    @Override
    public T getSnapshot() {
        try {
            // Null while pending; also null, after printing the stack trace, when the future
            // failed or was cancelled.
            return this.isDone() ? this.get() : null;
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    private synchronized void resetTimeout(long timeoutMillis) {
        if (timeout != null) {
            timeout.cancel();
            timeout = null;
        }
        // A value of 0 only cancels the current timer.
        if (timeoutMillis > 0) {
            timeout = Timers.DEFAULT.newTimeout(this, timeoutMillis, TimeUnit.MILLISECONDS);
        }
    }

    @Override
    public void run(Timeout timeout) throws Exception {
        if (!this.isDone()) {
            this.setException(new TimeoutException());
        }
    }

    @Override
    public boolean set(T value) {
        resetTimeout(0);
        return super.set(value);
    }

    @Override
    public boolean setException(Throwable throwable) {
        resetTimeout(0);
        return super.setException(throwable);
    }

    @Override
    public boolean isSettable() {
        return !this.isDone();
    }
}
