package unnamed;

/** Keeps up to 64 KiB of unused segments for reuse. */
public final class SegmentPool {
    private static final int MAX_SIZE = 8 * Segment.SIZE;
    private static Segment next;
    private static int byteCount;

    private SegmentPool() {}

    public static synchronized Segment take() {
        if (next == null) {
            return new Segment();
        }
        Segment segment = next;
        next = segment.next;
        segment.next = null;
        byteCount -= Segment.SIZE;
        return segment;
    }

    public static synchronized void recycle(Segment segment) {
        if (byteCount + Segment.SIZE > MAX_SIZE) {
            return;
        }
        byteCount += Segment.SIZE;
        segment.pos = 0;
        segment.limit = 0;
        segment.next = next;
        next = segment;
    }
}
