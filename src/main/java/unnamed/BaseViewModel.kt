package unnamed

import androidx.lifecycle.ViewModel
import kotlinx.coroutines.flow.MutableSharedFlow

/** The base of the app's view models. */
abstract class BaseViewModel : ViewModel()

/** Emits an event to the flow's collectors, suspending until each has room for it. */
suspend fun <T> MutableSharedFlow<T>.emitEvent(event: T) = emit(event)
