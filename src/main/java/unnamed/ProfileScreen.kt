/*
 * Holds the profile screen's behaviour as small callable objects. Jobs run in the view model's
 * scope, collectors bind its flows to the activity's views, and listeners handle buttons, dialogs
 * and results. Screens opened from the profile go through the activity's result launcher.
 * ResultHandler writes what they verified into both the repository and profileState, so the
 * refresh on the next resume reads the same user. Signing out stores null as the user and reports
 * LOGGED_OUT through uiState.
 */
package unnamed

import android.app.Activity
import android.content.Intent
import android.view.View
import androidx.activity.result.ActivityResult
import androidx.activity.result.ActivityResultCallback
import androidx.lifecycle.viewModelScope
import com.evsaro.baseapp.ui.common.definition.UserDefinitionActivity
import com.evsaro.baseapp.ui.common.password.ChangePasswordActivity
import com.evsaro.baseapp.ui.common.paymentcards.StoredPaymentCardsActivity
import com.evsaro.baseapp.ui.common.profile.ProfileActivity
import com.evsaro.baseapp.ui.common.profile.ProfileViewModel
import com.evsaro.baseapp.ui.common.profile.mailverification.UserMailVerificationActivity
import com.evsaro.baseapp.ui.virtual.phoneverification.PhoneVerificationActivity
import com.evsaro.baseapp.ui.virtual.photo.CaptureUserPhotoActivity
import com.evsaro.coreapp.R
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** On every resume: the stored user again (screens opened from the profile change it), then the server's. */
class RefreshProfileJob(val model: ProfileViewModel, unused: Any?) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // Without a stored user the old state stays and only the server load runs.
        model.profileRepository.getUser()?.let { model.profileState.value = it }
        ProfileLoadJob(model).run()
    }
}

/** Ends the session on this device: the stored user is removed and the screen reports the logout. */
class TerminateSessionJob(val model: ProfileViewModel, unused: Any?) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        model.profileRepository.setProfile(null)
        // Set after the user is removed, so the screen acting on LOGGED_OUT no longer finds a
        // stored user.
        model.uiState.value = EventState(ProfileEvents.LOGGED_OUT)
    }
}

/** Shows the user in profileState. */
class ProfileStateCollector(val activity: ProfileActivity, unused: Any?) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) = activity.viewModel.profileState.collect { user ->
        activity.binding.nameTextView.text = user.descriptiveName.ifEmpty { "${user.firstName} ${user.lastName}" }
        activity.binding.mailTextView.text = user.email
        activity.binding.phoneTextView.text = user.phone
    }
}

/** Loading as a blocking indicator; events go to handleUiState. */
class UiStateCollector(val activity: ProfileActivity, unused: Any?) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) = activity.viewModel.uiState.collect { state ->
        when (state) {
            is LoadingState -> activity.setLoading(state.isLoading)
            is EventState -> activity.handleUiState(state.event)
        }
    }
}

class ErrorMessageCollector(val activity: ProfileActivity, unused: Any?) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) = activity.viewModel.errorMessage.collect { message ->
        if (message.isNotEmpty()) activity.showErrorDialog(activity.getString(R.string.error), message)
    }
}

/** isLoading shows the progress bar over the profile. */
class LoadingCollector(val activity: ProfileActivity, unused: Any?) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) = activity.viewModel.isLoading.collect { loading ->
        if (loading) activity.binding.loadingProgressBar.visible() else activity.binding.loadingProgressBar.gone()
    }
}

/**
 * The profile's buttons: 1 back, 2 photo, 3 mail, 4 account detail, 5 phone, 6 password,
 * 7 sign out, 8 stored cards. The screens open through the result launcher, whose handler takes
 * what they report.
 */
class ProfileClickListener(val activity: ProfileActivity, val kind: Int) : View.OnClickListener {
    override fun onClick(v: View?) {
        val screen = when (kind) {
            1 -> return activity.finish()
            2 -> CaptureUserPhotoActivity::class.java
            3 -> {
                // The mail screen needs the current address and whether it is verified, so it gets
                // its own intent.
                val user = activity.viewModel.profileState.value
                return activity.resultLauncher.launch(
                    UserMailVerificationActivity.newIntent(activity, user.email, user.isEmailVerified)
                )
            }
            4 -> UserDefinitionActivity::class.java
            5 -> PhoneVerificationActivity::class.java
            6 -> ChangePasswordActivity::class.java
            7 -> {
                val model = activity.viewModel
                // The sign-out job runs on the io dispatcher and is cancelled with the view
                // model's scope.
                model.viewModelScope.launch(model.dispatchers.io(), block = TerminateSessionJob(model, null))
                return
            }
            else -> StoredPaymentCardsActivity::class.java
        }
        // Every branch that reaches here opens a plain screen; kind 8 and any unlisted kind open
        // the stored cards.
        activity.resultLauncher.launch(Intent(activity, screen))
    }
}

/** 1: the user-not-found dialog closed; 3: back pressed, the caller gets the ordinary result. */
class ProfileCallbacks(val activity: ProfileActivity, val kind: Int) : () -> Unit {
    override fun invoke() {
        // Any kind but 3 finishes without setting a result.
        if (kind == 3) activity.setResult(ProfileActivity.DEFAULT_RESULT_CODE)
        activity.finish()
    }
}

/** Stores what a screen opened from the profile verified: the phone number or the mail address. */
class ResultHandler(val activity: ProfileActivity, kind: Int) : ActivityResultCallback<ActivityResult> {
    override fun onActivityResult(result: ActivityResult) {
        val data = result.data
        val model = activity.viewModel
        val user = model.profileRepository.getUser()
        // A cancelled result, missing data or no stored user changes nothing.
        if (result.resultCode != Activity.RESULT_OK || data == null || user == null) return
        val updated = when {
            // The phone flag is checked first, so a result carrying both a verified phone and a
            // mail stores only the phone.
            data.getBooleanExtra("result_intent_is_phone_validated", false) ->
                user.copy(phone = data.getStringExtra("result_intent_phone").orEmpty(), isSmsVerified = true)
            data.hasExtra(UserMailVerificationActivity.RESULT_EXTRA_USER_MAIL) ->
                user.copy(email = data.getStringExtra(UserMailVerificationActivity.RESULT_EXTRA_USER_MAIL).orEmpty(),
                    isEmailVerified = true)
            else -> return
        }
        // Saving to both keeps the repository and the shown user equal for the next resume's
        // refresh.
        model.profileRepository.setProfile(updated)
        model.profileState.value = updated
    }
}
