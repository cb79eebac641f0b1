/*
 * Routes list item clicks to the screen that owns the list, casting the host and item to the types
 * that n expects. Any other n does nothing, and a host or item of the wrong type throws
 * ClassCastException.
 */
package unnamed

import android.content.Intent
import android.net.Uri
import androidx.fragment.app.Fragment
import com.evsaro.baseapp.ui.common.balanceselect.CardLoadBalanceSelectActivity
import com.evsaro.baseapp.ui.common.payment.greenpay.GreenPayActivity
import com.evsaro.baseapp.ui.common.paymentcards.StoredPaymentCardsActivity

/**
 * A row's click handed to its screen; n picks the action: 1 a route plan's stop (StopPoint) opens in
 * a map app (TripPlannerFragment), 3 a chosen amount (PriceItem) of the card is paid through GreenPay
 * (CardLoadBalanceSelectActivity), 17 a past report (ScreenIssueData) shows its details
 * (PastReportsActivity), 19 a stored payment card is offered for deletion (StoredPaymentCardsActivity).
 */
class OnStepClickListener(private val host: Any, private val n: Int) : (Any?) -> Unit {

    override fun invoke(item: Any?) {
        when (n) {
            1 -> {
                val stop = item as StopPoint
                // The stop must have a location or this throws. A stop at 41.0,29.0 named Pier
                // becomes geo:41.0,29.0?q=41.0,29.0(Pier), which map apps show as a labelled pin.
                val at = "${stop.location!!.latitude},${stop.location.longitude}"
                val uri = Uri.parse("geo:$at?q=$at(${Uri.encode(stop.name.orEmpty())})")
                (host as Fragment).startActivity(Intent(Intent.ACTION_VIEW, uri))
            }
            3 -> (host as CardLoadBalanceSelectActivity).startActivity(Intent(host, GreenPayActivity::class.java)
                .putExtra(GreenPayActivity.EXTRA_MIFARE_ID, host.intent.getStringExtra(GreenPayActivity.EXTRA_MIFARE_ID))
                .putExtra(GreenPayActivity.EXTRA_AMOUNT, (item as PriceItem).price ?: 0.0))
            17 -> {
                val report = item as ScreenIssueData
                // Null fields are dropped, so the dialog lists only the known ones, one per line.
                val details = listOfNotNull(report.description, report.status, report.createdDate)
                (host as BaseActivity).showMessageDialog(report.screenName.orEmpty(), details.joinToString("\n"), false) {}
            }
            19 -> (host as StoredPaymentCardsActivity).confirmDelete(item as StoredCard)
        }
    }
}
