/*
 * Lists the signed-in user's cards: each card opens CardOptionsActivity for its serial, and a
 * button opens AddPhysicalCardActivity. The activity collects CardListViewModel's states through
 * UiEventCollector. showLoadingState swaps the list for a shimmer, and showCards swaps it back
 * with a new adapter built from the view model's cards. Loading starts on every onStart, so
 * returning from adding a card or from its options fetches the list again.
 */
package com.evsaro.baseapp.ui.virtual.cardlist

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.activity.viewModels
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.viewModelScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.evsaro.baseapp.ui.common.cardoptions.CardOptionsActivity
import com.evsaro.baseapp.ui.virtual.addcard.AddPhysicalCardActivity
import com.evsaro.coreapp.databinding.ActivityCardListBinding
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.launch
import unnamed.BaseActivity
import unnamed.BaseViewModel
import unnamed.CardListState
import unnamed.CardServiceRepository
import unnamed.Result
import unnamed.ResultError
import unnamed.ResultSuccess
import unnamed.UiEventCollector
import unnamed.UiState
import unnamed.UserCard

/** The user's cards; a card opens its options, the button adds a card. */
class CardListActivity : BaseActivity() {
    lateinit var binding: ActivityCardListBinding
    val viewModel: CardListViewModel by viewModels()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityCardListBinding.inflate(layoutInflater)
        setContentView(binding.root)
        binding.addCardButton.setOnClickListener { startActivity(Intent(this, AddPhysicalCardActivity::class.java)) }
        lifecycleScope.launch { viewModel.state.collect(UiEventCollector(this@CardListActivity, 26)) }
    }

    override fun onStart() {
        super.onStart()
        // onStart also runs when the screen is first shown, so onCreate needs no load of its own.
        viewModel.load()
    }

    fun showLoadingState() {
        binding.cardsRecycler.visibility = View.GONE
        binding.shimmerLayout.visibility = View.VISIBLE
        binding.shimmerLayout.startShimmer()
    }

    /** The loaded cards in place of the shimmer. */
    fun showCards() {
        binding.shimmerLayout.stopShimmer()
        binding.shimmerLayout.visibility = View.GONE
        // A new layout manager and adapter are set on every call, so the list always matches
        // viewModel.cards at that moment.
        binding.cardsRecycler.layoutManager = LinearLayoutManager(this)
        binding.cardsRecycler.adapter = CardAdapter(viewModel.cards) {
            startActivity(Intent(this, CardOptionsActivity::class.java).putExtra(CardOptionsActivity.EXTRA_CARD_SERIAL, it.cardSerial))
        }
        binding.cardsRecycler.visibility = View.VISIBLE
    }

    /**
     * Uses the platform two-line item layout with plain anonymous holders, and looks up the text
     * views on each bind.
     */
    class CardAdapter(val cards: List<UserCard>, val onClick: (UserCard) -> Unit) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = object : RecyclerView.ViewHolder(
            android.view.LayoutInflater.from(parent.context).inflate(android.R.layout.simple_list_item_2, parent, false)) {}

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            val card = cards[position]
            // With no alias the serial becomes the title; for example a null alias and serial "A1"
            // shows "A1".
            holder.itemView.findViewById<TextView>(android.R.id.text1).text = card.alias ?: card.cardSerial
            // The second line is the serial and the balance, separated by two spaces.
            holder.itemView.findViewById<TextView>(android.R.id.text2).text = "${card.cardSerial}  ${card.balance}"
            holder.itemView.setOnClickListener { onClick(card) }
        }

        override fun getItemCount() = cards.size
    }
}

class CardListViewModel(private val repository: CardServiceRepository) : BaseViewModel() {
    val state = MutableSharedFlow<UiState<CardListState>>(replay = 1)
    /**
     * Kept here so that showCards can build its adapter. It is replaced only on a successful load,
     * so after an error the previous cards remain.
     */
    var cards: List<UserCard> = emptyList()

    fun load() = viewModelScope.launch {
        // Loading is sent as a Success wrapping CardListState.Loading, not as UiState.Loading, and
        // errors likewise arrive as Success(Error).
        state.emit(UiState.Success(CardListState.Loading))
        // Exceptions become an error result, and a null list is stored as empty and still sent as
        // Loaded.
        when (val result = runCatching { repository.fetchUserCardList() }.getOrElse { Result.Error(it) }) {
            is ResultSuccess -> {
                cards = result.data.orEmpty()
                state.emit(UiState.Success(CardListState.Loaded(cards)))
            }
            is ResultError -> state.emit(UiState.Success(CardListState.Error))
        }
    }
}
