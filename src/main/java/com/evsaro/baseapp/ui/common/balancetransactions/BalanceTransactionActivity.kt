/*
 * Lets the user look up a card by a typed or NFC-read mifare id, shows the outcome, and routes to
 * the top-up, balance-load, visa and add-card screens. onCreate builds the binding by hand, shows
 * the buttons whose features are enabled, and subscribes to three view model flows. A search comes
 * from the search button or from a tag that onNewIntent receives while onResume's foreground
 * dispatch is active, and goes to viewModel.search. That call emits a history result, then a card
 * query event. The view model's cardInfoResult and mifareId are the shared state that the buttons
 * and callbacks read.
 */
package com.evsaro.baseapp.ui.common.balancetransactions

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.nfc.NfcAdapter
import android.os.Build
import android.os.Bundle
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.TextView
import androidx.activity.OnBackPressedCallback
import androidx.activity.viewModels
import androidx.appcompat.content.res.AppCompatResources
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.LinearLayoutCompat
import androidx.appcompat.widget.SearchView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.view.isInvisible
import androidx.core.view.isVisible
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.RecyclerView
import com.evsaro.baseapp.data.models.cards.query.CardInfoResult
import com.evsaro.baseapp.data.models.visa.VisaDetails
import com.evsaro.baseapp.ui.asiscomponents.CardInfoDetailButton
import com.evsaro.baseapp.ui.asiscomponents.PhysicalCardDefault
import com.evsaro.baseapp.ui.common.balanceselect.CardLoadBalanceSelectActivity
import com.evsaro.baseapp.ui.common.guestpayment.GuestPaymentType
import com.evsaro.baseapp.ui.common.guestpayment.GuestPaymentUserInfoActivity
import com.evsaro.baseapp.ui.common.neartopup.NearTopupActivity
import com.evsaro.baseapp.ui.common.payment.greenpay.GreenPayActivity
import com.evsaro.baseapp.ui.dialog.CustomDialog.Builder.CustomDialogParams
import com.evsaro.coreapp.R
import com.bumptech.glide.Glide
import com.google.android.material.appbar.MaterialToolbar
import com.google.android.material.button.MaterialButton
import com.google.android.material.textview.MaterialTextView
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.launch
import unnamed.ActivityBalanceTransactionBinding
import unnamed.Application
import unnamed.BaseActivity
import unnamed.Feature
import unnamed.NfcIntentParser
import unnamed.VisaDetailsListener
import unnamed.addPhysicalCardActivityClass
import unnamed.filters
import unnamed.findChildViewById
import unnamed.hide
import unnamed.openActivity
import unnamed.setupToolbar
import unnamed.show

