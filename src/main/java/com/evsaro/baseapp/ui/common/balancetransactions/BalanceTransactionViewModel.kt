/*
 * Holds the card lookup state and runs each search. search stores the id, then on the IO
 * dispatcher emits the history result to requestChannel (read-only as resultFlow), and after that
 * the card query event to eventChannel. Both shared flows have no replay, so an emission with no
 * active collector is lost.
 */
package com.evsaro.baseapp.ui.common.balancetransactions

import androidx.lifecycle.viewModelScope
import com.evsaro.baseapp.data.models.cards.query.CardInfoResult
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.launch
import unnamed.BalanceRepository
import unnamed.BaseViewModel
import unnamed.CardQueryUseCase
import unnamed.CardServiceRepository
import unnamed.UserRepository
import unnamed.VisaRepository

class BalanceTransactionViewModel(
    private val cardSource: CardServiceRepository,
    private val cardQueryUseCase: CardQueryUseCase,
    private val visaRepository: VisaRepository,
    private val userRepository: UserRepository,
    private val balanceRepository: BalanceRepository,
) : BaseViewModel() {
    var cardInfoResult: CardInfoResult? = null
    val requestChannel = MutableSharedFlow<TransactionHistoryResult>()
    val resultFlow = requestChannel.asSharedFlow()
    val eventChannel = MutableSharedFlow<CardQueryEvent>()
    var mifareId: String = ""

    init {
        // Collecting with an empty body keeps the cached balance flow active for the view model's
        // lifetime.
        viewModelScope.launch(balanceRepository.defaultDispatcher()) {
            balanceRepository.getBalanceWithCache.collectLatest {
            }
        }
    }

    fun search(mifareId: String) {
        this.mifareId = mifareId
        viewModelScope.launch(balanceRepository.ioDispatcher()) {
            requestChannel.emit(balanceRepository.searchTransaction(mifareId))
            // cardInfoResult is set before the event is emitted, so collectors already see the new
            // value.
            eventChannel.emit(cardQueryUseCase(mifareId).also { if (it is CardQueryEvent.Success) cardInfoResult = it.data })
        }
    }
}
