/*
 * Exposes the time at which some work finished executing.
 */
package qunar.concurrent;

public interface TimeCounter {

	/**
	 * 执行完毕的时间
	 */
	long getFinishTime();
}
