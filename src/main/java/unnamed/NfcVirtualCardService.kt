/*
 * Emulates a contactless transit card over NFC. processCommandApdu sorts each command APDU by its
 * class, instruction and parameter bytes, then hands it to a handler that builds the response
 * bytes. A reader first selects the application, then runs the two-step challenge AUTH_P1 and
 * AUTH_P2, whose two-byte randoms make up sessionKey. Later commands carry a four-byte MAC,
 * checked against the tail of encryptWithAesCbc(sessionKey) over request data; responses carry one
 * built the same way. Handlers return card data, a token hash or a stored ticket, or they debit
 * the card and record a transaction or used ticket in the database, with uploads left to coroutine
 * jobs. Per-session state lives in the mutable fields: onCreate loads it, the handlers fill it and
 * onDeactivated clears it.
 */
package unnamed

import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.Network
import android.nfc.cardemulation.HostApduService
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import android.util.Log

import androidx.core.content.ContextCompat
import androidx.core.content.edit
import androidx.room.RoomSQLiteQuery
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.query

import com.evsaro.baseapp.service.NfcHostApduServiceImpl
import com.evsaro.baseapp.ui.common.splash.SplashActivity
import com.evsaro.logger.Logger
import com.evsaro.virtualcard.R
import com.evsaro.virtualcard.models.VirtualCard
import com.google.gson.Gson

import java.io.ByteArrayOutputStream
import java.io.IOException
import java.nio.charset.StandardCharsets
import java.security.MessageDigest
import java.security.NoSuchAlgorithmException
import java.security.SecureRandom
import java.text.NumberFormat
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Arrays
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.UUID

import javax.crypto.Cipher
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec

import kotlin.math.roundToInt

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

import okhttp3.internal.and

/**
 * Subclasses supply the logged-in user and the repository. showNfcNotification also casts this to
 * NfcHostApduServiceImpl, so the online notification path works only when the concrete subclass is
 * that type.
 */
abstract class NfcVirtualCardService : HostApduService() {
    /**
     * Stored card read in onCreate. The card-data, payment and card-flow handlers read its
     * balance, counters and cardHex. onDeactivated sets it to null, and only onCreate loads it
     * again.
     */
    var virtualCard: VirtualCard? = null
    /**
     * Read in onCreate, and its database row is deleted at once, so this in-memory copy is the
     * only one the handlers use. Null makes virtualCardApduFlow ask the user to open the app, and
     * makes payment and buildSessionData return the error response.
     */
    var virtualCardToken: VirtualCardToken? = null
    /**
     * Most recent reply bytes. Several handlers store their reply here, and the payment handler
     * returns it again when the card counter check fails.
     */
    var lastResponse: ByteArray? = ByteArray(0)
    /**
     * Two-byte challenge created in AUTH_P1 and compared with the two bytes the reader echoes back
     * in AUTH_P2.
     */
    var randomB: ByteArray? = ByteArray(0)
    /**
     * Two bytes chosen by the reader, taken from the first two bytes of the decrypted AUTH_P2
     * block.
     */
    var randomA: ByteArray? = ByteArray(0)
    /**
     * Sixteen-byte key built in AUTH_P2 from randomA and randomB. It is passed to
     * encryptWithAesCbc for each MAC computed afterwards, and it stays an empty array until
     * AUTH_P2 succeeds.
     */
    var sessionKey: ByteArray? = ByteArray(0)
    /**
     * A null result makes onCreate skip loading and makes processCommandApdu answer no command.
     */
    abstract fun getLoggedInUser(): NfcUserData?
    abstract val virtualCardRepository: VirtualCardRepository
    /**
     * Added to the coroutine context of the wallet-balance and store-transaction jobs, so
     * exceptions thrown in those jobs go to this handler.
     */
    val jobExceptionHandler = NfcJobExceptionHandler(this)

    companion object {
        // Concatenates the arrays in argument order, and empty arrays add nothing. A write that
        // throws IOException is printed and skipped, so the result holds whatever was written.
        // Example: [01], [], [02 03] give 01 02 03.
        @JvmStatic
        fun appendArrays(vararg arrays: ByteArray): ByteArray? {
            val stream = ByteArrayOutputStream()
            for (array in arrays) {
                try {
                    stream.write(array)
                } catch (e: IOException) {
                    e.printStackTrace()
                }
            }
            return stream.toByteArray()
        }

        // Big-endian: the high byte comes first. Example: 300 (0x0000012C) gives 00 00 01 2C, and
        // -1 gives FF FF FF FF.
        @JvmStatic
        fun intToBytes(value: Int): ByteArray {
            return byteArrayOf((value shr 24).toByte(), (value shr 16).toByte(), (value shr 8).toByte(), value.toByte())
        }
    }

    /**
     * Runs when the system creates the service. With no logged-in user nothing is loaded here, and
     * processCommandApdu later rejects every command anyway.
     */
    override fun onCreate() {
        if (getLoggedInUser() != null) {
            // Throws if the database singleton has not been initialised. The same check repeats
            // before each database access in this class.
            val database = VirtualCardDatabase.database
                ?: throw UninitializedPropertyAccessException("VirtualCardDatabase not initialized. If you use VirtualCardDatabase, you should init VirtualCardDatabase with initDatabase method in Application class")
            virtualCard = database.virtualCardDao().getVirtualCard()
            val tokenDatabase = VirtualCardDatabase.database
                ?: throw UninitializedPropertyAccessException("VirtualCardDatabase not initialized. If you use VirtualCardDatabase, you should init VirtualCardDatabase with initDatabase method in Application class")
            virtualCardToken = tokenDatabase.virtualCardDao().getVirtualCardToken()
            if (virtualCardToken != null) {
                val deleteDatabase = VirtualCardDatabase.database
                    ?: throw UninitializedPropertyAccessException("VirtualCardDatabase not initialized. If you use VirtualCardDatabase, you should init VirtualCardDatabase with initDatabase method in Application class")
                // The token row is deleted by its sequenceNo right after it is read. From then on
                // the token exists only in this service instance's virtualCardToken, and a new
                // instance finds none until another is stored.
                deleteDatabase.virtualCardDao().deleteVirtualCardToken(virtualCardToken!!.sequenceNo)
            }
            // Launched on the IO dispatcher without waiting, so onCreate returns before the job
            // runs.
            CoroutineScope(Dispatchers.IO + jobExceptionHandler).launch(block = ShowWalletBalanceJob(this, null))
        }
    }

    /**
     * Called when the reader link ends. After this, randomB and sessionKey must be set again by
     * AUTH_P1 and AUTH_P2 before the MAC-checked commands can compare anything.
     */
    final override fun onDeactivated(reason: Int) {
        virtualCard = null
        lastResponse = null
        randomA = null
        randomB = null
        sessionKey = null
    }

