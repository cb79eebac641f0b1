/*
 * Validates and submits a registration on the IO dispatcher, reporting progress through
 * loadingState and results through one-time effects. register checks the fields first; when a
 * check fails, it emits a warning message without calling the repository. Otherwise it sets
 * loading on and off around the repository call and emits an action on success or an error message
 * on failure.
 */
package com.evsaro.baseapp.ui.common.register

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.evsaro.coreapp.R
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import unnamed.AuthRepositoryImpl
import unnamed.DispatcherProvider
import unnamed.LoadingState
import unnamed.RegisterDialogResult
import unnamed.RegisterError
import unnamed.RegisterRequest
import unnamed.RegisterResult
import unnamed.RegisterSuccess
import unnamed.ResultError
import unnamed.ResultSuccess
import unnamed.UiEffect
import unnamed.emitEvent

class RegisterViewModel(
  application: Application,
  val authRepository: AuthRepositoryImpl,
  val dispatchers: DispatcherProvider,
) : AndroidViewModel(application) {

  val loadingState = MutableStateFlow(LoadingState(false))

  val loadingFlow = loadingState

  /** The registration's results for the screen (UiEventCollector kind 19). */
  val effects = MutableSharedFlow<UiEffect<RegisterResult>>()

  /**
   * Empty fields (the phone only in a virtual-card build) and differing passwords are refused
   * before any call; otherwise the user is registered.
   */
  fun register(request: RegisterRequest, rePassword: String, isVirtualCard: Boolean) =
    viewModelScope.launch(dispatchers.io()) {
      val app = getApplication<Application>()
      // Example: with isVirtualCard false a null phone is accepted; with it true the phone joins
      // the four required fields.
      val fields = listOf(request.firstName, request.lastName, request.email, request.password) +
        if (isVirtualCard) listOf(request.phone) else emptyList()
      // Blank fields are checked first, so a form with an empty name and differing passwords
      // reports only the fill-all-fields warning; isNullOrBlank also refuses values made only of
      // spaces.
      val refusal = when {
        fields.any { it.isNullOrBlank() } -> R.string.register_fill_all_fields
        request.password != rePassword -> R.string.register_passwords_differ
        else -> null
      }
      if (refusal != null) {
        effects.emitEvent(UiEffect.Message(RegisterDialogResult(app.getString(R.string.warning), app.getString(refusal))))
        return@launch
      }
      // Loading is turned on only after validation passes, so a refused form never shows loading.
      loadingState.value = LoadingState(true)
      val result = authRepository.registerUser(request)
      loadingState.value = LoadingState(false)
      // A null exception message becomes empty text in RegisterError.
      effects.emitEvent(
        when (result) {
          is ResultSuccess -> UiEffect.Action(RegisterSuccess)
          is ResultError -> UiEffect.Message(RegisterError(result.exception.message.orEmpty()))
        }
      )
    }
}
