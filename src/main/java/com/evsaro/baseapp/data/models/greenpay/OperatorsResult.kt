package com.evsaro.baseapp.data.models.greenpay

/** A GSM operator GreenPay pays through. */
data class OperatorsResult(val id: String? = null, val name: String? = null)
