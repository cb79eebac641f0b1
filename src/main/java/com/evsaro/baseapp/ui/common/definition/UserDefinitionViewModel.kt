/*
 * Checks and saves the user definition inside runLoading, which reports on state. storedProfile
 * gives the repository's kept profile, used to fill the form.
 */
package com.evsaro.baseapp.ui.common.definition

import android.app.Application
import com.evsaro.coreapp.R
import kotlinx.coroutines.flow.MutableSharedFlow
import unnamed.BaseViewModel
import unnamed.DefinitionState
import unnamed.DispatcherProvider
import unnamed.ResultError
import unnamed.UiState
import unnamed.UserDefinition
import unnamed.UserRepository
import unnamed.runLoading

class UserDefinitionViewModel(
    private val app: Application,
    private val repository: UserRepository,
    private val dispatchers: DispatcherProvider,
) : BaseViewModel() {

    val state = MutableSharedFlow<UiState<DefinitionState>>(replay = 1)

    fun storedProfile() = repository.getUserPreferences()

    /** A blank short name is refused here; the server's refusal is an error that closes the screen. */
    fun save(definition: UserDefinition) = runLoading(state, dispatchers.io()) {
        // Checked before any request, so a blank or whitespace-only short name never reaches the
        // repository. The descriptive name may be empty.
        if (definition.shortName.isBlank()) {
            return@runLoading DefinitionState.Failure(app.getString(R.string.an_error_occourred_from_validation))
        }
        // Anything other than ResultError counts as saved, and its texts tell the user a code was
        // sent.
        when (val result = repository.setUserDefinition(definition)) {
            is ResultError -> DefinitionState.Error(result.exception.message)
            else -> DefinitionState.Saved(app.getString(R.string.success), app.getString(R.string.account_code_sent))
        }
    }
}
