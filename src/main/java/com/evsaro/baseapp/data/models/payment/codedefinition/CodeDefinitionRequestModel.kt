package com.evsaro.baseapp.data.models.payment.codedefinition

/** Asks for a payment code that loads amount onto the card. */
data class CodeDefinitionRequestModel(val cardSerial: String? = null, val amount: Double = 0.0)
