/*
 * Runs the registration form. onCreate sets the phone placeholder by country code, shows or hides
 * the report menu item, builds the KVKK footer link, and attaches this activity as the TextWatcher
 * of the form's edit texts. Any text change refreshes the error state of every input at once
 * through refreshInputs. The register button's SubmitClickListener gets the virtual-card flag, and
 * a collector launched in lifecycleScope takes this activity. handleRegisterState turns each
 * RegisterResult into an error dialog, a MessageDialog or a success dialog. Each resume logs a
 * screen_view event.
 */
package com.evsaro.baseapp.ui.common.register

import android.graphics.Color
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.text.method.LinkMovementMethod
import androidx.activity.viewModels
import androidx.appcompat.content.res.AppCompatResources
import androidx.core.content.ContextCompat
import androidx.lifecycle.lifecycleScope
import com.evsaro.coreapp.R
import com.google.firebase.analytics.ParametersBuilder
import com.google.firebase.analytics.ktx.analytics
import com.google.firebase.ktx.Firebase
import com.google.firebase.remoteconfig.ktx.remoteConfig
import kotlinx.coroutines.launch
import unnamed.ActivityRegisterBinding
import unnamed.AppConfig
import unnamed.Application
import unnamed.BaseActivity
import unnamed.FeatureType
import unnamed.LinkClickHandler
import unnamed.MessageDialog
import unnamed.PhoneFocusListener
import unnamed.RegisterActions
import unnamed.RegisterAnalytics
import unnamed.RegisterClickListener
import unnamed.RegisterDialogResult
import unnamed.RegisterError
import unnamed.RegisterListener
import unnamed.RegisterResult
import unnamed.RegisterStateCollector
import unnamed.RegisterSuccess
import unnamed.SubmitClickListener
import unnamed.TextLink
import unnamed.buildLinkedText
import unnamed.refreshErrorState

/**
 * Implements TextWatcher itself, so a single listener object serves every form field.
 */
class RegisterActivity : BaseActivity(15), TextWatcher {

  val binding: ActivityRegisterBinding by lazy { ActivityRegisterBinding.inflate(layoutInflater) }

  val viewModel: RegisterViewModel by viewModels()

  /**
   * Calls refreshErrorState on every input regardless of which field was edited.
   */
  fun refreshInputs() {
    binding.nameInput.refreshErrorState()
    binding.surnameInput.refreshErrorState()
    binding.emailInput.refreshErrorState()
    binding.rePasswordInput.refreshErrorState()
    binding.passwordInput.refreshErrorState()
    binding.phoneNumberInput.refreshErrorState()
    binding.rePasswordInput.refreshErrorState()
  }

  fun handleRegisterState(result: RegisterResult) {
    // The button's loading state is ended before the branch, so every result kind stops it.
    binding.registerButton.setLoading(false)

    when (result) {
      is RegisterError -> { showErrorDialog(getString(R.string.register_not_success), result.message) }
      is RegisterDialogResult -> {
        MessageDialog().showWith(supportFragmentManager, result.title, result.message, RegisterListener(this))
      }
      is RegisterSuccess -> {
        showMessageDialog(
          getString(R.string.success),
          getString(R.string.register_success),
          true,
          RegisterActions(this, 1),
        )
      }
    }
  }

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    setContentView(binding.root)

