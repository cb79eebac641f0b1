/*
 * Lists the load amounts the view model fetches and lets the user pick one; the list is built in
 * code, not from a layout. The adapter holds the same items list that the result collector
 * refills, so each emission clears it, maps every amount to a PriceItem and redraws all rows.
 * Loading events go to a UiEventCollector, and handleAction deals with errors.
 */
package com.evsaro.baseapp.ui.common.balanceselect

import android.os.Bundle
import androidx.activity.viewModels
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.evsaro.baseapp.ui.virtual.balanceselect.CardLoadBalanceSelectViewModel
import com.evsaro.coreapp.R
import kotlinx.coroutines.launch
import unnamed.BalanceAction
import unnamed.BaseActivity
import unnamed.ErrorMessage
import unnamed.OnStepClickListener
import unnamed.PriceItem
import unnamed.PriceListAdapter
import unnamed.UiEventCollector

/** The amounts a card (GreenPayActivity.EXTRA_MIFARE_ID) can be loaded with, from the server; one chosen is paid through GreenPay. */
class CardLoadBalanceSelectActivity : BaseActivity() {
    val viewModel: CardLoadBalanceSelectViewModel by viewModels()
    /**
     * Shared by reference with the adapter. Only the result collector changes it, and every change
     * is followed by a full notifyDataSetChanged.
     */
    private val items = ArrayList<PriceItem>()
    lateinit var priceList: RecyclerView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        priceList = RecyclerView(this).apply {
            id = R.id.price_list
            layoutManager = LinearLayoutManager(context)
            adapter = PriceListAdapter(items, OnStepClickListener(this@CardLoadBalanceSelectActivity, 3))
        }
        setContentView(priceList)
        lifecycleScope.launch { viewModel.loadingState.collect(UiEventCollector(this@CardLoadBalanceSelectActivity, 1)) }
        lifecycleScope.launch {
            viewModel.result.collect { amounts ->
                items.clear()
                // A null result leaves the list empty, and a null card type shows as an empty
                // string.
                amounts?.mapTo(items) { PriceItem(it.cardType.orEmpty(), it.amount) }
                priceList.adapter!!.notifyDataSetChanged()
            }
        }
    }

    companion object {
        /** An error is shown, and closing it leaves the screen, which has nothing else to show. */
        fun handleAction(activity: CardLoadBalanceSelectActivity, action: BalanceAction) {
            // Actions other than ErrorMessage are ignored here.
            if (action is ErrorMessage) {
                activity.showErrorDialog(activity.getString(R.string.error), action.message) { activity.finish() }
            }
        }
    }
}
