/*
 * Starts in Loading and moves to Success, holding either Complete or ApplicationInfoNotFetched.
 */
package com.evsaro.baseapp.ui.common.splash

import android.content.pm.PackageManager
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import unnamed.BaseViewModel
import unnamed.SplashState
import unnamed.UiState

/** Reads the app's own package information; without it the splash can't go on. */
class SplashViewModel : BaseViewModel() {
    /**
     * A state flow keeps only the latest value, so a collector that subscribes late still sees the
     * final result.
     */
    val state = MutableStateFlow<UiState<SplashState>>(UiState.Loading(true))

    fun start(packageManager: PackageManager, packageName: String) {
        viewModelScope.launch {
            state.value = UiState.Success(
                try {
                    // Only whether the lookup succeeds matters, since the returned info is
                    // discarded. Only the missing-package error is caught here.
                    packageManager.getPackageInfo(packageName, 0)
                    SplashState.Complete
                } catch (e: PackageManager.NameNotFoundException) {
                    SplashState.ApplicationInfoNotFetched(e)
                }
            )
        }
    }
}
