package qunar.concurrent;

import java.util.concurrent.Semaphore;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Owns one daemon thread that sleeps until woken. Each wakeup() is answered by its own runTask()
 * on that thread; wake-ups that come while runTask() runs are counted, not merged.
 */
public abstract class SleepyTask {
	private static final Logger log = LoggerFactory.getLogger(SleepyTask.class);

	private final Semaphore wakeups = new Semaphore(0);

	public SleepyTask() {
		Thread t = new Thread(new Runnable() {
			@Override
			public void run() {
				for (;;) {
					wakeups.acquireUninterruptibly();
					try {
						runTask();
					} catch (Throwable e) {
						log.error("SleepyTask error", e);
					}
				}
			}
		}, "SleepyTask-" + getClass().getName());
		t.setDaemon(true);
		t.start();
	}

	public abstract void runTask();

	void wakeup() {
		wakeups.release();
	}

}
