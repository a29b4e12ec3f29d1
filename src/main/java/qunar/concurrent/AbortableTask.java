/*
 * A FutureTask that reports its completion to an Abortable callback. The callback gets done(true)
 * when the task finished, normally or by throwing, and done(false) when it was cancelled. Its name
 * comes from the callback.
 */
package qunar.concurrent;

import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;

public class AbortableTask<T> extends FutureTask<T> implements Nameable{
	private final Abortable callback;
	public AbortableTask(Runnable runner, Abortable abort){
		super(runner, null);
		this.callback = abort;
	}
	
	public AbortableTask(Callable<T> runner, Abortable abort){
		super(runner);
		this.callback = abort;
	}

	/**
	 * Either normal or aborted.
	 */
	@Override
	protected void done() {
		this.callback.done(!this.isCancelled());
	}

	@Override
	public String getName() {
		String cName;
		if(this.callback instanceof Nameable){
			cName = ((Nameable)callback).getName();
		}else{
			cName = callback.getClass().getName();
		}
		return cName;
	}
	
}
