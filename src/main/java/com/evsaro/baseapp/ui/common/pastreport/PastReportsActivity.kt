/*
 * Shows the screen issues the user reported: PastReportsViewModel loads them on creation,
 * UiEventCollector renders each state, and a tapped report opens in a message dialog. The dialog
 * title is the screen name, or empty when it is missing. Its body is the formatted description,
 * status and creation date.
 */
package com.evsaro.baseapp.ui.common.pastreport

import android.os.Bundle
import androidx.activity.viewModels
import androidx.lifecycle.lifecycleScope
import com.evsaro.coreapp.R
import kotlinx.coroutines.launch
import unnamed.ActivityPastReportsBinding
import unnamed.BaseActivity
import unnamed.ScreenIssueData
import unnamed.UiEventCollector

/** The screen issues the user reported, each with its status. */
class PastReportsActivity : BaseActivity() {
    val binding by lazy { ActivityPastReportsBinding.inflate(layoutInflater) }
    private val viewModel: PastReportsViewModel by viewModels()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(binding.root)
        lifecycleScope.launch { viewModel.state.collect(UiEventCollector(this@PastReportsActivity, 13)) }
    }

    /** A tapped report in full: what OnStepClickListener(this, 17) shows. */
    fun showReport(item: ScreenIssueData) =
        showMessageDialog(item.screenName.orEmpty(), getString(R.string.past_report_detail, item.description, item.status, item.createdDate), false) { }
}
