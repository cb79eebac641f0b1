/*
 * Holds the sealed state types that the account view models emit, and the runLoading helper that
 * wraps a repository call in loading states. It also holds small callbacks that each keep the
 * screen they act on and a kind number. Invoking a callback finishes that screen, sets a result,
 * refocuses a field or reloads a list.
 */
package unnamed

import android.app.Activity
import androidx.fragment.app.Fragment
import androidx.lifecycle.viewModelScope
import com.evsaro.baseapp.ui.common.definition.UserDefinitionActivity
import com.evsaro.baseapp.ui.common.forgotpassword.ForgotPasswordActivity
import com.evsaro.baseapp.ui.common.paymentcards.StoredPaymentCardsActivity
import com.evsaro.baseapp.ui.virtual.phoneverification.PhoneVerificationActivity
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.launch

/** The states of the account screens, as UiEventCollector renders them. */
sealed class DefinitionState {
    /**
     * Object cases are single shared instances matched by identity; class cases carry the text or
     * data to show and are matched with is.
     */
    object Idle : DefinitionState()
    class Saved(val title: String, val message: String) : DefinitionState()
    class Error(val message: String?) : DefinitionState()
    class Failure(val message: String?) : DefinitionState()
}

sealed class OtpState {
    object Timer : OtpState()
    object InvalidCode : OtpState()
    object Disabled : OtpState()
    class Remaining(val seconds: Int) : OtpState()
    class Error(val message: String?) : OtpState()
    class Warning(val message: String?) : OtpState()
}

sealed class ForgotPasswordState {
    object Idle : ForgotPasswordState()
    object Sent : ForgotPasswordState()
    object SentWithSpam : ForgotPasswordState()
    object Success : ForgotPasswordState()
    class Failure(val message: String?) : ForgotPasswordState()
}

sealed class ChangePasswordMessages {
    object PasswordChanged : ChangePasswordMessages()
    class ChangePasswordFailed(val message: String?) : ChangePasswordMessages()
}

sealed class PhoneState {
    object ValidationError : PhoneState()
    object SmsError : PhoneState()
    class Warning(val message: String?) : PhoneState()
    /**
     * Built from verifyPhone's result, where phone and token can each be null when the response
     * has no data.
     */
    class Verified(val phone: String?, val transactionId: String?) : PhoneState()
}

sealed class PhotoState {
    object Wrong : PhotoState()
    object Uploaded : PhotoState()
}

sealed class StoredCardsState {
    object Loading : StoredCardsState()
    object Dismissed : StoredCardsState()
    object Deleted : StoredCardsState()
    object NoCards : StoredCardsState()
    class Loaded(val items: List<StoredCard>) : StoredCardsState()
    class Error(val message: String?) : StoredCardsState()
}

/** Runs block on io between Loading(true) and Loading(false), then emits the state it returns. */
fun <T : Any> BaseViewModel.runLoading(state: MutableSharedFlow<UiState<T>>, io: CoroutineDispatcher, block: suspend () -> T?) =
    viewModelScope.launch(io) {
        state.emitEvent(UiState.Loading(true))
        val result = block()
        state.emitEvent(UiState.Loading(false))
        // A null result stops at Loading(false): a successful sendCode emits Loading(true), then
        // Loading(false), and nothing else. Since those flows replay one value, a late collector
        // sees only Loading(false).
        if (result != null) state.emitEvent(UiState.Success(result))
    }

/** The code was confirmed: the definition is done. */
class DefinitionListener(private val activity: UserDefinitionActivity) : () -> Unit {
    override fun invoke() {
        // The result is set before finish so the caller receives RESULT_OK.
        activity.setResult(Activity.RESULT_OK)
        activity.finish()
    }
}

/** 1: the save failed; the screen closes. */
class DefinitionDismiss(private val activity: UserDefinitionActivity, private val kind: Int) : () -> Unit {
    override fun invoke() = activity.finish()
}

/** The activity that holds the fragment. */
class BaseActivityProvider(private val fragment: Fragment, private val kind: Int) : () -> Any {
    /**
     * requireActivity runs at each invoke, so it returns the activity holding the fragment at that
     * moment, and throws IllegalStateException if the fragment is detached.
     */
    override fun invoke(): Any = fragment.requireActivity()
}

/** 7: the code check failed; 8: the code expired. Either way the screen that asked for it closes. */
class OtpListener(private val activityProvider: () -> Any, private val kind: Int) : () -> Unit {
    /**
     * The provider's value must be an Activity; anything else throws ClassCastException at the
     * cast.
     */
    override fun invoke() = (activityProvider() as Activity).finish()
}

/** 1: the reset mail was sent; 2: the password was reset. Both go back to the login. */
class ForgotPasswordDismiss(private val activity: ForgotPasswordActivity, private val kind: Int) : () -> Unit {
    override fun invoke() = activity.finish()
}

/** 1: the password was changed; the screen closes. */
class PasswordListener(private val activity: Activity, private val kind: Int) : () -> Unit {
    override fun invoke() = activity.finish()
}

/** 1: the number was invalid, it is to be typed again; 2: no SMS could be sent, the screen closes. */
class PhoneVerificationListener(private val activity: PhoneVerificationActivity, private val kind: Int) : () -> Unit {
    override fun invoke() {
        // kind 1 keeps the screen open for a corrected number; every other kind, not only 2,
        // finishes it.
        if (kind == 1) activity.binding.phoneInput.requestFocus() else activity.finish()
    }
}

/** 1: the photo was uploaded; the screen closes with RESULT_OK. */
class PhotoUploadedListener(private val activity: Activity, private val kind: Int) : () -> Unit {
    override fun invoke() {
        activity.setResult(Activity.RESULT_OK)
        activity.finish()
    }
}

/** 1: a card was deleted, the list reloads; 2: an error; 3: no cards. The last two close the screen. */
class StoredCardsListener(private val activity: StoredPaymentCardsActivity, private val kind: Int) : () -> Unit {
    override fun invoke() {
        // kind 1 reloads through the activity's view model in place, without recreating the
        // screen.
        if (kind == 1) activity.viewModel.load() else activity.finish()
    }
}
