/*
 * Wires the phone screen to its view model. The send button passes the typed number to sendCode,
 * the submit button passes the typed code to verify, and the states that come back are rendered by
 * UiEventCollector.
 */
package com.evsaro.baseapp.ui.virtual.phoneverification

import android.os.Bundle
import androidx.activity.viewModels
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.launch
import unnamed.ActivityPhoneVerificationBinding
import unnamed.BaseActivity
import unnamed.UiEventCollector

/**
 * A new phone number, confirmed by the code sent to it by SMS. The verified number and its
 * transaction token go back to the caller as the result's extras.
 */
class PhoneVerificationActivity : BaseActivity() {

    val binding by lazy { ActivityPhoneVerificationBinding.inflate(layoutInflater) }

    val viewModel: PhoneVerificationViewModel by viewModels()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(binding.root)
        binding.sendButton.setOnClickListener { viewModel.sendCode(binding.phoneInput.text.toString()) }
        binding.submitButton.setOnClickListener { viewModel.verify(binding.codeInput.text.toString()) }
        // The state flow replays its last value, so after recreation the new activity sees the
        // most recent state again.
        lifecycleScope.launch { viewModel.state.collect(UiEventCollector(this@PhoneVerificationActivity, 27)) }
    }
}
