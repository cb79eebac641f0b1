package unnamed;

import kotlin.coroutines.CoroutineContext;
import kotlinx.coroutines.scheduling.CoroutineScheduler;
import kotlinx.coroutines.scheduling.TasksKt;

/**
 * Dispatches coroutine blocks onto its own CoroutineScheduler with the non-blocking task context.
 */
public abstract class ExecutorDispatcher extends kotlinx.coroutines.CoroutineDispatcher {
    public final CoroutineScheduler scheduler;

    public ExecutorDispatcher(int corePoolSize, int maxPoolSize, long idleWorkerKeepAliveNs, String schedulerName) {
        this.scheduler = new CoroutineScheduler(corePoolSize, maxPoolSize, idleWorkerKeepAliveNs, schedulerName);
    }

    @Override
    public final void dispatch(CoroutineContext context, Runnable block) {
        this.scheduler.dispatch(block, TasksKt.NonBlockingContext, false);
    }

    /**
     * Differs from dispatch only in passing true as the last dispatch argument.
     */
    @Override
    public final void dispatchYield(CoroutineContext context, Runnable block) {
        this.scheduler.dispatch(block, TasksKt.NonBlockingContext, true);
    }
}