    /**
     * Logs the raw APDU, applies the login and permission gates, classifies the command and
     * dispatches it. A null return means no response is sent now, as the HostApduService contract
     * allows.
     */
    final override fun processCommandApdu(
        apdu: ByteArray?,
        bundle: Bundle?
    ): ByteArray? {
        Logger.logInfo(
            this,
            "",
            "processCommandApdu apdu length = ${apdu?.size}"
        )
        // Hex encoding: each byte gives two characters, high nibble then low. Example: byte A4
        // (-92) gives (-92 shr 4) and 0xf = 10, which is 'A', and -92 and 15 = 4, which is '4'.
        // The and on Byte used here widens the byte to Int before masking.
        val apduHex = if (apdu != null) {
            val buffer = StringBuffer(apdu.size * 2)
            for (b in apdu) {
                buffer.append("0123456789ABCDEF"[(b.toInt() shr 4) and 0xf])
                buffer.append("0123456789ABCDEF"[b and 15])
            }
            buffer.toString()
        } else {
            null
        }
        Logger.logInfo(
            this,
            "",
            "processCommandApdu apdu data = $apduHex"
        )
        // No login: a pass error is shown and no response is returned.
        if (getLoggedInUser() == null) {
            showPassStatus(PassError(getString(R.string.please_login_for_pass), 0.0))
            return null
        } else {
            // PREF_NFC_ALLOWED_STATUS defaults to true. Only an explicit false stored under that
            // key silences every command.
            val isAllowed = applicationContext.getSharedPreferences("PREF_NFC", Context.MODE_PRIVATE)
                .getBoolean("PREF_NFC_ALLOWED_STATUS", true)
            if (!isAllowed)
                return null
        }

        apdu ?: return null
        // The offsets below treat req.data as the whole APDU: index 0 is the class byte, 1 the
        // instruction, 2 and 3 the parameters, 4 the length byte, and command data starts at 5.
        val req = ApduRequest(apdu)

        val reqData: ByteArray = req.data
        // A request that matches no branch stays INVALID and is answered by handleInvalidApdu.
        var state = ApduCommand.INVALID

        // Requests of two bytes or fewer are never classified and stay INVALID.
        if (reqData.size > 2) {
            val cla = reqData[0]
            // Class 00 with instruction A4 counts as a select whatever the parameter bytes are.
            // Every other recognised command uses class 80.
            if (cla == 0x00.toByte() && reqData[1] == 0xA4.toByte()) {
                state = ApduCommand.SELECT_AID
            } else if (cla == 0x80.toByte() &&
                reqData[1] == 0xA5.toByte() &&
                reqData[2] == 0x00.toByte() &&
                reqData[3] == 0x01.toByte()
            ) {
                state = ApduCommand.AUTH_P1
            } else if (cla == 0x80.toByte() &&
                reqData[1] == 0xA5.toByte() &&
                reqData[2] == 0x00.toByte() &&
                reqData[3] == 0x02.toByte()
            ) {
                state = ApduCommand.AUTH_P2
            } else if (cla == 0x80.toByte() &&
                reqData[1] == 0xA6.toByte() &&
                reqData[2] == 0x00.toByte() &&
                reqData[3] == 0x00.toByte()
            ) {
                state = ApduCommand.SEND_SHA_256
            } else if (cla == 0x80.toByte() &&
                reqData[1] == 0xA7.toByte() &&
                reqData[2] == 0x00.toByte() &&
                reqData[3] == 0x00.toByte()
            ) {
                state = ApduCommand.REMOVE_TICKET_ID
            } else if (cla == 0x80.toByte() &&
                reqData[1] == 0xA8.toByte() &&
                reqData[2] == 0x00.toByte()
            ) {
                // For instructions A8, FF and A9 only the first parameter byte is checked. A5, A6,
                // A7, AA and AB also require a fixed second parameter byte.
                state = ApduCommand.GET_VIRTUAL_CARD_TOKEN
            } else if (cla == 0x80.toByte() &&
                reqData[1] == 0xAA.toByte() &&
                reqData[2] == 0x00.toByte() &&
                reqData[3] == 0x00.toByte()
            ) {
                state = ApduCommand.PAYMENT_VALUE_VEHICLE
            } else if (cla == 0x80.toByte() &&
                reqData[1] == 0xAB.toByte() &&
                reqData[2] == 0x00.toByte() &&
                reqData[3] == 0x00.toByte()
            ) {
                state = ApduCommand.UNFINISHED_SUCCESS_PASS
            } else if (cla == 0x80.toByte() &&
                reqData[1] == 0xFF.toByte() &&
                reqData[2] == 0x00.toByte()
            ) {
                state = ApduCommand.ERROR_FROM_VALIDATOR
            } else if (cla == 0x80.toByte() &&
                reqData[1] == 0xA9.toByte() &&
                reqData[2] == 0x00.toByte()
            ) {
                state = ApduCommand.GET_VIRTUAL_CARD_DATA
            }
        }

        return when (state) {
            // Step one of the handshake: draws a 16-bit random, keeps it as randomB and returns it
            // encrypted.
            ApduCommand.AUTH_P1 -> {
                Logger.logInfo(this, "", "handleAuthP1")

                // nextInt(65536) gives 0..65535. toShort turns values above 32767 negative, but
                // the byte split below keeps the same 16 bits. Example: 51000 = 0xC738 gives
                // randomB C7 38.
                val randomCode = SecureRandom().nextInt(65536).toShort()

                val newRandomB = ByteArray(2)
                randomB = newRandomB
                newRandomB[0] = ((randomCode.toInt() shr 8).toShort() and 255).toByte()
                randomB!![1] = (randomCode and 255).toByte()

                // The first 16 bytes of the encrypted block are followed by the two status bytes,
                // 18 bytes in all. If encryption returns null, no response is sent.
                val encryptedRandomB = randomB.encryptWithAesEcbOneTimeKey()
                val rapdu = ByteArray(18)
                if (encryptedRandomB != null) {
                    encryptedRandomB.copyInto(rapdu, 0, 0, 16)
                    STATUS_SUCCESS.copyInto(rapdu, 16, 0, 2)

                    val buffer = StringBuffer(36)
                    for (index in 0 until 18) {
                        val b = rapdu[index]
                        buffer.append("0123456789ABCDEF"[(b.toInt() shr 4) and 0xf])
                        buffer.append("0123456789ABCDEF"[b and 15])
                    }
                    Logger.logInfo(this, "", "rapdu : $buffer")

                    lastResponse = rapdu
                    return rapdu
                }
                null
            }
            // Step two: bytes 5..20 carry 16 encrypted bytes holding randomA and then the reader's
            // copy of randomB.
            ApduCommand.AUTH_P2 -> {
                Logger.logInfo(this, "", "handleAuthP2")

                val reqDataEncrypted = ByteArray(16)
                System.arraycopy(reqData, 5, reqDataEncrypted, 0, 16)
                // Decrypts with the fixed AES_KEY and AES_IV, because the session key does not
                // exist yet. Any cipher exception is logged to the debug log and gives null.
                val ivSpec = IvParameterSpec(AES_IV)
                val keySpec = SecretKeySpec(AES_KEY, "AES")
                val decryptedRandomBRandomA: ByteArray? = try {
                    val cipher = Cipher.getInstance("AES/CBC/ZeroBytePadding")
                    cipher.init(Cipher.DECRYPT_MODE, keySpec, ivSpec)
                    cipher.doFinal(reqDataEncrypted)
                } catch (e: Exception) {
                    Log.d("TEST", e.message!!)
                    null
                }

                // At least four plaintext bytes are needed: two for randomA and two for the echoed
                // randomB.
                if (decryptedRandomBRandomA != null && decryptedRandomBRandomA.size >= 4) {
                    val newRandomA = ByteArray(2)
                    randomA = newRandomA
                    newRandomA[0] = decryptedRandomBRandomA[0]
                    newRandomA[1] = decryptedRandomBRandomA[1]

                    val receivedRandomB = byteArrayOf(decryptedRandomBRandomA[2], decryptedRandomBRandomA[3])

                    // Relies on AUTH_P1 having set randomB in this session. On a mismatch no
                    // session key is built, and the error response is stored and returned.
                    if (receivedRandomB[0] == randomB!![0] && receivedRandomB[1] == randomB!![1]) {
                        // randomA goes back encrypted so the reader can check that its block was
                        // decrypted.
                        val encryptedRandomA = randomA.encryptWithAesEcbOneTimeKey()
                        val rapdu = ByteArray(18)
                        if (encryptedRandomA == null) return null
                        System.arraycopy(encryptedRandomA, 0, rapdu, 0, 16)
                        System.arraycopy(STATUS_SUCCESS, 0, rapdu, 16, 2)

                        // The session key repeats randomA[0], randomB[0], randomA[1], randomB[1] four times
                        val newSessionKey = ByteArray(16)
                        // Example: randomA 12 34 and randomB AB CD give 12 AB 34 CD, written four
                        // times to fill sixteen bytes.
                        sessionKey = newSessionKey
                        newSessionKey[0] = randomA!![0]
                        sessionKey!![1] = randomB!![0]
                        sessionKey!![2] = randomA!![1]
                        sessionKey!![3] = randomB!![1]
                        sessionKey!![4] = randomA!![0]
                        sessionKey!![5] = randomB!![0]
                        sessionKey!![6] = randomA!![1]
                        sessionKey!![7] = randomB!![1]
                        sessionKey!![8] = randomA!![0]
                        sessionKey!![9] = randomB!![0]
                        sessionKey!![10] = randomA!![1]
                        sessionKey!![11] = randomB!![1]
                        sessionKey!![12] = randomA!![0]
                        sessionKey!![13] = randomB!![0]
                        sessionKey!![14] = randomA!![1]
                        sessionKey!![15] = randomB!![1]

                        val buffer = StringBuffer(36)
                        for (index in 0 until 18) {
                            val b = rapdu[index]
                            buffer.append("0123456789ABCDEF"[(b.toInt() shr 4) and 0xf])
                            buffer.append("0123456789ABCDEF"[b and 15])
                        }
                        Logger.logInfo(this, "", "AUTH_P2 response : $buffer")
                        return rapdu
                    }
                    lastResponse = getErrorResponse()
                    return lastResponse
                }
                // Reached when decryption failed or gave fewer than four bytes; no response is
                // sent.
                Logger.logInfo(this, "", "handleAuthP2 decryptedRandomBRandomA  null or less then 3")
                null
            }
            // The request MAC is bytes 6..9. It is checked against the MAC of the single byte 01,
            // so the rest of the request is not covered by it.
            ApduCommand.GET_VIRTUAL_CARD_DATA -> {
                Logger.logInfo(this, "", "handleGetVirtualCardData")
                val statusBytes = byteArrayOf(1)
                val requestMac = ByteArray(4)
                System.arraycopy(reqData, 6, requestMac, 0, 4)
                // The last four bytes of the encryptWithAesCbc output serve as the MAC here and in
                // every other MAC check in this class.
                val statusMac = statusBytes.encryptWithAesCbc(sessionKey)
                if (statusMac != null) {
                    val mac = ByteArray(4)
                    System.arraycopy(statusMac, statusMac.size - 4, mac, 0, 4)
                    if (Arrays.equals(requestMac, mac)) {
                        Logger.logInfo(this, "", "handleGetVirtualCardData requestMac equal mac")
                        val database = VirtualCardDatabase.database
                            ?: throw UninitializedPropertyAccessException("VirtualCardDatabase not initialized. If you use VirtualCardDatabase, you should init VirtualCardDatabase with initDatabase method in Application class")
                        // With no stored transaction, a placeholder with zero ids and amounts is
                        // used.
                        var lastTransaction = database.virtualCardDao().getLastTransaction()
                        if (lastTransaction == null) {
                            Logger.logInfo(this, "", "handleGetVirtualCardData virtual card last transaction is null")
                            lastTransaction = VirtualCardTransaction(0, 0, 0, 0.0, 0.0, 0, 0, 0, 0, 0, 0, 0, "", 0, 0, 0, "", 0)
                        }
                        val transactionDate = lastTransaction.transactionDate
                        val transactionTime: Int
                        // An empty date gives time 0. A date that fails to parse falls back to the
                        // current time.
                        if (transactionDate.isEmpty()) {
                            transactionTime = 0
                        } else {
                            val format = SimpleDateFormat("", Locale(""))
                            var date = Date()
                            try {
                                val parsedDate = format.parse(transactionDate)
                                date = parsedDate ?: Date()
                            } catch (e: ParseException) {
                                e.printStackTrace()
                            }
                            // Milliseconds become whole seconds, stored in an Int.
                            transactionTime = (date.time / 1000).toInt()
                        }
                        // Balance in hundredths, rounded: 12.34 becomes 1234.
                        val balance = (virtualCard!!.balance * 100.0).roundToInt()
                        val cardType = virtualCard!!.cardType
                        val tripCount = virtualCard!!.tripCount.toInt()
                        val transferCount = virtualCard!!.transferCount.toInt()
                        val profileId = virtualCard!!.profileId
                        val cardCounter = virtualCard!!.cardCounter
                        val cardStatus = virtualCard!!.cardStatus
                        val usedAmount = (lastTransaction.usedAmount * 100.0).roundToInt()
                        // Layout, all multi-byte fields big-endian: busLineId 4, stationId 4, time
                        // 4, balance 4, cardType 1, tripCount 4, transferCount 4, last
                        // transferCount 1, transferCode 1, stopSequenceNo 1, usedAmount 4,
                        // transferFlag 1, which makes 33 bytes. The empty arrays add nothing.
                        // Single-byte fields keep only the low 8 bits, so 300 is sent as 2C.
                        val cardData = appendArrays(
                            intToBytes(lastTransaction.busLineId),
                            intToBytes(lastTransaction.stationId),
                            intToBytes(transactionTime),
                            intToBytes(balance),
                            byteArrayOf((cardType and 0xff).toByte()),
                            intToBytes(tripCount),
                            intToBytes(transferCount),
                            byteArrayOf(),
                            byteArrayOf((lastTransaction.transferCount and 0xff).toByte()),
                            byteArrayOf(),
                            byteArrayOf((lastTransaction.transferCode and 0xff).toByte()),
                            byteArrayOf(),
                            byteArrayOf((lastTransaction.stopSequenceNo and 0xff).toByte()),
                            intToBytes(usedAmount),
                            byteArrayOf((lastTransaction.transferFlag and 0xff).toByte())
                        )
                        if (cardData == null) {
                            Logger.logInfo(this, "", "handleGetVirtualCardData appendedArrays return null")
                        } else {
                            val cardDataMac = cardData.encryptWithAesCbc(sessionKey)
                            if (cardDataMac != null) {
                                val responseMac = ByteArray(4)
                                System.arraycopy(cardDataMac, cardDataMac.size - 4, responseMac, 0, 4)
                                // Reply: 33 data bytes, then the 4-byte MAC over the card data,
                                // then 2 status bytes, 39 bytes in all.
                                return appendArrays(cardData, responseMac, STATUS_SUCCESS)
                            }
                        }
                    }
                }
                // A MAC mismatch or a failed encryption ends here with no response.
                null
            }
            // Bytes 5..6 hold a city number, and bytes 7..10 hold its MAC.
            ApduCommand.GET_VIRTUAL_CARD_TOKEN -> {
                Logger.logInfo(this, "", "handleGetVirtualCardToken")
                val reqCityNo = ByteArray(2)
                val reqMac = ByteArray(4)
                // On a request too short for these copies, arraycopy throws, and the catch below
                // turns that into a null response.
                try {
                    System.arraycopy(reqData, 5, reqCityNo, 0, 2)
                    Logger.logInfo(this, "", "Hex reqCityNo : ${reqCityNo.toHex()}")
                    System.arraycopy(reqData, 7, reqMac, 0, 4)
                    Logger.logInfo(this, "", "Hex reqMac : ${reqMac.toHex()}")
                    val cityNoMac = reqCityNo.encryptWithAesCbc(sessionKey)
                    if (cityNoMac != null) {
                        val buffer = StringBuffer(4)
                        for (index in 0 until 2) {
                            val b = reqCityNo[index]
                            buffer.append("0123456789ABCDEF"[(b.toInt() shr 4) and 0xf])
                            buffer.append("0123456789ABCDEF"[b and 15])
                        }
                        // The two bytes are read as an unsigned number through hex. Example: 00 22
                        // gives "0022", which is 34, and 01 00 gives 256.
                        val cityNo = buffer.toString().toLong(16)
                        val currentVirtualCard = virtualCard
                        if (currentVirtualCard != null) {
                            val expectedCityNo = cityNo.toInt()
                            // The city is compared before the MAC. A wrong city shows an
                            // invalid-city error whether or not the MAC matches.
                            if (expectedCityNo != currentVirtualCard.cityNo) {
                                Logger.logInfo(
                                    this,
                                    "",
                                    "handleGetVirtualCardToken cityNo not valid expected = $expectedCityNo , actual = ${currentVirtualCard.cityNo}"
                                )
                                showPassStatus(PassError(getString(R.string.error_invalid_city), currentVirtualCard.balance))
                                return getErrorResponse()
                            }
                            val mac = ByteArray(4)
                            System.arraycopy(cityNoMac, cityNoMac.size - 4, mac, 0, 4)
                            Logger.logInfo(this, "", "Hex mac : ${mac.toHex()}")
                            // Only a matching MAC leads to buildSessionData; a mismatch gets the
                            // error response.
                            if (Arrays.equals(reqMac, mac)) {
                                return buildSessionData()
                            }
                            Logger.logInfo(this, "", "handleGetVirtualCardToken reqMac content not equal mac")
                            return getErrorResponse()
                        }
                    }
                } catch (e: Exception) {
                    Logger.logInfo(
                        this,
                        "",
                        "handleGetVirtualCardToken exception message = ${e.message ?: ""}"
                    )
                    e.printStackTrace()
                }
                // Reached when MAC encryption gives null, when no card is loaded, or after a
                // caught exception.
                null
            }
            ApduCommand.SEND_SHA_256 -> {
                handleSha256Request(req)
            }
            ApduCommand.PAYMENT_VALUE_VEHICLE -> {
                handleRemoveAmountVirtualCard(req)
            }
            ApduCommand.REMOVE_TICKET_ID -> {
                handleRemoveTicketId(req)
            }
            // Answers success without looking at which AID was selected.
            ApduCommand.SELECT_AID -> {
                Logger.logInfo(this, "", "handleSelectAidApdu")
                lastResponse = STATUS_SUCCESS
                STATUS_SUCCESS
            }
            // Only logged; the null return sends no response now.
            ApduCommand.UNFINISHED_SUCCESS_PASS -> {
                Logger.logInfo(this, "", "handleUnfinishedSuccessPass")
                null
            }
            // Shows a pass error with the card balance, or 0.0 without a card, yet still answers
            // with the success status.
            ApduCommand.ERROR_FROM_VALIDATOR -> {
                Logger.logInfo(this, "", "handleErrorFromVal")
                showPassStatus(PassError(getString(R.string.error_pass_not_success), virtualCard?.balance ?: 0.0))
                lastResponse = STATUS_SUCCESS
                STATUS_SUCCESS
            }
            ApduCommand.INVALID -> {
                handleInvalidApdu()
            }
        }
    }

