/*
 * Manages one card's automatic load order and subscription check. The activity puts the card
 * serial into the view model before adding CardOptionsFragment, so the view model's requests and
 * order filter use that serial. CardOptionsViewModel reports subscription checks on state, order
 * changes as one-shot effects, and the current order on order. handleAction turns effects into
 * dialogs, and dismissing a success dialog calls loadOrder, so order matches the server after a
 * save or delete.
 */
package com.evsaro.baseapp.ui.common.cardoptions

import android.os.Bundle
import androidx.activity.viewModels
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.viewModelScope
import com.evsaro.coreapp.R
import com.evsaro.baseapp.data.models.subscription.CheckCardSubsResult
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.launch
import unnamed.AppPreferences
import unnamed.BaseActivity
import unnamed.BaseViewModel
import unnamed.CardOptionsAction
import unnamed.CardOptionsFragment
import unnamed.CardOptionsState
import unnamed.CardServiceRepository
import unnamed.CardSubscriptionRequest
import unnamed.CreatePaymentOrderRequest
import unnamed.DeletePaymentOrderRequest
import unnamed.RecurringPaymentOrder
import unnamed.Result
import unnamed.ResultError
import unnamed.ResultSuccess
import unnamed.UiEffect
import unnamed.UiEventCollector
import unnamed.UiState
import unnamed.UserRepository

/** The options of one card (EXTRA_CARD_SERIAL), shown by CardOptionsFragment; it handles their outcomes. */
class CardOptionsActivity : BaseActivity() {
    val viewModel: CardOptionsViewModel by viewModels()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Set on every creation, before the fragment exists. A missing extra gives an empty
        // serial.
        viewModel.cardSerial = intent.getStringExtra(EXTRA_CARD_SERIAL).orEmpty()
        if (savedInstanceState == null) {
            supportFragmentManager.beginTransaction().add(android.R.id.content, CardOptionsFragment()).commit()
        }
        lifecycleScope.launch { viewModel.effect.collect(UiEventCollector(this@CardOptionsActivity, 5)) }
    }

    companion object {
        const val EXTRA_CARD_SERIAL = "com.evsaro.baseapp.CardOptionsActivity.card_serial"

        /** A saved or removed automatic load is told and shown; a failure is told. */
        fun handleAction(activity: CardOptionsActivity, action: CardOptionsAction) {
            // Failed shows an error. Every other action shows success, with the saved text only
            // for OrderSaved and the deleted text otherwise. Closing the success dialog reloads
            // the order.
            when (action) {
                is CardOptionsAction.Failed -> activity.showError(activity.getString(R.string.error), action.message)
                else -> activity.showMessage(activity.getString(R.string.success), activity.getString(
                    if (action == CardOptionsAction.OrderSaved) R.string.cards_order_saved else R.string.cards_order_deleted),
                    false) { activity.viewModel.loadOrder() }
            }
        }
    }
}

class CardOptionsViewModel(
    private val repository: CardServiceRepository,
    private val users: UserRepository,
    private val preferences: AppPreferences,
) : BaseViewModel() {
    var cardSerial = ""
    val state = MutableSharedFlow<UiState<CardOptionsState>>(replay = 1)
    /**
     * No replay: an effect emitted while nothing collects is lost, so effects act only once. The
     * buffer lets up to four be emitted without suspending while the collector is busy.
     */
    val effect = MutableSharedFlow<UiEffect<CardOptionsAction>>(extraBufferCapacity = 4)
    /**
     * Replays the latest order. null means this card has no order or the load failed.
     */
    val order = MutableSharedFlow<RecurringPaymentOrder?>(replay = 1)

    /**
     * Read on each call, so a profile change between calls is picked up.
     */
    private val userId get() = preferences.profile()?.userId.toString()

    /** The card's automatic load order, if it has one. */
    fun loadOrder() = viewModelScope.launch {
        val result = runCatching { repository.fetchRecurringPaymentOrder(userId) }.getOrElse { Result.Error(it) }
        // An order for a different card serial and a failed load both emit null, so this card then
        // shows no order.
        order.emit((result as? ResultSuccess)?.data?.takeIf { it.cardSerial == cardSerial })
    }

    /** A valid subscription asks to confirm an automatic load; otherwise a warning, or why it can't be checked. */
    fun checkSubscription() = viewModelScope.launch {
        // Loading is reported on state itself, so collectors see Loading(true), then
        // Loading(false), then the outcome, in that order.
        state.emit(UiState.Loading(true))
        val result = runCatching { repository.checkCardSubscription(CardSubscriptionRequest(cardSerial)) }.getOrElse { Result.Error(it) }
        state.emit(UiState.Loading(false))
        state.emit(UiState.Success(when (result) {
            is ResultSuccess -> if (result.data.subscribed) CardOptionsState.ConfirmSubscription(result.data)
                else CardOptionsState.Warning(result.data)
            is ResultError -> CardOptionsState.SubsNotPossible(result.exception.message)
        }))
    }

    /** Creates the automatic load with the user's first stored payment card. */
    fun createOrder(subscription: CheckCardSubsResult, amount: Double, dayOfMonth: Int) = viewModelScope.launch {
        effect.emit(UiEffect.Loading(true))
        val result = runCatching {
            // Takes the first stored payment card. With no stored cards, or a failed fetch, the id
            // is null and the request is still sent with it.
            val storedCardId = (users.fetchStoredCards() as? ResultSuccess)?.data?.data?.firstOrNull()?.id
            repository.createRecurringPaymentOrder(CreatePaymentOrderRequest(subscription.cardSerial, storedCardId, amount, dayOfMonth))
        }.getOrElse { Result.Error(it) }
        effect.emit(UiEffect.Loading(false))
        // Anything other than ResultError counts as saved.
        effect.emit(if (result is ResultError) UiEffect.Action(CardOptionsAction.Failed(result.exception.message))
            else UiEffect.Message(CardOptionsAction.OrderSaved))
    }

    /**
     * Removes the order by id and reports the outcome the same way createOrder does: loading, then
     * a Failed action or an OrderDeleted message.
     */
    fun deleteOrder(orderId: String?) = viewModelScope.launch {
        effect.emit(UiEffect.Loading(true))
        val result = runCatching { repository.deleteRecurringPaymentOrder(DeletePaymentOrderRequest(orderId)) }.getOrElse { Result.Error(it) }
        effect.emit(UiEffect.Loading(false))
        effect.emit(if (result is ResultError) UiEffect.Action(CardOptionsAction.Failed(result.exception.message))
            else UiEffect.Message(CardOptionsAction.OrderDeleted))
    }
}
