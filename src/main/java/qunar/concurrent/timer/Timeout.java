package qunar.concurrent.timer;

/**
 * Handle of a task scheduled on a Timer.
 */
public interface Timeout {
    /**
     * Stops the task if it has not run yet; returns false if it could not be cancelled.
     */
    boolean cancel();
}
