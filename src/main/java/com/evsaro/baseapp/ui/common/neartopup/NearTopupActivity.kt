/*
 * Shows, for one card, how many of its pending top-ups have been written to it. The activity reads
 * the card serial from its intent, asks NearTopupViewModel to load the card's financial
 * transactions, and hands every state to UiEventCollector. The view model turns the result into
 * Error, NotAvailable, or Progress with a completed count and a total. A try-again button reloads
 * with the same serial.
 */
package com.evsaro.baseapp.ui.common.neartopup

import android.animation.ObjectAnimator
import android.os.Bundle
import androidx.activity.viewModels
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.viewModelScope
import com.evsaro.coreapp.databinding.ActivityNearTopupBinding
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.launch
import unnamed.BaseActivity
import unnamed.BaseViewModel
import unnamed.CardServiceRepository
import unnamed.FinancialTransactionsRequest
import unnamed.NearTopupState
import unnamed.Result
import unnamed.ResultError
import unnamed.ResultSuccess
import unnamed.UiEventCollector
import unnamed.UiState

/** How far the top-ups waiting for a card (EXTRA_CARD_SERIAL) have been loaded onto it, as a filling bar. */
class NearTopupActivity : BaseActivity() {
    lateinit var binding: ActivityNearTopupBinding
    val viewModel: NearTopupViewModel by viewModels()
    var animator: ObjectAnimator? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityNearTopupBinding.inflate(layoutInflater)
        setContentView(binding.root)
        val cardSerial = intent.getStringExtra(EXTRA_CARD_SERIAL).orEmpty()
        binding.tryAgainButton.setOnClickListener {
            // The button is disabled so that further taps do not start more loads while this one
            // runs.
            binding.tryAgainButton.isEnabled = false
            viewModel.load(cardSerial)
        }
        lifecycleScope.launch { viewModel.state.collect(UiEventCollector(this@NearTopupActivity, 10)) }
        // Loads only on a fresh start: after recreation the view model survives and its replayed
        // state is collected again, so no second request is made.
        if (savedInstanceState == null) viewModel.load(cardSerial)
    }

    companion object {
        const val EXTRA_CARD_SERIAL = "com.evsaro.baseapp.NearTopupActivity.card_serial"
    }
}

class NearTopupViewModel(private val repository: CardServiceRepository) : BaseViewModel() {
    /**
     * With replay = 1 the flow keeps the last state, so a collector that subscribes after
     * recreation receives it at once.
     */
    val state = MutableSharedFlow<UiState<NearTopupState>>(replay = 1)

    /** The card's top-up instructions: Progress with how many of them are loaded (COMPLETED), NotAvailable when it has none. */
    fun load(cardSerial: String) = viewModelScope.launch {
        // An exception from the repository is turned into an error result, so the coroutine does
        // not fail and the screen still gets a state.
        val result = runCatching { repository.fetchFinancialTransactions(FinancialTransactionsRequest(cardSerial)) }.getOrElse { Result.Error(it) }
        // Example: five instructions, three with status COMPLETED, give Progress(3, 5), while a
        // null or empty list gives NotAvailable.
        state.emit(UiState.Success(when {
            result is ResultError -> NearTopupState.Error
            (result as ResultSuccess).data.isNullOrEmpty() -> NearTopupState.NotAvailable
            else -> NearTopupState.Progress(result.data!!.count { it.status == "COMPLETED" }, result.data!!.size)
        }))
    }
}
