package unnamed

import com.evsaro.baseapp.ui.common.paymentcards.StoredPaymentCardsActivity

/** A click on a list row; n picks what it does. 19: a stored payment card, offered for deletion. */
class OnStepClickListener(private val host: Any, private val n: Int) : (Any?) -> Unit {
    override fun invoke(item: Any?) {
        when (n) {
            19 -> (host as StoredPaymentCardsActivity).confirmDelete(item as StoredCard)
        }
    }
}
