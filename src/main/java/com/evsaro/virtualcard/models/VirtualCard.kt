package com.evsaro.virtualcard.models

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * The one virtual card row (id 0): written by the QR pass push message, read and updated by the
 * NFC pass. cardHex is the card data the validator reads, as hex text.
 */
@Entity(tableName = "VirtualCard")
data class VirtualCard(
    @PrimaryKey val id: Int,
    val cardNumber: Int,
    val expireDate: Int,
    val balance: Double,
    val visaAmount: Double,
    val commissionAmount: Int,
    val tcIdentityNo: Long,
    val visaStatus: Int,
    val isVisaLoaded: Int,
    val visaLoadDate: Int,
    val expireTime: Int,
    val cardCounter: Int,
    val cardHex: String,
    val cityNo: Int,
    val cardType: Int,
    val cardStatus: Int,
    val profileId: String,
    val visaType: Int,
    val tripCount: Int = 0,
    val transferCount: Int = 0,
    val transactionCounter: Int = 0
)