    /**
     * Two fixed bytes. Unlike handleInvalidApdu it does not store them in lastResponse; callers do
     * that where they need it.
     */
    fun getErrorResponse(): ByteArray {
        Logger.logInfo(this, "", "getErrorMessageToValidator")
        //Error Message to Validator
        return byteArrayOf(0x90.toByte(), 0xAE.toByte())
    }

    /**
     * Gives the same two bytes that handleRemoveTicketId sends when no ticket row was updated.
     */
    fun handleInvalidApdu(): ByteArray {
        Logger.logInfo(this, "", "handleInvalidApdu")
        val response = byteArrayOf(0x91.toByte(), 0x1C.toByte())
        lastResponse = response
        return response
    }

    /**
     * Checks the MAC over the request fields, then the card counter, balance and station. Only
     * then does it debit the card in the database, record the transaction, consume the token and
     * start the upload.
     */
    fun handleRemoveAmountVirtualCard(req: ApduRequest): ByteArray? {
        Logger.logInfo(this, "", "handleRemoveAmountVirtualCard")
        Logger.logInfo(this, "", "reqRightSizeByteArray ${req.rightSize()}")
        Logger.logInfo(this, "", "reqBusLineID ${req.busLineId()}")
        Logger.logInfo(this, "", "reqStationId ${req.stationId()}")
        Logger.logInfo(this, "", "reqLastDate ${req.lastDate()}")

        val reqData = req.data
        val reqAmountByteArray = ByteArray(4)
        // Bytes 17..20 hold the amount in hundredths, read as unsigned through hex. Example: 00 00
        // 01 F4 is 500, which becomes 5.0 further down.
        reqData.copyInto(reqAmountByteArray, 0, 17, 21)
        val amountBuffer = StringBuffer(8)
        for (index in 0 until 4) {
            val b = reqAmountByteArray[index]
            amountBuffer.append("0123456789ABCDEF"[(b.toInt() shr 4) and 0xf])
            amountBuffer.append("0123456789ABCDEF"[b and 15])
        }
        val reqAmountHex = amountBuffer.toString()
        val reqAmount: Long = reqAmountHex.toLong(16)
        Logger.logInfo(this, "", "reqAmount $reqAmount")
        Logger.logInfo(this, "", "reqTripCount ${req.tripCount()}")
        Logger.logInfo(this, "", "reqTransferCount ${req.transferCount()}")
        val reqCardCounter = req.cardCounter()
        Logger.logInfo(this, "", "reqCardCounter $reqCardCounter")
        Logger.logInfo(this, "", "reqTransferCode ${req.transferCode()}")
        Logger.logInfo(this, "", "reqStopSequenceNo ${req.stopSequenceNo()}")
        Logger.logInfo(this, "", "reqTransferFlag ${req.transferFlag()}")

        val requestMac = ByteArray(4)
        // The MAC is the four bytes before the last byte of the request.
        reqData.copyInto(requestMac, 0, reqData.size - 5, reqData.size - 1)
        Logger.logInfo(this, "", "requestMac $requestMac")

        // Bytes 5..28 (24 bytes) go into a buffer of req.rightSize() bytes. If that size is
        // larger, the trailing zero bytes are covered by the MAC as well.
        val requestChipper = ByteArray(req.rightSize())
        reqData.copyInto(requestChipper, 0, 5, 29)
        Logger.logInfo(this, "", "requestChipper $requestChipper")

        val requestDataMac = requestChipper.encryptWithAesCbc(sessionKey)
        if (requestDataMac == null) {
            return null
        }
        val mac = ByteArray(4)
        System.arraycopy(requestDataMac, requestDataMac.size - 4, mac, 0, 4)

        if (Arrays.equals(requestMac, mac)) {
            Logger.logInfo(
                this,
                "",
                "handleRemoveAmountVirtualCard requestMac equal mac"
            )
            // The success reply is status byte 01, the MAC of that byte, then the status word: 1 +
            // 4 + 2 = 7 bytes.
            val cryptoMac = ByteArray(4)
            val statusBytes = byteArrayOf(1)
            val statusMac = statusBytes.encryptWithAesCbc(sessionKey)
            if (statusMac == null) return null
            System.arraycopy(statusMac, statusMac.size - 4, cryptoMac, 0, 4)
            val reqAmountDecimal = reqAmount / 100.0

            Logger.logInfo(
                this,
                "",
                "handleRemoveAmountVirtualCard cardCounter = ${virtualCard!!.cardCounter} , requestCardCounter = $reqCardCounter"
            )
            // Only a request counter strictly above the stored card counter debits the card.
            // Example: stored 7 and request 8 debits; request 7 shows InsufficientBalance and
            // returns the previous lastResponse.
            if (virtualCard!!.cardCounter < reqCardCounter) {
                val rapdu = appendArrays(statusBytes, cryptoMac, STATUS_SUCCESS) ?: return null
                lastResponse = rapdu

                // Example: balance 10.0 and amount 5.0 give 5.0. transactionCounter goes up by
                // one.
                val newBalance = virtualCard!!.balance - reqAmountDecimal
                val newTransactionCounter = virtualCard!!.transactionCounter + 1
                // Without a token in memory, the error response is returned before anything is
                // written.
                val currentVirtualCardToken = virtualCardToken ?: return getErrorResponse()
                val currentVirtualCard = virtualCard!!
                // The last-pass date comes from req.lastDate(), used as milliseconds since the
                // epoch by Date(long).
                val virtualCardTransaction = VirtualCardTransaction(
                    0,
                    currentVirtualCardToken.sequenceNo,
                    req.stationId().toInt(),
                    reqAmountDecimal,
                    newBalance,
                    req.cardCounter().toInt(),
                    newTransactionCounter,
                    currentVirtualCard.cardNumber,
                    req.tripCount().toInt(),
                    req.busLineId().toInt(),
                    req.stationId().toInt(),
                    req.stopSequenceNo().toInt(),
                    SimpleDateFormat("", Locale("")).format(Date(req.lastDate())),
                    req.transferCount().toInt(),
                    req.transferCode().toInt(),
                    0,
                    currentDateTimeString(),
                    req.transferFlag().toInt()
                )

                val transactionBalance = virtualCardTransaction.newBalance
                // Example: 10.0 - 15.0 = -5.0 is refused, while exactly 0.0 passes. A transaction
                // whose stationCode is 0 is refused too.
                val isAllowedPass = !(transactionBalance < 0.0) && virtualCardTransaction.stationCode != 0
                if (isAllowedPass) {
                    Logger.logInfo(
                        this,
                        "",
                        "updateVirtualCard virtualCardTransaction = ${virtualCardTransaction.id}"
                    )
                    virtualCardRepository
                    val updatedVirtualCard = virtualCard!!
                    val database = VirtualCardDatabase.database
                        ?: throw UninitializedPropertyAccessException("VirtualCardDatabase not initialized. If you use VirtualCardDatabase, you should init VirtualCardDatabase with initDatabase method in Application class")
                    // Writes the new balance and counters for this card id. The in-memory
                    // virtualCard object is not modified here.
                    database.virtualCardDao().updateVirtualCard(
                        updatedVirtualCard.id,
                        virtualCardTransaction.newBalance,
                        virtualCardTransaction.cardCounter,
                        virtualCardTransaction.transactionCounter
                    )

                    // When offline, PassSuccess produces a notification and OfflinePassAmount
                    // produces none.
                    showPassStatus(PassSuccess(virtualCard!!, virtualCardTransaction))
                    showPassStatus(OfflinePassAmount(transactionBalance))

                    val usedToken = virtualCardToken!!
                    Logger.logInfo(
                        this,
                        "",
                        "removeVirtualCardUsedToken virtualCardToken ${usedToken.token}"
                    )
                    // A token serves one successful pass and is removed through the repository.
                    virtualCardRepository.removeVirtualCardToken(usedToken)

                    Logger.logInfo(this, "", "sendLastVirtualCardTransaction")
                    // The upload runs on the IO dispatcher, and the reply is returned without
                    // waiting for it.
                    CoroutineScope(Dispatchers.IO + jobExceptionHandler).launch(block = StoreTransactionJob(this, virtualCardTransaction, null))
                    return lastResponse
                }
                return getErrorResponse()
            }
            // Reached when the request counter is not above the stored counter.
            showPassStatus(InsufficientBalance(virtualCard?.balance ?: 0.0))
            return lastResponse
        }
        // Reached when the request MAC does not match.
        return getErrorResponse()
    }

