/*
 * Sends a password update to the user repository and reports the outcome as a sequence of effects
 * on one flow.
 */
package com.evsaro.baseapp.ui.common.password

import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.launch
import unnamed.BaseViewModel
import unnamed.ChangePasswordMessages
import unnamed.DispatcherProvider
import unnamed.PasswordUpdateRequest
import unnamed.ResultError
import unnamed.UiEffect
import unnamed.UserRepository
import unnamed.emitEvent

class ChangePasswordViewModel(
    private val repository: UserRepository,
    private val dispatchers: DispatcherProvider,
) : BaseViewModel() {

    /**
     * With replay = 1 the flow holds its last value for a collector that subscribes later, such as
     * after recreation.
     */
    val effects = MutableSharedFlow<UiEffect<ChangePasswordMessages>>(replay = 1)

    /**
     * Runs on the IO dispatcher; each call emits Loading(true), then Loading(false), then exactly
     * one outcome, in that order.
     */
    fun change(oldPassword: String, newPassword: String) = viewModelScope.launch(dispatchers.io()) {
        effects.emitEvent(UiEffect.Loading(true))
        val result = repository.updatePassword(PasswordUpdateRequest(oldPassword, newPassword))
        effects.emitEvent(UiEffect.Loading(false))
        // Any result that is not an error counts as changed; a failure carries the exception
        // message, which may be null.
        effects.emitEvent(
            if (result is ResultError) UiEffect.Action(ChangePasswordMessages.ChangePasswordFailed(result.exception.message))
            else UiEffect.Message(ChangePasswordMessages.PasswordChanged)
        )
    }
}
