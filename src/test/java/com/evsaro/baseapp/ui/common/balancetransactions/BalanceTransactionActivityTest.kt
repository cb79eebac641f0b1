package com.evsaro.baseapp.ui.common.balancetransactions

import android.app.Activity
import android.content.Intent
import android.nfc.NfcAdapter
import android.os.Looper
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.core.view.isVisible
import com.evsaro.baseapp.data.models.cards.query.CardInfoResult
import com.evsaro.baseapp.data.models.visa.VisaDetails
import com.evsaro.baseapp.ui.common.balanceselect.CardLoadBalanceSelectActivity
import com.evsaro.baseapp.ui.common.guestpayment.GuestPaymentUserInfoActivity
import com.evsaro.baseapp.ui.virtual.addcard.AddPhysicalCardActivity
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
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import stubs.server.ApiStandInServer
import unnamed.CardTransaction

/** The balance lookup and the load-balance amounts, through the real screens and the stand-in server. */
@RunWith(RobolectricTestRunner::class)
class BalanceTransactionActivityTest {
    private val controller by lazy { Robolectric.buildActivity(BalanceTransactionActivity::class.java).setup() }
    private val activity by lazy { controller.get() }

    /** The Application initializes WorkManager, a static that outlives each test's Application. */
    @After
    fun releaseWorkManager() = WorkManagerImpl.setDelegate(null)

    private fun waitFor(what: String, condition: () -> Boolean) {
        repeat(250) {
            shadowOf(Looper.getMainLooper()).idle()
            if (condition()) return
            Thread.sleep(20)
        }
        fail("timed out waiting for $what")
    }

    private val started = ArrayList<Intent>()

    /** The screens of the given class this one opened so far, oldest first. */
    private fun opened(from: Activity, type: Class<*>): List<Intent> {
        started.addAll(0, generateSequence { shadowOf(from).nextStartedActivity }.toList()) // newest first
        return started.filter { it.component?.className == type.name }.reversed()
    }

    private fun search(id: String) {
        activity.binding.cardSearchView.setQuery(id, false)
        activity.binding.querySearchButton.performClick()
    }

    private fun dialogText(): String? = ShadowDialog.getLatestDialog()?.findViewById<TextView>(android.R.id.message)?.text?.toString()

    private fun awaitDialog(text: String) = waitFor("dialog '$text'") { dialogText() == text }

    @Test
    fun knownCardOpensItsHistoryAndAddCard() {
        search("04a1b2c3")
        waitFor("history") { activity.binding.historyList.isVisible }
        @Suppress("UNCHECKED_CAST", "DEPRECATION")
        val items = opened(activity, MifareResultActivity::class.java).single().getSerializableExtra(MifareResultActivity.EXTRA_ITEMS) as ArrayList<CardTransaction>
        assertEquals(listOf("CT-2", "CT-1"), items.map { it.id })
        // The add card screen opens on creation with no id, then on the card query's success with the card's.
        waitFor("add card") { opened(activity, AddPhysicalCardActivity::class.java).size == 2 }
        assertEquals(listOf("", "04A1B2C3"), opened(activity, AddPhysicalCardActivity::class.java)
            .map { it.getStringExtra("com.evsaro.baseapp.AddPhysicalCardActivity.intent_mifare_id") })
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
    fun chosenVisaOpensGuestPaymentWithTheCard() {
        search("04A1B2C4")
        waitFor("visa list") { (ShadowDialog.getLatestDialog() as? AlertDialog)?.listView?.adapter?.count == 1 }
        val visas = ShadowDialog.getLatestDialog() as AlertDialog
        waitFor("card query") { opened(activity, AddPhysicalCardActivity::class.java).size == 2 }
        visas.listView.performItemClick(null, 0, 0)
        val intent = opened(activity, GuestPaymentUserInfoActivity::class.java).single()
        @Suppress("DEPRECATION")
        val card = intent.getSerializableExtra("com.evsaro.baseapp.ui.common.guestpayment_card_info_model") as CardInfoResult
        assertEquals("1000200030004001", card.cardSerial)
        @Suppress("DEPRECATION")
        assertEquals(61.5, intent.getParcelableExtra<VisaDetails>("com.evsaro.baseapp.ui.common.guestpayment_visa_detail")!!.totalAmount, 0.0)
        assertEquals("04A1B2C4", intent.getStringExtra("com.evsaro.baseapp.ui.common.guestpayment_card_mifare_id"))
        assertEquals(1, intent.getIntExtra("com.evsaro.baseapp.ui.common.guestpayment_guest_payment_type", 0))
    }

    @Test
    fun nfcTagWithAnIdSearchesItAndOneWithoutDoesNothing() {
        controller.newIntent(Intent(NfcAdapter.ACTION_TAG_DISCOVERED))
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("", activity.binding.cardSearchView.query.toString())
        controller.newIntent(Intent(NfcAdapter.ACTION_TAG_DISCOVERED)
            .putExtra(NfcAdapter.EXTRA_ID, byteArrayOf(0x04, 0xA1.toByte(), 0xB2.toByte(), 0xC3.toByte())))
        assertEquals("04A1B2C3", activity.binding.cardSearchView.query.toString())
        waitFor("history") { opened(activity, MifareResultActivity::class.java).isNotEmpty() }
    }

    @Test
    fun loadBalanceScreenListsTheServersAmounts() {
        val screen = Robolectric.buildActivity(CardLoadBalanceSelectActivity::class.java).setup().get()
        waitFor("amounts") { screen.priceList.findViewHolderForAdapterPosition(4) != null }
        val row = screen.priceList.findViewHolderForAdapterPosition(0)!!.itemView
        assertEquals("Standard", row.findViewById<TextView>(com.evsaro.coreapp.R.id.item_title).text.toString())
        assertEquals("20,00 ₺", row.findViewById<TextView>(com.evsaro.coreapp.R.id.item_price).text.toString())
        assertEquals(5, screen.priceList.adapter!!.itemCount)
    }

    companion object {
        private lateinit var server: ApiStandInServer

        @JvmStatic
        @BeforeClass
        fun startServer() {
            server = ApiStandInServer.start(0)
            System.setProperty("api.base.url", server.baseUrl())
        }

        @JvmStatic
        @AfterClass
        fun stopServer() = server.stop()
    }
}