    /**
     * Bytes 5..24 (20 bytes) are the MAC'd ticket data, and bytes 25..28 hold their MAC.
     */
    fun handleRemoveTicketId(req: ApduRequest): ByteArray? {
        Logger.logInfo(this, "", "handleRemoveTicketId")
        val reqData = req.data
        val ticketData = ByteArray(20)
        reqData.copyInto(ticketData, 0, 5, 25)
        val mac = ticketData.encryptWithAesCbc(sessionKey)
        if (mac == null) {
            return null
        }
        if (reqData[25] == mac[mac.size - 4] && reqData[26] == mac[mac.size - 3] &&
            reqData[27] == mac[mac.size - 2] && reqData[28] == mac[mac.size - 1]
        ) {
            // Big-endian 32-bit values from the request
            val ticketId = ((reqData[5] and 255) shl 24) or ((reqData[6] and 255) shl 16) or
                    ((reqData[7] and 255) shl 8) or (reqData[8] and 255)
            // Example: bytes 00 00 01 00 give 256.
            val lineId = ((reqData[9] and 255) shl 24) or ((reqData[10] and 255) shl 16) or
                    ((reqData[11] and 255) shl 8) or (reqData[12] and 255)
            val vehicleId = ((reqData[13] and 255) shl 24) or ((reqData[14] and 255) shl 16) or
                    ((reqData[15] and 255) shl 8) or (reqData[16] and 255)
            val validatorId = ((reqData[17] and 255) shl 24) or ((reqData[18] and 255) shl 16) or
                    ((reqData[19] and 255) shl 8) or (reqData[20] and 255)
            val passTime = ((reqData[21] and 255) shl 24) or ((reqData[22] and 255) shl 16) or
                    ((reqData[23] and 255) shl 8) or (reqData[24] and 255)

            val database = VirtualCardDatabase.database
                ?: throw UninitializedPropertyAccessException("VirtualCardDatabase not initialized. If you use VirtualCardDatabase, you should init VirtualCardDatabase with initDatabase method in Application class")
            val nfcTicketDao = database.nfcTicketDao()
            val time = Calendar.getInstance().time.time
            // passTime comes from the reader, and time is the phone's current time in
            // milliseconds.
            val usedTicket = UsedNfcTicket(ticketId, lineId, vehicleId, validatorId, passTime, 0L, time)
            val roomDatabase = nfcTicketDao.db
            roomDatabase.assertNotSuspendingTransaction()
            // The insert runs in its own transaction. It commits only because
            // setTransactionSuccessful runs before endTransaction.
            roomDatabase.beginTransaction()
            try {
                nfcTicketDao.insertionAdapter.insert(usedTicket)
                roomDatabase.setTransactionSuccessful()
            } finally {
                roomDatabase.endTransaction()
            }

            roomDatabase.assertNotSuspendingTransaction()
            // The prepared update statement gets 0 for parameter 1 and ticketId for parameter 2.
            // It is released in finally so Room can reuse it.
            val updateStatement = nfcTicketDao.updateTicketStatusStatement
            val statement = updateStatement.acquire()
            statement.bindLong(1, 0)
            statement.bindLong(2, ticketId.toLong())
            val updatedTicketCount = try {
                roomDatabase.beginTransaction()
                try {
                    val updatedRows = statement.executeUpdateDelete()
                    roomDatabase.setTransactionSuccessful()
                    updatedRows
                } finally {
                    roomDatabase.endTransaction()
                }
            } finally {
                updateStatement.release(statement)
            }
            Logger.logInfo(this, "", "Update ticket status : $updatedTicketCount")

            // If no row matched ticketId, the reply is the same two bytes as an invalid command,
            // and there is no upload or notification.
            val response: ByteArray?
            if (updatedTicketCount < 1) {
                response = byteArrayOf(0x91.toByte(), 0x1C.toByte())
            } else {
                // The used-ticket upload runs on the IO dispatcher; the reply does not wait for
                // it.
                CoroutineScope(Dispatchers.IO).launch(
                    block = PostUsedTicketJob(this, time, ticketId, lineId, vehicleId, validatorId, passTime, null)
                )
                showNfcNotification(NfcTicketSuccess)
                val statusWord = STATUS_SUCCESS
                lastResponse = statusWord
                val buffer = StringBuffer(4)
                for (index in 0 until 2) {
                    val b = statusWord[index]
                    buffer.append("0123456789ABCDEF"[(b.toInt() shr 4) and 0xf])
                    buffer.append("0123456789ABCDEF"[b and 15])
                }
                Logger.logInfo(this, "", " Remove NFC Ticket Response : $buffer ")
                response = lastResponse
            }
            return response
        }
        // handleInvalidApdu already stores its bytes, so this assignment stores the same value
        // again.
        lastResponse = handleInvalidApdu()
        return lastResponse
    }