class BalanceTransactionActivity :
    BaseActivity(),
    VisaDetailsListener {
    /**
     * Assigned in onCreate before setContentView; anything that reads it must run after that
     * point.
     */
    lateinit var binding: ActivityBalanceTransactionBinding

    /**
     * Scoped to the activity through viewModels(), so cardInfoResult and mifareId outlive
     * recreation on configuration changes.
     */
    private val viewModel: BalanceTransactionViewModel by viewModels()

    /**
     * Acts only after a successful card query has stored cardInfoResult; while it is null, a visa
     * choice is dropped without feedback. The guest payment screen gets the card model, the chosen
     * visa, the current mifareId and the Visa payment type.
     */
    override fun onVisaSelected(visaDetails: VisaDetails) {
        viewModel.cardInfoResult?.let { cardInfoModel ->
            beforeNavigation()
            val intent = Intent(this, GuestPaymentUserInfoActivity::class.java)
            intent.putExtra("com.evsaro.baseapp.ui.common.guestpayment_card_info_model", cardInfoModel)
            intent.putExtra("com.evsaro.baseapp.ui.common.guestpayment_visa_detail", visaDetails)
            intent.putExtra("com.evsaro.baseapp.ui.common.guestpayment_card_mifare_id", viewModel.mifareId)
            intent.putExtra("com.evsaro.baseapp.ui.common.guestpayment_guest_payment_type", GuestPaymentType.Visa.value)
            openActivity(intent)
        }
    }

    /**
     * Runs on every creation with the view model's current mifareId, which is empty until a search
     * or card query sets it; only a known id opens the add card screen.
     */
    override fun onAfterCreate() {
        super.onAfterCreate()
        if (viewModel.mifareId.isNotEmptyOrBlank()) openAddPhysicalCard(viewModel.mifareId)
    }

    /**
     * The target class comes from addPhysicalCardActivityClass(), and the NFC-info flag is always
     * sent as false. Unlike openForCard, this starts the screen with startActivity.
     */
    private fun openAddPhysicalCard(mifareId: String) {
        beforeNavigation()
        val intent = Intent(this, addPhysicalCardActivityClass().java)
        intent.putExtra("com.evsaro.baseapp.AddPhysicalCardActivity.intent_mifare_id", mifareId)
        intent.putExtra("com.evsaro.baseapp.AddPhysicalCardActivity.intent_is_nfc_info_enabled", false)
        startActivity(intent)
    }

    /** Opens the screen made for the card the search found; before a card is found, asks for a search. */
    private fun openForCard(screen: (CardInfoResult) -> Intent) {
        // The lambda receives the non-null query result, so callers take cardSerial or mifareId
        // from the queried card rather than from the search text.
        viewModel.cardInfoResult?.let { openActivity(screen(it)) }
            ?: showDialog(getString(R.string.attention), getString(R.string.balance_transaction_nfc_info))
    }

    /**
     * Shared by the search button and NFC reads. The search is launched on a coroutine and returns
     * at once, so the keyboard is hidden and focus dropped straight after.
     */
    private fun hideKeyboardAndSearch(mifareId: String) {
        viewModel.search(mifareId)
        val imm = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        imm.hideSoftInputFromWindow(binding.cardSearchView.windowToken, 0)
        if (binding.cardSearchView.hasFocus()) {
            binding.cardSearchView.clearFocus()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Inflated without a parent and then installed by setContentView, so the layout root is
        // the content root.
        val view = layoutInflater.inflate(R.layout.activity_balance_transaction, null, false)

        // Every view of the layout is required; a missing one fails with its resource name
        fun requireChild(viewId: Int): View =
            findChildViewById(viewId, view)
                ?: throw NullPointerException(
                    "Missing required view with ID: ".plus(view.resources.getResourceName(viewId)),
                )

        // Only checked for presence; this view is not kept in the binding.
        requireChild(R.id.before_query_container) as LinearLayoutCompat
        val buttonAddBalance = requireChild(R.id.button_add_balance) as MaterialButton
        val buttonAddToMyCard = requireChild(R.id.button_add_to_my_card) as MaterialButton
        val buttonRow1 = requireChild(R.id.button_row_1) as LinearLayoutCompat
        val buttonRow2 = requireChild(R.id.button_row_2) as LinearLayoutCompat
        val buttonSubsLoad = requireChild(R.id.button_subs_load) as MaterialButton
        val buttonToNearTopup = requireChild(R.id.button_to_near_topup) as MaterialButton
        val buttonVisa = requireChild(R.id.button_visa) as MaterialButton
        val cardInfoDetailButton = requireChild(R.id.card_info_detail_button) as CardInfoDetailButton
        val cardSearchView = requireChild(R.id.card_search_view) as SearchView
        val gifView = requireChild(R.id.gif_view) as AppCompatImageView
        val historyList = requireChild(R.id.history_list) as RecyclerView
        val nfcReadInfoContainer = requireChild(R.id.nfcReadInfoContainer) as LinearLayoutCompat
        val physicalCardDetailed = requireChild(R.id.physical_card_detailed) as PhysicalCardDefault
        val querySearchButton = requireChild(R.id.query_search_button) as MaterialButton
        val titleBalanceTransaction = requireChild(R.id.title_balance_transaction) as MaterialTextView
        val toolbar = requireChild(R.id.toolbar) as MaterialToolbar
        // The layout's root must be a ConstraintLayout, or this cast throws.
        val root = view as ConstraintLayout
        // Arguments are positional and must follow the binding constructor's parameter order.
        binding =
            ActivityBalanceTransactionBinding(
                root,
                buttonAddBalance,
                buttonAddToMyCard,
                buttonRow1,
                buttonRow2,
                buttonSubsLoad,
                buttonToNearTopup,
                buttonVisa,
                cardInfoDetailButton,
                cardSearchView,
                gifView,
                historyList,
                nfcReadInfoContainer,
                physicalCardDetailed,
                querySearchButton,
                titleBalanceTransaction,
                toolbar,
            )
        setContentView(root)
        // With no adapter the NFC read hint is hidden; onResume likewise skips foreground dispatch
        // when the adapter is null.
        if (nfcAdapter == null) {
            binding.nfcReadInfoContainer.hide()
        }
        // The dialog appears when the device's NFC is switched off. Accepting opens NFC settings.
        if (nfcDisabled()) {
            showDialog(
                params =
                    CustomDialogParams(
                        title = getString(R.string.attention),
                        description = getString(R.string.your_phone_nfc_disabled_for_card_query),
                        titleIcon = R.drawable.ic_error,
                        acceptButtonName = getString(R.string.go_to_settings),
                    ),
                acceptEvent = { onNfcSettingsClick() },
                cancelEvent = { onNfcDialogCancel() },
            )
        }
        // The toolbar's navigation goes to the same onBackClicked that the back callback below
        // falls back to.
        setupToolbar(binding.toolbar) { onBackClicked() }
        binding.toolbar
            .menu
            .findItem(R.id.report_button)
            .run {
                // The report item is shown only for NFC-capable profiles. Otherwise its icon is
                // swapped for a transparent drawable and it is disabled and hidden.
                if ((applicationContext as Application).profileSource().isNfcSupported()) {
                    isEnabled = true
                    isVisible = true
                } else {
                    icon =
                        AppCompatResources.getDrawable(
                            applicationContext,
                            R.drawable.ic_full_transparent,
                        )
                    isEnabled = false
                    isVisible = false
                }
            }
        // Any menu item click takes this path, whichever item it was, and returning true marks the
        // click consumed.
        binding.toolbar.setOnMenuItemClickListener {
            onMenuItemSelected<MifareResultActivity>()
            true
        }
        binding.let { binding ->
            val profileSource = (applicationContext as Application).profileSource()
            val nearTopUpEnabled = profileSource.isEnabled(Feature.GUEST_NEAR_TOPUP)
            val loadBalanceEnabled = profileSource.isEnabled(Feature.GUEST_LOAD_BALANCE)
            val visaEnabled = profileSource.isEnabled(Feature.GUEST_VISA)
            val subscriptionEnabled = profileSource.isEnabled(Feature.GUEST_SUBSCRIPTION)
            // Each guest button is shown only when its feature is enabled; otherwise it keeps the
            // visibility the layout gives it.
            if (loadBalanceEnabled) {
                binding.buttonAddBalance.show()
            }
            if (visaEnabled) {
                binding.buttonVisa.show()
            }
            if (nearTopUpEnabled) {
                binding.buttonToNearTopup.show()
            }
            if (subscriptionEnabled) {
                binding.buttonSubsLoad.show()
            }
            // The label is formatted with an empty string for its amount argument.
            binding.buttonToNearTopup.text =
                getString(
                    R.string.balance_transaction_button_load_waiting_amount,
                    String(),
                )
            Glide
                .with(this)
                .asDrawable()
                .load(R.drawable.permission_nfc)
                .into(binding.gifView)

            // Reaches the SearchView's inner text field by its AppCompat id, so the filters built
            // from the app's price format apply to typed ids.
            val editText: TextView =
                binding.cardSearchView.findViewById<EditText>(androidx.appcompat.R.id.search_src_text)
            editText.filters = filters((applicationContext as Application).priceFormat())
            onBackPressedDispatcher.addCallback(
                this@BalanceTransactionActivity,
                object : OnBackPressedCallback(true) {
                    override fun handleOnBackPressed() {
                        // An expanded, non-clickable search view is collapsed first, and only the
                        // next back press leaves. In every other state back goes straight to
                        // onBackClicked.
                        if (!binding.cardSearchView.isIconified && !binding.cardSearchView.isClickable) {
                            binding.cardSearchView.isIconified = true
                        } else {
                            onBackClicked()
                        }
                    }
                },
            )
        }
        // The raw query text is used as the mifare id.
        binding.querySearchButton.setOnClickListener { hideKeyboardAndSearch(binding.cardSearchView.query.toString()) }
        binding.buttonAddToMyCard.setOnClickListener {
            // Sends whatever id the last search or query stored; before any search this is the
            // empty string.
            openAddPhysicalCard(viewModel.mifareId)
        }
        binding.buttonToNearTopup.setOnClickListener {
            openForCard { Intent(this, NearTopupActivity::class.java).putExtra(NearTopupActivity.EXTRA_CARD_SERIAL, it.cardSerial) }
        }
        binding.buttonAddBalance.setOnClickListener {
            openForCard { Intent(this, CardLoadBalanceSelectActivity::class.java).putExtra(GreenPayActivity.EXTRA_MIFARE_ID, it.mifareId) }
        }
        // Every history result makes the list visible and drops search focus before it is
        // dispatched. Kotlin's when takes the first matching branch, so VisaEmails and Unsubscribe
        // must stay above the general Error branch, or they would get the generic dialog.
        lifecycleScope.launch {
            viewModel.resultFlow
                .collect {
                    if (binding.historyList.isInvisible) {
                        binding.historyList.isVisible = true
                    }
                    binding.cardSearchView.clearFocus()
                    @Suppress("ktlint:standard:trailing-comma-on-call-site")
                    when (it) {
                        is TransactionHistoryResult.Error.VisaEmails -> onVisaEmailList(it.emails)
                        is TransactionHistoryResult.Success.VisaList -> showAddVisaDialog(it.model)
                        is TransactionHistoryResult.Success.List -> onMifareResult(ArrayList(it.data))
                        is TransactionHistoryResult.Error.Unsubscribe -> showDialog(it.title, it.message)
                        is TransactionHistoryResult.Error ->
                            showDialog(
                                getString(R.string.attention),
                                it.message,
                                R.drawable.ic_error,
                            )
                    }
                }
        }
        lifecycleScope.launch {
            // collectLatest cancels the handling of an earlier event when a newer one arrives. A
            // successful query that carries an id opens the add card screen on its own.
            viewModel.eventChannel
                .collectLatest {
                    @Suppress("ktlint:standard:trailing-comma-on-call-site")
                    when (it) {
                        is CardQueryEvent.Error ->
                            showDialog(
                                getString(R.string.attention),
                                it.message,
                                R.drawable.ic_error,
                            )

                        is CardQueryEvent.Success -> {
                            if (it.data.mifareId.isNotEmptyOrBlank()) {
                                // Stored so that onAfterCreate can reopen the add card screen
                                // after recreation, and so that the add-to-my-card button sends
                                // the same id.
                                viewModel.mifareId = it.data.mifareId!!
                                openAddPhysicalCard(it.data.mifareId!!)
                            }
                        }
                    }
                }
        }
        lifecycleScope.launch {
            // This is the same flow that resultFlow exposes, so each history result also arrives
            // here and only clears focus.
            viewModel.requestChannel
                .collect {
                    binding.cardSearchView.clearFocus()
                }
        }
    }

    /**
     * Tag intents arrive here through the SINGLE_TOP pending intent set up in onResume. Unreadable
     * tags and tags without an id are ignored. A readable id is searched and then written into the
     * search box.
     */
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        intent
            .let(::NfcIntentParser)
            ?.takeIf(NfcIntentParser::isTagReadable)
            ?.run {
                if (mifareId != null) {
                    hideKeyboardAndSearch(mifareId!!)
                    binding.cardSearchView.setQuery(mifareId!!, true)
                }
            }
    }

    override fun onResume() {
        super.onResume()
        // Catches tag, NDEF and tech discoveries alike, so any tag that reaches this screen is
        // sent to onNewIntent.
        val filters =
            arrayOf(
                IntentFilter(NfcAdapter.ACTION_TAG_DISCOVERED),
                IntentFilter(NfcAdapter.ACTION_NDEF_DISCOVERED),
                IntentFilter(NfcAdapter.ACTION_TECH_DISCOVERED),
            )
        // From API 31 a PendingIntent must declare its mutability. It is mutable here so the
        // system can add the tag extras to the delivered intent.
        val pendingIntent: PendingIntent =
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                PendingIntent.getActivity(
                    this,
                    0,
                    Intent(this, javaClass)
                        .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP),
                    PendingIntent.FLAG_MUTABLE,
                )
            } else {
                PendingIntent.getActivity(
                    this,
                    0,
                    Intent(this, javaClass)
                        .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP),
                    PendingIntent.FLAG_UPDATE_CURRENT,
                )
            }
        // Dispatch is registered only when an adapter exists and NFC is switched on; otherwise
        // tags are not routed to this screen.
        nfcAdapter?.let {
            if (it.isEnabled) {
                it.enableForegroundDispatch(this, pendingIntent, filters, null)
            }
        }
    }
}
