/*
 * Runs the profile screen. onCreate wires the toolbar, the profile rows and the sign-out card to
 * ProfileClickListener instances. It sets button visibility from the app id and the feature set,
 * and starts four collectors in lifecycleScope, each given this activity. Events reaching
 * handleUiState end in an error dialog, a plain finish, or a finish with a result code for the
 * caller. Each resume asks ProfileViewModel to refresh the profile on its IO dispatcher and logs a
 * screen_view event; a restart whose intent carries intent_user_terminated tells the view model
 * the session ended.
 */
package com.evsaro.baseapp.ui.common.profile

import android.content.Intent
import android.os.Bundle
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.activity.viewModels
import androidx.core.content.ContextCompat
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.viewModelScope
import com.evsaro.coreapp.R
import com.google.firebase.analytics.ParametersBuilder
import com.google.firebase.analytics.ktx.analytics
import com.google.firebase.ktx.Firebase
import kotlinx.coroutines.launch
import unnamed.ActivityProfileBinding
import unnamed.Application
import unnamed.BackPressedCallback
import unnamed.BaseActivity
import unnamed.ErrorMessageCollector
import unnamed.FeatureType
import unnamed.LoadingCollector
import unnamed.ProfileAnalytics
import unnamed.ProfileCallbacks
import unnamed.ProfileClickListener
import unnamed.ProfileEvent
import unnamed.ProfileEvents
import unnamed.ProfileStateCollector
import unnamed.RefreshProfileJob
import unnamed.ResultHandler
import unnamed.UiStateCollector
import unnamed.errorDialog
import unnamed.gone
import unnamed.visible

class ProfileActivity : BaseActivity(13) {

  /**
   * Assigned in onCreate; reading it before onCreate has run throws
   * UninitializedPropertyAccessException.
   */
  lateinit var resultLauncher: ActivityResultLauncher<Intent>

  /**
   * Inflated on first access, which is the setContentView call in onCreate.
   */
  val binding: ActivityProfileBinding by lazy { ActivityProfileBinding.inflate(layoutInflater) }

  val viewModel: ProfileViewModel by viewModels()

  fun handleUiState(uiState: ProfileEvent) {
    when (uiState) {
      ProfileEvents.USER_NOT_FOUND -> {
        this.errorDialog(
          getString(R.string.error),
          getString(R.string.user_not_found),
          ProfileCallbacks(this, 1),
        )
      }
      ProfileEvents.FINISH -> finish()
      ProfileEvents.LOGGED_OUT -> {
        // The caller receives this code instead of the default, so it can tell a logout apart from
        // a plain finish.
        setResult(990207)
        finish()
      }
    }
  }

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    setContentView(binding.root)

    // Registered during onCreate because activity result launchers must be registered before the
    // activity is started, otherwise registration throws IllegalStateException.
    this.resultLauncher = registerForActivityResult(ActivityResultContracts.StartActivityForResult(), ResultHandler(this, 26))

    binding.profileToolbar.setNavigationIcon(
      ContextCompat.getDrawable(this, R.drawable.ic_baseline_arrow_back_24)
    )

    // Toolbar Navigation Icon OnClick
    binding.profileToolbar.setNavigationOnClickListener(ProfileClickListener(this, 1))

    if ((applicationContext as Application).getAppId() == 183) {
      binding.btnStoredCards.gone()
    }
    binding.btnChangePhone.gone()

    binding.profileImageView.setOnClickListener(ProfileClickListener(this, 2))

    binding.changeMailZoneLinearLayout.setOnClickListener(ProfileClickListener(this, 3))

    binding.accountDetailZoneLinearLayout.setOnClickListener(ProfileClickListener(this, 4))

    binding.btnChangePhone.setOnClickListener(ProfileClickListener(this, 5))

    binding.changePasswordLinearLayout.setOnClickListener(ProfileClickListener(this, 6))

    binding.signOutCardView.setOnClickListener(ProfileClickListener(this, 7))

    // Shown and clickable only when BANK_CARD is enabled; when the feature is off the button keeps
    // whatever visibility it already has.
    binding.btnStoredCards.apply {
      val isFeatureEnabled =
        (applicationContext as Application).getFeatureSet().featureIsEnabled(FeatureType.BANK_CARD)

      if (isFeatureEnabled) {
        visible()
        setOnClickListener(ProfileClickListener(this@ProfileActivity, 8))
      }
    }

    // Bound to this activity's lifecycle, so the callback intercepts back presses only while the
    // screen is at least started, and it is removed on destroy.
    onBackPressedDispatcher.addCallback(this, BackPressedCallback(ProfileCallbacks(this, 3), 9))

    lifecycleScope.launch(block = ProfileStateCollector(this, null))

    lifecycleScope.launch(block = UiStateCollector(this, null))

    lifecycleScope.launch(block = ErrorMessageCollector(this, null))

    lifecycleScope.launch(block = LoadingCollector(this, null))
  }

  override fun onRestart() {
    super.onRestart()
    // Runs only when coming back from the stopped state, never on the first start, and only if the
    // intent carries this flag set to true.
    if (intent.getBooleanExtra("intent_user_terminated", false)) {
      viewModel.onSessionTerminated()
    }
  }

  override fun onResume() {
    super.onResume()
    val model = viewModel
    // Launched in viewModelScope rather than lifecycleScope, so the refresh survives configuration
    // changes and is cancelled only when the view model is cleared.
    model.viewModelScope.launch(model.dispatchers.io(), block = RefreshProfileJob(model, null))

    // Screen view event
    val screen = ProfileAnalytics.SCREEN
    val analytics = Firebase.analytics
    val builder = ParametersBuilder()
    builder.param("screen_name", screen.screenName)
    builder.param("screen_class", screen.screenClass)
    builder.param("module_name", screen.moduleName)
    analytics.logEvent("screen_view", builder.bundle)
  }

  companion object {
    /**
     * Same value as Activity.RESULT_CANCELED.
     */
    const val DEFAULT_RESULT_CODE = 0
  }
}
