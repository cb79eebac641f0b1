/*
 * Drives the card screens with Robolectric against a local ApiStandInServer, checking what each
 * screen shows after its real network round trip. Each test starts an activity or fragment and
 * polls with waitUntil, which runs the main looper while io-dispatcher work takes real time, and
 * then asserts on views and dialogs. signIn starts a fresh server and saves a signed-in profile
 * before every test, and stopServer shuts the server down afterwards. Some tests push states
 * straight into a screen through UiEventCollector to reach branches that the server's data never
 * produces.
 */
package unnamed

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.graphics.drawable.BitmapDrawable
import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import org.robolectric.RuntimeEnvironment
import com.evsaro.baseapp.ui.common.cardapplication.CardApplicationActivity
import com.evsaro.baseapp.ui.common.cardoptions.CardOptionsActivity
import com.evsaro.baseapp.ui.common.neartopup.NearTopupActivity
import com.evsaro.baseapp.ui.common.transactioncard.TransactionCardFragment
import com.evsaro.baseapp.ui.virtual.addcard.AddPhysicalCardActivity
import com.evsaro.baseapp.ui.virtual.balancenotifier.BalanceNotifierActivity
import com.evsaro.baseapp.ui.virtual.cardlist.CardListActivity
import com.evsaro.coreapp.R
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import stubs.server.ApiStandInServer

/** The card screens through their view models, the repository and the stand-in server, as the program joins them. */
@RunWith(RobolectricTestRunner::class)
class CardScreensTest {
    /**
     * The Application that Robolectric created for the current test, cast to the app's own type so
     * its preferences can be reached.
     */
    private val app get() = RuntimeEnvironment.getApplication() as com.evsaro.baseapp.Application

    private lateinit var server: ApiStandInServer

    /** A fresh stand-in server for each test, so that no test sees another's changes. */
    @Before
    fun signIn() {
        // The server is started and its address is published before any activity is built, so
        // every call the screens make in this test goes to this instance.
        server = startStandInServer()
        // Saves a profile for user 1 with a token, so the screens load data and call the server as
        // signed in.
        app.preferences.saveProfile(ProfileData(userId = 1, token = "seed-token-ada"))
    }

    @After
    fun stopServer() = server.stop()

    /**
     * Polls against a ten-second wall-clock limit. Each pass first checks the condition, then runs
     * queued main-looper work and sleeps 10 ms so background work can progress. check throws
     * IllegalStateException("timed out") once the limit passes. Inside this class, this private
     * method hides the package-level waitUntil.
     */
    private fun waitUntil(condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!condition()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
    }

