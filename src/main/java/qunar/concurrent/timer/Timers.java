/*
 * Holds shared static timers; DEFAULT refers to the same instance as timer50, a HashedWheelTimer
 * constructed with 50 milliseconds.
 */
package qunar.concurrent.timer;

import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Timers {

    private static final Logger log = LoggerFactory.getLogger(Timers.class);

    public static final Timer timer50 = new HashedWheelTimer(50, TimeUnit.MILLISECONDS);

    /**
     * recommended for most uses
     */
    public static final Timer DEFAULT = timer50;
}
