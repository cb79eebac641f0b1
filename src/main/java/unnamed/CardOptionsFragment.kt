/*
 * Shows a card's options and the dialog that sets up its automatic subscription load. The fragment
 * shares the activity's CardOptionsViewModel. Its buttons start the subscription check, open the
 * balance notifier or delete the order, while two collectors tied to the view's lifecycle render
 * the state through UiEventCollector and show the current order. A confirmed dialog hands the
 * amount and day back through Listener to createOrder.
 */
package unnamed

import android.app.Dialog
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.Fragment
import androidx.fragment.app.activityViewModels
import androidx.lifecycle.lifecycleScope
import com.evsaro.baseapp.data.models.subscription.CheckCardSubsResult
import com.evsaro.baseapp.ui.common.cardoptions.CardOptionsViewModel
import com.evsaro.baseapp.ui.virtual.balancenotifier.BalanceNotifierActivity
import com.evsaro.coreapp.R
import com.evsaro.coreapp.databinding.DialogConfirmSubscriptionBinding
import com.evsaro.coreapp.databinding.FragmentCardOptionsBinding
import kotlinx.coroutines.launch

/**
 * ConfirmSubscription and Warning carry the check's result; Info and SubsNotPossible carry only a
 * message, which may be null.
 */
sealed class CardOptionsState {
    class ConfirmSubscription(val data: CheckCardSubsResult) : CardOptionsState()
    class Info(val message: String?) : CardOptionsState()
    class SubsNotPossible(val message: String?) : CardOptionsState()
    class Warning(val data: CheckCardSubsResult) : CardOptionsState()
}

sealed class CardOptionsAction {
    object OrderSaved : CardOptionsAction()
    object OrderDeleted : CardOptionsAction()
    class Failed(val message: String?) : CardOptionsAction()
}

/** 3: the no-subscription warning read: nothing to load automatically, back to the card. */
class CardOptionsListener(private val n: Int, private val activity: BaseActivity, private val state: CardOptionsState) : () -> Unit {
    override fun invoke() = activity.finish()
}

/** A card's options: the automatic subscription load (set up after a subscription check, or removed) and the balance notifier. */
class CardOptionsFragment : Fragment(), ConfirmDialogFragment.Listener {
    /**
     * activityViewModels gives the same instance the host activity and its other fragments use,
     * and it outlives this fragment's view.
     */
    val viewModel: CardOptionsViewModel by activityViewModels()
    /**
     * The binding is non-null only between onCreateView and onDestroyView.
     */
    var binding: FragmentCardOptionsBinding? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val binding = FragmentCardOptionsBinding.inflate(inflater, container, false)
        this.binding = binding
        binding.subscriptionButton.setOnClickListener { viewModel.checkSubscription() }
        binding.notifierButton.setOnClickListener {
            startActivity(Intent(requireContext(), BalanceNotifierActivity::class.java)
                .putExtra(BalanceNotifierActivity.EXTRA_CARD_SERIAL, viewModel.cardSerial))
        }
        // The collection is cancelled with the view's lifecycle scope, so no state reaches a
        // destroyed view.
        viewLifecycleOwner.lifecycleScope.launch { viewModel.state.collect(UiEventCollector(this@CardOptionsFragment, 4)) }
        viewLifecycleOwner.lifecycleScope.launch {
            // Each emission replaces the text, the button state and the click listener, so a click
            // deletes the most recently emitted order. With no order, the button is disabled.
            viewModel.order.collect { order ->
                binding.orderText.text = if (order == null) getString(R.string.cards_no_order)
                    else getString(R.string.cards_order, order.amount.toString(), order.dayOfMonth)
                binding.orderButton.isEnabled = order != null
                binding.orderButton.setOnClickListener { viewModel.deleteOrder(order?.orderId) }
            }
        }
        viewModel.loadOrder()
        return binding.root
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Drops the binding so the fragment doesn't hold the destroyed view tree.
        binding = null
    }

    /**
     * Called by ConfirmDialogFragment on OK. The values pass on unchecked, so a blank amount
     * arrives as 0.0.
     */
    override fun onConfirm(data: CheckCardSubsResult, amount: Double, dayOfMonth: Int) {
        viewModel.createOrder(data, amount, dayOfMonth)
    }
}

/** Asks the amount and day of an automatic load for a subscription, and hands them to the listener on OK. */
class ConfirmDialogFragment : DialogFragment() {
    interface Listener {
        fun onConfirm(data: CheckCardSubsResult, amount: Double, dayOfMonth: Int)
    }

    /**
     * data and listener live only in fields, not in arguments, so a dialog the system recreates
     * starts with both null.
     */
    private var data: CheckCardSubsResult? = null
    private var listener: Listener? = null

    /**
     * Shows the dialog in manager, a FragmentManager. The parameter is not typed FragmentManager:
     * a signature or import naming it makes kapt's javac fail on the hand-written androidx.fragment.R$id.
     */
    fun <M> open(manager: M, data: CheckCardSubsResult, listener: Listener) {
        this.data = data
        this.listener = listener
        // The fields are set before show, so onCreateDialog finds them. manager must be a
        // FragmentManager or the cast throws ClassCastException.
        show(manager as androidx.fragment.app.FragmentManager, "confirm_subscription")
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // Without data, as after a recreation, the dialog dismisses itself instead of showing an
        // empty form.
        val data = data ?: return super.onCreateDialog(savedInstanceState).also { dismissAllowingStateLoss() }
        val binding = DialogConfirmSubscriptionBinding.inflate(layoutInflater)
        binding.infoText.text = getString(R.string.cards_confirm_subscription, data.subscriptionType, data.validUntil)
        // Input that can't be parsed falls back to zero: an amount of "150" gives 150.0, while
        // "abc" or blank gives 0.0; a day of "15" gives 15, blank gives 0. Cancel just closes.
        return AlertDialog.Builder(requireContext())
            .setTitle(R.string.cards_auto_subscription)
            .setView(binding.root)
            .setPositiveButton(R.string.okay) { _, _ ->
                listener?.onConfirm(data, binding.amountInput.text.toString().toDoubleOrNull() ?: 0.0,
                    binding.dayInput.text.toString().toIntOrNull() ?: 0)
            }
            .setNegativeButton(android.R.string.cancel, null)
            .create()
    }
}
