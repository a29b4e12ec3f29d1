/*
 * Callback a timer runs, receiving the Timeout that triggered it.
 */
package qunar.concurrent.timer;

public interface TimerTask {
    public void run(Timeout timeout) throws Exception;
}
