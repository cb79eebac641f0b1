package com.evsaro.baseapp.data.models.cards.query

import java.io.Serializable

/** A queried card, as it travels to the guest payment screen. */
data class CardInfoResult(
    val cardSerial: String?,
    val mifareId: String?,
    val cardType: String?,
    val balance: Double,
    val status: String?,
) : Serializable
