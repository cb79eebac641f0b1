/*
 * Shows the latest card transactions of the signed-in user. The fragment builds its view binding,
 * collects TransactionCardViewModel's states through UiEventCollector for as long as the view
 * lives, and starts a first load, while reload fetches again. The view model maps each transaction
 * to UserCardTransactionModel and tells a first load apart from a reload in the state it emits.
 */
package com.evsaro.baseapp.ui.common.transactioncard

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.fragment.app.viewModels
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.viewModelScope
import com.evsaro.baseapp.data.models.cards.list.UserCardTransactionModel
import com.evsaro.coreapp.databinding.FragmentTransactionCardBinding
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.launch
import unnamed.AppPreferences
import unnamed.AppViewModelFactory
import unnamed.Application
import unnamed.BaseViewModel
import unnamed.CardServiceRepository
import unnamed.Result
import unnamed.ResultError
import unnamed.ResultSuccess
import unnamed.TransactionState
import unnamed.UiEventCollector
import unnamed.UiState

/** The latest movements of all the user's cards; a movement opens its card's payments (TransactionListFragment). */
class TransactionCardFragment : Fragment() {
    /**
     * The view model comes from AppViewModelFactory over the activity's application, which must be
     * this app's Application class, or the cast fails.
     */
    val viewModel: TransactionCardViewModel by viewModels { AppViewModelFactory(requireActivity().application as Application) }
    /**
     * Null outside the view's lifetime: it is set in onCreateView and cleared in onDestroyView, so
     * the fragment holds no destroyed view.
     */
    var binding: FragmentTransactionCardBinding? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        binding = FragmentTransactionCardBinding.inflate(inflater, container, false)
        // Collection is tied to the view's lifecycle, so it stops when the view is destroyed and
        // each new view starts its own.
        viewLifecycleOwner.lifecycleScope.launch { viewModel.state.collect(UiEventCollector(this@TransactionCardFragment, 22)) }
        // Every new view loads afresh as a first load, even when the view model still holds
        // earlier data.
        viewModel.load(true)
        return binding!!.root
    }

    override fun onDestroyView() {
        super.onDestroyView()
        binding = null
    }

    /** Loads the list again, into the adapter it has. */
    fun reload() {
        viewModel.load(false)
    }
}

class TransactionCardViewModel(private val repository: CardServiceRepository, private val preferences: AppPreferences) : BaseViewModel() {
    val state = MutableSharedFlow<UiState<TransactionState>>(replay = 1)

    /** The first load gives Loaded (a new list), a reload Empty with the items for the list in place; no items is Empty either way. */
    fun load(first: Boolean) = viewModelScope.launch {
        state.emit(UiState.Loading(true))
        val userId = preferences.profile()?.userId.toString()
        // Repository exceptions become an error result, so Loading(false) and a final state always
        // follow Loading(true).
        val result = runCatching { repository.fetchUserCardTransactions(userId) }.getOrElse { Result.Error(it) }
        state.emit(UiState.Loading(false))
        state.emit(UiState.Success(when (result) {
            is ResultSuccess -> {
                val items = result.data.orEmpty().map { UserCardTransactionModel(it.type, it.cardSerial, it.amount, it.date) }
                // Example: a first load with three items gives Loaded, a reload with three gives
                // Empty holding them, and zero items gives Empty with an empty list either way.
                if (first && items.isNotEmpty()) TransactionState.Loaded(items) else TransactionState.Empty(items)
            }
            is ResultError -> TransactionState.Error(result.exception.message)
        }))
    }
}
