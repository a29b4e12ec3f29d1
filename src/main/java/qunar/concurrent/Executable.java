package qunar.concurrent;

import java.util.concurrent.Executor;

/**
 * Executor provider.
 */
public interface Executable {
    
	/**
	 * Gets executor for the task.
	 */
    Executor getExecutor();
    
}
