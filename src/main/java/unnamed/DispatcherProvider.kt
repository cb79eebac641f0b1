/*
 * Supplies the IO and main coroutine dispatchers through open methods, so a subclass can return
 * other dispatchers.
 */
package unnamed

import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers

/** The dispatchers the view models run their work on. */
open class DispatcherProvider {
    open fun io(): CoroutineDispatcher = Dispatchers.IO

    open fun main(): CoroutineDispatcher = Dispatchers.Main
}
