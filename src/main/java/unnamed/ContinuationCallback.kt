/*
 * Resumes a suspended coroutine with Unit when a channel closes, whether it closed normally or
 * with an error.
 */
package unnamed

import kotlinx.coroutines.CancellableContinuation
import kotlin.coroutines.resume

/** A channel's close handler that resumes the coroutine waiting for the close. */
class ContinuationCallback(private val continuation: CancellableContinuation<Unit>) : (Throwable?) -> Unit {
    /**
     * A continuation can be resumed only once; a second call throws IllegalStateException.
     */
    override fun invoke(cause: Throwable?) = continuation.resume(Unit)
}
