package unnamed;

import java.io.Closeable;

/** A source of bytes that reads into a Buffer, under a Timeout. */
public interface ByteSource extends Closeable {
    /** Reads up to byteCount bytes into sink; returns how many, or -1 at the end. */
    long read(Buffer sink, long byteCount);

    Timeout timeout();
}
