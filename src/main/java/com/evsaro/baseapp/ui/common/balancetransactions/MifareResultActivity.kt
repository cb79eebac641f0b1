package com.evsaro.baseapp.ui.common.balancetransactions

import android.os.Bundle
import android.widget.ArrayAdapter
import android.widget.ListView
import unnamed.BaseActivity
import unnamed.CardTransaction
import unnamed.PriceFormatter

/** A card's transactions, as a search or a card read found them: date, type and amount. */
class MifareResultActivity : BaseActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        @Suppress("UNCHECKED_CAST", "DEPRECATION")
        val items = intent.getSerializableExtra(EXTRA_ITEMS) as? ArrayList<CardTransaction> ?: arrayListOf()
        val rows = items.map { "${it.date.orEmpty().replace('T', ' ')}  ${it.type.orEmpty()}  ${PriceFormatter.format(it.amount)}" }
        setContentView(ListView(this).apply { adapter = ArrayAdapter(context, android.R.layout.simple_list_item_1, rows) })
    }

    companion object {
        const val EXTRA_ITEMS = "com.evsaro.baseapp.MifareResultActivity.items"
    }
}
