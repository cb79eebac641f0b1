package unnamed;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * A pool of daemon worker threads named after the scheduler. Tasks run in the order they come; a
 * tail dispatch (a yield) goes to the back of the queue like any other.
 */
public final class TaskScheduler extends ThreadPoolExecutor {
    public TaskScheduler(int corePoolSize, int maxPoolSize, long idleWorkerKeepAliveNs, String schedulerName) {
        super(corePoolSize, maxPoolSize, idleWorkerKeepAliveNs, TimeUnit.NANOSECONDS, new LinkedBlockingQueue<>(), runnable -> {
            Thread thread = new Thread(runnable, schedulerName + "-worker");
            thread.setDaemon(true);
            return thread;
        });
    }

    public void dispatch(Runnable block, TaskContexts context, boolean tailDispatch) {
        execute(block);
    }
}
