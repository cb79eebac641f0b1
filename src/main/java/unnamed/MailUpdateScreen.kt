/*
 * Drives the mail verification screen in two phases kept in MailUpdateState. First the input is a
 * mail address; once pendingMail is set, the same input takes the code that approves it.
 * ActionClickListener validates the input and launches MailUpdateJob on the IO dispatcher, and the
 * job writes loading, reply or error into the view model's state. MailUpdateStateCollector turns
 * each emitted state into dialogs and input changes, and MailVerificationActions returns the
 * approved mail to the caller.
 */
package unnamed

import android.app.Activity
import android.content.Intent
import android.text.Editable
import android.text.InputType
import android.text.TextWatcher
import android.util.Patterns
import android.view.View
import androidx.lifecycle.viewModelScope
import com.evsaro.baseapp.ui.common.profile.mailverification.UserMailUpdateViewModel
import com.evsaro.baseapp.ui.common.profile.mailverification.UserMailVerificationActivity
import com.evsaro.coreapp.R
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * The mail screen's state: pendingMail is the address a code was sent to (the input then takes
 * the code), message the server's reply, error a failure, approved once the code was accepted.
 */
data class MailUpdateState(
    val isLoading: Boolean = false,
    val pendingMail: String? = null,
    val message: String? = null,
    val error: String? = null,
    val approved: Boolean = false,
)

/** Sends the mail address for verification, or, once a code was sent, the code to approve it. */
class MailUpdateJob(val model: UserMailUpdateViewModel, val input: String) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        val state = model.mailUpdateState
        val pending = state.value.pendingMail
        // Clearing message and error first means the loading state shows no earlier reply or error
        // again.
        state.value = state.value.copy(isLoading = true, message = null, error = null)
        val result: Result<BaseModel> =
            if (pending == null) model.mailRepository.updateEmailVerification(input)
            else model.mailRepository.approveEmailVerification(input.toInt(), pending)
        state.value = when (result) {
            is ResultSuccess -> state.value.copy(
                isLoading = false, pendingMail = pending ?: input, approved = pending != null,
                message = result.data.message.orEmpty(),
            )
            is ResultError -> state.value.copy(isLoading = false, error = result.exception.message.orEmpty())
        }
    }
}

class MailUpdateStateCollector(val activity: UserMailVerificationActivity, unused: Any?) :
    suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) = activity.viewModel.mailUpdateFlow.collect { state ->
        activity.setLoading(state.isLoading)
        when {
            state.error != null -> activity.showErrorDialog(activity.getString(R.string.error), state.error)
            state.approved ->
                activity.showMessageDialog(activity.getString(R.string.success), state.message, true,
                    MailVerificationActions(activity, 1))
            // A reply without approval means a code was sent, so the field is switched to digits,
            // given the code hint and cleared.
            state.message != null -> {
                activity.showMessageDialog(activity.getString(R.string.success), state.message, false) {}
                activity.binding.mailInput.inputType = InputType.TYPE_CLASS_NUMBER
                activity.binding.mailInput.setHint(R.string.mail_code_hint)
                activity.binding.mailInput.setText("")
            }
        }
    }
}

/** 1: the mail was verified, the caller gets it; 2: the toolbar's back arrow. */
class MailVerificationActions(val activity: UserMailVerificationActivity, val kind: Int) : () -> Unit {
    override fun invoke() {
        // Only approval sets a result; kind 2 just finishes, so the caller gets the default
        // canceled result.
        if (kind == 1) {
            val mail = activity.viewModel.mailUpdateState.value.pendingMail
            activity.setResult(Activity.RESULT_OK,
                Intent().putExtra(UserMailVerificationActivity.RESULT_EXTRA_USER_MAIL, mail))
        }
        activity.finish()
    }
}

/** The input's error text while it holds no valid mail (or, once a code was sent, no 6-digit code); null when valid. */
fun UserMailVerificationActivity.mailInputError(text: String): String? =
    if (viewModel.mailUpdateState.value.pendingMail == null) {
        if (Patterns.EMAIL_ADDRESS.matcher(text).matches()) null else getString(R.string.mail_invalid)
    } else {
        // For example, "123456" passes, while "12345" or "12a456" gets the code error.
        if (text.length == 6 && text.all(Char::isDigit)) null else getString(R.string.mail_code_invalid)
    }

/** 0: shows the input's error as it is typed; 1: keeps the typed text in userMail. */
class MailInputWatcher(val activity: UserMailVerificationActivity, val kind: Int) : TextWatcher {
    override fun afterTextChanged(s: Editable?) {
        val text = s.toString().trim()
        // Kind 1 stores the trimmed text that ActionClickListener later checks; kind 0 shows no
        // error while the field is empty.
        if (kind == 1) activity.userMail = text
        else activity.binding.mailInput.error = if (text.isEmpty()) null else activity.mailInputError(text)
    }

    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
}

/** The mail screen's action button: an invalid input is refused, a valid one is sent. */
class ActionClickListener(val activity: UserMailVerificationActivity, kind: Int) : View.OnClickListener {
    override fun onClick(v: View?) {
        // The check runs again on click because an empty field shows no error while it is typed.
        val error = activity.mailInputError(activity.userMail)
        if (error != null) {
            activity.binding.mailInput.error = error
            return
        }
        val model = activity.viewModel
        // The job runs in the view model's scope, and its outcome reaches the screen only through
        // the state flow.
        model.viewModelScope.launch(model.dispatchers.io(), block = MailUpdateJob(model, activity.userMail))
    }
}
