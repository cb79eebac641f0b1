package com.evsaro.baseapp.ui.common.balancetransactions

import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.nfc.NfcAdapter
import android.os.Looper
import android.view.ViewGroup
import android.widget.ListView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.core.view.isVisible
import com.evsaro.baseapp.data.models.cards.query.CardInfoResult
import com.evsaro.baseapp.data.models.visa.VisaDetails
import com.evsaro.baseapp.ui.common.balanceselect.CardLoadBalanceSelectActivity
import com.evsaro.baseapp.ui.common.guestpayment.GuestPaymentUserInfoActivity
import com.evsaro.baseapp.ui.common.neartopup.NearTopupActivity
import com.evsaro.baseapp.ui.common.payment.greenpay.GreenPayActivity
import com.evsaro.baseapp.ui.virtual.addcard.AddPhysicalCardActivity
import com.evsaro.coreapp.R
import androidx.work.impl.WorkManagerImpl
import org.junit.After
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.fail
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import stubs.server.ApiStandInServer
import unnamed.CardTransaction
import unnamed.startStandInServer
import unnamed.PaymentResultFragment

/** The balance lookup and the screens its buttons open for the card found, through the real screens and the stand-in server. */
@RunWith(RobolectricTestRunner::class)
class BalanceTransactionActivityTest {
    /**
     * The first use in a test builds and resumes the screen; JUnit makes a new instance per test,
     * so each test gets its own.
     */
    private val controller by lazy { Robolectric.buildActivity(BalanceTransactionActivity::class.java).setup() }
    private val activity by lazy { controller.get() }

    /** The Application initializes WorkManager, a static that outlives each test's Application. */
    @After
    fun releaseWorkManager() = WorkManagerImpl.setDelegate(null)

    /**
     * Tries up to 250 rounds of idling the main looper and sleeping 20 ms, about five seconds,
     * before failing.
     */
    private fun waitFor(what: String, condition: () -> Boolean) {
        repeat(250) {
            shadowOf(Looper.getMainLooper()).idle()
            if (condition()) return
            Thread.sleep(20)
        }
        fail("timed out waiting for $what")
    }

    /**
     * Keeps every intent read so far, newest first, because reading one from the shadow removes
     * it.
     */
    private val started = ArrayList<Intent>()

    /** The screens of the given class this one opened so far, oldest first. */
    private fun opened(from: Activity, type: Class<*>): List<Intent> {
        started.addAll(0, generateSequence { shadowOf(from).nextStartedActivity }.toList()) // newest first
        // Filtering by class lets one list hold intents from several screens, and reversing puts
        // the oldest first.
        return started.filter { it.component?.className == type.name }.reversed()
    }

    private fun search(id: String) {
        // The query is set without submitting it; the search starts from the button click.
        activity.binding.cardSearchView.setQuery(id, false)
        activity.binding.querySearchButton.performClick()
    }

    /** The screen that this one opened last, of the given class, created from its intent. */
    private fun <T : Activity> openedScreen(from: Activity, type: Class<T>): T = Robolectric.buildActivity(type, opened(from, type).last()).setup().get()

    /**
     * Reads the result screen's content as a single ListView and turns each row into its toString
     * text.
     */
    private fun rows(screen: Activity) = (screen.findViewById<ViewGroup>(android.R.id.content).getChildAt(0) as ListView).adapter
        .let { adapter -> List(adapter.count) { adapter.getItem(it).toString() } }

    private fun string(id: Int) = activity.getString(id)

    /** A search's history and card query answer apart, so their dialogs may come in either order: any dialog shown so far counts. */
    private fun awaitDialog(text: String) = waitFor("dialog '$text'") {
        ShadowDialog.getShownDialogs().any { it.findViewById<TextView>(android.R.id.message)?.text?.toString() == text }
    }

