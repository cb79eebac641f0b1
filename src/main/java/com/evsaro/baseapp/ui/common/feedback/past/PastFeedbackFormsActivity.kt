/*
 * Shows the user's past feedback contacts by passing the view model's contacts, null after a
 * failed load, to a UiEventCollector.
 */
package com.evsaro.baseapp.ui.common.feedback.past

import android.os.Bundle
import androidx.activity.viewModels
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.launch
import unnamed.ActivityPastFeedbackFormsBinding
import unnamed.BaseActivity
import unnamed.UiEventCollector

/** The feedback forms and lost-item notices the user sent, with their answers' status. */
class PastFeedbackFormsActivity : BaseActivity() {
    val binding by lazy { ActivityPastFeedbackFormsBinding.inflate(layoutInflater) }
    val viewModel: PastFeedbackFormsViewModel by viewModels()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(binding.root)
        // contacts replays its latest value, so a recreated activity gets the list without a new
        // fetch.
        lifecycleScope.launch { viewModel.contacts.collect(UiEventCollector(this@PastFeedbackFormsActivity, 7)) }
    }
}
