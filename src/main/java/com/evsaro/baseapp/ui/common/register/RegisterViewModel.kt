package com.evsaro.baseapp.ui.common.register

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import kotlinx.coroutines.flow.MutableStateFlow
import unnamed.AuthRepositoryImpl
import unnamed.DispatcherProvider
import unnamed.LoadingState

class RegisterViewModel(
  application: Application,
  val authRepository: AuthRepositoryImpl,
  val sessionStore: DispatcherProvider,
) : AndroidViewModel(application) {

  /**
   * The view model starts in the not-loading state.
   */
  val loadingState = MutableStateFlow(LoadingState(false))

  /**
   * This is the same mutable instance, not a read-only view, so writes through either name affect
   * both.
   */
  val loadingFlow = loadingState

}
