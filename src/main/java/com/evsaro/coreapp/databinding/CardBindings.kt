/*
 * A screen calls a companion inflate, which inflates one layout and wraps its root; the binding
 * then holds each named view, found once. The screen reaches views through the properties and
 * passes root to setContentView, or returns it as a fragment's view. Activity and dialog bindings
 * inflate with no parent, while fragment bindings take the parent and attach flag.
 */
package com.evsaro.coreapp.databinding

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AutoCompleteTextView
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.Spinner
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.evsaro.coreapp.R
import com.facebook.shimmer.ShimmerFrameLayout

// View bindings of the card screens, written by hand: each finds its bound views in its layout.

class ActivityCardListBinding(val root: View) {
    /**
     * Every property is resolved in the constructor. A layout missing one of these ids, or holding
     * a view of another class under it, throws as soon as inflate builds the binding.
     */
    val shimmerLayout: ShimmerFrameLayout = root.findViewById(R.id.shimmer_layout)
    val cardsRecycler: RecyclerView = root.findViewById(R.id.cards_recycler)
    val addCardButton: Button = root.findViewById(R.id.add_card_button)

    companion object {
        // With a null parent LayoutInflater cannot build layout params, so the layout_ attributes
        // on the top view are dropped; setContentView then gives the view full-screen params.
        fun inflate(inflater: LayoutInflater) = ActivityCardListBinding(inflater.inflate(R.layout.activity_card_list, null))
    }
}

class ActivityAddPhysicalCardBinding(val root: View) {
    val cardNumberInput: EditText = root.findViewById(R.id.card_number_input)
    val nfcInfoText: TextView = root.findViewById(R.id.nfc_info_text)
    val addButton: Button = root.findViewById(R.id.add_button)

    companion object {
        fun inflate(inflater: LayoutInflater) = ActivityAddPhysicalCardBinding(inflater.inflate(R.layout.activity_add_physical_card, null))
    }
}

class ActivityBalanceNotifierBinding(val root: View) {
    /**
     * amount_input is also the id in DialogConfirmSubscriptionBinding; each binding searches only
     * its own root, so the two never meet.
     */
    val amountInput: EditText = root.findViewById(R.id.amount_input)
    val statusText: TextView = root.findViewById(R.id.status_text)
    val saveButton: Button = root.findViewById(R.id.save_button)
    val removeButton: Button = root.findViewById(R.id.remove_button)

    companion object {
        fun inflate(inflater: LayoutInflater) = ActivityBalanceNotifierBinding(inflater.inflate(R.layout.activity_balance_notifier, null))
    }
}

class FragmentCardOptionsBinding(val root: View) {
    val orderText: TextView = root.findViewById(R.id.order_text)
    val subscriptionButton: Button = root.findViewById(R.id.subscription_button)
    val orderButton: Button = root.findViewById(R.id.order_button)
    val notifierButton: Button = root.findViewById(R.id.notifier_button)

    companion object {
        // When attach is true, LayoutInflater adds the view to parent and returns parent, so root
        // and all lookups run on the parent. With false, root is the layout's own top view, which
        // a fragment returns from onCreateView.
        fun inflate(inflater: LayoutInflater, parent: ViewGroup?, attach: Boolean) =
            FragmentCardOptionsBinding(inflater.inflate(R.layout.fragment_card_options, parent, attach))
    }
}

class DialogConfirmSubscriptionBinding(val root: View) {
    val infoText: TextView = root.findViewById(R.id.info_text)
    val amountInput: EditText = root.findViewById(R.id.amount_input)
    val dayInput: EditText = root.findViewById(R.id.day_input)

    companion object {
        // This is inflated without a parent, like the activity bindings, so the same layout_
        // attributes are dropped.
        fun inflate(inflater: LayoutInflater) = DialogConfirmSubscriptionBinding(inflater.inflate(R.layout.dialog_confirm_subscription, null))
    }
}

class FragmentPaymentSetupBinding(val root: View) {
    val tabButtonPersonalInfo: Button = root.findViewById(R.id.tab_button_personal_info)
    val tabButtonDeliveryPoint: Button = root.findViewById(R.id.tab_button_delivery_point)
    val tabButtonApprove: Button = root.findViewById(R.id.tab_button_approve)
    /**
     * pages holds the three page views in the same order as the three tab buttons: personal info,
     * delivery point, approve.
     */
    val pages: List<View> = listOf(R.id.page_personal_info, R.id.page_delivery_point, R.id.page_approve).map { root.findViewById(it) }
    val identityInput: EditText = root.findViewById(R.id.identity_input)
    val nameInput: EditText = root.findViewById(R.id.name_input)
    val cardTypeSpinner: Spinner = root.findViewById(R.id.card_type_spinner)
    val nextButton: Button = root.findViewById(R.id.next_button)
    /**
     * The spinners sit beside the identity, name and card type inputs in one layout, so the fields
     * of all three pages are reachable at once, whichever page is visible.
     */
    val centerSpinner: Spinner = root.findViewById(R.id.center_spinner)
    val dateSpinner: Spinner = root.findViewById(R.id.date_spinner)
    val timeSpinner: Spinner = root.findViewById(R.id.time_spinner)
    val applyButton: Button = root.findViewById(R.id.apply_button)
    /**
     * approveText looks up page_approve again, so it is the same object as pages[2]; that page
     * must therefore be a TextView.
     */
    val approveText: TextView = root.findViewById(R.id.page_approve)

