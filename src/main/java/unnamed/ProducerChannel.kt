package unnamed

import kotlinx.coroutines.CancellableContinuation
import kotlinx.coroutines.channels.ProducerScope
import kotlinx.coroutines.channels.SendChannel
import kotlin.coroutines.resume

typealias ProducerChannelScope = ProducerScope<*>
typealias ProducerChannel = SendChannel<*>
typealias CloseAction = () -> Unit

/** A channel's close handler that resumes the coroutine waiting for the close. */
class ContinuationCallback(private val continuation: CancellableContinuation<Unit>, private val kind: Int) : (Throwable?) -> Unit {
    override fun invoke(cause: Throwable?) = continuation.resume(Unit)
}
