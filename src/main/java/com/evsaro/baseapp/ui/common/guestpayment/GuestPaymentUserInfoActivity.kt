/*
 * Takes a guest's mail and pays the chosen visa's total for the chosen card. The card and visa
 * arrive as intent extras read once in onCreate; both must be present, since the cast and !! throw
 * otherwise. The pay button checks the mail locally, then calls the shared CardServiceRepository
 * from lifecycleScope with the loading indicator shown.
 */
package com.evsaro.baseapp.ui.common.guestpayment

import android.os.Bundle
import android.util.Patterns
import androidx.lifecycle.lifecycleScope
import com.evsaro.baseapp.data.models.cards.query.CardInfoResult
import com.evsaro.baseapp.data.models.visa.VisaDetails
import com.evsaro.coreapp.R
import kotlinx.coroutines.launch
import unnamed.ActivityUserMailVerificationBinding
import unnamed.BaseActivity
import unnamed.CardServiceRepository
import unnamed.GuestTransactionRequest
import unnamed.PriceFormatter
import unnamed.Result
import unnamed.ResultError
import unnamed.ResultSuccess

/** What a guest pays for: the payment type's value travels as guest_payment_type. */
enum class GuestPaymentType(val value: Int) { Visa(1) }

/**
 * The guest payment: the card and the visa to be paid, as the balance screen chose them. The guest's mail is asked
 * for; a valid one pays the visa's total for the card, and the server's outcome is shown.
 */
class GuestPaymentUserInfoActivity : BaseActivity() {
    val binding by lazy { ActivityUserMailVerificationBinding.inflate(layoutInflater) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        @Suppress("DEPRECATION")
        val card = intent.getSerializableExtra("com.evsaro.baseapp.ui.common.guestpayment_card_info_model") as CardInfoResult
        @Suppress("DEPRECATION")
        val visa = intent.getParcelableExtra<VisaDetails>("com.evsaro.baseapp.ui.common.guestpayment_visa_detail")!!
        setContentView(binding.root)
        binding.toolbar.title = getString(R.string.guest_visa_summary, card.cardSerial, visa.institution, PriceFormatter.format(visa.totalAmount))
        binding.changeMailActionButtonTextView.setText(R.string.cards_pay)
        binding.changeMailActionButtonTextView.setOnClickListener {
            val mail = binding.mailInput.text.toString().trim()
            // The mail is trimmed first, so surrounding spaces don't fail the check. An invalid
            // mail only marks the input and makes no request.
            if (!Patterns.EMAIL_ADDRESS.matcher(mail).matches()) return@setOnClickListener binding.mailInput.setError(getString(R.string.mail_invalid))
            // Looked up through provide on each tap, which returns the same instance the rest of
            // the app uses.
            val repository = (application as unnamed.Application).provide(CardServiceRepository::class.java) as CardServiceRepository
            lifecycleScope.launch {
                showLoading()
                // A thrown exception becomes Result.Error, so hideLoading always runs. The amount
                // is the visa's totalAmount, not anything the user typed.
                val result = runCatching { repository.createTransactionGuest(GuestTransactionRequest(card.cardSerial, visa.totalAmount, mail)) }.getOrElse { Result.Error(it) }
                hideLoading()
                // Success closes the screen once its message is dismissed. An error leaves it
                // open, so paying can be tried again.
                when (result) {
                    is ResultSuccess -> showMessage(getString(R.string.payment_success), result.data?.message, false) { finish() }
                    is ResultError -> showErrorDialog(getString(R.string.error), result.exception.message)
                }
            }
        }
    }
}