    companion object {
        fun inflate(inflater: LayoutInflater, parent: ViewGroup?, attach: Boolean) =
            FragmentPaymentSetupBinding(inflater.inflate(R.layout.fragment_payment_setup, parent, attach))
    }
}

class FragmentTransactionCardBinding(val root: View) {
    /**
     * shimmer_layout also appears in ActivityCardListBinding and FragmentTransactionListBinding;
     * findViewById stays inside this root.
     */
    val shimmerLayout: ShimmerFrameLayout = root.findViewById(R.id.shimmer_layout)
    val transactionsList: RecyclerView = root.findViewById(R.id.transactions_list)
    val iconTransactionNotAvailable: ImageView = root.findViewById(R.id.icon_transaction_not_available)
    val transactionDataNotAvailable: TextView = root.findViewById(R.id.transaction_data_not_available)

    companion object {
        fun inflate(inflater: LayoutInflater, parent: ViewGroup?, attach: Boolean) =
            FragmentTransactionCardBinding(inflater.inflate(R.layout.fragment_transaction_card, parent, attach))
    }
}

class FragmentTransactionListBinding(val root: View) {
    val shimmerLayout: ShimmerFrameLayout = root.findViewById(R.id.shimmer_layout)
    val recycler: RecyclerView = root.findViewById(R.id.recycler)

    companion object {
        fun inflate(inflater: LayoutInflater, parent: ViewGroup?, attach: Boolean) =
            FragmentTransactionListBinding(inflater.inflate(R.layout.fragment_transaction_list, parent, attach))
    }
}

class ActivityNearTopupBinding(val root: View) {
    /**
     * card and container are typed as plain View, so only View members reach them without a cast.
     */
    val card: View = root.findViewById(R.id.card)
    val bgAnimatedVector: ImageView = root.findViewById(R.id.bg_animated_vector)
    val container: View = root.findViewById(R.id.container)
    val progressText: TextView = root.findViewById(R.id.progress_text)
    val icon: ImageView = root.findViewById(R.id.icon)
    val title: TextView = root.findViewById(R.id.title)
    val tryAgainButton: Button = root.findViewById(R.id.try_again_button)

    companion object {
        fun inflate(inflater: LayoutInflater) = ActivityNearTopupBinding(inflater.inflate(R.layout.activity_near_topup, null))
    }
}

class ActivityGreenPayBinding(val root: View) {
    val amountText: TextView = root.findViewById(R.id.amount_text)
    /**
     * This AutoCompleteTextView, unlike the EditText phoneInput, takes an adapter of suggestions.
     */
    val operatorInput: AutoCompleteTextView = root.findViewById(R.id.operator_input)
    val phoneInput: EditText = root.findViewById(R.id.phone_input)
    val payButton: Button = root.findViewById(R.id.pay_button)
    val progressBarContainer: View = root.findViewById(R.id.progress_bar_container)

    companion object {
        fun inflate(inflater: LayoutInflater) = ActivityGreenPayBinding(inflater.inflate(R.layout.activity_green_pay, null))
    }
}

class FragmentPaymentResultBinding(val root: View) {
    /**
     * amount_text also names a view in ActivityGreenPayBinding; each lookup stays in its own root.
     */
    val amountText: TextView = root.findViewById(R.id.amount_text)
    val closeButton: Button = root.findViewById(R.id.close_button)

    companion object {
        fun inflate(inflater: LayoutInflater, parent: ViewGroup?, attach: Boolean) =
            FragmentPaymentResultBinding(inflater.inflate(R.layout.fragment_payment_result, parent, attach))
    }
}

class FragmentQrShowBinding(val root: View) {
    /**
     * qrImage, errorMessage and littleInfoText come from one layout, so the image and the error
     * text exist together.
     */
    val qrImage: ImageView = root.findViewById(R.id.qr_image)
    val errorMessage: TextView = root.findViewById(R.id.error_message)
    val littleInfoText: TextView = root.findViewById(R.id.little_info_text)

    companion object {
        fun inflate(inflater: LayoutInflater, parent: ViewGroup?, attach: Boolean) =
            FragmentQrShowBinding(inflater.inflate(R.layout.fragment_qr_show, parent, attach))
    }
}
