/*
 * Lists and deletes the user's stored payment cards, running the repository calls on the IO
 * dispatcher and reporting each step on one state flow. load emits Loading, then Error, NoCards or
 * Loaded; delete emits Dismissed, then Error or Deleted.
 */
package com.evsaro.baseapp.ui.common.paymentcards

import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.launch
import unnamed.BaseViewModel
import unnamed.DispatcherProvider
import unnamed.ResultError
import unnamed.ResultSuccess
import unnamed.StoredCard
import unnamed.StoredCardsState
import unnamed.UserRepository
import unnamed.emitEvent

class StoredCardsViewModel(
    private val repository: UserRepository,
    private val dispatchers: DispatcherProvider,
) : BaseViewModel() {

    val state = MutableSharedFlow<StoredCardsState>(replay = 1)

    fun load() = viewModelScope.launch(dispatchers.io()) {
        state.emitEvent(StoredCardsState.Loading)
        // The response wraps the list in its own data field, and a null list counts as no cards.
        // On error the coroutine returns right after emitting, so the empty check never runs.
        val cards = when (val result = repository.fetchStoredCards()) {
            is ResultSuccess -> result.data.data.orEmpty()
            is ResultError -> return@launch state.emitEvent(StoredCardsState.Error(result.exception.message))
        }
        state.emitEvent(if (cards.isEmpty()) StoredCardsState.NoCards else StoredCardsState.Loaded(cards))
    }

    fun delete(card: StoredCard) = viewModelScope.launch(dispatchers.io()) {
        state.emitEvent(StoredCardsState.Dismissed)
        // A card without an id is sent with an empty id.
        val result = repository.deleteStoredCard(card.id.orEmpty())
        state.emitEvent(if (result is ResultError) StoredCardsState.Error(result.exception.message) else StoredCardsState.Deleted)
    }
}