    /**
     * Reply to a valid token command: the first 8 bytes of a SHA-256 hash, the token string, the
     * 4-byte sequenceNo, a 4-byte MAC and the status word.
     */
    fun buildSessionData(): ByteArray? {
        Logger.logInfo(this, "", "returnVCSessionData")

        val localVirtualCardToken = virtualCardToken ?: return getErrorResponse()

        Logger.logInfo(this, "", "returnVCSessionData : virtualCardToken = ${localVirtualCardToken.token}")

        // cityCode holds the token string, which goes into the reply.
        val cityCode = virtualCardToken!!.token
        val sequenceNo = virtualCardToken!!.sequenceNo
        val createdDate = virtualCardToken!!.createdDate
        val expireDate = virtualCardToken!!.expireDate
        val userToken = virtualCardToken!!.userToken

        val token = try {
            // The pattern has no zone, so the date is read in the device's default time zone. An
            // unparseable date counts as expired.
            val format = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss")
            val isValid = try {
                val parsedValue = format.parse(expireDate)
                val now: Date = Calendar.getInstance().time
                parsedValue!!.after(now)
            } catch (e: ParseException) {
                e.printStackTrace()
                false
            }
            if (!isValid)
                return getErrorResponse()

            val androidId = Settings.Secure.getString(applicationContext.contentResolver, Settings.Secure.ANDROID_ID)

            // The GUID is created on first use and stored. It is then reused by this hash and by
            // the ticket hash in handleSha256Request until the preferences are cleared.
            val sharedPref = applicationContext.getSharedPreferences("PREF_NFC", Context.MODE_PRIVATE)
            var reqGuid = sharedPref.getString("PREF_NFC_GUID", "")!!
            if (reqGuid.isEmpty()) {
                reqGuid = UUID.randomUUID().toString()
                sharedPref.edit {
                    putString("PREF_NFC_GUID", reqGuid)
                }
            }
            // The fields are joined with commas in this fixed order; changing the order or a
            // separator changes every hash the reader receives.
            val dataToHash = "$androidId,$reqGuid,$userToken,$createdDate"
            val digest = MessageDigest.getInstance("SHA-256")
            digest.digest(dataToHash.toByteArray(StandardCharsets.UTF_8))
        } catch (e: NoSuchAlgorithmException) {
            e.printStackTrace()
            null
        }
        // Null only when SHA-256 is unavailable.
        if (token == null) return null

        val sequenceNoBytes = intToBytes(sequenceNo)

        // Example: a 10-character token gives 8 + 10 + 4 = 22 data bytes and a 28-byte reply. The
        // copy uses the string's character count, so the token is expected to encode to one byte
        // per character.
        val dataLength = cityCode.length + 8 + 4
        val dataArray = ByteArray(dataLength)
        System.arraycopy(token, 0, dataArray, 0, 8)
        System.arraycopy(cityCode.toByteArray(), 0, dataArray, 8, cityCode.length)
        System.arraycopy(sequenceNoBytes, 0, dataArray, cityCode.length + 8, 4)

        val rapduMac = dataArray.encryptWithAesCbc(sessionKey)

        val resultDataSize = dataLength + 6
        val rapdu = ByteArray(resultDataSize)
        if (rapduMac == null) return null
        System.arraycopy(dataArray, 0, rapdu, 0, dataLength)
        System.arraycopy(rapduMac, rapduMac.size - 4, rapdu, dataLength, 4)
        System.arraycopy(STATUS_SUCCESS, 0, rapdu, resultDataSize - 2, 2)
        lastResponse = rapdu
        return rapdu
    }

