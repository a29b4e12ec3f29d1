/*
 * Runs a task body at most once at a time per instance: a run call that finds a previous run still
 * in progress is skipped with a warning instead of waiting. A compare-and-set on state guards
 * entry, and the finally block returns it to PENDING. create adapts any Runnable, naming it by
 * that Runnable's toString.
 */
package qunar.concurrent;

import java.util.concurrent.atomic.AtomicReference;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class SingleRunner implements Runnable {
    private static final Logger log=LoggerFactory.getLogger(SingleRunner.class);
    public static enum State{
        PENDING,RUNNING
    }
    private final AtomicReference<State> state= new AtomicReference<State>(State.PENDING);
    /**
     * Start of the latest run; 0 before the first.
     */
    private volatile long startTime;

    protected abstract void runSingle();

    public static SingleRunner create(Runnable runner){
        return new SingleRunner() {
            @Override
            protected void runSingle() {
                runner.run();
            }
            @Override
            public String getName() {
                return runner.toString();
            }
        };
    }

    public State getState(){
        return state.get();
    }

    public long getLastTime(){
        return startTime;
    }
    public String getName() {
        return toString();
    }

    public final void run() {
        if (state.compareAndSet(State.PENDING, State.RUNNING)) {
            startTime=System.currentTimeMillis();
            try {
                runSingle();
                log.debug("StrictTask["+getName()+"] 执行完毕,耗时:"+(System.currentTimeMillis()-startTime));
            } catch (Throwable e) {
                // Any Throwable is logged and swallowed, so callers of run never see task
                // failures.
                log.warn("StrictTask["+getName()+"]在执行中遇到一个错误",e);
            } finally {
                state.set(State.PENDING);
            }
        } else {
            log.warn("StrictTask["+getName()+"]上一次执行仍未结束,此次任务已取消");
        }
    }

}
