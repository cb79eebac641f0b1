/*
 * Receives Firebase Cloud Messaging pushes and routes each one by the "dataType" value in its data
 * map. QR pass messages are parsed into a QrPassResponse; with status RC2202 they update and
 * insert a virtual card row in the local database, then either post events to the injected
 * repository while the app is in the foreground or show a system notification otherwise. Any other
 * status posts a failure event, but only in the foreground. GreenPay balance messages are read as
 * JSON from the notification extras and either broadcast as a popup payload or shown as a
 * notification, and any other message shows its own title and body.
 */
package com.evsaro.baseapp.service

import android.annotation.SuppressLint
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.media.RingtoneManager
import android.os.Build

import androidx.core.app.NotificationCompat

import com.evsaro.baseapp.data.models.greenpay.GreenPayPopUpMessage
import com.evsaro.coreapp.R
import com.evsaro.database.DatabaseImpl
import com.evsaro.logger.Logger
import com.evsaro.virtualcard.models.VirtualCard
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import com.google.gson.Gson

import dagger.hilt.android.AndroidEntryPoint

import javax.inject.Inject

import kotlin.UninitializedPropertyAccessException

import unnamed.Application
import unnamed.GreenPayNotificationData
import unnamed.QrPassResponse
import unnamed.RefreshWatchVisa
import unnamed.TransactionType
import unnamed.VirtualCardDatabase
import unnamed.VirtualCardRepository
import unnamed.VisaLoadFailResult
import unnamed.VisaLoadSuccessResult
import unnamed.WatchDataProvider
import unnamed.emptyString
import unnamed.formatPrice
import unnamed.isInForeground
import unnamed.toAmount

@AndroidEntryPoint(FirebaseMessagingService::class)
@SuppressLint("MissingFirebaseInstanceTokenRefresh")
class FirebaseMessagingServiceImpl : Hilt_FirebaseMessagingServiceImpl() {

    /**
     * Filled in by Hilt through the generated base class; handleQrPassData posts load results and
     * watch refresh events through it.
     */
    @Inject
    lateinit var virtualCardRepository: VirtualCardRepository

    @Inject
    lateinit var watchDataProvider: WatchDataProvider

    /**
     * Reassigned on every showNotification call and used there only to create the channel.
     */
    private var notificationManager: NotificationManager? = null

    /**
     * Only delegates to the superclass; the token is neither stored nor sent anywhere here.
     */
    override fun onNewToken(token: String) {
        super.onNewToken(token)
    }

    override fun onMessageReceived(message: RemoteMessage) {
        super.onMessageReceived(message)

        Logger.logInfo(
            this,
            FirebaseMessagingServiceImpl::class.java.simpleName,
            "Title from notification ${message.notification?.title}"
        )

        // A missing or unrecognised "dataType" maps to UNDEFINED, so plain pushes still reach the
        // generic notification branch.
        val transactionType = mapTransactionType(message.data["dataType"])
        Logger.logInfo(
            this,
            FirebaseMessagingServiceImpl::class.java.simpleName,
            "TransactionType: ${transactionType.name}"
        )

        when (transactionType) {
            TransactionType.QRPASS -> {

                Logger.logInfo(this, FirebaseMessagingServiceImpl::class.java.simpleName, "onMessageReceived: ${message.data}")

                handleQrPassData(message.data)
            }
            TransactionType.GPLOADBALANCE -> {

                // The GreenPay payload comes from the intent extras under
                // "gcm.notification.response", not from message.data.
                val stringData = message.toIntent().extras?.getString("gcm.notification.response")
                Logger.logInfo(
                    this,
                    FirebaseMessagingServiceImpl::class.java.simpleName,
                    "GreenPay notification data: ${stringData.orEmpty()}"
                )

                // An absent or empty payload ends handling without any broadcast or notification.
                if (stringData.isNullOrEmpty()) return

                Logger.logInfo(
                    this,
                    FirebaseMessagingServiceImpl::class.java.simpleName,
                    "handle GreenPay data"
                )

                // fromJson can return null, for example for the JSON literal null, in which case
                // nothing is shown.
                val data = Gson().fromJson(stringData, GreenPayNotificationData::class.java)

                if (data != null) {
                    Logger.logInfo(this, FirebaseMessagingServiceImpl::class.java.simpleName, "data is not null")
                    val notificationMessage = getString(R.string.green_pay_load_balance_body_message, data.cardNumber, data.amount.priceFormat())
                    // transactionType 1 selects the payment title; any other value selects the
                    // generic success title.
                    val notificationTitle = if (data.transactionType == 1) getString(R.string.payment_success) else getString(R.string.success)
                    // The cast requires the application context to be the app's Application class;
                    // any other type throws ClassCastException.
                    if ((applicationContext as Application).isInForeground()) {
                        Logger.logInfo(this, FirebaseMessagingServiceImpl::class.java.simpleName, "app is foreground")
                        val greenPay = GreenPayPopUpMessage(notificationTitle, notificationMessage)
                        // In the foreground the title and message travel as JSON in a broadcast
                        // with action "green_pay_popup_action" and extra "green_pay_success", so a
                        // receiver can show a popup instead of a system notification.
                        sendBroadcast(
                            Intent().setAction("green_pay_popup_action").putExtra(
                                "green_pay_success", Gson().toJson(greenPay, GreenPayPopUpMessage::class.java)
                            )
                        )
                    } else {
                        Logger.logInfo(this, FirebaseMessagingServiceImpl::class.java.simpleName, "app is background")
                        showNotification(notificationTitle, notificationMessage)
                    }
                }
            }
            TransactionType.UNDEFINED -> {
                // A push without a notification block produces a notification with an empty title
                // and body.
                showNotification(message.notification?.title.orEmpty(), message.notification?.body.orEmpty())
            }
        }
    }

