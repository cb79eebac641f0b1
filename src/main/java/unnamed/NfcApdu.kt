/*
 * Supports the NFC pass's exchange with validators. It reads numeric fields from an incoming
 * command's bytes, holds the success status word, and encrypts authentication values, with helpers
 * for hex text, timestamps, notifications and a foreground check. Both encrypt helpers return null
 * instead of throwing on any cipher failure.
 */
package unnamed

import android.app.ActivityManager
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.os.Build
import androidx.core.app.NotificationCompat
import com.evsaro.coreapp.R
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import javax.crypto.Cipher
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec

/** The validator commands the NFC pass answers. */
enum class ApduCommand {
    INVALID, SELECT_AID, AUTH_P1, AUTH_P2, SEND_SHA_256, REMOVE_TICKET_ID, GET_VIRTUAL_CARD_TOKEN,
    PAYMENT_VALUE_VEHICLE, UNFINISHED_SUCCESS_PASS, ERROR_FROM_VALIDATOR, GET_VIRTUAL_CARD_DATA
}

/**
 * A command from the validator: 5 header bytes (CLA, INS, P1, P2, Lc), then the data. The fare
 * request carries 24 bytes and a 4-byte MAC: bus line, station and date (seconds) as 4 bytes each,
 * the amount (4), trip count (1), transfer count (1), card counter (2), transfer code (1), stop
 * sequence number (2) and transfer flag (1), all big-endian.
 */
class ApduRequest(val data: ByteArray) {
    /**
     * Reads size bytes starting at from as one unsigned big-endian number, so bytes 0x01 0x02 give
     * 258. Masking with 0xff stops negative bytes from sign-extending, and reading past the end of
     * data throws.
     */
    private fun number(from: Int, size: Int): Long =
        (from until from + size).fold(0L) { value, i -> (value shl 8) or (data[i].toLong() and 0xff) }

    /** The data length without the MAC. */
    fun rightSize() = (data[4].toInt() and 0xff) - 4
    fun busLineId() = number(5, 4)
    fun stationId() = number(9, 4)
    /**
     * Seconds become milliseconds, the unit Date and System.currentTimeMillis use.
     */
    fun lastDate() = number(13, 4) * 1000
    fun tripCount() = number(21, 1)
    fun transferCount() = number(22, 1)
    fun cardCounter() = number(23, 2)
    fun transferCode() = number(25, 1)
    fun stopSequenceNo() = number(26, 2)
    fun transferFlag() = number(28, 1)
}

val STATUS_SUCCESS = byteArrayOf(0x90.toByte(), 0x00)

/** The key and IV the app shares with the validators for the authentication. */
val AES_KEY = "EvsaroNfcPassKey".toByteArray()
val AES_IV = "EvsaroNfcPassIv0".toByteArray()

/** AES-CBC under the key (the session key), zero-padded; the MACs are the last 4 bytes. */
fun ByteArray.encryptWithAesCbc(key: ByteArray?): ByteArray? = try {
    val cipher = Cipher.getInstance("AES/CBC/ZeroBytePadding")
    // A null key makes SecretKeySpec throw, which the catch turns into null.
    cipher.init(Cipher.ENCRYPT_MODE, SecretKeySpec(key, "AES"), IvParameterSpec(AES_IV))
    cipher.doFinal(this)
} catch (e: Exception) {
    null
}

/** AES-ECB under the shared key, zero-padded: how the random numbers of the authentication travel. */
fun ByteArray?.encryptWithAesEcbOneTimeKey(): ByteArray? = try {
    val cipher = Cipher.getInstance("AES/ECB/ZeroBytePadding")
    cipher.init(Cipher.ENCRYPT_MODE, SecretKeySpec(AES_KEY, "AES"))
    cipher.doFinal(this)
} catch (e: Exception) {
    null
}

/**
 * Two uppercase hex digits per byte with no separator, so 0x90 0x00 gives "9000".
 */
fun bytesToHex(bytes: ByteArray): String = bytes.joinToString("") { "%02X".format(it) }

fun ByteArray.toHex(): String = bytesToHex(this)

/**
 * Local time to the second, with no zone or milliseconds.
 */
fun currentDateTimeString(): String = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US).format(Date())

fun showNotification(title: String, message: String, context: Context) {
    val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
    val channelId = context.getString(R.string.default_notification_channel_id)
    // Channels exist only from Android O; creating one again with the same id does no harm, so
    // this runs on every call.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
        manager.createNotificationChannel(NotificationChannel(channelId, channelId, NotificationManager.IMPORTANCE_HIGH))
    }
    val notification = NotificationCompat.Builder(context, channelId)
        .setSmallIcon(R.drawable.company_icon)
        .setContentTitle(title)
        .setContentText(message)
        .setAutoCancel(true)
        .build()
    // The id is the current second, so notifications in different seconds stack, while a second
    // one within the same second replaces the first.
    manager.notify((System.currentTimeMillis() / 1000).toInt(), notification)
}

/** Whether the app's process is in the foreground, a screen of it shown. */
fun Application.isInForeground(): Boolean {
    val context = this as Context
    val manager = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
    // A null process list counts as not in the foreground.
    return manager.runningAppProcesses.orEmpty().any {
        it.processName == context.packageName && it.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND
    }
}

/** The NFC pass counts the app as online while its screens are shown: they show the pass status. */
fun android.app.Application.isOnline(): Boolean = (this as Application).isInForeground()
