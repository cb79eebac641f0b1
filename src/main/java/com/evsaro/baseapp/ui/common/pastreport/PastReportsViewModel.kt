/*
 * Fetches the user's screen issue reports once, as soon as the view model is created, and
 * publishes Loading, then either Empty or Loaded.
 */
package com.evsaro.baseapp.ui.common.pastreport

import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import unnamed.BaseViewModel
import unnamed.CardServiceRepository
import unnamed.DispatcherProvider
import unnamed.PastReportsState
import unnamed.ResultSuccess

/** Loads the user's screen issue reports once; none, or a failed load, is Empty. */
class PastReportsViewModel(repository: CardServiceRepository, dispatchers: DispatcherProvider) : BaseViewModel() {
    val state = MutableStateFlow<PastReportsState>(PastReportsState.Loading)

    init {
        viewModelScope.launch {
            // An exception gives null, and a null or non-success result falls through to an empty
            // list, so both end as Empty.
            val result = withContext(dispatchers.io()) { runCatching { repository.fetchScreenIssueByUserId() }.getOrNull() }
            val items = (result as? ResultSuccess)?.data.orEmpty()
            state.value = if (items.isEmpty()) PastReportsState.Empty else PastReportsState.Loaded(items)
        }
    }
}
