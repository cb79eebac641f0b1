/*
 * Lays out the change-password form from its binding and, when submit is tapped, passes the old
 * and new password text to ChangePasswordViewModel unchecked. UiEventCollector then handles the
 * loading, failure and success effects the view model emits.
 */
package com.evsaro.baseapp.ui.common.password

import android.os.Bundle
import androidx.activity.viewModels
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.launch
import unnamed.ActivityChangePasswordBinding
import unnamed.BaseActivity
import unnamed.UiEventCollector

/** The signed-in user changes the password, giving the current one. */
class ChangePasswordActivity : BaseActivity() {

    val binding by lazy { ActivityChangePasswordBinding.inflate(layoutInflater) }

    val viewModel: ChangePasswordViewModel by viewModels()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(binding.root)
        binding.submitButton.setOnClickListener {
            viewModel.change(binding.oldPasswordInput.text.toString(), binding.passwordInput.text.toString())
        }
        lifecycleScope.launch { viewModel.effects.collect(UiEventCollector(this@ChangePasswordActivity, 12)) }
    }
}
