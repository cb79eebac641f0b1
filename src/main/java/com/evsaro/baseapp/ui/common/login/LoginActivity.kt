/*
 * Builds a sign-in form in code, a vertical column with a user name field, a password field and a
 * button, and hands the entered text to LoginViewModel. The button first checks that neither field
 * is blank, so nothing is sent otherwise. The sign-in runs in a coroutine tied to the activity's
 * lifecycle, between the loading indicator calls, and the screen closes only when the view model
 * reports no refusal.
 */
package com.evsaro.baseapp.ui.common.login

import android.os.Bundle
import android.text.InputType
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import androidx.activity.viewModels
import androidx.lifecycle.lifecycleScope
import com.evsaro.coreapp.R
import kotlinx.coroutines.launch
import unnamed.BaseActivity

/** Signs a user in by user name (e-mail or phone) and password, then closes. */
class LoginActivity : BaseActivity() {

    val usernameInput by lazy { EditText(this).apply { setHint(R.string.account_phone_or_mail) } }

    val passwordInput by lazy {
        EditText(this).apply {
            setHint(R.string.register_password)
            // The password variation masks the typed characters, but it only takes effect when
            // combined with the text class.
            inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD
        }
    }

    val signInButton by lazy { Button(this).apply { setText(R.string.main_sign_in) } }

    val viewModel: LoginViewModel by viewModels()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            addView(usernameInput)
            addView(passwordInput)
            addView(signInButton)
        })
        signInButton.setOnClickListener { signIn(usernameInput.text.toString(), passwordInput.text.toString()) }
    }

    private fun signIn(username: String, password: String) {
        // A blank value, including one made only of whitespace, stops here with a warning and no
        // request.
        if (username.isBlank() || password.isBlank()) {
            showWarningDialog(getString(R.string.warning), getString(R.string.register_fill_all_fields), "", {}, {})
            return
        }
        lifecycleScope.launch {
            showLoading()
            val refusal = viewModel.signIn(username, password)
            hideLoading()
            // Only a null result means success; any other string, even an empty one, is shown in
            // the error dialog.
            if (refusal == null) finish() else showErrorDialog(getString(R.string.error), refusal)
        }
    }
}
