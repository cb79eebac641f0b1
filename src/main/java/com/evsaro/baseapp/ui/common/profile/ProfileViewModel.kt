/*
 * Holds the profile screen's state in four MutableStateFlows and fills profileState from the
 * stored user as soon as the view model is built. When no stored user exists, the UI state becomes
 * the USER_NOT_FOUND event instead and no load job starts. onSessionTerminated marks the session
 * terminated in the repository, then runs a follow-up job on the IO dispatcher.
 */
package com.evsaro.baseapp.ui.common.profile

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import unnamed.AuthRepository
import unnamed.AuthRepositoryImpl
import unnamed.DispatcherProvider
import unnamed.EventState
import unnamed.LoadingState
import unnamed.ProfileEvents
import unnamed.ProfileLoadJob
import unnamed.ProfileRepository
import unnamed.TerminateSessionJob
import unnamed.UserProfile
import unnamed.ViewState
import unnamed.VirtualCardRepository

class ProfileViewModel(
  val profileRepository: ProfileRepository,
  authRepository: AuthRepositoryImpl,
  val virtualCardRepository: VirtualCardRepository,
  val dispatchers: DispatcherProvider,
) : ViewModel() {

  val authRepository: AuthRepository = authRepository

  /**
   * Placeholder profile of zeros, empty strings and false flags, seen by collectors until a stored
   * user replaces it.
   */
  val profileState =
    MutableStateFlow(
      UserProfile(0, 0, "", "", "", "", "", "", "", "", "", "", false, false, false, "", "", false)
    )
  val uiState = MutableStateFlow<ViewState>(LoadingState(true))
  val errorMessage = MutableStateFlow("")
  val isLoading = MutableStateFlow(true)

  init {
    // Get stored user data
    val user = profileRepository.getUser()
    // Loading is turned off before the branch, so both outcomes end with loading off; the
    // missing-user case then overwrites it with the event.
    uiState.update { LoadingState(false) }
    if (user != null) {
      viewModelScope.launch(dispatchers.main(), block = ProfileLoadJob(this, null))
      profileState.value = user
    } else {
      uiState.update { EventState(ProfileEvents.USER_NOT_FOUND) }
    }
  }

  fun onSessionTerminated() {
    // Runs synchronously on the caller's thread, before the job below is launched.
    profileRepository.terminateSession("status_terminated")
    viewModelScope.launch(dispatchers.io(), block = TerminateSessionJob(this, null))
  }
}
