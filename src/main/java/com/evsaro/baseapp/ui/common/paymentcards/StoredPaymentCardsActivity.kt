/*
 * Shows the stored payment cards that StoredCardsViewModel loads, with UiEventCollector turning
 * its states into the screen. Loading happens only on a fresh start, since the view model and its
 * replayed state survive recreation. confirmDelete opens a warning dialog titled with the card's
 * alias; its first callback deletes the card through the view model and its second does nothing.
 */
package com.evsaro.baseapp.ui.common.paymentcards

import android.os.Bundle
import androidx.activity.viewModels
import androidx.lifecycle.lifecycleScope
import com.evsaro.baseapp.ui.dialog.CustomDialog.Builder.CustomDialogParams
import com.evsaro.coreapp.R
import kotlinx.coroutines.launch
import unnamed.ActivityStoredPaymentCardsBinding
import unnamed.BaseActivity
import unnamed.StoredCard
import unnamed.UiEventCollector

/** The user's stored payment cards; a tapped card can be deleted. */
class StoredPaymentCardsActivity : BaseActivity() {

    val binding by lazy { ActivityStoredPaymentCardsBinding.inflate(layoutInflater) }

    val viewModel: StoredCardsViewModel by viewModels()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(binding.root)
        lifecycleScope.launch { viewModel.state.collect(UiEventCollector(this@StoredPaymentCardsActivity, 15)) }
        if (savedInstanceState == null) viewModel.load()
    }

    fun confirmDelete(card: StoredCard) {
        showDialog(CustomDialogParams(card.alias.orEmpty(), getString(R.string.account_delete_card), R.drawable.ic_warning),
            { viewModel.delete(card) }, { })
    }
}
