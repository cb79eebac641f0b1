/*
 * Lets the user set or clear the low-balance notifier of one card. On a fresh start the activity
 * asks BalanceNotifierViewModel to check the card's current notifier. The save and remove buttons
 * both send the card serial and the typed amount, differing only in the active flag. Every state
 * goes through UiEventCollector, and saveNotifier and setSaving update the amount field and status
 * text. The view model wraps each request in Loading(true) and Loading(false) and turns exceptions
 * into error results.
 */
package com.evsaro.baseapp.ui.virtual.balancenotifier

import android.os.Bundle
import androidx.activity.viewModels
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.viewModelScope
import com.evsaro.coreapp.R
import com.evsaro.coreapp.databinding.ActivityBalanceNotifierBinding
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.launch
import unnamed.BalanceNotifierCheckRequest
import unnamed.BalanceState
import unnamed.BaseActivity
import unnamed.BaseViewModel
import unnamed.CardServiceRepository
import unnamed.LowBalanceNotifierRequest
import unnamed.PresetOption
import unnamed.Result
import unnamed.ResultError
import unnamed.ResultSuccess
import unnamed.UiEventCollector
import unnamed.UiState

/** The low-balance notifier of one card (EXTRA_CARD_SERIAL): the amount below which the user is told. */
class BalanceNotifierActivity : BaseActivity() {
    lateinit var binding: ActivityBalanceNotifierBinding
    val viewModel: BalanceNotifierViewModel by viewModels()
    /**
     * Read from the intent on every access; a missing extra gives an empty serial.
     */
    val userCardId: String get() = intent.getStringExtra(EXTRA_CARD_SERIAL).orEmpty()
    /**
     * Read from the field on every access, so setSaving reports whatever is typed at that moment.
     */
    val amount: String get() = binding.amountInput.text.toString().trim()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityBalanceNotifierBinding.inflate(layoutInflater)
        setContentView(binding.root)
        binding.saveButton.setOnClickListener { viewModel.save(userCardId, amount, true) }
        // Remove also sends the typed amount, with active set to false.
        binding.removeButton.setOnClickListener { viewModel.save(userCardId, amount, false) }
        lifecycleScope.launch { viewModel.state.collect(UiEventCollector(this@BalanceNotifierActivity, 25)) }
        if (savedInstanceState == null) viewModel.check(userCardId)
    }

    /** Shows the amount of the card's notifier. */
    fun saveNotifier(amount: Int, cardSerial: String?) {
        binding.amountInput.setText(amount.toString())
    }

    /** Whether a notifier is on for the card. */
    fun setSaving(saving: Boolean) {
        // The "on" text is formatted with the amount field's current text, and remove is enabled
        // only while a notifier is on.
        binding.statusText.text = if (saving) getString(R.string.cards_notifier_on, amount) else getString(R.string.cards_notifier_off)
        binding.removeButton.isEnabled = saving
    }

    companion object {
        const val EXTRA_CARD_SERIAL = "com.evsaro.baseapp.BalanceNotifierActivity.card_serial"
    }
}

class BalanceNotifierViewModel(private val repository: CardServiceRepository) : BaseViewModel() {
    val state = MutableSharedFlow<UiState<BalanceState>>(replay = 1)

    /** The card's notifier: Saved with it (null when it has none or it is off), FetchError on failure. */
    fun check(cardSerial: String) = viewModelScope.launch {
        state.emit(UiState.Loading(true))
        val result = runCatching { repository.checkBalanceNotifier(BalanceNotifierCheckRequest(cardSerial)) }.getOrElse { Result.Error(it) }
        state.emit(UiState.Loading(false))
        // A notifier that exists but is inactive is treated like none and gives Saved(null).
        state.emit(UiState.Success(when (result) {
            is ResultSuccess -> BalanceState.Saved(result.data?.takeIf { it.active })
            is ResultError -> BalanceState.FetchError
        }))
    }

    /** Turns the notifier on at amount (SECONDARY) or off (TERTIARY); PRIMARY when the server refuses. */
    fun save(cardSerial: String, amount: String, active: Boolean) = viewModelScope.launch {
        state.emit(UiState.Loading(true))
        // Empty or non-numeric text is sent as 0.0; for example "12.5" gives 12.5 and "abc" gives
        // 0.0.
        val request = LowBalanceNotifierRequest(cardSerial, amount.toDoubleOrNull() ?: 0.0, active)
        val result = runCatching { repository.initiateLowBalanceNotifier(request) }.getOrElse { Result.Error(it) }
        state.emit(UiState.Loading(false))
        // Any non-error result counts as done, and which option follows depends only on the active
        // flag the caller passed, not on the server's reply.
        state.emit(UiState.Success(when {
            result is ResultError -> PresetOption.PRIMARY
            active -> PresetOption.SECONDARY
            else -> PresetOption.TERTIARY
        }))
    }
}
