/*
 * Shows the stored user's profile. onResume reloads the user from the repository into a state
 * flow, and a collector tied to the view's lifecycle renders each value. setPhoto loads the
 * picture through Glide.
 */
package unnamed

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.fragment.app.viewModels
import androidx.lifecycle.lifecycleScope
import com.bumptech.glide.Glide
import com.evsaro.coreapp.R
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch

/** The stored user's summary: photo, name, balance, mail and phone with its SMS verification mark. */
class ProfileFragment : Fragment() {

    private var binding: FragmentProfileBinding? = null

    /**
     * Scoped to this fragment but built by the activity's default factory.
     */
    val viewModel: ProfileDataViewModel by viewModels(factoryProducer = { requireActivity().defaultViewModelProviderFactory })

    /**
     * Throws if called before onCreateView or after onDestroyView.
     */
    fun binding() = binding!!

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        binding = FragmentProfileBinding.inflate(inflater, container, false)
        viewLifecycleOwner.lifecycleScope.launch {
            viewModel.profile.collect(UiEventCollector(this@ProfileFragment, 18))
        }
        return binding().root
    }

    override fun onResume() {
        super.onResume()
        // A state flow skips a value equal to its current one, so resuming with an unchanged user
        // shows nothing new.
        viewModel.load()
    }

    fun setPhoto(url: String) {
        Glide.with(this).load(url).placeholder(R.drawable.company_icon).into(binding().photoImage)
    }

    override fun onDestroyView() {
        binding = null
        super.onDestroyView()
    }
}

class ProfileDataViewModel(private val repository: UserRepository) : BaseViewModel() {
    val profile = MutableStateFlow<ProfileData?>(null)

    fun load() {
        profile.value = repository.getUserPreferences()
    }
}
