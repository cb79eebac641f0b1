/*
 * Holds two flows for the amount selection screen: loading effects, and the list of amounts, which
 * stays null until it is set. The work runs once in init through CardLoadBalanceSelectJob, which
 * is given this view model.
 */
package com.evsaro.baseapp.ui.virtual.balanceselect

import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import unnamed.BalanceAction
import unnamed.BaseViewModel
import unnamed.CardLoadBalanceSelectJob
import unnamed.LoadingAmount
import unnamed.RemoteDataSource
import unnamed.UiEffect

/** Loads the amounts a card can be loaded with, once, when created. */
class CardLoadBalanceSelectViewModel(val remoteDataSource: RemoteDataSource) : BaseViewModel() {
    /**
     * With no replay, effects emitted while nothing is collecting are not kept.
     */
    val loadingState = MutableSharedFlow<UiEffect<BalanceAction>>()
    val result = MutableStateFlow<List<LoadingAmount>?>(null)

    init {
        viewModelScope.launch { CardLoadBalanceSelectJob(this@CardLoadBalanceSelectViewModel).run() }
    }
}
