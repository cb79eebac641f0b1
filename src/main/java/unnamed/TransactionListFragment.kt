/*
 * Loads and lists the payments of one card. The fragment reads the card serial from its arguments,
 * asks TransactionListViewModel to load the payments, and hands each emitted state to a
 * UiEventCollector of kind 23. The view model emits loading on, loading off, then either the
 * mapped list or the error message, into a flow that replays the last value.
 * TransactionListAdapter draws the rows. The listener classes act on a tapped row or swap the
 * shimmer, the list and the empty notice.
 */
package unnamed

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.os.bundleOf
import androidx.fragment.app.Fragment
import androidx.fragment.app.viewModels
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.viewModelScope
import androidx.recyclerview.widget.RecyclerView
import com.evsaro.baseapp.data.models.cards.list.UserCardTransactionModel
import com.evsaro.baseapp.ui.common.transactioncard.TransactionCardFragment
import com.evsaro.coreapp.databinding.FragmentTransactionCardBinding
import com.evsaro.coreapp.databinding.FragmentTransactionListBinding
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.launch

/** The payments made to one card (argument ARG_CARD_SERIAL). */
class TransactionListFragment : Fragment() {
    val viewModel: TransactionListViewModel by viewModels { AppViewModelFactory(requireActivity().application as Application) }
    var binding: FragmentTransactionListBinding? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        binding = FragmentTransactionListBinding.inflate(inflater, container, false)
        // The shimmer runs from the start, so something moves on screen until the first result
        // arrives.
        binding!!.shimmerLayout.startShimmer()
        // Collected in the view's lifecycle scope, so collection stops when the view is destroyed
        // and starts again with the new view.
        viewLifecycleOwner.lifecycleScope.launch { viewModel.state.collect(UiEventCollector(this@TransactionListFragment, 23)) }
        reload()
        return binding!!.root
    }

    override fun onDestroyView() {
        super.onDestroyView()
        binding = null
    }

    fun reload() {
        // A missing or null serial becomes an empty string, which is still passed on to the
        // repository.
        viewModel.load(requireArguments().getString(ARG_CARD_SERIAL).orEmpty())
    }

    companion object {
        const val ARG_CARD_SERIAL = "card_serial"

        /**
         * A null serial is stored as null, and reload later reads it as empty.
         */
        fun newInstance(cardSerial: String?) = TransactionListFragment().apply { arguments = bundleOf(ARG_CARD_SERIAL to cardSerial) }
    }
}

class TransactionListViewModel(private val repository: CardServiceRepository) : BaseViewModel() {
    /**
     * replay = 1 lets a collector that starts late, such as a recreated view, get the last emitted
     * state at once.
     */
    val state = MutableSharedFlow<UiState<TransactionState>>(replay = 1)

    fun load(cardSerial: String) = viewModelScope.launch {
        state.emit(UiState.Loading(true))
        // A thrown exception is turned into an Error, so both kinds of failure reach the screen
        // through the same TransactionState.Error path.
        val result = runCatching { repository.fetchFinancialTransactions(FinancialTransactionsRequest(cardSerial)) }.getOrElse { Result.Error(it) }
        // Loading ends before the result is emitted, so the shimmer can make way before the rows
        // or the message are shown.
        state.emit(UiState.Loading(false))
        state.emit(UiState.Success(when (result) {
            is ResultSuccess -> TransactionState.Loaded(result.data.orEmpty().map { UserCardTransactionModel(it.status, it.cardSerial, it.amount, it.date) })
            is ResultError -> TransactionState.Error(result.exception.message)
        }))
    }
}

class TransactionListAdapter(val items: ArrayList<UserCardTransactionModel>, private val listener: (UserCardTransactionModel) -> Unit) :
    RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = object : RecyclerView.ViewHolder(
        LayoutInflater.from(parent.context).inflate(android.R.layout.simple_list_item_2, parent, false)) {}

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val item = items[position]
        // Two spaces separate the title from the amount here, and the card serial from the date on
        // the line below.
        holder.itemView.findViewById<TextView>(android.R.id.text1).text = "${item.title}  ${item.amount}"
        holder.itemView.findViewById<TextView>(android.R.id.text2).text = "${item.cardSerial}  ${item.date}"
        // Bound for each row, so a tap reports the item that row shows now.
        holder.itemView.setOnClickListener { listener(item) }
    }

    override fun getItemCount() = items.size
}

/** A tapped row: 3 (latest movements) opens the card's payments over the screen; 4 (payments) tells the payment. */
class TransactionListener(private val fragment: Fragment, private val n: Int) : (UserCardTransactionModel) -> Unit {
    override fun invoke(item: UserCardTransactionModel) {
        // Any n other than 3 takes the info branch; a null title shows as empty.
        if (n == 3) {
            prepareFragmentTransaction(fragment.requireActivity(), android.R.id.content, TransactionListFragment.newInstance(item.cardSerial)).commit()
        } else {
            fragment.requireBaseActivity().showInfo(item.title.orEmpty(), "${item.amount}  ${item.date}")
        }
    }
}

/** After loading: 0 hides the shimmer and shows the list; while loading: 1 hides the list and shows the shimmer. */
class TransactionShimmerListener(private val binding: FragmentTransactionCardBinding, private val n: Int) : (View) -> Unit {
    override fun invoke(view: View) {
        // Any n other than 0 counts as loading. The two views are always set to opposite states,
        // so exactly one of them shows.
        binding.shimmerLayout.visibility = if (n == 0) View.GONE else View.VISIBLE
        binding.transactionsList.visibility = if (n == 0) View.VISIBLE else View.GONE
    }
}

/** 0: loading ended: the shimmer makes way for the list. */
class TransactionListShimmerListener(private val binding: FragmentTransactionListBinding, private val n: Int) : (View) -> Unit {
    override fun invoke(view: View) {
        // The animation is stopped before the view is hidden, so the shimmer does not keep running
        // unseen.
        binding.shimmerLayout.stopShimmer()
        binding.shimmerLayout.visibility = View.GONE
        binding.recycler.visibility = View.VISIBLE
    }
}

/** 14: no movements: the "not available" icon and text in place of the list. */
class TransactionEmptyListener(private val fragment: TransactionCardFragment, private val n: Int) : (View) -> Unit {
    override fun invoke(view: View) {
        // The fragment's view may already be gone when this runs; in that case nothing changes.
        val binding = fragment.binding ?: return
        binding.transactionsList.visibility = View.GONE
        binding.iconTransactionNotAvailable.visibility = View.VISIBLE
        binding.transactionDataNotAvailable.visibility = View.VISIBLE
    }
}