    /**
     * data is the message's data map; serialising it back to JSON and parsing that into
     * QrPassResponse maps its keys onto the response fields.
     */
    private fun handleQrPassData(data: Any) {
        Logger.logInfo(this, FirebaseMessagingServiceImpl::class.java.simpleName, "handle QRPass Data")

        val response =
            try {
                Gson().fromJson(Gson().toJson(data), QrPassResponse::class.java)
            } catch (ex: Exception) {
                ex.printStackTrace()
                // Any parse error is swallowed and gives null, so the let block below is skipped
                // and nothing happens.
                null
            }

        response?.let {
            Logger.logInfo(this, FirebaseMessagingServiceImpl::class.java.simpleName, "response is not null")
            // Every field is a string, and absent ones become empty. toInt and toLong throw
            // NumberFormatException on empty or non-numeric text, so one bad field stops the whole
            // handler.
            val cardBalance = it.cardBalance.orEmpty().toInt()
            val visaAmount = it.visaAmount.orEmpty().toInt()
            val activationAmount = it.activationAmount.orEmpty().toInt()
            val commissionAmount = it.commissionAmount.orEmpty().toInt()

            // parsed only to validate the values
            val cardStatus = it.cardStatus.orEmpty().toInt()
            // Card and identity numbers are parsed as Long, so values above Int.MAX_VALUE
            // (2147483647) are accepted here, while the Int fields throw on them.
            val cardNo = it.cardNo.orEmpty().toLong()
            val visaType = it.visaType.orEmpty().toInt()
            val isVisaLoaded = it.isVisaLoaded.orEmpty().toInt()

            val countryCode = it.countryCode.orEmpty().toInt()
            val tcIdentityNo = it.tcIdentityNo.orEmpty().toLong()
            val visaStatus = it.visaStatus.orEmpty().toInt()

            // Dates and times are parsed as Int as well, so a numeric text longer than the Int
            // range throws NumberFormatException like any other bad field.
            val visaLoadDate = it.visaLoadDate.orEmpty().toInt()

            val expireDate = it.expireDate.orEmpty().toInt()
            val expireTime = it.expireTime.orEmpty().toInt()

            val statusCode = it.statusCode.orEmpty()
            // Only the exact code "RC2202" counts as success; any other code, including an empty
            // one, takes the failure branch.
            if (statusCode == "RC2202") {
                Logger.logInfo(this, FirebaseMessagingServiceImpl::class.java.simpleName, "sendQrPassSuccess: $visaAmount")
                // fails early when the injected properties are not initialized
                watchDataProvider
                virtualCardRepository
                // These database calls run synchronously inside onMessageReceived, in the order
                // update, insert, update.
                getVirtualCardDatabaseImpl().virtualCardDao().updateVirtualCardNumber(cardBalance)
                // Amounts arrive in minor units: a visaAmount of 1250 is stored as 12.5 after
                // division by 100, while commissionAmount is stored as received.
                getVirtualCardDatabaseImpl().virtualCardDao().insert(
                    VirtualCard(
                        0,
                        cardBalance,
                        expireDate,
                        visaAmount.toDouble() / 100,
                        activationAmount.toDouble() / 100,
                        commissionAmount,
                        tcIdentityNo,
                        visaStatus,
                        isVisaLoaded,
                        visaLoadDate,
                        expireTime,
                        0,
                        emptyString(),
                        countryCode,
                        visaType,
                        1,
                        emptyString(),
                        visaType
                    )
                )

                // Uses the same conversion, so an activationAmount of 5000 is stored as 50.0 for
                // the given identity number.
                getVirtualCardDatabaseImpl().virtualCardDao().updateVisaAmount(0, activationAmount.toDouble() / 100, commissionAmount, tcIdentityNo)

                if ((applicationContext as Application).isInForeground()) {
                    // The load result carries activationAmount in major units, for example 50.0
                    // for 5000.
                    virtualCardRepository.visaLoadResult.postEvent(
                        VisaLoadSuccessResult(activationAmount.toDouble() / 100)
                    )
                    // The watch refresh shows activationAmount as the balance and visaAmount as
                    // the commission, both formatted from their raw Int values; isPaying is true
                    // only when visaType is 2.
                    virtualCardRepository.getRefreshWatchVisa().postEvent(
                        RefreshWatchVisa(
                            balance = activationAmount.priceFormat(),
                            commissionAmount = visaAmount.priceFormat(),
                            isPaying = visaType == 2
                        )
                    )
                } else {
                    // In the background the notification body is filled with the formatted visa
                    // and activation amounts.
                    showNotification(getString(R.string.qr_pass_success), getString(R.string.firebase_qr_pass_notification_background, visaAmount.priceFormat(), activationAmount.priceFormat()))
                }
            } else {
                Logger.logInfo(this, FirebaseMessagingServiceImpl::class.java.simpleName, "sendQrPassFail: ${it.responseMessage}")
                // fails early when the injected property is not initialized
                watchDataProvider
                // A failure is reported only in the foreground, and through the watch refresh
                // event rather than visaLoadResult; in the background it is only logged.
                if ((applicationContext as Application).isInForeground()) {
                    virtualCardRepository.getRefreshWatchVisa().postEvent(
                        VisaLoadFailResult(it.responseMessage.orEmpty())
                    )
                }
            }
        }
    }

