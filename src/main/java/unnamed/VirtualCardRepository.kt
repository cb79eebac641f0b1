/*
 * Holds the live data that the NFC pass and the push messages write and that the screens observe,
 * plus small amount helpers. removeVirtualCardToken deletes a used token by its sequence number
 * alone.
 */
package unnamed

import androidx.lifecycle.MutableLiveData
import java.util.Locale

/** What the NFC pass and the push messages tell the app's screens and the watch. */
class VirtualCardRepository {
    val passStatus = MutableLiveData<PassStatus>()
    val visaLoadResult = EventLiveData<VisaLoadSuccessResult>()
    /**
     * It is typed Any because it carries either a RefreshWatchVisa or a VisaLoadFailResult.
     */
    private val refreshWatchVisa = EventLiveData<Any>()

    fun getRefreshWatchVisa() = refreshWatchVisa

    /** A token the validator took can't be used again. */
    fun removeVirtualCardToken(token: VirtualCardToken) {
        VirtualCardDatabase.database?.virtualCardDao()?.deleteVirtualCardToken(token.sequenceNo)
    }
}

/** The NFC ticket results for the ticket screens. */
class NfcTicketRepository {
    val ticketStatus = MutableLiveData<NfcTicketStatus>()
    val usedTicket = MutableLiveData<UsedNfcTicket>()
}

/** The virtual card's balance as the NFC pass last read it. */
class WalletRepository {
    val balance = MutableLiveData<Double>()
}

/** The watch's side of the virtual card: the repository's watch events reach it. */
class WatchDataProvider

/** The stored user, as the NFC pass reads it. */
interface PreferenceActions {
    fun getUser(): ProfileData?
}

/** The signed-in user the NFC pass sends to the validator: the id as text and its session token. */
data class NfcUserData(val userId: String, val userToken: String, val type: Int)

/** Live data the push messages post to from their worker thread. */
class EventLiveData<T> : MutableLiveData<T>() {
    /**
     * postValue delivers on the main thread later. Until the main looper runs, the value still
     * reads as before, and only the last of several quick posts arrives.
     */
    fun postEvent(value: T) = postValue(value)
}

/**
 * Formats with two decimals in the default locale: 12.5 gives 12.50, or 12,50 where the comma is
 * the decimal mark.
 */
fun Double.formatPrice(): String = String.format(Locale.getDefault(), "%.2f", this)

/** An amount in hundredths (as the server sends it) in main units. */
fun Int.toAmount(): Double = this / 100.0

fun emptyString() = ""