    /**
     * Bytes 5..9 are MAC'd: byte 5 must be 1, and bytes 6..9 hold the big-endian busLineId. The
     * MAC is in bytes 10..13. With stored tickets it tries to answer with a ticket for that line;
     * otherwise it falls back to virtualCardApduFlow.
     */
    fun handleSha256Request(req: ApduRequest): ByteArray? {
        Logger.logInfo(this, "", "handleGiveSha256")
        val requestChipper = ByteArray(5)
        System.arraycopy(req.data, 5, requestChipper, 0, 5)

        Logger.logInfo(this, "", "Plain text : ${requestChipper.toHex()}")

        val requestDataMac = requestChipper.encryptWithAesCbc(sessionKey)
        if (requestDataMac == null)
            return null
        Logger.logInfo(this, "", "Chipper text : ${requestDataMac.toHex()}")
        val reqData = req.data
        val responseFlag = reqData[5] == 1.toByte() &&
                reqData[10] == requestDataMac[requestDataMac.size - 4] &&
                reqData[11] == requestDataMac[requestDataMac.size - 3] &&
                reqData[12] == requestDataMac[requestDataMac.size - 2] &&
                reqData[13] == requestDataMac[requestDataMac.size - 1]

        if (responseFlag) {
            val busLineId: Int = ((reqData[6] and 0xFF) shl 24) or
                    ((reqData[7] and 0xFF) shl 16) or
                    ((reqData[8] and 0xFF) shl 8) or
                    (reqData[9] and 0xFF)

            Logger.logInfo(this, "", "BusLineId : $busLineId")

            val ticketDatabase = VirtualCardDatabase.database
                ?: throw UninitializedPropertyAccessException("VirtualCardDatabase not initialized. If you use VirtualCardDatabase, you should init VirtualCardDatabase with initDatabase method in Application class")
            val nfcTicketDao = ticketDatabase.nfcTicketDao()
            val cardDatabase = VirtualCardDatabase.database
                ?: throw UninitializedPropertyAccessException("VirtualCardDatabase not initialized. If you use VirtualCardDatabase, you should init VirtualCardDatabase with initDatabase method in Application class")
            val virtualCardIsExists = cardDatabase.virtualCardDao().getVirtualCard()
            val ticketList = nfcTicketDao.getAllTickets()

            // With no stored tickets, the reply comes straight from virtualCardApduFlow.
            if (ticketList.isNotEmpty()) {
                Logger.logInfo(this, "", "TicketSize : ${ticketList.size}")

                // The Room query is run by hand. The cursor and the query are released in finally
                // even if reading a column throws.
                val detailQuery = RoomSQLiteQuery.acquire("SELECT * FROM NfcBusLineDetails WHERE busLineId=?", 1)
                detailQuery.bindLong(1, busLineId.toLong())
                val roomDatabase = nfcTicketDao.db
                roomDatabase.assertNotSuspendingTransaction()
                val detailCursor = query(roomDatabase, detailQuery, false)
                val halfTicketDetailList = try {
                    val idIndex = getColumnIndexOrThrow(detailCursor, "id")
                    val busLineIdIndex = getColumnIndexOrThrow(detailCursor, "busLineId")
                    val tariffIdIndex = getColumnIndexOrThrow(detailCursor, "tariffId")
                    val detailIndex = getColumnIndexOrThrow(detailCursor, "detail")
                    val details = ArrayList<NfcBusLineDetail>(detailCursor.count)
                    while (detailCursor.moveToNext()) {
                        details.add(
                            NfcBusLineDetail(
                                detailCursor.getInt(idIndex),
                                detailCursor.getInt(busLineIdIndex),
                                detailCursor.getInt(tariffIdIndex),
                                detailCursor.getString(detailIndex)
                            )
                        )
                    }
                    details
                } finally {
                    detailCursor.close()
                    detailQuery.release()
                }
                Logger.logInfo(this, "", "NFC Bus line Detail List Size : ${halfTicketDetailList.size}")

                // With no line details and no card: shows a notification, sends 91 1D through
                // sendResponseApdu, and returns null so processCommandApdu gives no second reply.
                if (halfTicketDetailList.isEmpty() && virtualCardIsExists == null) {
                    showNfcNotification(NfcTicketError(getString(R.string.please_enter_nfc_screen)))
                    sendResponseApdu(byteArrayOf(0x91.toByte(), 0x1D.toByte()))
                    return null
                }

                // The ticket of the last tariff in the list that has one is used
                var selectedTicket: NfcTicket? = null
                for (detail in halfTicketDetailList) {
                    val tariffId = detail.tariffId
                    // For each tariff, picks the active ticket with the earliest epochTime, and
                    // the lowest price among equal times.
                    val ticketQuery = RoomSQLiteQuery.acquire(
                        "SELECT * FROM NfcTickets WHERE tariffId=? and isActive = 1 ORDER BY epochTime ASC, price ASC LIMIT 1",
                        1
                    )
                    ticketQuery.bindLong(1, tariffId.toLong())
                    roomDatabase.assertNotSuspendingTransaction()
                    val ticketCursor = query(roomDatabase, ticketQuery, false)
                    selectedTicket = try {
                        val idIndex = getColumnIndexOrThrow(ticketCursor, "id")
                        val ticketIndex = getColumnIndexOrThrow(ticketCursor, "ticket")
                        val epochTimeIndex = getColumnIndexOrThrow(ticketCursor, "epochTime")
                        val tariffIdIndex = getColumnIndexOrThrow(ticketCursor, "tariffId")
                        val validityEndDateIndex = getColumnIndexOrThrow(ticketCursor, "validityEndDate")
                        val tariffNameIndex = getColumnIndexOrThrow(ticketCursor, "tariffName")
                        val priceIndex = getColumnIndexOrThrow(ticketCursor, "price")
                        val userHashIndex = getColumnIndexOrThrow(ticketCursor, "userHash")
                        val isActiveIndex = getColumnIndexOrThrow(ticketCursor, "isActive")
                        val isTicketLiveIndex = getColumnIndexOrThrow(ticketCursor, "isTicketLive")
                        if (ticketCursor.moveToFirst()) {
                            NfcTicket(
                                if (ticketCursor.isNull(idIndex)) null else ticketCursor.getInt(idIndex),
                                if (ticketCursor.isNull(ticketIndex)) null else ticketCursor.getString(ticketIndex),
                                if (ticketCursor.isNull(epochTimeIndex)) null else ticketCursor.getLong(epochTimeIndex),
                                if (ticketCursor.isNull(tariffIdIndex)) null else ticketCursor.getInt(tariffIdIndex),
                                if (ticketCursor.isNull(validityEndDateIndex)) null else ticketCursor.getString(validityEndDateIndex),
                                if (ticketCursor.isNull(tariffNameIndex)) null else ticketCursor.getString(tariffNameIndex),
                                ticketCursor.getDouble(priceIndex),
                                if (ticketCursor.isNull(userHashIndex)) null else ticketCursor.getString(userHashIndex),
                                ticketCursor.getInt(isActiveIndex) != 0,
                                ticketCursor.getInt(isTicketLiveIndex) != 0
                            )
                        } else {
                            // When this tariff has no row, the earlier choice is kept.
                            selectedTicket
                        }
                    } finally {
                        ticketCursor.close()
                        ticketQuery.release()
                    }
                }

                if (selectedTicket != null) {
                    Logger.logInfo(this, "", "ticket : ${Gson().toJson(selectedTicket.ticket ?: "")}")
                    val ticket = selectedTicket.ticket ?: ""
                    val validityDate = selectedTicket.validityEndDate ?: ""

                    // Validity Date Control
                    val sdf = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss")
                    // A validity date that fails to parse counts as expired, and the reply is the
                    // error response.
                    val isValid = try {
                        val dateFormated = sdf.parse(validityDate)
                        val now: Date = Calendar.getInstance().time
                        dateFormated!!.after(now)
                    } catch (e: ParseException) {
                        e.printStackTrace()
                        false
                    }
                    if (!isValid) {
                        Logger.logInfo(
                            this,
                            "",
                            "ticket : ${Gson().toJson(selectedTicket.ticket ?: "")} validity date invalid"
                        )
                        showNfcNotification(NfcTicketError(getString(R.string.nfc_ticket_validity_date_expire)))
                        return getErrorResponse()
                    }

                    val androidId = Settings.Secure.getString(applicationContext.contentResolver, Settings.Secure.ANDROID_ID) ?: ""
                    Logger.logInfo(this, "", "AndroidId : $androidId")

                    val sharedPref = applicationContext.getSharedPreferences("PREF_NFC", Context.MODE_PRIVATE)
                    var reqGuid = sharedPref.getString("PREF_NFC_GUID", "")!!
                    if (reqGuid.isEmpty()) {
                        reqGuid = UUID.randomUUID().toString()
                        sharedPref.edit {
                            putString("PREF_NFC_GUID", reqGuid)
                        }
                    }

                    Logger.logInfo(this, "", "Ticket UUID : $reqGuid")

                    val userId = getLoggedInUser()?.userId ?: ""
                    val userToken = getLoggedInUser()?.userToken ?: ""
                    val randomAndTransactionId = selectedTicket.epochTime ?: 0L
                    // Unlike the token hash, this one includes userId and uses the ticket's
                    // epochTime where buildSessionData uses createdDate.
                    val beforeSha256 = "$androidId,$reqGuid,$userId,$userToken,$randomAndTransactionId"
                    Logger.logInfo(this, "", "BeforeSha256 $beforeSha256")

                    val digest = MessageDigest.getInstance("SHA-256")
                    val hash = digest.digest(beforeSha256.toByteArray(StandardCharsets.UTF_8)) ?: return getErrorResponse()

                    // A ticket without an id is sent as 00 00 00 00.
                    val ticketIdBytes = intToBytes(selectedTicket.id ?: 0)

                    //responseDataLength: hash, ticket and ticket id
                    val responseDataLength: Int = ticket.length + 8 + 4
                    // Example: a 100-character ticket gives 112 data bytes and a 118-byte reply.
                    // As in buildSessionData, the copy length is the character count.
                    val responseData = ByteArray(responseDataLength)
                    hash.copyInto(responseData, 0, 0, 8)
                    ticket.toByteArray().copyInto(responseData, 8, 0, ticket.length)
                    ticketIdBytes.copyInto(responseData, ticket.length + 8, 0, 4)

                    val encryptedTicket = responseData.encryptWithAesCbc(sessionKey) ?: return getErrorResponse()

                    //response data + 4 byte mac + status word
                    val responseSize = responseDataLength + 6
                    val returnData = ByteArray(responseSize)
                    responseData.copyInto(returnData, 0, 0, responseDataLength)
                    encryptedTicket.copyInto(returnData, responseDataLength, encryptedTicket.size - 4, encryptedTicket.size)
                    STATUS_SUCCESS.copyInto(returnData, responseSize - 2, 0, 2)

                    Logger.logInfo(this, "", "mac 0x${bytesToHex(encryptedTicket)}")
                    Logger.logInfo(this, "", "sha256 0x${bytesToHex(hash)}")
                    Logger.logInfo(this, "", "ticketBase64 0x${bytesToHex(ticket.toByteArray())}")
                    Logger.logInfo(this, "", "ALL 0x${bytesToHex(returnData)}")

                    lastResponse = returnData
                    return returnData
                }
                // No ticket was found for the line and there is no card: shows a notification and
                // sends no response.
                if (virtualCardIsExists == null && ticketList.isNotEmpty()) {
                    showNfcNotification(NfcTicketError(getString(R.string.not_found_valid_ticket_this_line)))
                    return null
                }
                // A card exists, so the pass falls back to the card.
                return virtualCardApduFlow()
            }
            return virtualCardApduFlow()
        }
        // Reached when byte 5 is not 1 or the MAC does not match.
        return getErrorResponse()
    }

