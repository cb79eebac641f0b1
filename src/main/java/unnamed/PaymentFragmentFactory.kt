/*
 * Picks the screen that closes a payment and builds its result screen. The factory copies only the
 * amount into the fragment's arguments. The fragment shows that amount and, when closed, ends its
 * activity with RESULT_OK.
 */
package unnamed

import android.app.Activity
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.os.bundleOf
import androidx.fragment.app.Fragment
import com.evsaro.coreapp.databinding.FragmentPaymentResultBinding

enum class PaymentType { GREEN_PAY }

/** What a payment is for: the card, the amount loaded, the operator it is paid through. */
class PaymentInfo(var mifareId: String = "", var amount: String = "", var operatorId: String? = null)

object PaymentFragmentFactory {
    /** The screen that ends a payment of type: the paid amount, and closing returns RESULT_OK to the payment's opener. */
    fun create(info: PaymentInfo, type: PaymentType): Fragment = when (type) {
        // Only the amount goes into the arguments; the card and operator ids are not passed on.
        PaymentType.GREEN_PAY -> PaymentResultFragment().apply { arguments = bundleOf(PaymentResultFragment.ARG_AMOUNT to info.amount) }
    }
}

class PaymentResultFragment : Fragment() {
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val binding = FragmentPaymentResultBinding.inflate(inflater, container, false)
        // requireArguments throws for a fragment not built by the factory, which always sets them.
        binding.amountText.text = requireArguments().getString(ARG_AMOUNT)
        binding.closeButton.setOnClickListener {
            requireActivity().setResult(Activity.RESULT_OK)
            requireActivity().finish()
        }
        return binding.root
    }

    companion object {
        const val ARG_AMOUNT = "amount"
    }
}
