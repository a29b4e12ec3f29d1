/*
 * Adapts netty's HashedWheelTimer to this package's Timer and Timeout interfaces. Each task is
 * wrapped in a WheelTimeout, which is both the netty task and the handle given back to the caller.
 * The task therefore receives that same handle when it runs, and stop() can map netty's unrun
 * timeouts back to these handles.
 */
package qunar.concurrent.timer;

import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import io.netty.util.concurrent.DefaultThreadFactory;

/**
 * A Timer that hands its work to netty's wheel timer, which runs on a daemon thread.
 */
public class HashedWheelTimer implements Timer {
    private final io.netty.util.HashedWheelTimer wheel;

    public HashedWheelTimer(long tickDuration, TimeUnit unit) {
        // true makes the wheel's worker a daemon thread; tickDuration sets how finely delays are
        // rounded on the wheel.
        wheel = new io.netty.util.HashedWheelTimer(new DefaultThreadFactory("HashedWheelTimer", true), tickDuration, unit);
    }

    @Override
    public Timeout newTimeout(TimerTask task, long delay, TimeUnit unit) {
        WheelTimeout timeout = new WheelTimeout(task);
        // The handle keeps netty's Timeout in scheduled, because cancel() needs it.
        timeout.scheduled = wheel.newTimeout(timeout, delay, unit);
        return timeout;
    }

    @Override
    public Set<Timeout> stop() {
        Set<Timeout> pending = new HashSet<Timeout>();
        for (io.netty.util.Timeout t : wheel.stop()) {
            // The cast holds because newTimeout only ever gives this wheel WheelTimeout instances
            // as tasks.
            pending.add((WheelTimeout) t.task());
        }
        return pending;
    }

    private static final class WheelTimeout implements Timeout, io.netty.util.TimerTask {
        private final TimerTask task;
        private volatile io.netty.util.Timeout scheduled;

        WheelTimeout(TimerTask task) {
            this.task = task;
        }

        @Override
        public void run(io.netty.util.Timeout timeout) throws Exception {
            task.run(this);
        }

        @Override
        public boolean cancel() {
            return scheduled.cancel();
        }
    }
}
