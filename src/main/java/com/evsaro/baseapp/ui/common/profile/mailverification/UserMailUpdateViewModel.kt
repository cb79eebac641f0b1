/*
 * Holds the mail update screen's state in a MutableStateFlow that starts from a default
 * MailUpdateState and is exposed read-only as mailUpdateFlow, next to the auth repository typed as
 * its interface.
 */
package com.evsaro.baseapp.ui.common.profile.mailverification

import androidx.lifecycle.ViewModel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow
import unnamed.AuthRepository
import unnamed.AuthRepositoryImpl
import unnamed.DispatcherProvider
import unnamed.MailUpdateState

class UserMailUpdateViewModel(
    mailRepository: AuthRepositoryImpl,
    val dispatchers: DispatcherProvider
) : ViewModel() {

    val mailRepository: AuthRepository = mailRepository

    val mailUpdateState = MutableStateFlow(MailUpdateState())
    val mailUpdateFlow = mailUpdateState.asStateFlow()
}
