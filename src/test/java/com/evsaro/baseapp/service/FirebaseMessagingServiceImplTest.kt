/*
 * Drives the push message service through Robolectric and checks where each message ends up. A QR
 * pass updates the stored card and the repository's live data, or becomes a notification when the
 * app is in the background. A balance load becomes a broadcast, and any other message shows its
 * notification text.
 */
package com.evsaro.baseapp.service

import android.app.ActivityManager
import android.app.NotificationManager
import android.os.Bundle
import android.os.Looper
import com.evsaro.baseapp.Application
import com.google.firebase.messaging.RemoteMessage
import androidx.work.impl.WorkManagerImpl
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import unnamed.RefreshWatchVisa
import unnamed.VirtualCardDatabase
import unnamed.VirtualCardRepository
import unnamed.VisaLoadFailResult
import unnamed.VisaLoadSuccessResult

@RunWith(RobolectricTestRunner::class)
class FirebaseMessagingServiceImplTest {
    /**
     * These are getters, not stored values: each test gets a new Application, and card is queried
     * again on every read.
     */
    private val app get() = RuntimeEnvironment.getApplication() as Application
    private val repository get() = app.provide(VirtualCardRepository::class.java) as VirtualCardRepository
    private val card get() = VirtualCardDatabase.database!!.virtualCardDao().getVirtualCard()

    // Robolectric creates an Application per test in one process; WorkManager may be set up once.
    @After
    fun forgetWorkManager() = WorkManagerImpl.setDelegate(null)

    /**
     * create() runs the service's onCreate first. Idling the main looper afterwards delivers the
     * posted live data and notifications before the assertions run.
     */
    private fun receive(vararg extras: Pair<String, String>) {
        Robolectric.buildService(FirebaseMessagingServiceImpl::class.java).create().get()
            .onMessageReceived(RemoteMessage(Bundle().apply { extras.forEach { putString(it.first, it.second) } }))
        shadowOf(Looper.getMainLooper()).idle()
    }

    /**
     * Amounts are sent as whole hundredths: visaAmount 1250 becomes balance 12.5, and
     * activationAmount 1000 becomes visaAmount 10.0.
     */
    private fun qrPass(statusCode: String, visaAmount: String = "1250") = receive(
        "dataType" to "QRPASS", "cardBalance" to "4242", "visaAmount" to visaAmount, "activationAmount" to "1000",
        "commissionAmount" to "75", "cardStatus" to "1", "cardNo" to "4242", "visaType" to "2", "isVisaLoaded" to "1",
        "countryCode" to "34", "tcIdentityNo" to "12345678901", "visaStatus" to "1", "visaLoadDate" to "20240101",
        "expireDate" to "20300101", "expireTime" to "2359", "statusCode" to statusCode, "responseMessage" to "Declined"
    )

    /**
     * With no running processes reported, the app counts as not in the foreground.
     */
    private fun background() = shadowOf(app.getSystemService(ActivityManager::class.java)).setProcesses(emptyList())

    /**
     * single() fails unless exactly one notification was posted.
     */
    private fun notification() = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications.single()

    @Test
    fun aLoadedQrPassUpdatesTheCardAndTellsTheScreensAndTheWatch() {
        qrPass("RC2202")
        assertEquals(4242, card!!.cardNumber)
        assertEquals(12.5, card!!.balance, 0.001)
        assertEquals(10.0, card!!.visaAmount, 0.001)
        assertEquals(75, card!!.commissionAmount)
        assertEquals(12345678901, card!!.tcIdentityNo)
        // The screens get the activation amount, 10.0, and the watch gets both amounts already
        // formatted.
        assertEquals(VisaLoadSuccessResult(10.0), repository.visaLoadResult.value)
        assertEquals(RefreshWatchVisa(10.0.formatted(), 12.5.formatted(), true), repository.getRefreshWatchVisa().value)
    }

    private fun Double.formatted() = String.format(java.util.Locale.getDefault(), "%.2f", this)

    @Test
    fun inTheBackgroundALoadedQrPassIsANotification() {
        background()
        qrPass("RC2202")
        assertEquals("Qr pass success", shadowOf(notification()).contentTitle)
        assertEquals("${12.5.formatted()} visa and ${10.0.formatted()} activation loaded to your QR pass", shadowOf(notification()).contentText)
        // In the background the screens get no load result.
        assertNull(repository.visaLoadResult.value)
    }

    @Test
    fun aFailedOrMalformedQrPassChangesNoCard() {
        qrPass("RC4001")
        // Status RC4001 sends the response message to the watch's live data and writes no card.
        assertEquals(VisaLoadFailResult("Declined"), repository.getRefreshWatchVisa().value)
        assertNull(card)
        // A decimal amount fails to parse, and the exception reaches the caller before any card is
        // written.
        assertThrows(NumberFormatException::class.java) { qrPass("RC2202", visaAmount = "12.50") }
        assertNull(card)
        assertNull(repository.visaLoadResult.value)
    }

    @Test
    fun aGreenPayLoadInTheForegroundIsAPopupBroadcast() {
        // The amount in the response JSON, 25.0, is formatted into the popup message.
        receive("dataType" to "Balance Loaded", "gcm.notification.response" to """{"cardNumber":"4242","amount":25.0,"transactionType":1}""")
        val intent = shadowOf(app).broadcastIntents.single { it.action == "green_pay_popup_action" }
        assertEquals("""{"title":"Payment success","message":"4242 card loaded with ${25.0.formatted()}"}""", intent.getStringExtra("green_pay_success"))
    }

    @Test
    fun anyOtherMessageShowsItsNotificationText() {
        // gcm.n.e marks a notification message whose title and body come from gcm.n.title and
        // gcm.n.body.
        receive("gcm.n.e" to "1", "gcm.n.title" to "News", "gcm.n.body" to "New lines")
        assertEquals("News", shadowOf(notification()).contentTitle)
        assertEquals("New lines", shadowOf(notification()).contentText)
    }
}
