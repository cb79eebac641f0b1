/*
 * Sealed outcomes, so a when over them must cover every case. Success carries transactions or
 * visas. Error subtypes carry data in place of text: VisaEmails has a null message.
 */
package com.evsaro.baseapp.ui.common.balancetransactions

import com.evsaro.baseapp.data.models.cards.query.CardInfoResult
import com.evsaro.baseapp.data.models.visa.VisaDetails
import unnamed.CardTransaction

/** The outcome of a card search. */
sealed class TransactionHistoryResult {
    sealed class Success : TransactionHistoryResult() {
        data class List(val data: kotlin.collections.List<CardTransaction>) : Success()

        data class VisaList(val model: kotlin.collections.List<VisaDetails>) : Success()
    }

    open class Error(val message: String?) : TransactionHistoryResult() {
        class VisaEmails(val emails: List<String>) : Error(null)

        class Unsubscribe(val title: String, message: String) : Error(message)
    }
}

/** The outcome of a card query. */
sealed class CardQueryEvent {
    data class Success(val data: CardInfoResult) : CardQueryEvent()

    data class Error(val message: String?) : CardQueryEvent()
}

/**
 * True only for a non-null string with at least one non-whitespace character; null, "" and "  "
 * give false.
 */
fun String?.isNotEmptyOrBlank() = !isNullOrBlank()
