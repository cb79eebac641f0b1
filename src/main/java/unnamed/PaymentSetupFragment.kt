/*
 * Drives the card application form over one view model shared with the activity. Tab buttons
 * switch pages, the next button reports the first tab done, and the apply button sends the typed
 * identity and name with the chosen card type and time positions. Spinners are filled from the
 * view model's lists each time a tab is shown, and their center and date choices call back into
 * the view model. The view model's delivery flow is collected while the view lives, and
 * DeliveryListener acts on the dialogs it leads to.
 */
package unnamed

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Spinner
import androidx.fragment.app.Fragment
import androidx.fragment.app.activityViewModels
import androidx.lifecycle.lifecycleScope
import com.evsaro.baseapp.ui.common.cardapplication.CardApplicationViewModel
import com.evsaro.coreapp.R
import com.evsaro.coreapp.databinding.FragmentPaymentSetupBinding
import kotlinx.coroutines.launch

/** The card application's three tabs: the applicant (0), the delivery point, date and time (1), the sent application (2). */
class PaymentSetupFragment : Fragment() {
    val viewModel: CardApplicationViewModel by activityViewModels()
    /**
     * Public and nulled in onDestroyView, so DeliveryListener's null-checked calls do nothing once
     * the view is gone.
     */
    var binding: FragmentPaymentSetupBinding? = null

    sealed interface DeliveryState {
        class Empty : DeliveryState
        class PointNotFound : DeliveryState
        class CardTypesNotFound : DeliveryState
        class NoTimeForDate : DeliveryState
        class Failure(val message: String?) : DeliveryState
    }

    enum class DeliveryStates : DeliveryState { TAB_DATE, TAB_DELIVERY_POINT, TAB_APPROVE, NO_DATE }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val binding = FragmentPaymentSetupBinding.inflate(inflater, container, false)
        this.binding = binding
        binding.tabButtonPersonalInfo.setOnClickListener { selectTab(0) }
        binding.tabButtonDeliveryPoint.setOnClickListener { selectTab(1) }
        binding.tabButtonApprove.setOnClickListener { selectTab(2) }
        binding.nextButton.setOnClickListener { viewModel.personalInfoDone() }
        binding.applyButton.setOnClickListener {
            // Inputs are trimmed, and a spinner with no items gives position -1.
            viewModel.apply(binding.identityInput.text.toString().trim(), binding.nameInput.text.toString().trim(),
                binding.cardTypeSpinner.selectedItemPosition, binding.timeSpinner.selectedItemPosition)
        }
        // Collecting in the view's lifecycle scope stops when the view is destroyed and starts
        // again with each new view.
        viewLifecycleOwner.lifecycleScope.launch { viewModel.delivery.collect(UiEventCollector(this@PaymentSetupFragment, 3)) }
        return binding.root
    }

    override fun onDestroyView() {
        super.onDestroyView()
        binding = null
    }

    fun baseActivityOrNull(): BaseActivity? = activity as? BaseActivity

    /** Shows tab index with its choices as the view model holds them. */
    fun selectTab(index: Int) {
        val binding = binding ?: return
        // Only the page at index shows; an index beyond the pages hides them all.
        binding.pages.forEachIndexed { i, page -> page.visibility = if (i == index) View.VISIBLE else View.GONE }
        binding.cardTypeSpinner.fill(viewModel.cardTypes, viewModel.cardTypes.map { it.name }) {}
        binding.centerSpinner.fill(viewModel.centers, viewModel.centers.map { it.name }) { viewModel.selectCenter(it) }
        binding.dateSpinner.fill(viewModel.dates, viewModel.dates.map { it.date }) { viewModel.selectDate(it) }
        binding.timeSpinner.fill(viewModel.times, viewModel.times.map { it.time }) {}
        viewModel.application?.let {
            binding.approveText.text = getString(R.string.cards_application_received, it.applicationId, it.deliveryDate,
                it.deliveryTime, viewModel.center?.name)
        }
    }

    /** Sets the choices once per list, so a refresh doesn't select again. */
    private fun Spinner.fill(items: List<Any>, labels: List<String?>, onSelect: (Int) -> Unit) {
        // The list instance is compared, not its contents: a new list holding the same items is
        // filled again.
        if (tag === items) return
        tag = items
        adapter = ArrayAdapter(context, android.R.layout.simple_spinner_item, labels)
        // Spinners report their first selection once laid out, so a newly filled center or date
        // list calls onSelect for position 0.
        onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) = onSelect(position)

            override fun onNothingSelected(parent: AdapterView<*>?) {}
        }
    }
}

/** 0 and 1: no application point or card type, the application can't be made: close it; 2: no time on the date: choose another. */
class DeliveryListener(private val fragment: PaymentSetupFragment, private val n: Int) : () -> Unit {
    override fun invoke() {
        if (n == 2) fragment.binding?.dateSpinner?.performClick() else fragment.activity?.finish()
    }
}
