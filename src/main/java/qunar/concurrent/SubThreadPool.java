/*
 * A named Executor backed by the shared pool. Its thread bounds, full-queue wait and queue
 * capacity can be tuned, and its received, processed, failed, discarded, queued and active counts
 * can be read.
 */
package qunar.concurrent;

import java.util.concurrent.Executor;

/**
 * 子线程池
 */
public interface SubThreadPool extends Executor{
	public int getBlockWait();
	public void setBlockWait(int blockWait);
	public int getMinThreads();
	public void setMinThreads(int minThreads);
	public int getMaxThreads();
	public void setMaxThreads(int maxThreads);
	public int getActiveCount();
	public long getRecived();
	public long getProcessed();
	public long getFailed();
	public long getDiscarded();
	public int getQueued();
	public void resizeQueue(int size);
	public String getName();
}
