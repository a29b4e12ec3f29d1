package qunar.concurrent;

/**
 * Gives a task a readable name, as AbortableTask reports for its callback.
 */
public interface Nameable {
	/**
	 * Gets name of the task.
	 */
	String getName();
	
}
