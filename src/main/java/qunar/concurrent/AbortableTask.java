package qunar.concurrent;

import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;

public class AbortableTask<T> extends FutureTask<T> implements Nameable{
	private final Abortable task;
	public AbortableTask(Runnable runner, Abortable abort){
		super(runner, null);
		this.task = abort;
	}
	
	public AbortableTask(Callable<T> runner, Abortable abort){
		super(runner);
		this.task = abort;
	}

	/**
	 * Either normal or aborted.
	 */
	@Override
	protected void done() {
		this.task.done(!this.isCancelled());
	}

	@Override
	public String getName() {
		String cName;
		// Uses the callback's own name if it has one, otherwise its class name.
		if(this.task instanceof Nameable){
			cName = ((Nameable)task).getName();
		}else{
			cName = task.getClass().getName();
		}
		return cName;
	}
	
}