    @Test
    fun knownCardOpensItsHistoryAndAddCard() {
        // Even with lower-case input, the add card screen receives the upper-case 04A1B2C3.
        search("04a1b2c3")
        waitFor("history") { activity.binding.historyList.isVisible }
        @Suppress("UNCHECKED_CAST", "DEPRECATION")
        val items = opened(activity, MifareResultActivity::class.java).single().getSerializableExtra(MifareResultActivity.EXTRA_ITEMS) as ArrayList<CardTransaction>
        assertEquals(listOf("CT-2", "CT-1"), items.map { it.id })
        // The add card screen opens on the card query's success with the card's id, not on creation.
        waitFor("add card") { opened(activity, AddPhysicalCardActivity::class.java).size == 1 }
        assertEquals(listOf("04A1B2C3"), opened(activity, AddPhysicalCardActivity::class.java)
            .map { it.getStringExtra("com.evsaro.baseapp.AddPhysicalCardActivity.intent_mifare_id") })
    }

    @Test
    fun resultShowsTheBalanceAndTheReportItemTheCardLastFound() {
        shadowOf(RuntimeEnvironment.getApplication().packageManager).setSystemFeature(PackageManager.FEATURE_NFC, true)
        activity.binding.toolbar.menu.performIdentifierAction(R.id.report_button, 0)
        // Before any search, the report shows one row, the no-card text.
        assertEquals(listOf(string(R.string.mifare_result_no_card)), rows(openedScreen(activity, MifareResultActivity::class.java)))
        search("04A1B2C3")
        // The search opens a second result screen, so the count reaches 2.
        waitFor("history") { opened(activity, MifareResultActivity::class.java).size == 2 }
        val found = rows(openedScreen(activity, MifareResultActivity::class.java))
        // The balance is shown with a comma decimal and the lira sign.
        assertEquals("Card 04A1B2C3 balance: 42,50 ₺", found[0])
        assertEquals(3, found.size)
        activity.binding.toolbar.menu.performIdentifierAction(R.id.report_button, 0)
        // Reporting again shows the same rows, because the screen keeps the last card found.
        assertEquals(found, rows(openedScreen(activity, MifareResultActivity::class.java)))
    }

    @Test
    fun nearTopupAsksForASearchThenOpensForTheCardFound() {
        activity.binding.buttonToNearTopup.performClick()
        // Before any search, the top-up button only shows the NFC info dialog.
        awaitDialog(string(R.string.balance_transaction_nfc_info))
        search("04A1B2C3")
        // Waiting for the add card screen makes sure the card query has answered before top-up is
        // pressed.
        waitFor("card query") { opened(activity, AddPhysicalCardActivity::class.java).size == 1 }
        activity.binding.buttonToNearTopup.performClick()
        val screen = openedScreen(activity, NearTopupActivity::class.java)
        waitFor("progress") { screen.binding.progressText.text == "%100" }
    }

    @Test
    fun searchOutcomesShowTheirDialogs() {
        search("FFFF0000")
        awaitDialog("Card not found")
        search("04A1B2C7")
        awaitDialog("This card is BLOCKED")
        search("04A1B2C6")
        awaitDialog("This card's visa is done through:\nvisa@city.example")
    }

    @Test
    fun chosenVisaIsPaidForTheCardWithTheGuestsMail() {
        search("04A1B2C4")
        // The visa list dialog fills once the server's single visa arrives.
        waitFor("visa list") { (ShadowDialog.getLatestDialog() as? AlertDialog)?.listView?.adapter?.count == 1 }
        val visas = ShadowDialog.getLatestDialog() as AlertDialog
        // The visa is picked only after the card query has answered, since the payment intent
        // carries the card's info.
        waitFor("card query") { opened(activity, AddPhysicalCardActivity::class.java).size == 1 }
        visas.listView.performItemClick(null, 0, 0)
        val intent = opened(activity, GuestPaymentUserInfoActivity::class.java).single()
        @Suppress("DEPRECATION")
        val card = intent.getSerializableExtra("com.evsaro.baseapp.ui.common.guestpayment_card_info_model") as CardInfoResult
        // The card serial and the visa total, 61.5, come from the server's answers, and the mifare
        // id is the one searched.
        assertEquals("1000200030004001", card.cardSerial)
        @Suppress("DEPRECATION")
        assertEquals(61.5, intent.getParcelableExtra<VisaDetails>("com.evsaro.baseapp.ui.common.guestpayment_visa_detail")!!.totalAmount, 0.0)
        assertEquals("04A1B2C4", intent.getStringExtra("com.evsaro.baseapp.ui.common.guestpayment_card_mifare_id"))
        assertEquals(1, intent.getIntExtra("com.evsaro.baseapp.ui.common.guestpayment_guest_payment_type", 0))
        val payment = openedScreen(activity, GuestPaymentUserInfoActivity::class.java)
        payment.binding.mailInput.setText("guest@city")
        payment.binding.changeMailActionButtonTextView.performClick()
        // A mail whose domain has no dot is rejected with the mail_invalid text.
        assertEquals(string(R.string.mail_invalid), payment.binding.mailInput.error)
        payment.binding.mailInput.setText("guest@city.example")
        payment.binding.changeMailActionButtonTextView.performClick()
        // A valid mail completes the payment and shows the success dialog.
        awaitDialog("Balance loaded")
    }

