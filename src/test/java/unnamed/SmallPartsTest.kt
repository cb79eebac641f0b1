/*
 * Tests small internal parts: SourceWrapper reading into okio segments and honouring timeouts,
 * ExecutorDispatcher's worker threads, AwaitCloseHelper, and the value equality of LogEventValue.
 * The file-wide Suppress gives access to internal members such as Buffer.head and writableSegment,
 * so tests can set and read segment limits directly.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package unnamed

import kotlinx.coroutines.channels.ProducerScope
import kotlinx.coroutines.channels.produce
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext
import kotlinx.coroutines.yield
import okio.AsyncTimeout
import okio.Buffer
import okio.Timeout
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import java.io.ByteArrayInputStream
import java.io.InputStream
import java.io.InterruptedIOException
import java.util.concurrent.TimeUnit

class SmallPartsTest {
    /**
     * Wraps a stream of size bytes holding 0, 1, 2 and so on, read under the given Timeout.
     */
    private fun source(size: Int, timeout: Timeout = Timeout()) =
        SourceWrapper(ByteArrayInputStream(ByteArray(size) { it.toByte() }), timeout)

    @Test
    fun sourceWrapperReadsIntoBufferSegments() {
        val source = source(10)
        val sink = Buffer()
        // A zero-byte read returns 0 and adds no segment, so head stays null.
        assertEquals(0L, source.read(sink, 0))
        assertNull(sink.head)
        // Ten bytes read as 4 and then the remaining 6, even though 100 were asked for. After that
        // the stream is at its end and the read gives -1.
        assertEquals(4L, source.read(sink, 4))
        assertEquals(6L, source.read(sink, 100))
        assertEquals(-1L, source.read(sink, 1))
        assertEquals(10L, sink.size)
        assertArrayEquals(ByteArray(10) { it.toByte() }, sink.head!!.data.copyOfRange(0, sink.head!!.limit))
        assertThrows(IllegalArgumentException::class.java) { source.read(sink, -1) }

        // A read fills only the tail segment's free space; an empty stream leaves no empty segment.
        val partial = Buffer()
        // The tail segment's limit is moved to 8000 of its 8192 bytes. That leaves 192 free, so a
        // read of 1000 stops at 192.
        partial.writableSegment(1).limit = 8000
        assertEquals(192L, source(1000).read(partial, 1000))
        val empty = Buffer()
        // At the end of an empty stream the read returns -1 and no empty segment is left behind.
        assertEquals(-1L, source(0).read(empty, 5))
        assertNull(empty.head)
    }

    @Test
    fun sourceWrapperTimesOut() {
        assertThrows(InterruptedIOException::class.java) {
            // A deadline already in the past fails the read before any bytes are taken.
            source(10, Timeout().deadlineNanoTime(System.nanoTime())).read(Buffer(), 5)
        }
        val slow = object : InputStream() {
            override fun read() = 0
            override fun read(b: ByteArray, off: Int, len: Int): Int { Thread.sleep(300); return -1 }
        }
        val timeout = AsyncTimeout().apply { deadline(50, TimeUnit.MILLISECONDS) }
        // The inner read sleeps 300 ms, longer than the 50 ms AsyncTimeout. The outer wrapper
        // therefore throws InterruptedIOException with the message "timeout".
        val watched = SourceWrapper(timeout, SourceWrapper(slow, Timeout()))
        val error = assertThrows(InterruptedIOException::class.java) { watched.read(Buffer(), 5) }
        assertEquals("timeout", error.message)
    }

    @Test
    fun executorDispatcherRunsOnItsWorkers() = runBlocking {
        val dispatcher = object : ExecutorDispatcher(1, 2, 1_000_000_000L, "small") {}
        val name = withContext(dispatcher) { yield(); Thread.currentThread().name }
        // Threads of the dispatcher are named after the given prefix, followed by "-worker".
        assertTrue(name.startsWith("small-worker"))
    }

    @Test
    fun awaitCloseRunsOnCloseAndOnlyInItsProducer() = runBlocking {
        var closed = false
        lateinit var scope: ProducerScope<*>
        // awaitClose suspends the producer until the channel is closed, then runs the given block.
        val channel = produce<Int> { scope = this; AwaitCloseHelper.awaitClose(this) { closed = true } }
        yield()
        // Calling awaitClose from any coroutine other than the scope's own producer throws
        // IllegalStateException.
        assertThrows(IllegalStateException::class.java) { runBlocking { AwaitCloseHelper.awaitClose(scope) {} } }
        // Cancelling the channel ends the producer's wait. The yield lets the onClose block run
        // before closed is checked.
        channel.cancel()
        yield()
        assertTrue(closed)
    }

    @Test
    fun logEventValuesCompareExtensionBytes() {
        fun event(bytes: ByteArray) = LogEventValue(1, 2, 3, bytes, null, 4, null)
        // Equality and hashCode compare the byte array's contents, so two separate arrays holding
        // the same bytes give equal events.
        assertEquals(event(byteArrayOf(1, 2)), event(byteArrayOf(1, 2)))
        assertEquals(event(byteArrayOf(1, 2)).hashCode(), event(byteArrayOf(1, 2)).hashCode())
        assertNotEquals(event(byteArrayOf(1, 2)), event(byteArrayOf(1, 3)))
    }
}
