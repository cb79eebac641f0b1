/*
 * Shows the mail verification screen, which is started through newIntent with the current mail and
 * whether it is already approved. onCreate requires the mail extra. It then either prefills the
 * input with that mail or, for an approved mail, switches the title and button to the update text
 * and leaves the input empty. A collector launched in lifecycleScope and two MailInputWatcher
 * instances take this activity, and the action button gets an ActionClickListener. Each resume
 * logs a screen_view event.
 */
package com.evsaro.baseapp.ui.common.profile.mailverification

import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.activity.viewModels
import androidx.lifecycle.lifecycleScope
import com.evsaro.coreapp.R
import com.google.firebase.analytics.ParametersBuilder
import com.google.firebase.analytics.ktx.analytics
import com.google.firebase.ktx.Firebase
import kotlinx.coroutines.launch
import unnamed.ActionClickListener
import unnamed.ActivityUserMailVerificationBinding
import unnamed.BaseActivity
import unnamed.MailInputWatcher
import unnamed.MailUpdateAnalytics
import unnamed.MailUpdateStateCollector
import unnamed.MailVerificationActions
import unnamed.setupToolbar

class UserMailVerificationActivity : BaseActivity(14) {

    // User mail
    var userMail = ""

    // User mail approved status
    var userMailApproved = false

    val binding: ActivityUserMailVerificationBinding by lazy {
        ActivityUserMailVerificationBinding.inflate(layoutInflater)
    }

    val viewModel: UserMailUpdateViewModel by viewModels()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(binding.root)

        // Both values come from the extras that newIntent writes; a missing approved flag counts
        // as not approved.
        val intentUserMail: String? = intent.getStringExtra(INTENT_EXTRA_USER_MAIL)
        val intentUserMailApproved: Boolean = intent.getBooleanExtra(INTENT_EXTRA_USER_MAIL_APPROVED, false)

        // Check if user mail has been given correctly
        intentUserMail?.let {
            userMail = it
        } ?: throw IllegalArgumentException("User mail can not be null")

        userMailApproved = intentUserMailApproved

        lifecycleScope.launch(block = MailUpdateStateCollector(this, null))

        // Setup Toolbar
        setupToolbar(binding.toolbar, MailVerificationActions(this, 2))

        // Adjust Mail Action Text
        if (userMailApproved) {
            // Title and button text only change in the approved case, and both use the same
            // string.
            binding.toolbar.title = getString(R.string.dialog_mail_action_mail_update_button_text)
            binding.changeMailActionButtonTextView.text = getString(R.string.dialog_mail_action_mail_update_button_text)

            // If mail is approved, ask user to enter mail
            userMail = ""
        }

        // User mail input box
        binding.mailInput.addTextChangedListener(MailInputWatcher(this, 0))

        // Both watchers are attached before the setText call below, so they are already in place
        // when the initial text is set.
        binding.mailInput.addTextChangedListener(MailInputWatcher(this, 1))

        // Fill the mail input box
        binding.mailInput.setText(userMail)

        binding.changeMailActionButtonTextView.setOnClickListener(ActionClickListener(this, 24))
    }

    override fun onResume() {
        super.onResume()
        // Screen view event
        val screen = MailUpdateAnalytics.SCREEN
        val analytics = Firebase.analytics
        val builder = ParametersBuilder()
        builder.param("screen_name", screen.screenName)
        builder.param("screen_class", screen.screenClass)
        builder.param("module_name", screen.moduleName)
        analytics.logEvent("screen_view", builder.bundle)
    }

    companion object {
        /**
         * The keys are private, so other classes build the intent with newIntent instead of
         * writing these extras themselves.
         */
        private const val INTENT_EXTRA_USER_MAIL = "com.evsaro.baseapp.ui.common.profile.mailverification.UserMailVerificationActivity.userMail"
        private const val INTENT_EXTRA_USER_MAIL_APPROVED = "com.evsaro.baseapp.ui.common.profile.mailverification.UserMailVerificationActivity.userMailApproved"

        /**
         * Same value as Activity.RESULT_CANCELED.
         */
        const val DEFAULT_RESULT_CODE = 0

        /** The verified mail address in the result this screen gives its caller. */
        const val RESULT_EXTRA_USER_MAIL = "result_intent_mail"

        /**
         * Puts both extras on an explicit intent for this activity; the caller still has to start
         * it.
         */
        fun newIntent(context: Context, userMail: String, userMailApproved: Boolean): Intent =
            Intent(context, UserMailVerificationActivity::class.java)
                .putExtra(INTENT_EXTRA_USER_MAIL, userMail)
                .putExtra(INTENT_EXTRA_USER_MAIL_APPROVED, userMailApproved)
    }
}
