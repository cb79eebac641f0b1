package com.evsaro.baseapp.ui.common.guestpayment

import android.os.Bundle
import android.widget.TextView
import com.evsaro.baseapp.data.models.cards.query.CardInfoResult
import com.evsaro.baseapp.data.models.visa.VisaDetails
import com.evsaro.coreapp.R
import unnamed.BaseActivity
import unnamed.PriceFormatter

/** What a guest pays for: the payment type's value travels as guest_payment_type. */
enum class GuestPaymentType(val value: Int) { Visa(1) }

/** The guest payment's first step: the card and the visa to be paid, as the balance screen chose them. */
class GuestPaymentUserInfoActivity : BaseActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        @Suppress("DEPRECATION")
        val card = intent.getSerializableExtra("com.evsaro.baseapp.ui.common.guestpayment_card_info_model") as CardInfoResult
        @Suppress("DEPRECATION")
        val visa = intent.getParcelableExtra<VisaDetails>("com.evsaro.baseapp.ui.common.guestpayment_visa_detail")!!
        setContentView(TextView(this).apply {
            text = getString(R.string.guest_visa_summary, card.cardSerial, visa.institution, PriceFormatter.format(visa.totalAmount))
        })
    }
}
