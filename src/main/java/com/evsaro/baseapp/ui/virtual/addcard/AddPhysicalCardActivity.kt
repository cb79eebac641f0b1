/*
 * Adds a physical card to the signed-in user's account. The activity prefills the card number from
 * its intent, shows or hides the NFC hint, and on Add sends the trimmed number to
 * AddPhysicalCardViewModel, whose states UiEventCollector renders. The view model emits Loading
 * around the request and folds the server's card status into fewer outcomes. showStatus then
 * either warns and keeps the screen open, or confirms and closes with RESULT_OK.
 */
package com.evsaro.baseapp.ui.virtual.addcard

import android.app.Activity
import android.os.Bundle
import android.view.View
import androidx.activity.viewModels
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.viewModelScope
import com.evsaro.coreapp.R
import com.evsaro.coreapp.databinding.ActivityAddPhysicalCardBinding
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.launch
import unnamed.AddCardState
import unnamed.AppPreferences
import unnamed.BaseActivity
import unnamed.BaseViewModel
import unnamed.CardServiceRepository
import unnamed.CardStatus
import unnamed.Result
import unnamed.ResultError
import unnamed.ResultSuccess
import unnamed.UiEventCollector
import unnamed.UiState

/** Adds a physical card to the user's account by its number (or the mifare id a caller read). */
class AddPhysicalCardActivity : BaseActivity() {
    lateinit var binding: ActivityAddPhysicalCardBinding
    val viewModel: AddPhysicalCardViewModel by viewModels()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityAddPhysicalCardBinding.inflate(layoutInflater)
        setContentView(binding.root)
        // A missing extra passes null, which leaves the field empty for typing.
        binding.cardNumberInput.setText(intent.getStringExtra(EXTRA_MIFARE_ID))
        // The hint is shown unless the caller passes false.
        binding.nfcInfoText.visibility = if (intent.getBooleanExtra(EXTRA_NFC_INFO, true)) View.VISIBLE else View.GONE
        binding.addButton.setOnClickListener { viewModel.add(binding.cardNumberInput.text.toString().trim()) }
        lifecycleScope.launch { viewModel.state.collect(UiEventCollector(this@AddPhysicalCardActivity, 24)) }
    }

    /** isAdd: the card is not on the account yet, the user may try again; else it is, and the screen closes. */
    fun showStatus(message: String, isAdd: Boolean) {
        if (isAdd) {
            showWarningDialog(getString(R.string.warning), message, "", {}, {})
        } else {
            showMessage(getString(R.string.success), message, true) {
                // RESULT_OK tells a caller that started this screen for a result that the card is
                // now on the account.
                setResult(Activity.RESULT_OK)
                finish()
            }
        }
    }

    companion object {
        const val EXTRA_MIFARE_ID = "com.evsaro.baseapp.AddPhysicalCardActivity.intent_mifare_id"
        const val EXTRA_NFC_INFO = "com.evsaro.baseapp.AddPhysicalCardActivity.intent_is_nfc_info_enabled"
    }
}

class AddPhysicalCardViewModel(private val repository: CardServiceRepository, private val preferences: AppPreferences) : BaseViewModel() {
    val state = MutableSharedFlow<UiState<AddCardState>>(replay = 1)

    fun add(cardSerial: String) = viewModelScope.launch {
        state.emit(UiState.Loading(true))
        val userId = preferences.profile()?.userId.toString()
        // Exceptions become an error result, so Loading(false) and a final state always follow
        // Loading(true).
        val result = runCatching { repository.addNewCard(cardSerial, userId, false) }.getOrElse { Result.Error(it) }
        state.emit(UiState.Loading(false))
        state.emit(UiState.Success(when (result) {
            // A card the server took off, stopped or reported otherwise was not added.
            is ResultSuccess -> AddCardState.Status(when (result.data) {
                // Example: REMOVED arrives as NOT_ADDED, while any other status passes through
                // unchanged with the result's message alongside.
                CardStatus.REMOVED, CardStatus.INTERRUPTED, CardStatus.OTHER -> CardStatus.NOT_ADDED
                else -> result.data
            }, result.message)
            is ResultError -> AddCardState.Error(result.exception.message)
        }))
    }
}
