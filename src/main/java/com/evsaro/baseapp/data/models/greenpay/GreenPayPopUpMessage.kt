package com.evsaro.baseapp.data.models.greenpay

/** The title and text of the on-screen popup after a GreenPay balance load. */
data class GreenPayPopUpMessage(val title: String, val message: String)
