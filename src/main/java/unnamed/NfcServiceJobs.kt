/*
 * Holds the coroutine bodies the NFC pass service launches, each an object that is called with its
 * scope. One shows the card balance, one stores a fare transaction, one posts the used ticket and
 * one sets the ticket status. Failures reach NfcJobExceptionHandler, which logs only the
 * exception's message, when that handler is in the launching context. The LiveData jobs use
 * postValue so they can run on a background thread, but the status job assigns value directly and
 * so must run on the main thread.
 */
package unnamed

import com.evsaro.baseapp.service.NfcHostApduServiceImpl
import com.evsaro.logger.Logger
import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.Continuation
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope

/** The NFC pass's background work logs its failures instead of ending the service. */
class NfcJobExceptionHandler(private val service: NfcVirtualCardService) :
    AbstractCoroutineContextElement(CoroutineExceptionHandler), CoroutineExceptionHandler {
    override fun handleException(context: CoroutineContext, exception: Throwable) {
        Logger.logInfo(service, "", "NFC pass job failed: ${exception.message}")
    }
}

/** On creation: the wallet shows the balance of the card the pass will use. */
class ShowWalletBalanceJob(private val service: NfcVirtualCardService, continuation: Continuation<*>?) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // Without a virtual card nothing is posted; the cast requires the service to be
        // NfcHostApduServiceImpl.
        service.virtualCard?.let { (service as NfcHostApduServiceImpl).walletRepository.balance.postValue(it.balance) }
    }
}

/** After a fare: the transaction is stored, and is the last one the validator reads. */
class StoreTransactionJob(
    private val service: NfcVirtualCardService,
    private val transaction: VirtualCardTransaction,
    continuation: Continuation<*>?
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // The database must be opened before this job runs, or the non-null assertion throws.
        VirtualCardDatabase.database!!.virtualCardDao().insertTransaction(transaction)
        Logger.logInfo(service, "", "virtual card transaction stored")
    }
}

/** After a ticket was taken: the ticket screens learn which one. */
class PostUsedTicketJob(
    private val service: NfcVirtualCardService,
    private val time: Long,
    private val ticketId: Int,
    private val lineId: Int,
    private val vehicleId: Int,
    private val validatorId: Int,
    private val passTime: Int,
    continuation: Continuation<*>?
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        (service as NfcHostApduServiceImpl).nfcTicketRepository.usedTicket
            .postValue(UsedNfcTicket(ticketId, lineId, vehicleId, validatorId, passTime, 0L, time))
    }
}

/** On the main thread: the ticket screens show the ticket result. */
class ShowTicketStatusJob(
    private val repository: NfcTicketRepository,
    private val status: NfcTicketStatus,
    continuation: Continuation<*>?
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        repository.ticketStatus.value = status
    }
}
