/*
 * Declares the states that the card, notifier, near-topup, operator and transaction screens
 * render, and small function objects those screens pass as dialog or layout callbacks. Each
 * listener carries a kind number naming which of its screen's callbacks it stands for; of these
 * listeners, only NearTopupBarListener reads it.
 */
package unnamed

import android.view.View
import com.evsaro.baseapp.data.models.cards.list.UserCardTransactionModel
import com.evsaro.baseapp.data.models.greenpay.OperatorsResult
import com.evsaro.baseapp.ui.common.payment.greenpay.GreenPayActivity
import com.evsaro.baseapp.ui.virtual.balancenotifier.BalanceNotifierActivity
import com.evsaro.baseapp.ui.virtual.cardlist.CardListActivity
import com.evsaro.coreapp.databinding.ActivityNearTopupBinding

/** The states of the card screens that UiEventCollector renders, and their listeners. */
sealed class CardListState {
    object Loading : CardListState()
    object Error : CardListState()
    class Loaded(val cards: List<UserCard>) : CardListState()
}

/** 1: the list's error dialog closed, back to the caller; 2: the shimmer laid out, the cards shown. */
class CardListListener(private val activity: CardListActivity, private val kind: Int) : () -> Unit, (View) -> Unit {
    /**
     * The no-argument form serves as a dialog callback and the View form as a layout callback;
     * kind doesn't change which one runs.
     */
    override fun invoke() = activity.finish()

    override fun invoke(view: View) = activity.showCards()
}

sealed class AddCardState {
    class Status(val status: CardStatus, val message: String) : AddCardState()
    class Error(val message: String?) : AddCardState()
}

/** The balance notifier's states; PresetOption's PRIMARY (save failed), SECONDARY (saved), TERTIARY (removed) are states too. */
interface BalanceState {
    class Saved(val data: BalanceNotifierInfo?) : BalanceState
    object FetchError : BalanceState
}

/** A notifier's threshold as the screen edits it, a whole amount. */
fun BalanceNotifierInfo.amount(): Int = threshold.toInt()

/**
 * The notifier is identified by its card's serial, which is null when the info has none.
 */
fun BalanceNotifierInfo.id(): String? = cardSerial

/** 1: the fetch error dialog closed: fetch again. */
class BalanceNotifierListener(private val activity: BalanceNotifierActivity, private val kind: Int) : () -> Unit {
    override fun invoke() {
        // Checks again for the same card, so closing the dialog re-runs the fetch.
        activity.viewModel.check(activity.userCardId)
    }
}

sealed class NearTopupState {
    object Error : NearTopupState()
    object NotAvailable : NearTopupState()
    /**
     * Progress carries a percent and a total as given; no range is checked here.
     */
    class Progress(val percent: Int, val total: Int) : NearTopupState()
}

/** Once the percent text is laid out: 0 (error) fills the bar, 1 (nothing to load) empties it; no percent shown. */
class NearTopupBarListener(private val binding: ActivityNearTopupBinding, private val kind: Int) : (View) -> Unit {
    override fun invoke(view: View) {
        binding.progressText.text = ""
        // Only kind 0 gives a translation of 0; any other kind, not just 1, moves the container
        // down by 365 pixels.
        binding.container.translationY = if (kind == 0) 0f else 365f
    }
}

sealed class OperatorState {
    class Error(val message: String) : OperatorState()
    class ValidationError(val message: String) : OperatorState()
    class OperatorsLoaded(val operators: List<OperatorsResult>) : OperatorState()
    class PaymentSuccess(val topUpOrder: TopUpOrder) : OperatorState()
}

/** 1: the operator error dialog closed: the payment can't go on. */
class GreenPayDismiss(private val activity: GreenPayActivity, private val kind: Int) : () -> Unit {
    /**
     * Finishing closes the payment screen; kind isn't read.
     */
    override fun invoke() = activity.finish()
}

sealed class TransactionState {
    class Error(val message: String?) : TransactionState()
    object Dismissed : TransactionState()
    class Loaded(val items: List<UserCardTransactionModel>) : TransactionState()
    /**
     * Empty still holds a list, as Loaded does.
     */
    class Empty(val items: List<UserCardTransactionModel>) : TransactionState()
}
