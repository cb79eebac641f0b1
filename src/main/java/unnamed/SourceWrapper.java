/*
 * close, read, timeout and toString each switch on kind. In kind 0 the AsyncTimeout is entered
 * before delegating and exited afterwards. If exit reports that time ran out, an IOException
 * becomes a timeout exception, and a call that succeeded late still throws one. Kind 1 copies
 * straight from the stream into the sink's tail segment, never more than that segment can hold.
 * Checked exceptions leave through sneakyThrow, since the overriding methods declare none.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;

import kotlin.jvm.internal.Intrinsics;
import okio.AsyncTimeout;
import okio.Buffer;
import okio.Okio;
import okio.Segment;
import okio.SegmentPool;
import okio.Source;
import okio.Timeout;

/**
 * A Source with two modes chosen by the constructor. Kind 0 runs each call on another source
 * inside an AsyncTimeout. Kind 1 reads an InputStream and checks a Timeout before each read.
 */
public final class SourceWrapper implements Source {
    /**
     * Fixed by the constructor used: 0 for the AsyncTimeout form, 1 for the InputStream form.
     */
    public final int kind;
    /**
     * Holds the AsyncTimeout in kind 0 and the InputStream in kind 1.
     */
    public final Object wrapped;
    /**
     * Holds the wrapped Source in kind 0 and the Timeout in kind 1.
     */
    public final Object delegate;

    public SourceWrapper(AsyncTimeout timeout, Source source) {
        this.kind = 0;
        this.wrapped = timeout;
        this.delegate = source;
    }

    @Override
    public final void close() {
        try {
            switch (this.kind) {
                case 0: {
                    AsyncTimeout asyncTimeout = (AsyncTimeout) this.wrapped;
                    Source source = (Source) this.delegate;
                    // Entering first makes the watchdog time the close itself.
                    asyncTimeout.enter();
                    try {
                        try {
                            source.close();
                        } catch (IOException e) {
                            // exit returning true means the timeout fired during the call, so the
                            // IOException is reported as a timeout instead.
                            throw asyncTimeout.exit() ? asyncTimeout.access$newTimeoutException(e) : e;
                        }
                    } catch (Throwable e) {
                        // Any throwable, including the one rethrown just above, runs exit here, so
                        // the timeout is not left entered.
                        asyncTimeout.exit();
                        throw e;
                    }
                    // Even after a clean close, a timeout that fired meanwhile is reported, with
                    // no cause.
                    if (asyncTimeout.exit()) {
                        throw asyncTimeout.access$newTimeoutException(null);
                    }
                    return;
                }
                default:
                    ((InputStream) this.wrapped).close();
                    return;
            }
        } catch (Throwable t) {
            // Rethrows whatever was thrown, including checked IOExceptions, unchanged.
            throw sneakyThrow(t);
        }
    }

    @Override
    public final long read(Buffer sink, long byteCount) {
        try {
            switch (this.kind) {
                case 0: {
                    Intrinsics.checkNotNullParameter(sink, "sink");
                    AsyncTimeout asyncTimeout = (AsyncTimeout) this.wrapped;
                    Source source = (Source) this.delegate;
                    asyncTimeout.enter();
                    long read;
                    try {
                        try {
                            read = source.read(sink, byteCount);
                        } catch (IOException e) {
                            throw asyncTimeout.exit() ? asyncTimeout.access$newTimeoutException(e) : e;
                        }
                    } catch (Throwable e) {
                        asyncTimeout.exit();
                        throw e;
                    }
                    // A successful read that ran past the deadline is still reported as a timeout,
                    // and its byte count is dropped.
                    if (asyncTimeout.exit()) {
                        throw asyncTimeout.access$newTimeoutException(null);
                    }
                    return read;
                }
                default: {
                    Intrinsics.checkNotNullParameter(sink, "sink");
                    // A zero count returns at once, without checking the timeout or touching the
                    // stream.
                    if (byteCount == 0) {
                        return 0L;
                    }
                    if (!(byteCount >= 0)) {
                        throw new IllegalArgumentException("byteCount < 0: " + byteCount);
                    }
                    try {
                        ((Timeout) this.delegate).throwIfReached();
                        // Gets the tail segment with at least one free byte, adding a new segment
                        // if the tail is full.
                        Segment segment = sink.writableSegment$okio(1);
                        // The read is capped at the segment's free space. With byteCount 100000
                        // and limit 8000 in an 8192-byte segment, at most 192 bytes are read.
                        int maxToCopy = (int) Math.min(byteCount, Segment.SIZE - segment.limit);
                        int bytesRead = ((InputStream) this.wrapped).read(segment.data, segment.limit, maxToCopy);
                        if (bytesRead == -1) {
                            // pos equal to limit means the segment holds no data, so it was added
                            // just for this read and is popped and recycled instead of left empty
                            // in the buffer.
                            if (segment.pos == segment.limit) {
                                // Hand the unused segment back.
                                sink.head = segment.pop();
                                SegmentPool.recycle(segment);
                            }
                            return -1L;
                        }
                        // Advancing limit and the buffer size makes the new bytes visible to
                        // readers of the sink.
                        segment.limit += bytesRead;
                        sink.setSize$okio(sink.size() + bytesRead);
                        return bytesRead;
                    } catch (AssertionError e) {
                        // AssertionErrors accepted by Okio.isAndroidGetsocknameError surface as
                        // IOException; all others propagate unchanged.
                        if (Okio.isAndroidGetsocknameError(e)) {
                            throw new IOException(e);
                        }
                        throw e;
                    }
                }
            }
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    @Override
    public final Timeout timeout() {
        // Kind 0 exposes the AsyncTimeout itself, so callers adjust the same deadline that read
        // and close enforce.
        switch (this.kind) {
            case 0:
                return (AsyncTimeout) this.wrapped;
            default:
                return (Timeout) this.delegate;
        }
    }

    @Override
    public final String toString() {
        switch (this.kind) {
            case 0:
                return "AsyncTimeout.source(" + this.delegate + ")";
            default:
                return "source(" + this.wrapped + ")";
        }
    }

    /**
     * Unlike the AsyncTimeout constructor, this one null-checks both arguments.
     */
    public SourceWrapper(InputStream input, Timeout timeout) {
        this.kind = 1;
        Intrinsics.checkNotNullParameter(input, "input");
        Intrinsics.checkNotNullParameter(timeout, "timeout");
        this.wrapped = input;
        this.delegate = timeout;
    }

    // Rethrows checked exceptions without declaring them.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is erased at run time, so the original throwable propagates unchanged. The
        // RuntimeException return type lets callers write throw sneakyThrow(t), so the compiler
        // sees the path end.
        throw (T) thrown;
    }
}
