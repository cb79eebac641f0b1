package com.evsaro.baseapp.data.models.cards.list

/** One row of a card's transaction list: a card movement or a payment. */
data class UserCardTransactionModel(
    val title: String?,
    val cardSerial: String?,
    val amount: Double,
    val date: String?
)
