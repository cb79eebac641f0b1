/*
 * Loads the user's active QR tickets and shows the first one's code. The view model emits a token
 * each time the fragment's view is created. A collector bound to the view's lifecycle renders that
 * token, and showQrError swaps the code for an error text.
 */
package unnamed

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.fragment.app.viewModels
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.viewModelScope
import com.evsaro.coreapp.databinding.FragmentQrShowBinding
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.launch

/** The user's QR ticket as a code to show to a validator. */
class QrShowFragment : Fragment() {
    val viewModel: QrShowViewModel by viewModels { AppViewModelFactory(requireActivity().application as Application) }
    var binding: FragmentQrShowBinding? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        binding = FragmentQrShowBinding.inflate(inflater, container, false)
        // Any kind UiEventCollector does not list renders QR token data.
        viewLifecycleOwner.lifecycleScope.launch { viewModel.token.collect(UiEventCollector(this@QrShowFragment, QR_KIND)) }
        // The collector first gets the token kept from the last view, then the one from this load.
        viewModel.load()
        return binding!!.root
    }

    override fun onDestroyView() {
        super.onDestroyView()
        binding = null
    }

    /** The error text in place of the code. */
    fun showQrError() {
        binding?.qrImage?.visibility = View.GONE
        binding?.littleInfoText?.visibility = View.GONE
        binding?.errorMessage?.visibility = View.VISIBLE
    }

    private companion object {
        const val QR_KIND = -1
    }
}

class QrShowViewModel(private val repository: CardServiceRepository) : BaseViewModel() {
    /**
     * Keeps one token for new collectors, so a recreated view shows the last one at once.
     */
    val token = MutableSharedFlow<String?>(replay = 1)

    /** The first active ticket's code, "" when the user has none, null when they can't be loaded. */
    fun load() = viewModelScope.launch {
        // Thrown failures become an error result, so any failure ends as a null token rather than
        // an exception.
        val result = runCatching { repository.fetchUserActiveQrTickets() }.getOrElse { Result.Error(it) }
        token.emit(if (result is ResultSuccess) result.data?.firstOrNull()?.qrCode.orEmpty() else null)
    }
}
