/*
 * Suspends a producer coroutine until its channel closes, then runs onClose. Callers whose Job is
 * not the producer scope itself are rejected, and the finally block runs onClose whether the wait
 * ends by close or by cancellation.
 */
package unnamed

import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.Job
import kotlinx.coroutines.channels.ProducerScope
import kotlinx.coroutines.suspendCancellableCoroutine

public abstract class AwaitCloseHelper {
    public companion object {
        @JvmStatic
        suspend fun awaitClose(scope: ProducerScope<*>, onClose: () -> Unit) {
            if (coroutineContext[Job] !== scope) throw IllegalStateException("awaitClose() can only be invoked from the producer context")
            try {
                suspendCancellableCoroutine<Unit> { continuation ->
                    scope.invokeOnClose(ContinuationCallback(continuation))
                }
            } finally {
                onClose.invoke()
            }
        }
    }
}
