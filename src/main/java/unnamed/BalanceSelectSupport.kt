/*
 * Holds the small types of the load-balance amount screen: the actions it is sent, helpers that
 * push loading and error effects into its shared flow, and the price list's row data, views and
 * holder. FlowUtils wraps each value in a UiEffect before emitting, so the screen tells a loading
 * change from a message by the effect's type.
 */
package unnamed

import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.LinearLayoutCompat
import androidx.constraintlayout.widget.ConstraintLayout
import com.google.android.material.textview.MaterialTextView
import kotlinx.coroutines.flow.MutableSharedFlow

/** What the load-balance amount screen is told to do (CardLoadBalanceSelectActivity.handleAction). */
interface BalanceAction

/** An error to show. */
data class ErrorMessage(val message: String) : BalanceAction

/** Writes a screen's loading and errors into its effect flow. */
object FlowUtils {
    /**
     * emit suspends while a collector has no room for the value under the flow's buffer settings,
     * so callers must be in a coroutine.
     */
    suspend fun setLoading(state: MutableSharedFlow<UiEffect<BalanceAction>>, isLoading: Boolean) =
        state.emit(UiEffect.Loading(isLoading))

    suspend fun setError(state: MutableSharedFlow<UiEffect<BalanceAction>>, error: ErrorMessage) =
        state.emit(UiEffect.Message(error))
}

/** One row of a price list. */
data class PriceItem(val title: String, val price: Double?)

/** The views of item_list_price, as PriceListAdapter finds them. */
class PriceItemBinding(
    val root: LinearLayoutCompat,
    val container: ConstraintLayout,
    val itemDivider: MaterialTextView,
    val itemIcon: AppCompatImageView,
    val itemPrice: MaterialTextView,
    val itemTitle: MaterialTextView,
)

class PriceViewHolder(val binding: PriceItemBinding) : RecyclerViewHolder(binding.root)