    /**
     * Returns null when no dialog was ever shown, when the latest one has been dismissed, or when
     * it has no message view. Tests can therefore wait for a non-null value or assert null.
     */
    private fun dialogText(): String? = ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }?.findViewById<TextView>(android.R.id.message)?.text?.toString()

    /**
     * setClass is applied to the caller's intent, so its extras go with it. setup() runs create,
     * start and resume before the activity is returned.
     */
    private fun <T : Activity> start(type: Class<T>, intent: Intent = Intent()): T =
        Robolectric.buildActivity(type, intent.setClass(app, type)).setup().get()

    /**
     * Resolves a string resource with its format arguments, so assertions compare against exactly
     * the text the screen formats.
     */
    private fun string(id: Int, vararg args: Any) = app.getString(id, *args)

    @Test
    fun cardListShowsTheUsersCards() {
        val activity = start(CardListActivity::class.java)
        // The recycler turns visible only once the card list has arrived. The signed-in user has
        // two cards, and the loading shimmer is gone by then.
        waitUntil { activity.binding.cardsRecycler.visibility == View.VISIBLE }
        assertEquals(2, activity.binding.cardsRecycler.adapter!!.itemCount)
        assertEquals(View.GONE, activity.binding.shimmerLayout.visibility)
    }

    @Test
    fun addPhysicalCardAddsAFreeCardAndCloses() {
        // The extra gives the card id the screen sends when Add is tapped. The server's answer is
        // shown as a dialog.
        val activity = start(AddPhysicalCardActivity::class.java, Intent().putExtra(AddPhysicalCardActivity.EXTRA_MIFARE_ID, "04A1B2C6"))
        activity.binding.addButton.performClick()
        waitUntil { dialogText() != null }
        assertEquals("Card added", dialogText())
        // Dismissing the dialog and idling the looper runs its dismiss listener, which finishes
        // the activity after a successful add.
        ShadowDialog.getLatestDialog().dismiss()
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(activity.isFinishing)
    }

    @Test
    fun addCardStatusFallsBackToItsTextAndOnlyAddedOrUpdatedClose() = runBlocking {
        val activity = start(AddPhysicalCardActivity::class.java)
        val collector = UiEventCollector(activity, 24)
        collector.emit(UiState.Success(AddCardState.Status(CardStatus.MAX_REACHED, "")))
        assertEquals(string(R.string.you_reached_max_card_add_size), dialogText())
        ShadowDialog.getLatestDialog().dismiss()
        shadowOf(Looper.getMainLooper()).idle()
        // After the MAX_REACHED dialog is dismissed the activity is still open. Only the success
        // statuses lead to finish().
        assertTrue(!activity.isFinishing)
        collector.emit(UiState.Success(AddCardState.Status(CardStatus.UNKNOWN, "x")))
        // UNKNOWN shows no dialog at all, even with non-empty text. The earlier dialog was
        // dismissed, so nothing is showing.
        assertNull(dialogText())
        collector.emit(UiState.Success(AddCardState.Status(CardStatus.UPDATED, "")))
        assertEquals(string(R.string.your_card_updated_successfuly), dialogText())
        ShadowDialog.getLatestDialog().dismiss()
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(activity.isFinishing)
    }

    @Test
    fun balanceNotifierShowsSavesAndRemovesTheNotifier() {
        // The screen first loads this card's existing notifier. Its amount of 10 fills the input,
        // and the test waits for it before editing.
        val activity = start(BalanceNotifierActivity::class.java, Intent().putExtra(BalanceNotifierActivity.EXTRA_CARD_SERIAL, "1000200030004000"))
        waitUntil { activity.binding.amountInput.text.toString() == "10" }
        activity.binding.amountInput.setText("25")
        activity.binding.saveButton.performClick()
        // After saving, the status line is the "on" text formatted with the new amount. Remove
        // then switches it to the "off" text through another server call.
        waitUntil { activity.binding.statusText.text == string(R.string.cards_notifier_on, "25") }
        activity.binding.removeButton.performClick()
        waitUntil { activity.binding.statusText.text == string(R.string.cards_notifier_off) }
    }

    @Test
    fun balanceNotifierOfAnUnknownCardOffersToFetchAgain() {
        // The server does not know serial 999, so the notifier load fails. The screen shows a
        // dialog asking the user to fetch again.
        start(BalanceNotifierActivity::class.java, Intent().putExtra(BalanceNotifierActivity.EXTRA_CARD_SERIAL, "999"))
        waitUntil { dialogText() == string(R.string.balance_notifier_fetch_error_please_try_again) }
    }

    @Test
    fun cardOptionsSetsUpAnAutomaticLoadForASubscribedCard() {
        val activity = start(CardOptionsActivity::class.java, Intent().putExtra(CardOptionsActivity.EXTRA_CARD_SERIAL, "1000200030004001"))
        // single() fails the test unless the activity hosts exactly one CardOptionsFragment.
        val fragment = activity.supportFragmentManager.fragments.filterIsInstance<CardOptionsFragment>().single()
        // This card has no recurring order yet, so once loading ends the order line reads the
        // no-order text.
        waitUntil { fragment.binding!!.orderText.text == string(R.string.cards_no_order) }
        fragment.binding!!.subscriptionButton.performClick()
        // The card has a valid subscription, so the button opens the ConfirmDialogFragment tagged
        // confirm_subscription instead of a warning.
        waitUntil { activity.supportFragmentManager.findFragmentByTag("confirm_subscription") != null }
        val dialog = (activity.supportFragmentManager.findFragmentByTag("confirm_subscription") as ConfirmDialogFragment).dialog as AlertDialog
        // The amount and day typed here are what the positive button sends to create the recurring
        // order.
        dialog.findViewById<TextView>(R.id.amount_input)!!.text = "40"
        dialog.findViewById<TextView>(R.id.day_input)!!.text = "5"
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        waitUntil { dialogText() == string(R.string.cards_order_saved) }
        ShadowDialog.getLatestDialog().dismiss()
        // The order line is refilled from the saved order. The amount comes back as a Double, so
        // "40" is shown as "40.0" next to day 5.
        waitUntil { fragment.binding!!.orderText.text == string(R.string.cards_order, "40.0", 5) }
    }

    @Test
    fun cardOptionsWarnsWithoutASubscription() {
        // This card has no valid subscription, so the button shows a warning. The warning's
        // positive button closes the whole screen.
        val activity = start(CardOptionsActivity::class.java, Intent().putExtra(CardOptionsActivity.EXTRA_CARD_SERIAL, "1000200030004000"))
        activity.supportFragmentManager.fragments.filterIsInstance<CardOptionsFragment>().single().binding!!.subscriptionButton.performClick()
        waitUntil { dialogText() == "No valid subscription" }
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(activity.isFinishing)
    }

    @Test
    fun cardApplicationIsSentAndOnlyTheApproveTabStays() {
        val activity = start(CardApplicationActivity::class.java)
        // PaymentSetupFragment holds three pages in binding.pages, with a tab button for each.
        val fragment = activity.supportFragmentManager.fragments.filterIsInstance<PaymentSetupFragment>().single()
        val binding = fragment.binding!!
        // Two card types come from the server. The test waits for the spinner to fill before
        // typing.
        waitUntil { binding.cardTypeSpinner.count == 2 }
        binding.identityInput.setText("12345678901")
        binding.nameInput.setText("Ada Kaya")
        binding.nextButton.performClick()
        // Next shows the second page, whose time spinner fills with two delivery slots from the
        // server.
        waitUntil { binding.pages[1].visibility == View.VISIBLE && binding.timeSpinner.count == 2 }
        binding.applyButton.performClick()
        waitUntil { binding.pages[2].visibility == View.VISIBLE }
        // The approve page shows the reference of the created application, which starts with
        // "Application CA-".
        assertTrue(binding.approveText.text.startsWith("Application CA-"))
        // Once the application is sent, only the approve tab stays enabled, so the earlier pages
        // cannot be reopened.
        assertTrue(binding.tabButtonApprove.isEnabled && !binding.tabButtonDeliveryPoint.isEnabled && !binding.tabButtonPersonalInfo.isEnabled)
    }

    @Test
    fun transactionsShowTheLatestMovementsAndACardsPayments() {
        // BaseActivity only hosts the fragment in android.R.id.content. commitNow() attaches it at
        // once, so its binding exists before polling starts.
        val activity = start(BaseActivity::class.java)
        val fragment = TransactionCardFragment()
        activity.supportFragmentManager.beginTransaction().add(android.R.id.content, fragment).commitNow()
        waitUntil { fragment.binding!!.transactionsList.visibility == View.VISIBLE && fragment.binding!!.transactionsList.adapter != null }
        assertEquals(3, fragment.binding!!.transactionsList.adapter!!.itemCount)
        val list = fragment.binding!!.transactionsList
        // Measuring and laying out inside a 1000 px box makes the RecyclerView create its child
        // views. Without this, getChildAt would return null. All three rows fit, so the adapter
        // index equals the child index.
        list.measure(0, 0)
        list.layout(0, 0, 1000, 1000)
        // The seed's one payment is for card 1000200030004000.
        val row = (list.adapter as TransactionListAdapter).items.indexOfFirst { it.cardSerial == "1000200030004000" }
        // Tapping the row opens a TransactionListFragment with that card's payments. There is one
        // such payment.
        list.getChildAt(row).performClick()
        waitUntil { activity.supportFragmentManager.fragments.filterIsInstance<TransactionListFragment>().singleOrNull()?.binding?.recycler?.adapter != null }
        val payments = activity.supportFragmentManager.fragments.filterIsInstance<TransactionListFragment>().single().binding!!.recycler
        assertEquals(1, payments.adapter!!.itemCount)
        assertEquals(View.VISIBLE, payments.visibility)
    }

    @Test
    fun nearTopupShowsTheLoadedShareOrThatNothingWaits() {
        // This card has no waiting load. Once loading ends the retry button is enabled, the title
        // says so and the animation is hidden.
        val none = start(NearTopupActivity::class.java, Intent().putExtra(NearTopupActivity.EXTRA_CARD_SERIAL, "1000200030004003"))
        waitUntil { none.binding.tryAgainButton.isEnabled }
        assertEquals(string(R.string.nt_this_card_not_have_instruction), none.binding.title.text)
        assertEquals(View.INVISIBLE, none.binding.bgAnimatedVector.visibility)
        // Progress(1, 3) comes out as 33, written with the percent sign in front of the number.
        runBlocking { UiEventCollector(none, 10).emit(UiState.Success(NearTopupState.Progress(1, 3))) }
        assertEquals("%33", none.binding.progressText.text)
    }

    @Test
    fun qrShowsTheActiveTicketOrWhyNot() {
        val activity = start(BaseActivity::class.java)
        val fragment = QrShowFragment()
        activity.supportFragmentManager.beginTransaction().add(android.R.id.content, fragment).commitNow()
        waitUntil { fragment.binding!!.qrImage.drawable != null }
        // The active QR ticket is drawn into an 820 px wide bitmap.
        assertEquals(820, (fragment.binding!!.qrImage.drawable as BitmapDrawable).bitmap.width)
        // An empty string emitted into the fragment shows the "no QR code" message and hides the
        // image. A null shows the network message.
        runBlocking { UiEventCollector(fragment, -1).emit("") }
        assertEquals(string(R.string.no_qr_code_use_camera), fragment.binding!!.errorMessage.text)
        assertEquals(View.GONE, fragment.binding!!.qrImage.visibility)
        runBlocking { UiEventCollector(fragment, -1).emit(null) }
        assertEquals(string(R.string.qr_cant_load_check_network), fragment.binding!!.errorMessage.text)
    }
}
