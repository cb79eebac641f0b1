/*
 * Pays for a card top-up through a mobile operator. The activity copies the card's mifare id and
 * the amount from its intent into the view model's shared PaymentInfo, loads the operator list on
 * first start and lists the operator names in a drop-down. Picking a name stores that operator's
 * id in PaymentInfo. Pay validates the phone and operator, asks the server for the commission on
 * the amount, then starts the top-up order, emitting Loading and a result state that
 * UiEventCollector renders.
 */
package com.evsaro.baseapp.ui.common.payment.greenpay

import android.os.Bundle
import android.widget.ArrayAdapter
import androidx.activity.viewModels
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.viewModelScope
import com.evsaro.baseapp.data.models.greenpay.OperatorsResult
import com.evsaro.coreapp.databinding.ActivityGreenPayBinding
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.launch
import unnamed.AppPreferences
import unnamed.BaseActivity
import unnamed.BaseViewModel
import unnamed.CardServiceRepository
import unnamed.CommissionByBalanceRequest
import unnamed.OperatorState
import unnamed.PaymentInfo
import unnamed.Result
import unnamed.ResultError
import unnamed.ResultSuccess
import unnamed.StartTopUpOrderRequest
import unnamed.StartTopUpOrderSuccess
import unnamed.UiEventCollector
import unnamed.UiState

/** Loads EXTRA_AMOUNT onto the card EXTRA_MIFARE_ID, paid through the user's GSM operator and phone number. */
class GreenPayActivity : BaseActivity() {
    lateinit var binding: ActivityGreenPayBinding
    val viewModel: GreenPayViewModel by viewModels()
    /**
     * Setting this replaces the drop-down adapter with the operators' names in the same order, so
     * a drop-down position indexes this list.
     */
    var operators = ArrayList<OperatorsResult>()
        set(value) {
            field = value
            binding.operatorInput.setAdapter(ArrayAdapter(this, android.R.layout.simple_list_item_1, value.map { it.name }))
        }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityGreenPayBinding.inflate(layoutInflater)
        setContentView(binding.root)
        viewModel.paymentInfo.mifareId = intent.getStringExtra(EXTRA_MIFARE_ID).orEmpty()
        viewModel.paymentInfo.amount = intent.getDoubleExtra(EXTRA_AMOUNT, 0.0).toString()
        binding.amountText.text = viewModel.paymentInfo.amount
        binding.operatorInput.setOnClickListener { binding.operatorInput.showDropDown() }
        // Only the name at the tapped position is passed on; the operator id is then found by that
        // name in the view model's own list.
        binding.operatorInput.setOnItemClickListener { _, _, position, _ -> onOperatorSelected(operators[position].name) }
        binding.payButton.setOnClickListener { viewModel.pay(binding.phoneInput.text.toString().trim()) }
        lifecycleScope.launch { viewModel.state.collect(UiEventCollector(this@GreenPayActivity, 14)) }
        // Loads only on a fresh start; after recreation the view model keeps its operators and its
        // flow replays the last state.
        if (savedInstanceState == null) viewModel.loadOperators()
    }

    fun onOperatorSelected(name: String?) {
        // If two operators share a name, the first one wins. No match, or a null name, sets the
        // choice to null, which pay then refuses.
        viewModel.paymentInfo.operatorId = viewModel.operators.firstOrNull { it.name == name }?.id
    }

    companion object {
        const val EXTRA_MIFARE_ID = "com.evsaro.baseapp.GreenPayActivity.mifare_id"
        const val EXTRA_AMOUNT = "com.evsaro.baseapp.GreenPayActivity.amount"
    }
}

class GreenPayViewModel(private val repository: CardServiceRepository, private val preferences: AppPreferences) : BaseViewModel() {
    /**
     * With replay = 1 a new collector gets the last state at once.
     */
    val state = MutableSharedFlow<UiState<OperatorState>>(replay = 1)
    val paymentInfo = PaymentInfo()
    /**
     * Filled by loadOperators; onOperatorSelected resolves the chosen name against this list.
     */
    var operators: List<OperatorsResult> = emptyList()

    fun loadOperators() = viewModelScope.launch {
        state.emit(UiState.Loading(true))
        val result = runCatching { repository.fetchOperators() }.getOrElse { Result.Error(it) }
        state.emit(UiState.Loading(false))
        // A null list loads as empty, and the same copy is both stored in operators and sent in
        // the state.
        state.emit(UiState.Success(when (result) {
            is ResultSuccess -> OperatorState.OperatorsLoaded(ArrayList(result.data.orEmpty()).also { operators = it })
            is ResultError -> OperatorState.Error(result.exception.message.orEmpty())
        }))
    }

    /** Starts the top-up order for a 10-digit phone number on the chosen operator, with the amount's commission. */
    fun pay(phone: String) = viewModelScope.launch {
        val operatorId = paymentInfo.operatorId
        // The phone must be exactly ten digits and nothing else: "0123456789" passes, while
        // "12345" or a number with spaces fails. Either failure emits ValidationError without any
        // Loading state.
        if (operatorId == null || !phone.matches(Regex("\\d{10}"))) {
            return@launch state.emit(UiState.Success(OperatorState.ValidationError("")))
        }
        state.emit(UiState.Loading(true))
        val result = runCatching {
            // If the commission call fails or returns no data, the commission counts as 0.0 and
            // the order still starts. An exception from either call, or an amount that does not
            // parse, ends as Error through runCatching.
            val commission = (repository.fetchCommissionByBalance(CommissionByBalanceRequest(paymentInfo.amount.toDouble())) as? ResultSuccess)?.data?.commission ?: 0.0
            repository.startTopUpOrder(StartTopUpOrderRequest(preferences.profile()?.userId.toString(), paymentInfo.mifareId,
                paymentInfo.amount.toDouble(), commission, 0, CLIENT_TYPE_ANDROID, phone, operatorId))
        }.getOrElse { Result.Error(it) }
        state.emit(UiState.Loading(false))
        // A success is taken to carry StartTopUpOrderSuccess, whose top-up order goes into
        // PaymentSuccess.
        state.emit(UiState.Success(when (result) {
            is ResultSuccess -> OperatorState.PaymentSuccess((result.data as StartTopUpOrderSuccess).topUpOrder)
            is ResultError -> OperatorState.Error(result.exception.message.orEmpty())
        }))
    }

    private companion object {
        /**
         * Sent as the client type of every top-up order.
         */
        const val CLIENT_TYPE_ANDROID = 2
    }
}
