/*
 * Exercises CardServiceRepository directly through Retrofit and a local server, with no UI, and
 * checks how each reply turns into a result. value() gives the success data and failure() gives
 * the error message. Within a test the server keeps changes, so the order of calls matters: added
 * records appear in later lists and deleted ones vanish. Some tests build a second StandInApi,
 * either with an unserved path prefix or with errors reported inside the body, to reach the
 * repository's error branches, and stop it at the end.
 */
package unnamed

import com.evsaro.baseapp.data.models.payment.codedefinition.CodeDefinitionRequestModel
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

/** CardServiceRepository through Retrofit and the stand-in server, signed in as seed user 1 (Ada). */
class CardServiceRepositoryTest {
    /**
     * JUnit creates a new instance for each test, so each test gets its own StandInApi, which
     * stop() shuts down.
     */
    private val api = StandInApi("seed-token-ada")
    private val repo = CardServiceRepository(api.service)

    @After
    fun stop() = api.stop()

    @Test
    fun addListAndDeleteAnAddress() = runBlocking<Unit> {
        // The reply names the address type as "Workplace", whatever description was sent.
        val added = repo.addUserAddress(
            AddAddressRequest("Bağdat Cd. 5", "Office", 2, 2, "TR", "Kadıköy", "İstanbul", 40.97, 29.06, null, "5", null, "34710", "İstanbul", "Bağdat Cd.")
        ).value()!!.payload!!
        assertEquals("Workplace", added.type)
        // The list holds the existing Home address followed by the new one.
        assertEquals(listOf("Home", "Workplace"), repo.fetchUserAddressList("1").value()!!.data!!.map { it.type })
        // Delete answers with the removed address in its payload. A second delete of the same id
        // gets a 404.
        assertEquals("Bağdat Cd. 5", repo.deleteUserAddress(added.id!!, "1").value()!!.payload!!.description)
        assertEquals(1, repo.fetchUserAddressList("1").value()!!.data!!.size)
        // Non-2xx: body() is null, so the message is the HTTP reason phrase.
        assertEquals("Not Found", repo.deleteUserAddress(added.id!!, "1").failure())
    }

    @Test
    fun cardsAreLookedUpAddedAndSorted() = runBlocking<Unit> {
        // The card is looked up by the chip id. The reply carries the serial and the card's
        // transactions, in CT-2, CT-1 order.
        val card = repo.fetchCardInfo("04A1B2C3").value()!!
        assertEquals("1000200030004000", card.cardSerial)
        assertEquals(listOf("CT-2", "CT-1"), card.transactions!!.map { it.id })
        // An unknown chip id gives a success with null data, not an error.
        assertNull(repo.fetchCardInfo("9999").value())
        // addNewCard maps the reply to a CardStatus that depends on the serial: ADDED,
        // NEED_CONFIRM with a non-empty message, or INTERRUPTED. A serial the server does not know
        // fails with the HTTP reason.
        assertEquals(CardStatus.ADDED, repo.addNewCard("1000200030004003", "1", false).value())
        val confirm = repo.addNewCard("1000200030004002", "1", false)
        assertEquals(CardStatus.NEED_CONFIRM, confirm.value())
        assertTrue((confirm as ResultSuccess).message.isNotEmpty())
        assertEquals(CardStatus.INTERRUPTED, repo.addNewCard("1000200030004004", "1", false).value())
        assertEquals("Not Found", repo.addNewCard("42", "1", false).failure())
        // The user's three cards come back in this order, with the one that has no alias first.
        assertEquals(listOf(null, "Bus pass", "Work card"), repo.fetchUserCardList().value()!!.map { it.alias })
        assertEquals(3, repo.fetchUserCardTransactions("1").value()!!.size)
    }

    @Test
    fun topUpParametersAndEmptyListsGiveSuccessNull() = runBlocking<Unit> {
        // A request naming one card type gives only that type's two amounts. The request without a
        // type gives all five.
        assertEquals(listOf(10.0, 25.0), repo.fetchLoadingAmountParameter(LoadingAmountRequest("STUDENT")).value()!!.map { it.amount })
        assertEquals(5, repo.fetchLoadingAmountParameter(LoadingAmountParameterRequest()).value()!!.size)
        // A type with no amounts gives a success with null rather than an empty list.
        assertNull(repo.fetchLoadingAmountParameter(LoadingAmountRequest("NONE")).value())
        assertEquals(2, repo.fetchTopUpCommission().value()!!.size)
        // A balance of 100 plus a commission of 1.5 gives a total of 101.5. A negative balance is
        // refused with 400.
        assertEquals(101.5, repo.fetchCommissionByBalance(CommissionByBalanceRequest(100.0)).value()!!.total, 0.001)
        assertEquals("Bad Request", repo.fetchCommissionByBalance(CommissionByBalanceRequest(-1.0)).failure())
        // The card serial travels in the URL path, and the query part does not change the result.
        // For this card the remaining limit is 193, while card 0 gives null.
        assertEquals(193.0, repo.checkTopUpLimit("https://t.example/c/1000200030004001?x=1").value()!!.remaining, 0.001)
        assertNull(repo.checkTopUpLimit("https://t.example/c/0").value())
        // Clearing the token sends the calls without sign-in. This transaction list then comes
        // back as a success with null.
        api.token = null
        assertNull(repo.fetchUserCardTransactions("2").value())
        // A failed call is an error, not an empty list.
        val unserved = StandInApi(prefix = "v0/")
        val failing = CardServiceRepository(unserved.service)
        assertEquals("Not Found", failing.fetchTopUpCommission().failure())
        assertEquals("Not Found", failing.fetchLoadingAmountParameter(LoadingAmountRequest("STUDENT")).failure())
        unserved.stop()
    }

