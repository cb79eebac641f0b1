/*
 * Runs a two-step phone change: sendCode asks the repository to text a code and keeps the returned
 * token, then verify sends that token with the typed code, both through runLoading.
 */
package com.evsaro.baseapp.ui.virtual.phoneverification

import kotlinx.coroutines.flow.MutableSharedFlow
import unnamed.BaseViewModel
import unnamed.DispatcherProvider
import unnamed.PhoneState
import unnamed.PhoneVerificationRequest
import unnamed.ResultError
import unnamed.ResultSuccess
import unnamed.UiState
import unnamed.UserRepository
import unnamed.runLoading

class PhoneVerificationViewModel(
    private val repository: UserRepository,
    private val dispatchers: DispatcherProvider,
) : BaseViewModel() {

    val state = MutableSharedFlow<UiState<PhoneState>>(replay = 1)

    /**
     * This stays null until a sendCode succeeds, so a verify made first sends a null token.
     */
    private var token: String? = null

    /** A number that is not 10 to 13 digits is refused before anything is sent. */
    fun sendCode(phone: String) = runLoading(state, dispatchers.io()) {
        // matches needs the whole text to fit: 0123456789 and +0123456789012 pass, while 12345 or
        // a number with spaces is refused.
        if (!phone.matches(Regex("\\+?\\d{10,13}"))) return@runLoading PhoneState.ValidationError
        when (val result = repository.changePhoneNumber(phone)) {
            is ResultSuccess -> {
                token = result.data.token
                // With null, a successful send emits only Loading(true) and Loading(false).
                null
            }
            is ResultError -> PhoneState.SmsError
        }
    }

    fun verify(code: String) = runLoading(state, dispatchers.io()) {
        // Text that is not an Int is sent as 0.
        when (val result = repository.verifyPhone(PhoneVerificationRequest(token, code.toIntOrNull() ?: 0))) {
            is ResultSuccess -> PhoneState.Verified(result.data.data?.phone, result.data.data?.token)
            is ResultError -> PhoneState.Warning(result.exception.message)
        }
    }
}