    /**
     * Throws when VirtualCardDatabase.database is null, so the success branch stops before any
     * write unless the database was initialised earlier.
     */
    private fun getVirtualCardDatabaseImpl(): DatabaseImpl =
        VirtualCardDatabase.database
            ?: throw UninitializedPropertyAccessException("VirtualCardDatabase not initialized. If you use VirtualCardDatabase, you should init VirtualCardDatabase with initDatabase method in Application class")

    /**
     * A null value gives an empty string; otherwise formatPrice produces the text.
     */
    private fun Double?.priceFormat(): String = if (this == null) String() else this.formatPrice()

    /**
     * Converts through toAmount before formatting, so raw minor-unit Ints are never formatted
     * directly.
     */
    private fun Int.priceFormat(): String = toAmount().priceFormat()

    private fun showNotification(title: String, message: String) {

        notificationManager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

        // Notification channels exist only from Android O (API 26). Creating a channel whose id
        // already exists keeps its original importance and behaviour, so later changes to lights
        // or vibration here do not affect devices where it was already created.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // The same string serves as both the channel id and its user-visible name.
            val channelId = getString(R.string.default_notification_channel_id)
            val defaultChannel =
                NotificationChannel(
                    channelId,
                    channelId,
                    NotificationManager.IMPORTANCE_HIGH
                ).apply {
                    enableLights(true)
                    enableVibration(true)
                    setShowBadge(true)
                }

            defaultChannel.vibrationPattern = longArrayOf(
                100,
                200,
                300,
                400,
                500,
                400,
                300,
                200,
                400
            )

            notificationManager!!.createNotificationChannel(defaultChannel)
        }

        // The builder uses the same channel id; below API 26 the id is ignored.
        var builder = NotificationCompat.Builder(applicationContext, getString(R.string.default_notification_channel_id))
            .setSmallIcon(R.drawable.company_icon)
            .setContentTitle(title)
            .setContentText(message)
            .setAutoCancel(true)
            .setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION))

        val manager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

        // The id is whole seconds since the epoch, so two notifications posted in the same second
        // share an id and the later one replaces the earlier one; for example, 1700000000500 ms
        // and 1700000000900 ms both give 1700000000.
        val id = (System.currentTimeMillis() / 1000).toInt()
        manager.notify(id, builder.build())
    }

    /**
     * Matching is exact and case-sensitive, so "qrpass" or "balance loaded" map to UNDEFINED.
     */
    private fun mapTransactionType(transactionTypeStr: String?): TransactionType {
        return when (transactionTypeStr) {
            "QRPASS" -> TransactionType.QRPASS
            "Balance Loaded" -> TransactionType.GPLOADBALANCE
            else -> TransactionType.UNDEFINED
        }
    }
}