    @Test
    fun nfcTagWithAnIdSearchesItAndOneWithoutDoesNothing() {
        // A tag intent without EXTRA_ID leaves the query empty and starts no search.
        controller.newIntent(Intent(NfcAdapter.ACTION_TAG_DISCOVERED))
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("", activity.binding.cardSearchView.query.toString())
        // The tag id bytes become upper-case hex, so 04 A1 B2 C3 gives 04A1B2C3, and that id is
        // searched.
        controller.newIntent(Intent(NfcAdapter.ACTION_TAG_DISCOVERED)
            .putExtra(NfcAdapter.EXTRA_ID, byteArrayOf(0x04, 0xA1.toByte(), 0xB2.toByte(), 0xC3.toByte())))
        assertEquals("04A1B2C3", activity.binding.cardSearchView.query.toString())
        waitFor("history") { opened(activity, MifareResultActivity::class.java).isNotEmpty() }
    }

    @Test
    fun chosenAmountIsPaidThroughGreenPayForTheCardFound() {
        search("04A1B2C3")
        waitFor("card query") { opened(activity, AddPhysicalCardActivity::class.java).size == 1 }
        activity.binding.buttonAddBalance.performClick()
        val screen = openedScreen(activity, CardLoadBalanceSelectActivity::class.java)
        // Waits until the fifth of the five amount rows is bound.
        waitFor("amounts") { screen.priceList.findViewHolderForAdapterPosition(4) != null }
        val row = screen.priceList.findViewHolderForAdapterPosition(0)!!.itemView
        assertEquals("Standard", row.findViewById<TextView>(com.evsaro.coreapp.R.id.item_title).text.toString())
        assertEquals("20,00 ₺", row.findViewById<TextView>(com.evsaro.coreapp.R.id.item_price).text.toString())
        assertEquals(5, screen.priceList.adapter!!.itemCount)
        // Picking the first amount, Standard at 20,00, opens the payment screen for that amount.
        row.performClick()
        val pay = openedScreen(screen, GreenPayActivity::class.java)
        // The operators load from the server, and the first one is already filled in.
        waitFor("operators") { pay.operators.size == 3 }
        assertEquals("Turkcell", pay.binding.operatorInput.text.toString())
        // A three-digit phone number gets the generic error dialog, while a ten-digit one goes
        // through.
        pay.binding.phoneInput.setText("123")
        pay.binding.payButton.performClick()
        awaitDialog(string(R.string.any_error_message))
        pay.binding.phoneInput.setText("5551112233")
        pay.binding.payButton.performClick()
        // The order result fragment is ready only once its view exists.
        waitFor("order") { pay.supportFragmentManager.fragments.any { it is PaymentResultFragment && it.view != null } }
        val result = pay.supportFragmentManager.fragments.single { it is PaymentResultFragment }
        // The result shows the chosen amount as 20.0.
        assertEquals("20.0", result.requireView().findViewById<TextView>(R.id.amount_text).text)
    }

    companion object {
        /**
         * One server serves the whole class: it starts before the first test and stops after the
         * last.
         */
        private lateinit var server: ApiStandInServer

        @JvmStatic
        @BeforeClass
        fun startServer() {
            server = startStandInServer()
        }

        @JvmStatic
        @AfterClass
        fun stopServer() = server.stop()
    }
}
