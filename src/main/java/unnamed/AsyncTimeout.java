package unnamed;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/** A Timeout watched by a background thread while work runs between enter() and exit(). */
public class AsyncTimeout extends Timeout {
    private static final ScheduledExecutorService WATCHDOG = Executors.newSingleThreadScheduledExecutor(runnable -> {
        Thread thread = new Thread(runnable, "AsyncTimeout watchdog");
        thread.setDaemon(true);
        return thread;
    });
    private ScheduledFuture<?> pending;
    private volatile boolean timedOut;

    /** Starts watching the deadline, if there is one: timedOut() runs when it passes first. */
    public final void enter() {
        timedOut = false;
        if (hasDeadline) {
            pending = WATCHDOG.schedule(() -> {
                timedOut = true;
                timedOut();
            }, deadlineNanoTime - System.nanoTime(), TimeUnit.NANOSECONDS);
        }
    }

    /** Stops watching; true when the deadline passed while the work ran. */
    public final boolean exit() {
        if (pending != null) {
            pending.cancel(false);
            pending = null;
        }
        return timedOut;
    }

    /** Runs on the watchdog thread when the deadline passes, e.g. to close what the work blocks on. */
    protected void timedOut() {
    }

    /** The exception timed-out work throws, with the work's own failure as its cause. */
    public IOException _access$newTimeoutException(IOException cause) {
        InterruptedIOException exception = new InterruptedIOException("timeout");
        if (cause != null) {
            exception.initCause(cause);
        }
        return exception;
    }
}
