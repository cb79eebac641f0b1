/*
 * Looks cards up through the card service, and their visas through the visa service.
 * CardQueryUseCase turns one lookup into a query event for a guest.
 * BalanceRepository.searchTransaction runs a lookup, caches the card in a state flow and rejects
 * inactive cards. It then asks for the card's visa and picks whether the screen shows e-mails,
 * visas or transactions.
 */
package unnamed

import android.content.Context
import com.evsaro.baseapp.data.models.visa.VisaDetails
import com.evsaro.baseapp.ui.common.balancetransactions.CardQueryEvent
import com.evsaro.baseapp.ui.common.balancetransactions.TransactionHistoryResult
import com.evsaro.baseapp.data.models.cards.query.CardInfoResult
import com.evsaro.coreapp.R
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import retrofit2.awaitResponse

/** A card's visa: the visas it can be paid for here, or the e-mail addresses it is done through. */
data class VisaInfo(val visas: List<VisaDetails>? = null, val emails: List<String>? = null)

class VisaRepository(private val service: ApiService) {
    suspend fun fetchVisa(cardSerial: String): Result<VisaInfo?> {
        val response = service.getVisaDetails(CardInfoRequest(cardSerial)).awaitResponse()
        // The body is read only when isSuccessfulWithBody holds; any other response becomes an
        // Error carrying formatError's text.
        return if (response.isSuccessfulWithBody()) Result.Success(response.body()!!.data) else Result.Error(response.formatError())
    }
}

/** Looks a card up by its mifare id (or serial) for a guest. */
class CardQueryUseCase(private val context: Context, private val cardSource: CardServiceRepository) {
    suspend operator fun invoke(id: String): CardQueryEvent =
        when (val info = cardSource.fetchCardInfo(id)) {
            is ResultError -> CardQueryEvent.Error(info.exception.message)
            is ResultSuccess -> info.data
                ?.run { CardQueryEvent.Success(CardInfoResult(cardSerial, mifareId, cardType, balance, status)) }
                ?: CardQueryEvent.Error(context.getString(R.string.card_not_found))
        }
}

/** A card's balance and history by its mifare id; the last card found is kept in getBalanceWithCache. */
class BalanceRepository(
    private val context: Context,
    private val cardSource: CardServiceRepository,
    private val visaRepository: VisaRepository,
    private val dispatchers: DispatcherProvider,
) {
    val getBalanceWithCache = MutableStateFlow<CardInfo?>(null)

    /**
     * Unlike ioDispatcher, this ignores the injected provider and always returns
     * Dispatchers.Default.
     */
    fun defaultDispatcher() = Dispatchers.Default

    fun ioDispatcher() = dispatchers.io()

    /**
     * Not found or failed: Error. A card that isn't active: Unsubscribe. A card with a visa due:
     * its e-mails (VisaEmails) or its visas (VisaList). Else its transactions.
     */
    suspend fun searchTransaction(mifareId: String): TransactionHistoryResult {
        val card = when (val info = cardSource.fetchCardInfo(mifareId)) {
            is ResultError -> return TransactionHistoryResult.Error(info.exception.message)
            is ResultSuccess -> info.data ?: return TransactionHistoryResult.Error(context.getString(R.string.card_not_found))
        }
        // The card is cached before the status check, so an inactive card is still the last card
        // found.
        getBalanceWithCache.value = card
        // Any status other than exactly "ACTIVE", for example "BLOCKED", ends here, and the status
        // text is placed into the card_not_active message.
        if (card.status != "ACTIVE") {
            return TransactionHistoryResult.Error.Unsubscribe(
                context.getString(R.string.attention),
                context.getString(R.string.card_not_active, card.status),
            )
        }
        // A failed visa lookup gives null here and is treated like no visa, so the transactions
        // are shown. A missing serial is sent as an empty string.
        val visa = (visaRepository.fetchVisa(card.cardSerial.orEmpty()) as? ResultSuccess)?.data
        return when {
            // E-mails win over visas: a card with both gets VisaEmails. The !! are covered by the
            // isNullOrEmpty checks on these lines.
            !visa?.emails.isNullOrEmpty() -> TransactionHistoryResult.Error.VisaEmails(visa!!.emails!!)
            !visa?.visas.isNullOrEmpty() -> TransactionHistoryResult.Success.VisaList(visa!!.visas!!)
            else -> TransactionHistoryResult.Success.List(card.transactions.orEmpty())
        }
    }
}
