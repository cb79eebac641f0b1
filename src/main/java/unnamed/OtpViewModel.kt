/*
 * Runs the phone code check. sendCode asks the repository to send a code to the stored phone and
 * keeps the returned token. tick pushes countdown states, and verify sends that token with the
 * typed code. Every result goes out through the one state flow, so sendCode must succeed before
 * verify has a token to send.
 */
package unnamed

import android.app.Application
import androidx.lifecycle.viewModelScope
import com.evsaro.coreapp.R
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** Sends a code by SMS to the stored user's phone and checks the code typed in OtpFragment. */
class OtpViewModel(
    private val app: Application,
    private val repository: UserRepository,
    private val dispatchers: DispatcherProvider,
) : BaseViewModel() {

    /**
     * New collectors get only the last emitted state.
     */
    val state = MutableSharedFlow<UiState<OtpState>>(replay = 1)

    /**
     * Set by a successful sendCode; verify sends it as it is, so it is null if no code has been
     * sent yet.
     */
    private var token: String? = null

    fun sendCode() = runLoading(state, dispatchers.io()) {
        // With no stored preferences or no phone, an empty number is sent.
        when (val result = repository.changePhoneNumber(repository.getUserPreferences()?.phone.orEmpty())) {
            is ResultSuccess -> {
                token = result.data.token
                OtpState.Timer
            }
            is ResultError -> OtpState.Error(result.exception.message)
        }
    }

    /** At 0 the code has expired: the input is disabled and a warning shown. */
    fun tick(seconds: Int) = viewModelScope.launch {
        state.emitEvent(UiState.Success(OtpState.Remaining(seconds)))
        if (seconds == 0) {
            state.emitEvent(UiState.Success(OtpState.Disabled))
            state.emitEvent(UiState.Success(OtpState.Warning(app.getString(R.string.account_code_expired))))
        }
    }

    /** True when the server confirmed the code; a refused code is to be typed again. */
    suspend fun verify(code: String): Boolean {
        state.emitEvent(UiState.Loading(true))
        val result = withContext(dispatchers.io()) {
            // Non-numeric or over-long input becomes 0, and leading zeros drop: "0123" is sent as
            // 123.
            repository.verifyPhone(PhoneVerificationRequest(token, code.toIntOrNull() ?: 0))
        }
        state.emitEvent(UiState.Loading(false))
        if (result is ResultError) state.emitEvent(UiState.Success(OtpState.InvalidCode))
        return result is ResultSuccess
    }
}
