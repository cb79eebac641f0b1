/*
 * Runs a two-step password reset. request gets a token from the server, and reset sends that token
 * with the SMS code. token lives only in this view model, so reset must follow a successful
 * request on the same instance, or it sends a null token.
 */
package com.evsaro.baseapp.ui.common.forgotpassword

import kotlinx.coroutines.flow.MutableSharedFlow
import unnamed.BaseViewModel
import unnamed.ChangePasswordRequest
import unnamed.DispatcherProvider
import unnamed.ForgetPasswordByPhoneRequest
import unnamed.ForgotPasswordState
import unnamed.ResetPasswordRequest
import unnamed.ResultError
import unnamed.ResultSuccess
import unnamed.UiState
import unnamed.UserRepository
import unnamed.runLoading

class ForgotPasswordViewModel(
    private val repository: UserRepository,
    private val dispatchers: DispatcherProvider,
) : BaseViewModel() {

    val state = MutableSharedFlow<UiState<ForgotPasswordState>>(replay = 1)

    private var token: String? = null

    /** A code sent by SMS is entered next; one sent by e-mail ends the screen. */
    fun request(username: String) = runLoading(state, dispatchers.io()) {
        when (val result = repository.requestPasswordReset(ResetPasswordRequest(username))) {
            is ResultSuccess -> {
                token = result.data.token
                // Only the exact string EMAIL gives SentWithSpam; any other channel, null
                // included, gives Sent.
                if (result.data.channel == "EMAIL") ForgotPasswordState.SentWithSpam else ForgotPasswordState.Sent
            }
            is ResultError -> ForgotPasswordState.Failure(result.exception.message)
        }
    }

    /** Approves the SMS code, then sets the new password with it. */
    fun reset(code: String, newPassword: String) = runLoading(state, dispatchers.io()) {
        // A non-numeric code such as "12a4" becomes 0 and is still sent.
        val approval = ForgetPasswordByPhoneRequest(token, code.toIntOrNull() ?: 0)
        // takeIf keeps an approval error and skips the change. Any other approval result is
        // dropped, and changeUserPasswordBySms runs, so the reported outcome is the failed
        // approval or the change's own result.
        val result = repository.forgetPasswordByPhone(approval).takeIf { it is ResultError }
            ?: repository.changeUserPasswordBySms(ChangePasswordRequest(token, approval.code, newPassword))
        if (result is ResultError) ForgotPasswordState.Failure(result.exception.message) else ForgotPasswordState.Success
    }
}
