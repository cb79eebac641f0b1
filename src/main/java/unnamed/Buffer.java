package unnamed;

/** Bytes held in a ring of segments from head; size counts them. */
public final class Buffer {
    public Segment head;
    public long size;

    /** The tail segment when it has room for minimumCapacity more bytes, else a new empty tail. */
    public Segment writableSegment(int minimumCapacity) {
        if (head == null) {
            head = SegmentPool.take();
            head.prev = head;
            head.next = head;
            return head;
        }
        Segment tail = head.prev;
        return tail.limit + minimumCapacity > Segment.SIZE ? tail.push(SegmentPool.take()) : tail;
    }
}
