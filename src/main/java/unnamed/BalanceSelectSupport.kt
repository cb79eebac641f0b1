package unnamed

import kotlinx.coroutines.flow.MutableSharedFlow

/** What the load-balance amount screen is told to do (CardLoadBalanceSelectActivity.handleAction). */
interface BalanceAction

/** An error to show. */
data class ErrorMessage(val message: String) : BalanceAction

/** Writes a screen's loading and errors into its effect flow. */
object FlowUtils {
    suspend fun setLoading(state: MutableSharedFlow<UiEffect<BalanceAction>>, isLoading: Boolean) =
        state.emit(UiEffect.Loading(isLoading))

    suspend fun setError(state: MutableSharedFlow<UiEffect<BalanceAction>>, error: ErrorMessage) =
        state.emit(UiEffect.Message(error))
}

/** One row of a price list. */
data class PriceItem(val title: String, val price: Double?)

class PriceViewHolder(val binding: FinishStepBinding) : RecyclerViewHolder(binding.root)
