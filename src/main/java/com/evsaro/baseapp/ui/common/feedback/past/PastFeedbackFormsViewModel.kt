/*
 * Fetches the past contacts once per view model, in init, on the IO dispatcher, and publishes them
 * on contacts.
 */
package com.evsaro.baseapp.ui.common.feedback.past

import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import unnamed.AppPreferences
import unnamed.BaseViewModel
import unnamed.CardServiceRepository
import unnamed.DispatcherProvider
import unnamed.PastContact
import unnamed.ResultSuccess
import unnamed.emitEvent

/** Loads the user's past contacts once; a failed load gives null. settings gives the language. */
class PastFeedbackFormsViewModel(
    repository: CardServiceRepository,
    val settings: AppPreferences,
    dispatchers: DispatcherProvider,
) : BaseViewModel() {
    val contacts = MutableSharedFlow<List<PastContact>?>(replay = 1)

    init {
        viewModelScope.launch {
            // A thrown exception and a non-success result both end as null, so null means the load
            // failed or returned no data. An empty list stays empty.
            val result = withContext(dispatchers.io()) { runCatching { repository.fetchUserPastContacts() }.getOrNull() }
            contacts.emitEvent((result as? ResultSuccess)?.data?.data)
        }
    }
}
