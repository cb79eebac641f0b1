/*
 * Gives screens two generic wrappers: a lasting state and a one-off effect. Their Loading cases
 * carry a flag, so one type both starts and ends loading, as TransactionListViewModel shows by
 * emitting true and then false.
 */
package unnamed

/** A screen's state as its view model emits it: loading, or a result to show. */
sealed class UiState<out T> {
    data class Loading(val isLoading: Boolean) : UiState<Nothing>()

    data class Success<out T>(val data: T) : UiState<T>()
}

/** A one-off effect for a screen: an action to take, a message to show, or loading. */
sealed class UiEffect<out T> {
    data class Action<out T>(val data: T) : UiEffect<T>()

    data class Message<out T>(val data: T) : UiEffect<T>()

    data class Loading(val isLoading: Boolean) : UiEffect<Nothing>()
}
