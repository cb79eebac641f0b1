/*
 * Declares the Room database holder, the tables the virtual card and the NFC pass keep, and the
 * results passed on to screens. initDatabase must run first: until then database is null, and
 * callers that use ?. skip their work without error.
 */
package unnamed

import android.content.Context
import androidx.room.Entity
import androidx.room.PrimaryKey
import androidx.room.Room
import com.evsaro.database.DatabaseImpl
import com.evsaro.virtualcard.models.VirtualCard

/** The app's virtual card database, opened by the Application. The NFC pass reads it on the main thread. */
object VirtualCardDatabase {
    /**
     * Each initDatabase call builds a new database and replaces this reference.
     */
    var database: DatabaseImpl? = null

    fun initDatabase(context: Context) {
        database = Room.databaseBuilder(context, DatabaseImpl::class.java, "virtual_card.db")
            .allowMainThreadQueries()
            .build()
    }
}

/** A one-use pass token: token is the city code text sent to the validator. */
@Entity(tableName = "VirtualCardToken")
data class VirtualCardToken(
    @PrimaryKey val sequenceNo: Int,
    val token: String,
    val createdDate: String,
    val expireDate: String,
    val userToken: String
)

/**
 * An id of 0 lets Room generate the key, since autoGenerate treats 0 as unset for a non-null Int.
 */
@Entity(tableName = "VirtualCardTransaction")
data class VirtualCardTransaction(
    @PrimaryKey(autoGenerate = true) val id: Int,
    val tokenSequenceNo: Int,
    val stationCode: Int,
    val usedAmount: Double,
    val newBalance: Double,
    val cardCounter: Int,
    val transactionCounter: Int,
    val cardNumber: Int,
    val tripCount: Int,
    val busLineId: Int,
    val stationId: Int,
    val stopSequenceNo: Int,
    val transactionDate: String,
    val transferCount: Int,
    val transferCode: Int,
    val isSent: Int,
    val createdDate: String,
    val transferFlag: Int
)

/**
 * Room creates the columns in field order, and the tests' positional INSERTs rely on that order:
 * (5, 'TICKET', 1000, 3, …) is id 5, the ticket, epochTime 1000 and tariffId 3. Booleans are
 * stored as 0 and 1.
 */
@Entity(tableName = "NfcTickets")
data class NfcTicket(
    @PrimaryKey(autoGenerate = true) val id: Int?,
    val ticket: String?,
    val epochTime: Long?,
    val tariffId: Int?,
    val validityEndDate: String?,
    val tariffName: String?,
    val price: Double,
    val userHash: String?,
    val isActive: Boolean,
    val isTicketLive: Boolean
)

@Entity(tableName = "NfcBusLineDetails")
data class NfcBusLineDetail(
    @PrimaryKey(autoGenerate = true) val id: Int,
    val busLineId: Int,
    val tariffId: Int,
    val detail: String?
)

/** A ticket a validator took: sentDate stays 0 until it is reported. */
@Entity(tableName = "UsedNfcTickets")
data class UsedNfcTicket(
    @PrimaryKey val ticketId: Int,
    val lineId: Int,
    val vehicleId: Int,
    val validatorId: Int,
    val passTime: Int,
    val sentDate: Long,
    val usedDate: Long
)

/** What the NFC pass reports to the app's screens, or as a notification. */
sealed class PassStatus

object PassDeactive : PassStatus()

/**
 * Carries the balance the card still holds: the NFC test expects InsufficientBalance(20.0) after a
 * refused fare on a 20.0 card.
 */
data class InsufficientBalance(val balance: Double) : PassStatus()

/**
 * Because these are data classes, they compare by value, so tests can assert a whole status, such
 * as the invalid-city text with balance 20.0.
 */
data class PassError(val message: String, val balance: Double) : PassStatus()

data class PassSuccess(val virtualCard: VirtualCard, val transaction: VirtualCardTransaction) : PassStatus()

data class OpenAppForPass(val amount: Double) : PassStatus()

data class OfflinePassAmount(val amount: Double) : PassStatus()

sealed class NfcTicketStatus

data class NfcTicketError(val message: String) : NfcTicketStatus()

object NfcTicketSuccess : NfcTicketStatus()

/** The QR pass push message's data; every field arrives as text. */
data class QrPassResponse(
    val cardBalance: String?,
    val visaAmount: String?,
    val activationAmount: String?,
    val commissionAmount: String?,
    val cardStatus: String?,
    val cardNo: String?,
    val visaType: String?,
    val isVisaLoaded: String?,
    val countryCode: String?,
    val tcIdentityNo: String?,
    val visaStatus: String?,
    val visaLoadDate: String?,
    val expireDate: String?,
    val expireTime: String?,
    val statusCode: String?,
    val responseMessage: String?
)

/**
 * The field names match the keys of the JSON that a balance-load push message carries; every field
 * is nullable.
 */
data class GreenPayNotificationData(val cardNumber: String?, val amount: Double?, val transactionType: Int?)

enum class TransactionType { QRPASS, GPLOADBALANCE, UNDEFINED }

/**
 * The amount is in main units: activationAmount 1000 in a QR pass message gives
 * VisaLoadSuccessResult(10.0).
 */
data class VisaLoadSuccessResult(val amount: Double)

data class VisaLoadFailResult(val message: String)

data class RefreshWatchVisa(val balance: String, val commissionAmount: String, val isPaying: Boolean)
