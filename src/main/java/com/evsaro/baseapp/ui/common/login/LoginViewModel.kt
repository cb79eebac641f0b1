/*
 * Turns a user name and password into a login request and, on success, saves the returned user
 * through the profile repository. The whole call runs on the IO dispatcher, so the activity can
 * call it from the main thread and suspend until it ends.
 */
package com.evsaro.baseapp.ui.common.login

import kotlinx.coroutines.withContext
import unnamed.BaseViewModel
import unnamed.DispatcherProvider
import unnamed.LoginRequest
import unnamed.ProfileData
import unnamed.ProfileRepository
import unnamed.ResultError
import unnamed.ResultSuccess
import unnamed.UserRepository

class LoginViewModel(
    private val repository: UserRepository,
    private val profileRepository: ProfileRepository,
    private val dispatchers: DispatcherProvider,
) : BaseViewModel() {

    /** Signs in and stores the session as the stored user; the server's refusal, or null once signed in. */
    suspend fun signIn(username: String, password: String): String? = withContext(dispatchers.io()) {
        when (val result = repository.loginUser(LoginRequest(username, password))) {
            is ResultSuccess -> with(result.data) {
                // Missing fields fall back to defaults: an absent or non-numeric user id becomes
                // 0, and missing text becomes empty. For example "42" gives 42 and "abc" gives 0.
                profileRepository.setProfile(ProfileData(userId = userId?.toIntOrNull() ?: 0, token = token.orEmpty(),
                    firstName = firstName.orEmpty(), lastName = lastName.orEmpty(), email = email.orEmpty(), phone = phone.orEmpty()))
                null
            }
            is ResultError -> result.exception.message.orEmpty()
        }
    }
}
