/*
 * Edits the user's definition. The fields are filled from the stored profile, and the save button
 * sends their current values to the view model, whose outcomes arrive on state for a
 * UiEventCollector.
 */
package com.evsaro.baseapp.ui.common.definition

import android.os.Bundle
import androidx.activity.viewModels
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.launch
import unnamed.ActivityUserDefinitionBinding
import unnamed.BaseActivity
import unnamed.UiEventCollector
import unnamed.UserDefinition

/** The user's short and descriptive name and privacy: saved, then confirmed by the code sent by SMS. */
class UserDefinitionActivity : BaseActivity() {

    val binding by lazy { ActivityUserDefinitionBinding.inflate(layoutInflater) }

    val viewModel: UserDefinitionViewModel by viewModels()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(binding.root)
        // With no stored profile the fields keep the layout's starting values.
        viewModel.storedProfile()?.let {
            binding.shortNameInput.setText(it.shortName)
            binding.descriptiveNameInput.setText(it.descriptiveName)
            binding.privacyCheck.isChecked = it.privacy
        }
        binding.saveButton.setOnClickListener {
            // The short name is neither trimmed nor checked here; the view model refuses a blank
            // one.
            viewModel.save(UserDefinition(binding.shortNameInput.text.toString(),
                binding.descriptiveNameInput.text.toString(), binding.privacyCheck.isChecked))
        }
        lifecycleScope.launch { viewModel.state.collect(UiEventCollector(this@UserDefinitionActivity, 6)) }
    }
}