    @Test
    fun paymentsLoadTheCardAndMakeReceiptsAndCodes() = runBlocking<Unit> {
        val tx = repo.createTransaction(CreateTransactionRequest("1000200030004001", 20.0, "SC-1")).value()!!.data!!
        // A load of 20 carries a commission of 0.4, which is 2%. The card's balance afterwards
        // reads 27.
        assertEquals(0.4, tx.commission, 0.001)
        assertEquals(27.0, repo.fetchCardInfo("1000200030004001").value()!!.balance, 0.001)
        assertEquals(listOf(tx.transactionId), repo.fetchFinancialTransactions(FinancialTransactionsRequest("1000200030004001")).value()!!.map { it.transactionId })
        // 300 is over the allowed load and is refused with 400. The other card may not be loaded
        // by this user, which gives 403, yet the guest call accepts it.
        assertEquals("Bad Request", repo.createTransaction(CreateTransactionRequest("1000200030004001", 300.0, "SC-1")).failure())
        assertEquals("Forbidden", repo.createTransaction(CreateTransactionRequest("1000200030004002", 5.0, "SC-1")).failure())
        assertEquals(5.0, repo.createTransactionGuest(GuestTransactionRequest("1000200030004002", 5.0, "g@x.io")).value()!!.data!!.amount, 0.001)
        assertEquals("a@b.co", repo.createReceiptTransaction(ReceiptTransactionRequest(tx.transactionId, "a@b.co")).value()!!.email)
        val code = repo.fetchPaymentCodeDefinition(CodeDefinitionRequestModel("04A1B2C4", 10.0)).value()!!
        // The code definition maps the chip id to its card serial and returns a ten-character
        // code.
        assertEquals("1000200030004001" to 10, code.cardSerial to code.code!!.length)
    }

    @Test
    fun subscriptionsAndNotifiers() = runBlocking<Unit> {
        // The cast to ResultSuccess exposes the message the server sent alongside the data.
        val subs = repo.checkCardSubscription(CardSubscriptionRequest("1000200030004001")) as ResultSuccess
        assertTrue(subs.data.subscribed)
        assertEquals("Subscription valid until 2099-01-31", subs.message)
        assertFalse(repo.checkCardSubscription(CardSubscriptionRequest("1000200030004000")).value().subscribed)
        // There is no notifier before initiate, so the check is null. After a threshold of 15 is
        // set, it reports active.
        assertNull(repo.checkBalanceNotifier(BalanceNotifierCheckRequest("1000200030004001")).value())
        assertEquals(15.0, repo.initiateLowBalanceNotifier(LowBalanceNotifierRequest("1000200030004001", 15.0)).value().threshold, 0.001)
        assertTrue(repo.checkBalanceNotifier(BalanceNotifierCheckRequest("1000200030004001")).value()!!.active)
    }

    @Test
    fun recurringOrders() = runBlocking<Unit> {
        assertNull(repo.fetchRecurringPaymentOrder("1").value())
        val order = repo.createRecurringPaymentOrder(CreatePaymentOrderRequest("1000200030004000", "SC-2", 30.0, 5)).value()!!
        // Creating the same order twice is refused with 409 Conflict.
        assertEquals("Conflict", repo.createRecurringPaymentOrder(CreatePaymentOrderRequest("1000200030004000", "SC-2", 30.0, 5)).failure())
        // The update changes only the day, to 12, and a later fetch sees it. After delete the
        // fetch is null again.
        assertEquals(12, repo.updateRecurringPaymentOrder(UpdatePaymentOrderRequest(order.orderId, null, 30.0, 12)).value()!!.dayOfMonth)
        assertEquals(12, repo.fetchRecurringPaymentOrder("1").value()!!.dayOfMonth)
        assertEquals(order.orderId, repo.deleteRecurringPaymentOrder(DeletePaymentOrderRequest(order.orderId)).value()!!.orderId)
        assertNull(repo.fetchRecurringPaymentOrder("1").value())
    }

