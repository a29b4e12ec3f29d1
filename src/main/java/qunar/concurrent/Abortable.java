/*
 * Callback told whether a task finished normally or was aborted.
 */
package qunar.concurrent;

public interface Abortable {
	/**
	 * 当任务被正常开启执行或abort后的调用。
	 */
	public void done(boolean done);

}
