/*
 * Shows the cached card's balance and transaction rows as plain text. The card is read once in
 * onCreate from the shared BalanceRepository's cached value, so later updates don't redraw the
 * screen.
 */
package com.evsaro.baseapp.ui.common.balancetransactions

import android.os.Bundle
import android.widget.ArrayAdapter
import android.widget.ListView
import com.evsaro.coreapp.R
import unnamed.BalanceRepository
import unnamed.BaseActivity
import unnamed.CardTransaction
import unnamed.PriceFormatter

/**
 * The card last found (BalanceRepository.getBalanceWithCache): its balance above its transactions (date, type and
 * amount), those of EXTRA_ITEMS when given; before any card was found, says so.
 */
class MifareResultActivity : BaseActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        @Suppress("UNCHECKED_CAST", "DEPRECATION")
        val card = ((application as unnamed.Application).provide(BalanceRepository::class.java) as BalanceRepository).getBalanceWithCache.value
        // EXTRA_ITEMS overrides the card's own transactions even when a card exists. A missing or
        // wrongly typed extra falls back to those transactions, or to an empty list when there is
        // no card.
        val items = intent.getSerializableExtra(EXTRA_ITEMS) as? ArrayList<CardTransaction> ?: card?.transactions.orEmpty()
        val header = card?.run { getString(R.string.mifare_result_balance, mifareId, PriceFormatter.format(balance)) }
        // The header row always comes first. A date only has its T swapped for a space and is not
        // reparsed; a null date or type prints as empty.
        val rows = listOf(header ?: getString(R.string.mifare_result_no_card)) + items.map { "${it.date.orEmpty().replace('T', ' ')}  ${it.type.orEmpty()}  ${PriceFormatter.format(it.amount)}" }
        setContentView(ListView(this).apply { adapter = ArrayAdapter(context, android.R.layout.simple_list_item_1, rows) })
    }

    companion object {
        const val EXTRA_ITEMS = "com.evsaro.baseapp.MifareResultActivity.items"
    }
}
