package unnamed;

import java.io.InterruptedIOException;
import java.util.concurrent.TimeUnit;

/** A deadline for blocking work, which checks it through throwIfReached. */
public class Timeout {
    boolean hasDeadline;
    long deadlineNanoTime;

    /** Sets the deadline to the given time from now. */
    public final Timeout deadline(long duration, TimeUnit unit) {
        hasDeadline = true;
        deadlineNanoTime = System.nanoTime() + unit.toNanos(duration);
        return this;
    }

    /** Fails when the thread was interrupted or the deadline has passed. */
    public final void throwIfReached() throws InterruptedIOException {
        if (Thread.currentThread().isInterrupted()) {
            throw new InterruptedIOException("interrupted");
        }
        if (hasDeadline && deadlineNanoTime - System.nanoTime() <= 0) {
            throw new InterruptedIOException("deadline reached");
        }
    }
}
