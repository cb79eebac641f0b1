/*
 * A card's subscription check answer; subscribed chooses between confirming an automatic load and
 * warning.
 */
package com.evsaro.baseapp.data.models.subscription

data class CheckCardSubsResult(
    val cardSerial: String? = null,
    val subscribed: Boolean = false,
    val subscriptionType: String? = null,
    val validUntil: String? = null,
    val description: String? = null
) {
    fun description(): String? = description
}
