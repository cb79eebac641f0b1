/*
 * Takes a username and asks the view model for a reset code, passing every state to a
 * UiEventCollector.
 */
package com.evsaro.baseapp.ui.common.forgotpassword

import android.os.Bundle
import androidx.activity.viewModels
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.launch
import unnamed.ActivityForgotPasswordBinding
import unnamed.BaseActivity
import unnamed.UiEventCollector

/** Asks for a reset code by phone or e-mail; a code sent by SMS is entered in ResetPasswordFragment. */
class ForgotPasswordActivity : BaseActivity() {

    val binding by lazy { ActivityForgotPasswordBinding.inflate(layoutInflater) }

    val viewModel: ForgotPasswordViewModel by viewModels()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(binding.root)
        // The username is sent exactly as typed: untrimmed, unchecked, and even when empty.
        binding.sendButton.setOnClickListener { viewModel.request(binding.usernameInput.text.toString()) }
        lifecycleScope.launch { viewModel.state.collect(UiEventCollector(this@ForgotPasswordActivity, 8)) }
    }
}