    /**
     * Online, the status goes to a job with the ticket repository on the main dispatcher. Offline,
     * only errors and NfcTicketSuccess produce a system notification.
     */
    fun showNfcNotification(status: NfcTicketStatus) {
        if (application.isOnline()) {
            val nfcTicketRepository = (this as NfcHostApduServiceImpl).nfcTicketRepository
            CoroutineScope(Dispatchers.Main).launch(block = ShowTicketStatusJob(nfcTicketRepository, status, null))
        } else if (status is NfcTicketError) {
            showNotification(getString(R.string.nfc_pass), status.message, this)
        } else if (status == NfcTicketSuccess) {
            showNotification(
                getString(R.string.nfc_pass),
                getString(R.string.nfc_ticket_pass_success),
                this
            )
        }
    }

    /**
     * Online, the status is published to the repository's passStatus. Offline, it may open the
     * splash screen first and then shows a notification chosen by status type.
     */
    fun showPassStatus(passStatus: PassStatus) {
        if (application.isOnline()) {
            virtualCardRepository.passStatus.value = passStatus
        } else {
            // activeNetwork exists from API 23; older devices are treated as having no network.
            val activeNetwork: Network? = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                ContextCompat.getSystemService(application, ConnectivityManager::class.java)?.activeNetwork
            } else {
                null
            }

            if (activeNetwork == null) {
                // A Service context needs FLAG_ACTIVITY_NEW_TASK to start an activity.
                val intent = Intent(this, SplashActivity::class.java)
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                startActivity(intent)
            }

            when (passStatus) {
                PassDeactive -> {
                    showNotification(
                        getString(R.string.nfc_pass),
                        getString(R.string.nfc_pass_deactive_please_active),
                        this
                    )
                }
                is InsufficientBalance -> {
                    showNotification(
                        getString(R.string.nfc_pass),
                        getString(R.string.insufficient_balance),
                        this
                    )
                }
                is PassError -> {
                    showNotification(
                        getString(R.string.nfc_pass),
                        passStatus.message,
                        this
                    )
                }
                is PassSuccess -> {
                    val title = getString(R.string.nfc_pass)
                    // The currency symbol and format follow the locale passed here.
                    val currencyInstance = NumberFormat.getCurrencyInstance(Locale("", ""))
                    val message = getString(
                        R.string.nfc_pass_success_info,
                        currencyInstance.format(passStatus.transaction.newBalance)
                    )
                    showNotification(title, message, this)
                }
                is OpenAppForPass -> {
                    val currencyInstance = NumberFormat.getCurrencyInstance(Locale("", ""))
                    // The OpenAppForPass text depends on whether a network was found above.
                    val message = if (activeNetwork == null) {
                        getString(R.string.offline_pass_not_possible, currencyInstance.format(passStatus.amount))
                    } else {
                        getString(R.string.please_open_app_for_pass, currencyInstance.format(passStatus.amount))
                    }
                    showNotification(getString(R.string.nfc_pass), message, this)
                }
                is OfflinePassAmount -> {
                }
                else -> {}
            }
        }
    }

    /**
     * Pass using the stored card. After the card, token and activation checks, it replies with the
     * card bytes, their MAC and a fixed two-byte trailer.
     */
    fun virtualCardApduFlow(): ByteArray? {
        Logger.logInfo(this, "", "virtualCardApduFlow")
        Logger.logInfo(this, "", "virtualCardApduFlow virtualCardIsNull = ${virtualCard == null}")
        val currentVirtualCard = virtualCard
        // Without a card, the error response is stored and returned along with a prompt to get a
        // virtual card.
        if (currentVirtualCard == null) {
            showPassStatus(PassError(getString(R.string.error_please_sell_virtual_card), 0.0))
            val errorResponse = getErrorResponse()
            lastResponse = errorResponse
            return errorResponse
        }
        // Without a token, no response is sent and the user is asked to open the app; the message
        // shows the balance.
        if (virtualCardToken == null) {
            showPassStatus(OpenAppForPass(currentVirtualCard.balance))
            return null
        }

        // PREF_NFC_ACTIVE_STATUS defaults to true. Only an explicit false stops the card pass.
        val isPassNfcActive = applicationContext.getSharedPreferences("PREF_NFC", Context.MODE_PRIVATE)
            .getBoolean("PREF_NFC_ACTIVE_STATUS", true)
        if (!isPassNfcActive) {
            showPassStatus(PassDeactive)
            return null
        }

        // The card data is stored as a hex string
        val cardHex = virtualCard!!.cardHex
        check(cardHex.length % 2 == 0) { "Must have an even length" }
        // Example: "0A1B" gives bytes 0A 1B. An odd length makes check throw IllegalStateException
        // before this step.
        val commandData = cardHex.chunked(2).map { it.toInt(16).toByte() }.toByteArray()

        // If MAC encryption returns null, no response is sent.
        val respData = commandData.encryptWithAesCbc(sessionKey) ?: return null
        val responseMac = ByteArray(4)
        System.arraycopy(respData, respData.size - 4, responseMac, 0, 4)
        // Reply: the card bytes, then the last four bytes of their encryption as the MAC, then 90
        // 01.
        val responseData = appendArrays(commandData, responseMac, byteArrayOf(0x90.toByte(), 0x01))

        val responseHex = if (responseData != null) {
            val buffer = StringBuffer(responseData.size * 2)
            for (b in responseData) {
                buffer.append("0123456789ABCDEF"[(b.toInt() shr 4) and 0xf])
                buffer.append("0123456789ABCDEF"[b and 15])
            }
            buffer.toString()
        } else {
            null
        }
        Logger.logInfo(this, "", "response : $responseHex")
        // Unlike the other handlers, this reply is not stored in lastResponse.
        return responseData
    }

}
