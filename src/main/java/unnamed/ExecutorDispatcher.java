package unnamed;

import kotlin.coroutines.CoroutineContext;

/**
 * Dispatches coroutine blocks onto its own TaskScheduler with the default task context.
 */
public abstract class ExecutorDispatcher extends kotlinx.coroutines.CoroutineDispatcher {
    public final TaskScheduler scheduler;

    public ExecutorDispatcher(int corePoolSize, int maxPoolSize, long idleWorkerKeepAliveNs, String schedulerName) {
        this.scheduler = new TaskScheduler(corePoolSize, maxPoolSize, idleWorkerKeepAliveNs, schedulerName);
    }

    @Override
    public final void dispatch(CoroutineContext context, Runnable block) {
        this.scheduler.dispatch(block, TaskContexts.DEFAULT, false);
    }

    /**
     * Differs from dispatch only in passing true as the last dispatch argument.
     */
    @Override
    public final void dispatchYield(CoroutineContext context, Runnable block) {
        this.scheduler.dispatch(block, TaskContexts.DEFAULT, true);
    }
}