    with(binding) {

      // Read once here and handed to the submit listener by value, so the listener keeps this flag
      // for the life of this activity instance.
      val isVirtualCard =
        (applicationContext as Application).getFeatureSet().featureIsEnabled(FeatureType.VIRTUAL_CARD)

      // Example: country code XK gives an eight-character mask, CI gives ten, and any other code
      // gives ten starting with 5.
      phoneNumberInput.placeholderText = with(AppConfig.countryCode) {
        when (this) {
          "CI" -> "XXXXXXXXXX"
          "XK" -> "XXXXXXXX"
          else -> "5XXXXXXXXX"
        }
      }

      registerButton.setOnClickListener(SubmitClickListener(1, this@RegisterActivity, this, isVirtualCard))

      registerToolbar.navigationIcon = ContextCompat.getDrawable(this@RegisterActivity, R.drawable.ic_baseline_arrow_back_24)
      val item = registerToolbar.menu.findItem(R.id.report_button)
      // Outside that build the item is hidden, disabled and given a transparent icon, so it can
      // neither be seen nor tapped.
      if ((applicationContext as Application).getFeatureSet().isAvBuild()) {
          item.isEnabled = true
          item.isVisible = true
      } else {
          item.icon = AppCompatResources.getDrawable(applicationContext, R.drawable.ic_full_transparent)
          item.isEnabled = false
          item.isVisible = false
      }
      registerToolbar.setOnMenuItemClickListener(RegisterListener(this@RegisterActivity))
      registerToolbar.setNavigationOnClickListener(RegisterClickListener(this@RegisterActivity, 0))

      loginTextViewKvk.setOnClickListener(RegisterClickListener(this@RegisterActivity, 1))

      // KVKK Text
        val kvkkUrl = Firebase.remoteConfig.getString("url_kvkk")
        // A non-empty url_kvkk from Remote Config takes precedence; otherwise the link comes from
        // the string resource and uses a different LinkClickHandler kind.
        if (kvkkUrl.isNotEmpty()) {
            val footer =
                buildLinkedText(
                    getText(R.string.kvk_contract_link_text),
                    TextLink(kvkkUrl, LinkClickHandler(this@RegisterActivity, 0)),
                )
            // If buildLinkedText returns null or empty text, the view keeps its layout text and
            // gets no link handling.
            if (!footer.isNullOrEmpty()) {
                kvkTextView.text = footer
                // LinkMovementMethod makes the clickable spans react to taps, and the transparent
                // highlight hides the tap background.
                kvkTextView.movementMethod = LinkMovementMethod.getInstance()
                kvkTextView.setHighlightColor(Color.TRANSPARENT)
            }
        } else {
            val footer =
                buildLinkedText(
                    getText(R.string.kvk_contract_link_text),
                    TextLink(getString(R.string.kvk_contract_link), LinkClickHandler(this@RegisterActivity, 1)),
                )
            if (!footer.isNullOrEmpty()) {
                // Same setup as the Remote Config branch, applied to the resource-based link.
                kvkTextView.text = footer
                kvkTextView.movementMethod = LinkMovementMethod.getInstance()
                kvkTextView.setHighlightColor(Color.TRANSPARENT)
            }
        }

      // Error textwatcher
      nameEditText.addTextChangedListener(this@RegisterActivity)
      surnameEditText.addTextChangedListener(this@RegisterActivity)
      emailEditText.addTextChangedListener(this@RegisterActivity)
      rePasswordEditText.addTextChangedListener(this@RegisterActivity)
      passwordEditText.addTextChangedListener(this@RegisterActivity)
      phoneNumberInputEditText.addTextChangedListener(this@RegisterActivity)
      rePasswordEditText.addTextChangedListener(this@RegisterActivity)

      // The phone field gets its own focus listener in addition to the shared text watcher.
      phoneNumberInputEditText.onFocusChangeListener = PhoneFocusListener(this@RegisterActivity)

      lifecycleScope.launch(block = RegisterStateCollector(this@RegisterActivity, null))
    }
  }

  override fun onResume() {
    super.onResume()
    // Screen view event
    val screen = RegisterAnalytics.SCREEN
    val analytics = Firebase.analytics
    val builder = ParametersBuilder()
    builder.param("screen_name", screen.screenName)
    builder.param("screen_class", screen.screenClass)
    builder.param("module_name", screen.moduleName)
    analytics.logEvent("screen_view", builder.bundle)
  }

  /**
   * Only this callback does work; the before and after callbacks are left empty.
   */
  override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
    refreshInputs()
  }

  override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

  override fun afterTextChanged(s: Editable?) {}

  companion object
}