    @Test
    fun cardApplicationsBookDeliverySlots() = runBlocking<Unit> {
        assertEquals(2, repo.fetchCardApplicationCenters().value()!!.size)
        assertEquals(2, repo.fetchCardApplicationCardTypes().value()!!.size)
        // The first date has a single free slot at center 1.
        assertEquals(listOf("09:00"), repo.fetchCardApplicationDeliveryDateTime(DeliveryDateTimeRequest(1, "2099-03-02")).value()!!.map { it.time })
        repo.createCardApplication(CardApplicationRequest("12345678901", "Ada Kaya", 1, 1, "2099-03-02", "09:00")).value()
        repo.createCardApplication(CardApplicationRequest("12345678901", "Ada Kaya", 2, 1, "2099-03-01", "10:00")).value()
        // With the only slot on the first date taken, only the other date is listed.
        assertEquals(listOf("2099-03-01"), repo.fetchCardApplicationDeliveryDate(DeliveryDateRequest(1)).value()!!.map { it.date })
        // The query lists the newest application first.
        assertEquals(listOf(2, 1), repo.fetchCardApplicationQuery(CardApplicationQueryRequest("12345678901")).value()!!.map { it.cardTypeId })
        // An empty list is an error; an error reply's JSON body gives formatError its message.
        assertEquals("OK", repo.fetchCardApplicationDeliveryDateTime(DeliveryDateTimeRequest(1, "2099-03-02")).failure())
        // A 4xx reply whose body is JSON gives its message to formatError. The same path rejects a
        // booking of a slot that is already taken.
        assertEquals("No application center 9", repo.fetchCardApplicationDeliveryDate(DeliveryDateRequest(9)).failure())
        assertEquals("The delivery time 2099-03-01 10:00 is not free",
            repo.createCardApplication(CardApplicationRequest("12345678901", "Ada", 1, 1, "2099-03-01", "10:00")).failure())
    }

    @Test
    fun ticketsDealersRoutesAndPassword() = runBlocking<Unit> {
        assertEquals(2, repo.fetchQrTicketTypes().value()!!.size)
        assertEquals(listOf("Q-1"), repo.fetchUserActiveQrTickets().value()!!.map { it.id })
        assertEquals(listOf("Q-2", "Q-3"), repo.fetchUserPassiveQrTickets().value()!!.map { it.id })
        assertEquals(2, repo.fetchDealers().value()!!.size)
        assertEquals(listOf("Kiosk", "Top-up machine"), repo.fetchDealerTypes().value()!!.map { it.name })
        // The weekend schedule of route 10 has one entry with two departures. Unknown route 99
        // gets a 404.
        assertEquals(listOf("08:00", "09:00"), repo.fetchRouteSchedule(RouteScheduleRequest("10", "WEEKEND")).value()!!.single().departures)
        assertEquals("Not Found", repo.fetchRouteSchedule(RouteScheduleRequest("99", null)).failure())
        // A wrong password is a success with false, not an error.
        assertEquals(true, repo.verifyPassword("secret1").value())
        assertEquals(false, repo.verifyPassword("nope").value())
    }

    @Test
    fun screenIssuesAndContactsCheckTheBodyStatusCode() = runBlocking<Unit> {
        // Unlike the other lists, an empty issue list is a success with an empty list.
        assertEquals(emptyList<ScreenIssueData>(), repo.fetchScreenIssueByUserId().value())
        assertEquals("OPEN", repo.insertScreenIssue(ScreenIssueRequest("Map", "Blank map")).value().data!!.status)
        assertEquals(listOf("Map"), repo.fetchScreenIssueByUserId().value().map { it.screenName })
        repo.sendFeedbackForm(FeedbackFormRequest("Line 10", "Late")).value()
        repo.sendLostStuffNotification(LostStuffRequest("22", "2025-02-01", "Blue umbrella")).value()
        assertEquals(listOf("FEEDBACK", "LOST_STUFF"), repo.fetchUserPastContacts().value()!!.data!!.map { it.type })
        // A non-2xx reply has no body: Error with no message.
        api.token = null
        assertNull(repo.fetchScreenIssueByUserId().failure())
        // A 2xx body whose statusCode is not 200 is an error with the body's message.
        val inBody = StandInApi(inBodyErrors = true)
        val bodyErrors = CardServiceRepository(inBody.service)
        assertEquals("Sign-in required", bodyErrors.fetchScreenIssueByUserId().failure())
        assertEquals("subject is required", bodyErrors.sendFeedbackForm(FeedbackFormRequest(null, "x")).failure())
        assertEquals("Sign-in required", bodyErrors.fetchUserPastContacts().failure())
        inBody.stop()
    }
}
