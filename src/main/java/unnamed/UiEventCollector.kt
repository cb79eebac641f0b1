/*
 * Connects flow values to the screens that show them. Each instance holds a screen object
 * (`target`) and an integer `kind`, and `emit` uses the kind to pick one handling branch. Kind 0
 * unwraps result wrappers and passes the success value on to another collector. The other kinds
 * either go through `handleState` for `UiState` values, through `handleEffect` for `UiEffect`
 * values, or through a private `emit` overload chosen by the value's cast type. Every handler
 * casts `target` to the one screen class it expects and drives that screen's views, dialogs and
 * navigation. So the kind chosen at construction must match both the flow's value type and the
 * target's class, or the casts throw.
 */
package unnamed

import android.animation.ObjectAnimator
import android.app.Activity
import android.content.Intent
import android.content.res.ColorStateList
import android.os.Bundle
import android.util.Log
import android.view.View
import androidx.core.app.ActivityOptionsCompat
import androidx.core.content.ContextCompat
import androidx.core.view.isVisible
import androidx.fragment.app.FragmentTransaction
import androidx.recyclerview.widget.LinearLayoutManager
import com.evsaro.baseapp.Application
import com.evsaro.baseapp.data.models.cards.list.UserCardTransactionModel
import com.evsaro.baseapp.data.models.greenpay.OperatorsResult
import com.evsaro.baseapp.data.models.tripplanner.Itinerary
import com.evsaro.baseapp.ui.common.balanceselect.CardLoadBalanceSelectActivity
import com.evsaro.baseapp.ui.common.cardapplication.CardApplicationActivity
import com.evsaro.baseapp.ui.common.cardoptions.CardOptionsActivity
import com.evsaro.baseapp.ui.common.definition.UserDefinitionActivity
import com.evsaro.baseapp.ui.common.feedback.past.PastFeedbackFormsActivity
import com.evsaro.baseapp.ui.common.forgotpassword.ForgotPasswordActivity
import com.evsaro.baseapp.ui.common.neartopup.NearTopupActivity
import com.evsaro.baseapp.ui.common.password.ChangePasswordActivity
import com.evsaro.baseapp.ui.common.pastreport.PastReportsActivity
import com.evsaro.baseapp.ui.common.payment.greenpay.GreenPayActivity
import com.evsaro.baseapp.ui.common.paymentcards.StoredPaymentCardsActivity
import com.evsaro.baseapp.ui.common.planner.selectpoint.SelectPointOnMapActivity
import com.evsaro.baseapp.ui.common.register.RegisterActivity
import com.evsaro.baseapp.ui.common.splash.SplashActivity
import com.evsaro.baseapp.ui.common.transactioncard.TransactionCardFragment
import com.evsaro.baseapp.ui.dialog.CustomDialog.Builder.CustomDialogParams
import com.evsaro.baseapp.ui.virtual.addcard.AddPhysicalCardActivity
import com.evsaro.baseapp.ui.virtual.balancenotifier.BalanceNotifierActivity
import com.evsaro.baseapp.ui.virtual.cardlist.CardListActivity
import com.evsaro.baseapp.ui.virtual.main.MainActivity
import com.evsaro.baseapp.ui.virtual.phoneverification.PhoneVerificationActivity
import com.evsaro.baseapp.ui.virtual.photo.CaptureUserPhotoActivity
import com.evsaro.coreapp.R
import com.evsaro.logger.Logger
import com.google.zxing.WriterException
import kotlinx.coroutines.flow.FlowCollector

/**
 * `target` is the receiving screen: an activity, a fragment or, for kind 0, a downstream
 * `FlowCollector`. `kind` is read again inside `handleState` and `handleEffect`, so the same
 * number picks both the outer branch and the specific handler. One instance serves exactly one
 * kind for its whole life.
 */
class UiEventCollector(val target: Any, val kind: Int) : FlowCollector<Any?> {

    /**
     * Dispatch runs purely on `kind`, never on the runtime type of `value`. Each branch casts
     * `value` to the type that kind expects, so a mismatched value fails with a cast exception
     * before any screen code runs.
     */
    override suspend fun emit(value: Any?) {
        when (kind) {
            0 -> {
                // The two failure wrappers are checked before the success check, so a failure is
                // rethrown to the collecting coroutine and never reaches the downstream collector.
                if (value is ClosedFailure) {
                    throw value.exception
                }
                if (value is FailureResult) {
                    throw value.exception
                }
                // Anything that is not a success wrapper ends here. The uninitialized marker
                // raises `IllegalStateException`, and any other unexpected value raises
                // `NoWhenBranchMatchedException`. Only a `SuccessResult` gets past this block, and
                // its inner value is forwarded to `target` as a `FlowCollector`.
                if (value !is SuccessResult<*>) {
                    if (value is UninitializedMarker) {
                        throw IllegalStateException(
                            "This is a bug in DataStore. Please file a bug at: https://issuetracker.google.com/issues/new?component=907884&template=1466542"
                        )
                    }
                    throw NoWhenBranchMatchedException()
                }
                (target as FlowCollector<Any?>).emit(value.value)
            }
            1 -> handleEffect(value as UiEffect<*>)
            2 -> handleState(value as UiState<*>)
            3 -> handleState(value as UiState<*>)
            4 -> handleState(value as UiState<*>)
            5 -> handleEffect(value as UiEffect<*>)
            6 -> handleState(value as UiState<*>)
            // The cast gives the argument a static type, so Kotlin resolves the call to the more
            // specific private `emit` overload instead of this `emit(Any?)`. Removing the cast
            // would make the call recurse into this same method.
            7 -> this.emit(value as List<*>?)
            8 -> handleState(value as UiState<*>)
            9 -> handleState(value as UiState<*>)
            10 -> handleState(value as UiState<*>)
            11 -> handleState(value as UiState<*>)
            12 -> handleEffect(value as UiEffect<*>)
            13 -> this.emit(value as PastReportsState)
            14 -> handleState(value as UiState<*>)
            15 -> this.emit(value as StoredCardsState)
            16 -> this.emit(value as ItinerariesResult?)
            17 -> handleState(value as UiState<*>)
            18 -> this.emit(value as ProfileData?)
            19 -> handleEffect(value as UiEffect<*>)
            20 -> this.emit(value as ReportIssueState)
            21 -> handleState(value as UiState<*>)
            22 -> handleState(value as UiState<*>)
            23 -> handleState(value as UiState<*>)
            24 -> handleState(value as UiState<*>)
            25 -> handleState(value as UiState<*>)
            26 -> handleState(value as UiState<*>)
            27 -> handleState(value as UiState<*>)
            // Kind 28 goes to `handleState`, where it falls through to the photo handler. Every
            // kind outside 0 to 28 reaches the `else` below and is handled as a nullable QR token
            // string.
            28 -> handleState(value as UiState<*>)
            else -> this.emit(value as String?)
        }
    }

    /**
     * Second-level switch on the same `kind`. It is only reached from `emit` for kinds 2–4, 6,
     * 8–11, 14, 17 and 21–28. Kind 28 has no explicit branch and lands on the photo handler
     * through `else`.
     */
    suspend fun handleState(state: UiState<*>) {
        when (kind) {
            2 -> handleCardApplicationState(state)
            3 -> handleDeliveryState(state)
            4 -> handleCardOptionsState(state)
            6 -> handleDefinitionState(state)
            8 -> handleForgotPasswordState(state)
            9 -> handleResetPasswordState(state)
            10 -> handleNearTopupState(state)
            11 -> handleOtpState(state)
            14 -> handleOperatorState(state)
            17 -> handleSelectPointState(state)
            21 -> handleSplashState(state)
            22 -> handleTransactionCardState(state)
            23 -> handleTransactionListState(state)
            24 -> handleAddCardState(state)
            25 -> handleBalanceState(state)
            26 -> handleCardListState(state)
            27 -> handlePhoneVerificationState(state)
            else -> handlePhotoState(state)
        }
    }

    /**
     * Reached only from `emit` for kinds 1, 5, 12 and 19. Kind 19 has no explicit branch here, so
     * it reaches the register handler through `else`.
     */
    fun handleEffect(effect: UiEffect<*>) {
        when (kind) {
            1 -> handleBalanceSelectEffect(effect)
            5 -> handleCardOptionsEffect(effect)
            12 -> handleChangePasswordEffect(effect)
            else -> handleRegisterEffect(effect)
        }
    }

    /**
     * A non-null list is shown as the past feedback forms. A null list is treated as "not found"
     * and shows an error dialog instead of an empty list.
     */
    private fun emit(value: List<*>?) {
        if (value != null) {
            // `target` must be a `PastFeedbackFormsActivity` for kind 7.
            val activity = target as PastFeedbackFormsActivity
            activity.binding.recycler.apply {
                // A new layout manager and adapter are set on every emission, so each list
                // replaces the previous one completely rather than being merged into it.
                layoutManager = LinearLayoutManager(context)
                val viewModel = activity.viewModel
                // The adapter gets the language whose code matches the stored setting
                val language = AppLanguage.entries.find { it.code == viewModel.settings.languageCode() }!!
                adapter = FeedbackFormsAdapter(value, language)
            }
        } else {
            // The dismiss listener is built with the activity and the number 2, and that listener
            // decides what happens after the dialog closes.
            val activity = target as PastFeedbackFormsActivity
            activity.showErrorDialog(
                title = activity.getString(R.string.error),
                message = activity.getString(R.string.past_feedback_form_not_found),
                onDismiss = PastFeedbackListener(activity, 2)
            )
        }
    }

    /**
     * Handles kind 13. `Loading` shows the overlay, `Loaded` and `Empty` hide it, and any other
     * state leaves the screen unchanged.
     */
    private fun emit(value: PastReportsState) {
        val activity = target as PastReportsActivity
        when (value) {
            PastReportsState.Loading -> {
                activity.showLoading()
            }
            is PastReportsState.Loaded -> {
                activity.hideLoading()
                val items = value.items
                activity.binding.errorText.hide()
                // The click listener receives the activity and the number 17. The recycler gets a
                // fresh layout manager and adapter on every `Loaded` state, and is shown only
                // after both are set.
                val adapter = PastReportsAdapter(items, OnStepClickListener(activity, 17))
                activity.binding.pastReportsRecycler.layoutManager = LinearLayoutManager(activity)
                activity.binding.pastReportsRecycler.adapter = adapter
                activity.binding.pastReportsRecycler.show()
            }
            // An empty result hides the list and shows the error text. This is the exact reverse
            // of the visibility that `Loaded` sets.
            PastReportsState.Empty -> {
                activity.hideLoading()
                activity.binding.pastReportsRecycler.hide()
                activity.binding.errorText.show()
            }
            else -> {
            }
        }
    }

    /**
     * Loading makes shimmerLayout visible and starts its shimmer. Loaded and NoCards stop it and set it
     * GONE. Loaded does not call hideLoading, while Deleted, Error and Dismissed change the
     * loading overlay. Other states are ignored.
     */
    private fun emit(value: StoredCardsState) {
        // `target` must be a `StoredPaymentCardsActivity` for kind 15.
        val activity = target as StoredPaymentCardsActivity
        when (value) {
            // After a successful delete, the overlay is hidden and a success message with a fixed
            // message string is shown. Listener 1 handles what follows.
            StoredCardsState.Deleted -> {
                activity.hideLoading()
                activity.showMessage(
                    title = activity.getString(R.string.success),
                    message = "Kartınız başarı ile silindi.",
                    isLogout = true,
                    listener = StoredCardsListener(activity, 1)
                )
            }
            is StoredCardsState.Loaded -> {
                // The adapter's click listener is built with the number 19, and the stored card
                // items are passed unchanged.
                val adapter = StoredCardsAdapter(value.items, OnStepClickListener(activity, 19))

                activity.binding.cardsRecycler.apply {
                    layoutManager = LinearLayoutManager(activity)
                    this.adapter = adapter
                }

                // Stopping and hiding the shimmer placeholder before showing the recycler means
                // the two are never visible together.
                activity.binding.shimmerLayout.apply {
                    stopShimmer()
                    visibility = View.GONE
                }
                activity.binding.cardsRecycler.show()
            }
            is StoredCardsState.Error -> {
                activity.hideLoading()
                activity.showErrorDialog(
                    title = activity.getString(R.string.error),
                    message = value.message,
                    onDismiss = StoredCardsListener(activity, 2)
                )
            }
            // The opposite of `Loaded`: the error text and the list are hidden, and the shimmer
            // placeholder is shown and animated.
            StoredCardsState.Loading -> {
                activity.binding.errorMessageText.hideText()
                activity.binding.cardsRecycler.hide()
                activity.binding.shimmerLayout.visibility = View.VISIBLE
                activity.binding.shimmerLayout.startShimmer()
            }
            StoredCardsState.NoCards -> {
                activity.binding.shimmerLayout.apply {
                    stopShimmer()
                    visibility = View.GONE
                }
                activity.showErrorDialog(
                    title = activity.getString(R.string.error),
                    message = activity.getString(R.string.no_saved_payment_card_found),
                    onDismiss = StoredCardsListener(activity, 3)
                )
            }
            StoredCardsState.Dismissed -> {
                activity.showLoading()
            }
            else -> {
            }
        }
    }

    /**
     * Handles kind 16. A null result is ignored, so the list keeps whatever adapter it had before.
     */
    private fun emit(value: ItinerariesResult?) {
        if (value != null) {
            val fragment = target as TripPlannerFragment
            fragment.binding!!.recycler.apply {
                layoutManager = LinearLayoutManager(context)
                // `value.items` must be an `ArrayList` at runtime, because the cast to
                // `ArrayList<Itinerary>` throws for any other list implementation.
                adapter = ItineraryAdapter(value.items as ArrayList<Itinerary>,
                    TripPlannerListener(fragment))
            }
        }
    }

    /**
     * The SMS icon is changed only when the virtual card feature is on. The profile photo is set
     * for every profile that arrives.
     */
    private fun emit(value: ProfileData?) {
        // `target` must be a `ProfileFragment` for kind 18. For a null value the root view is
        // hidden and the method returns before any field is filled.
        val fragment = target as ProfileFragment
        val binding = fragment.binding()
        // Without a stored user (signed out) the summary shows none.
        binding.root.isVisible = value != null
        val profile = value ?: return
        // The balance value is written into the view named `ageText`. The name fields are joined
        // with a single space, so an empty first name leaves a leading space.
        binding.ageText.text = profile.balance.toString()
        binding.nameText.text = "${profile.firstName} ${profile.lastName}"
        binding.emailText.text = profile.email
        binding.phoneText.text = profile.phone
        val isSmsVerified = profile.isSmsVerified
        val context = fragment.context
        // When the fragment has no context, the flag stays null. The `== true` check below then
        // treats that the same as the feature being off, so the icon is left as it was.
        val virtualCardEnabled = if (context != null) {
            (context.applicationContext as Application).features().isEnabled(FeatureFlag.VIRTUAL_CARD)
        } else {
            null
        }
        // Both branches make the icon visible. A verified phone gets the success drawable tinted
        // with `green_blue`, and an unverified one gets the warning drawable tinted with the error
        // color.
        if (virtualCardEnabled == true) {
            if (isSmsVerified) {
                fragment.binding().smsStatusIcon.show()
                fragment.binding().smsStatusIcon.setImageDrawable(
                    ContextCompat.getDrawable(
                        fragment.requireActivity().applicationContext,
                        R.drawable.ic_success_circle
                    )
                )

                fragment.binding().smsStatusIcon.imageTintList =
                    ColorStateList.valueOf(
                        ContextCompat.getColor(fragment.requireActivity().applicationContext, R.color.green_blue)
                    )
            } else {
                fragment.binding().smsStatusIcon.show()
                fragment.binding().smsStatusIcon.setImageDrawable(
                    ContextCompat.getDrawable(
                        fragment.requireActivity().applicationContext,
                        R.drawable.ic_warning
                    )
                )
                fragment.binding().smsStatusIcon.imageTintList =
                    ColorStateList.valueOf(
                        ContextCompat.getColor(fragment.requireActivity().applicationContext, R.color.error)
                    )
            }
        }
        // This runs after the feature check, so the photo is updated whether or not the SMS icon
        // changed.
        fragment.setPhoto(profile.photoUrl)
    }

    /**
     * Handles kind 20. The states are matched by equality, and a state other than `Loading`,
     * `Hide` or `Show` changes nothing.
     */
    private fun emit(value: ReportIssueState) {
        if (value == ReportIssueState.Loading) {
            val fragment = target as ReportIssueFragment
            fragment.binding().reportIssueViewContainer.hide()
            fragment.binding().backIconButton.hide()
            fragment.binding().progressBar.show()
            return
        }
        // `Hide` and `Show` both delegate to the fragment's static `setProgress` with false and
        // true respectively. Neither undoes the views hidden by `Loading` directly here.
        if (value == ReportIssueState.Hide) {
            ReportIssueFragment.setProgress(target as ReportIssueFragment, false)
            return
        }
        if (value == ReportIssueState.Show) {
            ReportIssueFragment.setProgress(target as ReportIssueFragment, true)
        }
    }

    /**
     * Handles kind 27. A `UiState` that is neither `Loading` nor `Success` is ignored.
     */
    private fun handlePhoneVerificationState(state: UiState<*>) {
        val activity = target as PhoneVerificationActivity
        if (state is UiState.Loading) {
            // The `Loading` state carries its own boolean, so the same branch both starts and
            // stops the loading indicator.
            activity.setLoading(state.isLoading)
            return
        }
        if (state is UiState.Success<*>) {
            val phoneState = state.data as PhoneState
            when (phoneState) {
                // Validation and SMS errors show an error dialog with listeners 1 and 2. Those
                // listeners decide what happens after the dialog is dismissed.
                PhoneState.ValidationError -> {
                    activity.showErrorDialog(
                        title = activity.getString(R.string.error),
                        message = activity.getString(R.string.an_error_occourred_from_validation),
                        onDismiss = PhoneVerificationListener(activity, 1)
                    )
                    return
                }
                is PhoneState.Warning -> {
                    // The warning dialog gets an empty cancel text and no-op click and dismiss
                    // callbacks, so closing it leaves the screen as it is.
                    activity.showWarningDialog(
                        title = activity.getString(R.string.warning),
                        message = phoneState.message,
                        cancelButtonText = "",
                        onClick = {},
                        onDismiss = {}
                    )
                    return
                }
                is PhoneState.Verified -> {
                    // The verified phone and its transaction id are sent back in the result intent
                    // under these three extra keys, together with a flag set to true.
                    val intent = Intent().apply {
                        putExtra("result_intent_is_phone_validated", true)
                        putExtra("result_intent_phone", phoneState.phone)
                        putExtra("result_intent_trans_quid", phoneState.transactionId)
                    }
                    // The result is set before `finish()`, so the calling screen receives
                    // `RESULT_OK` and the extras when this activity closes.
                    activity.setResult(Activity.RESULT_OK, intent)
                    activity.finish()
                    return
                }
                is PhoneState.SmsError -> {
                    activity.showErrorDialog(
                        title = activity.getString(R.string.error),
                        message = activity.getString(R.string.sms_error),
                        onDismiss = PhoneVerificationListener(activity, 2)
                    )
                    return
                }
                else -> {
                }
            }
        }
    }

    /**
     * Handles kind 1. `Action` and `Message` effects are treated the same way: both carry a
     * `BalanceAction` for the activity's static `handleAction`. Any other effect type, including
     * `Loading`, is ignored.
     */
    private fun handleBalanceSelectEffect(effect: UiEffect<*>) {
        if (effect is UiEffect.Action<*>) {
            CardLoadBalanceSelectActivity.handleAction(
                target as CardLoadBalanceSelectActivity,
                effect.data as BalanceAction
            )
        } else if (effect is UiEffect.Message<*>) {
            CardLoadBalanceSelectActivity.handleAction(
                target as CardLoadBalanceSelectActivity,
                effect.data as BalanceAction
            )
        }
    }

    /**
     * Handles kind 12. Each of the three effect types means something different for this screen.
     */
    private fun handleChangePasswordEffect(effect: UiEffect<*>) {
        val activity = target as ChangePasswordActivity

        if (effect is UiEffect.Action<*>) {
            // Here an `Action` effect must carry a `ChangePasswordFailed` payload, and its message
            // is shown as an error. Any other payload type would fail this cast.
            val failure = effect.data as ChangePasswordMessages.ChangePasswordFailed
            activity.showError(
                title = activity.getString(R.string.error),
                message = failure.message,
            )
        } else if (effect is UiEffect.Loading) {
            // The `Loading` effect's boolean picks between showing and hiding the overlay.
            if (effect.isLoading) {
                activity.showLoading()
            } else {
                activity.hideLoading()
            }
        } else if (effect is UiEffect.Message<*>) {
            // The `Message` payload is not read. The success text always comes from a fixed string
            // resource, and listener 1 handles what comes after the message.
            activity.showMessage(
                title = activity.getString(R.string.success),
                message = activity.getString(R.string.your_password_renewed),
                isLogout = true,
                listener = PasswordListener(activity, 1),
            )
        }
    }

    /**
     * Handles kind 5. As on the balance screen, `Action` and `Message` both pass a
     * `CardOptionsAction` to the static `handleAction`. `Loading` toggles the overlay.
     */
    private fun handleCardOptionsEffect(effect: UiEffect<*>) {
        if (effect is UiEffect.Action<*>) {
            val activity = target as CardOptionsActivity
            CardOptionsActivity.handleAction(activity, effect.data as CardOptionsAction)
            return
        }

        if (effect is UiEffect.Loading) {
            val activity = target as CardOptionsActivity
            if (effect.isLoading) {
                activity.showLoading()
            } else {
                activity.hideLoading()
            }
            return
        }

        if (effect is UiEffect.Message<*>) {
            val activity = target as CardOptionsActivity
            CardOptionsActivity.handleAction(activity, effect.data as CardOptionsAction)
        }
    }

    /**
     * Handles kind 19.
     */
    private fun handleRegisterEffect(effect: UiEffect<*>) {
        val activity = target as RegisterActivity
        // `hideLoading()` runs for every effect before its type is checked, so even an effect that
        // ends up ignored clears the loading overlay.
        activity.hideLoading()

        // `Action` and `Message` both pass a `RegisterResult` to the activity.
        if (effect is UiEffect.Action<*>) {
            activity.handleRegisterState(effect.data as RegisterResult)
        } else if (effect is UiEffect.Message<*>) {
            activity.handleRegisterState(effect.data as RegisterResult)
        }
    }

    /**
     * Tab indices follow the state: 0 for date, 1 for delivery point, 2 for approve. Moving to
     * approve leaves only the approve tab enabled. The dialogs appear only while baseActivityOrNull
     * returns non-null.
     */
    private fun handleDeliveryState(state: UiState<*>) {
        // Handles kind 3. Only `Success` states are read; every other `UiState`, including
        // `Loading`, is ignored.
        if (state is UiState.Success<*>) {
            val deliveryState = state.data as PaymentSetupFragment.DeliveryState
            val fragment = target as PaymentSetupFragment
            when (deliveryState) {
                // The delivery point tab is enabled when it is selected. `TAB_DATE` only changes
                // the selection and leaves the enabled state of every tab alone.
                PaymentSetupFragment.DeliveryStates.TAB_DELIVERY_POINT -> {
                    fragment.selectTab(1)
                    fragment.binding!!.tabButtonDeliveryPoint.isEnabled = true
                    return
                }
                PaymentSetupFragment.DeliveryStates.TAB_DATE -> {
                    fragment.selectTab(0)
                    return
                }
                is PaymentSetupFragment.DeliveryState.Empty,
                PaymentSetupFragment.DeliveryStates.NO_DATE -> {
                    // An `Empty` state and `NO_DATE` share this branch and show the same info
                    // message.
                    fragment.baseActivityOrNull()?.showInfo(
                        title = fragment.getString(R.string.attention),
                        message = fragment.getString(R.string.delivery_date_empty_info)
                    )
                    return
                }
                is PaymentSetupFragment.DeliveryState.PointNotFound -> {
                    // Each error dialog gets its own `DeliveryListener` number (0 for point not
                    // found, 1 for card types not found), which selects what the listener does
                    // after dismissal.
                    fragment.baseActivityOrNull()?.showErrorDialog(
                        title = fragment.getString(R.string.error),
                        message = fragment.getString(R.string.application_point_not_found),
                        onDismiss = DeliveryListener(fragment, 0)
                    )
                    return
                }
                is PaymentSetupFragment.DeliveryState.CardTypesNotFound -> {
                    fragment.baseActivityOrNull()?.showErrorDialog(
                        title = fragment.getString(R.string.error),
                        message = fragment.getString(R.string.card_types_not_found),
                        onDismiss = DeliveryListener(fragment, 1)
                    )
                    return
                }
                is PaymentSetupFragment.DeliveryState.NoTimeForDate -> {
                    // No time for the chosen date asks for confirmation rather than showing an
                    // error, and `DeliveryListener` 2 receives the answer.
                    fragment.baseActivityOrNull()?.showConfirm(
                        fragment.getString(R.string.attention),
                        fragment.getString(R.string.selected_date_not_have_any_time),
                        DeliveryListener(fragment, 2)
                    )
                    return
                }
                is PaymentSetupFragment.DeliveryState.Failure -> {
                    fragment.baseActivityOrNull()?.showError(
                        title = fragment.getString(R.string.error),
                        message = deliveryState.message
                    )
                    return
                }
                // Selecting the approve tab enables it and disables the delivery point and
                // personal info tabs.
                PaymentSetupFragment.DeliveryStates.TAB_APPROVE -> {
                    fragment.selectTab(2)
                    fragment.binding!!.tabButtonApprove.isEnabled = true
                    fragment.binding!!.tabButtonDeliveryPoint.isEnabled = false
                    fragment.binding!!.tabButtonPersonalInfo.isEnabled = false
                    return
                }
                else -> {
                }
            }
        }
    }

    /**
     * Handles kind 2. Only the loading flag is applied; every other state is ignored.
     */
    private fun handleCardApplicationState(state: UiState<*>) {
        val activity = target as CardApplicationActivity
        if (state is UiState.Loading) {
            activity.setLoading(state.isLoading)
        }
    }

    /**
     * Handles kind 4. The loading indicator belongs to the fragment's base activity, not to the
     * fragment itself.
     */
    private fun handleCardOptionsState(state: UiState<*>) {
        if (state is UiState.Loading) {
            val fragment = target as CardOptionsFragment
            fragment.requireBaseActivity().setLoading(state.isLoading)
            return
        }

        if (state !is UiState.Success<*>) {
            return
        }

        // The fragment and its base activity are resolved once, after the state is known to be a
        // `Success`.
        val optionsState = state.data as CardOptionsState
        val fragment = target as CardOptionsFragment
        val activity = fragment.requireBaseActivity()
        if (optionsState is CardOptionsState.ConfirmSubscription) {
            // The confirmation dialog opens on the parent fragment manager and receives the
            // subscription data and the fragment itself.
            ConfirmDialogFragment().open(fragment.parentFragmentManager, optionsState.data, fragment)
        } else if (optionsState is CardOptionsState.Info) {
            activity.showInfo(
                title = activity.getString(R.string.attention),
                message = optionsState.message
            )
        } else if (optionsState is CardOptionsState.SubsNotPossible) {
            activity.showInfo(
                title = activity.getString(R.string.card_options_subs_not_possible),
                message = optionsState.message
            )
        } else if (optionsState is CardOptionsState.Warning) {
            val title = activity.getString(R.string.warning_information)
            // A null description from the warning data becomes an empty string, so the dialog
            // always gets a non-null text.
            val description = optionsState.data.description() ?: ""
            val okay = activity.getString(R.string.okay)
            // The "okay" text is passed as the cancel button label. `CardOptionsListener` is given
            // the number 3, the activity and the warning state.
            activity.showDialog(
                CustomDialogParams(title, description, cancelButtonText = okay),
                CardOptionsListener(3, activity, optionsState),
            )
        }
    }

    /**
     * Handles kind 6.
     */
    private fun handleDefinitionState(state: UiState<*>) {
        val activity = target as UserDefinitionActivity
        if (state is UiState.Loading) {
            activity.setLoading(state.isLoading)
        } else if (state is UiState.Success<*>) {
            val definitionState = state.data as DefinitionState
            // A saved definition opens an OTP fragment with the title and message from the state.
            // `DefinitionListener` receives the OTP outcome.
            if (definitionState is DefinitionState.Saved) {
                OtpFragment().open(
                    activity.supportFragmentManager,
                    definitionState.title,
                    definitionState.message,
                    DefinitionListener(activity)
                )
            } else if (definitionState is DefinitionState.Error) {
                activity.showErrorDialog(
                    title = activity.getString(R.string.error),
                    message = definitionState.message,
                    onDismiss = DefinitionDismiss(activity, 1)
                )
            } else if (definitionState != DefinitionState.Idle && definitionState is DefinitionState.Failure) {
                // A `Failure` is shown as a warning dialog titled "error", with no-op callbacks.
                // `Idle` and any other state show nothing.
                activity.showWarningDialog(
                    title = activity.getString(R.string.error),
                    message = definitionState.message,
                    cancelButtonText = "",
                    onClick = {},
                    onDismiss = {}
                )
            }
        }
    }

    /**
     * Handles kind 8. Loading drives the activity's progress view, not a whole-screen overlay.
     */
    private fun handleForgotPasswordState(state: UiState<*>) {
        if (state is UiState.Loading) {
            val activity = target as ForgotPasswordActivity
            activity.binding.progress.setLoading(state.isLoading)
            return
        }

        if (state !is UiState.Success<*>) {
            return
        }

        val data = state.data as ForgotPasswordState
        val activity = target as ForgotPasswordActivity

        // `Idle` is ignored, so the screen stays as it is.
        if (data is ForgotPasswordState.Idle) {
            return
        }

        if (data is ForgotPasswordState.Sent) {
            // The reset password fragment is added on top of the container. The code calls no
            // `addToBackStack`, so this transaction is not placed on the back stack.
            activity.supportFragmentManager.beginTransaction()
                .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN)
                .add(activity.binding.container.id, ResetPasswordFragment())
                .commit()
        } else if (data == ForgotPasswordState.SentWithSpam) {
            // The spam-folder variant and the plain success both use `showMessage`, but with
            // listener numbers 1 and 2, so their follow-up actions can differ.
            activity.showMessage(
                title = activity.getString(R.string.reset_password_success),
                message = activity.getString(R.string.your_password_sent_to_your_mail_address_plase_check_spam_folder),
                isLogout = true,
                listener = ForgotPasswordDismiss(activity, 1)
            )
        } else if (data == ForgotPasswordState.Success) {
            activity.showMessage(
                title = activity.getString(R.string.reset_password_success),
                message = activity.getString(R.string.you_can_login_with_new_password),
                isLogout = true,
                listener = ForgotPasswordDismiss(activity, 2)
            )
        } else if (data is ForgotPasswordState.Failure) {
            // A failure shows the state's own message with a no-op dismiss, so the user stays on
            // this form.
            activity.showErrorDialog(
                title = activity.getString(R.string.forgot_password_unsuccessful),
                message = data.message,
                onDismiss = {}
            )
        }
    }

    /**
     * Handles kind 9. Only the submit button's loading flag is applied; every other state is
     * ignored.
     */
    private fun handleResetPasswordState(state: UiState<*>) {
        if (state is UiState.Loading) {
            val fragment = target as ResetPasswordFragment
            fragment.binding!!.submitButton.setLoading(state.isLoading)
        }
    }

    /**
     * Handles kind 10. Only `Success` states are read; the outcome of a top-up is shown by
     * changing the card's icon, title and tint.
     */
    private fun handleNearTopupState(state: UiState<*>) {
        if (state is UiState.Success<*>) {
            val nearTopup = target as NearTopupActivity
            val data = state.data as NearTopupState

            // An error switches the card to the error icon, text and tint, and re-enables the
            // retry button. `NearTopupBarListener` 0 then acts on the progress text once it is
            // laid out.
            if (data is NearTopupState.Error) {
                val binding = nearTopup.binding
                binding.icon.setImageResource(R.drawable.ic_error)
                binding.title.text = nearTopup.getString(R.string.nt_error_info)

                binding.card.backgroundTintList = ColorStateList.valueOf(
                    ContextCompat.getColor(nearTopup, R.color.nt_error_color))

                binding.progressText.onLayout(NearTopupBarListener(binding, 0))
                binding.tryAgainButton.isEnabled = true
                return
            }

            if (data == NearTopupState.NotAvailable) {
                val binding = nearTopup.binding
                binding.icon.setImageResource(R.drawable.ic_warning)
                binding.title.text = nearTopup.getString(R.string.nt_this_card_not_have_instruction)
                // `NotAvailable` also hides the animated background. `INVISIBLE` keeps its space
                // in the layout, so other views do not shift. It then uses `NearTopupBarListener`
                // 1.
                binding.bgAnimatedVector.visibility = View.INVISIBLE

                binding.card.backgroundTintList = ColorStateList.valueOf(
                    ContextCompat.getColor(nearTopup, R.color.nt_warning_color))

                binding.progressText.onLayout(NearTopupBarListener(binding, 1))
                binding.tryAgainButton.isEnabled = true
                return
            }

            if (data is NearTopupState.Progress) {
                val percent = data.percent

                val binding = nearTopup.binding
                // Any running animation is cancelled before the new one is created, so two
                // animators never move the container's `translationY` at the same time.
                nearTopup.animator?.cancel()

                val container = binding.container
                val total = data.total
                // Moves the bar up by an equal step for every completed part
                val targetY = (365 - 365 / total * percent).toFloat()
                nearTopup.animator = ObjectAnimator.ofFloat(container, "translationY", targetY).setDuration(300L)
                nearTopup.animator?.start()

                // The percent sign comes first. With `percent` = 1 and `total` = 4 the text is
                // "%25".
                binding.progressText.text = "%" + (percent * 100 / total)
            }
        }
    }

    /**
     * Handles kind 11. The dialogs are shown on the activity returned by the provider, which must
     * be a `BaseActivity`.
     */
    private fun handleOtpState(state: UiState<*>) {
        if (state is UiState.Loading) {
            val fragment = target as OtpFragment
            fragment.setLoading(state.isLoading)
            return
        }

        if (state !is UiState.Success<*>) {
            return
        }

        val otpState = state.data as OtpState
        val fragment = target as OtpFragment
        // The provider is built with the fragment and the number 24. The same provider is handed
        // to the dismiss listeners below, so they can reach the activity later.
        val activityProvider = BaseActivityProvider(fragment, 24)

        // Error and invalid-code states turn loading off before showing their dialog. The
        // `Warning` state below does not change loading.
        if (otpState is OtpState.Error) {
            fragment.setLoading(false)
            val activity = activityProvider.invoke() as BaseActivity
            activity.showErrorDialog(
                title = fragment.getString(R.string.error),
                message = otpState.message,
                onDismiss = OtpListener(activityProvider, 7)
            )
            return
        }

        if (otpState == OtpState.InvalidCode) {
            fragment.setLoading(false)
            val activity = activityProvider.invoke() as BaseActivity
            activity.showWarningDialog(
                title = fragment.getString(R.string.validation_code_invalid),
                message = fragment.getString(R.string.please_retry_otp_validation),
                cancelButtonText = "",
                onClick = {},
                onDismiss = {}
            )
            // After an invalid code, the input is cleared and focused again so the user can retype
            // immediately.
            fragment.binding!!.otpInput.text?.clear()
            fragment.binding!!.otpInput.requestFocus()
            return
        }

        // If the fragment has no timer, the safe call skips the start and nothing else happens.
        if (otpState == OtpState.Timer) {
            fragment.timer?.start(true)
            return
        }

        // Only the stored remaining seconds change here; no view is updated directly.
        if (otpState is OtpState.Remaining) {
            fragment.remaining = otpState.seconds
            return
        }

        if (otpState == OtpState.Disabled) {
            fragment.binding!!.otpInput.isEnabled = false
            return
        }

        // The warning's dismiss goes to `OtpListener` 8. The error dialog above uses `OtpListener`
        // 7.
        if (otpState is OtpState.Warning) {
            val activity = activityProvider.invoke() as BaseActivity
            activity.showWarningDialog(
                title = fragment.getString(R.string.attention),
                message = otpState.message,
                cancelButtonText = "",
                onClick = {},
                onDismiss = OtpListener(activityProvider, 8)
            )
        }
    }

    /**
     * Handles kind 14. Loading shows or hides the activity's progress container.
     */
    private fun handleOperatorState(state: UiState<*>) {
        if (state is UiState.Loading) {
            val activity = target as GreenPayActivity
            if (state.isLoading) {
                activity.binding.progressBarContainer.show()
            } else {
                activity.binding.progressBarContainer.hide()
            }
            return
        }

        if (state !is UiState.Success<*>) {
            return
        }

        val activity = target as GreenPayActivity
        when (val operatorState = state.data as OperatorState) {
            is OperatorState.Error -> {
                // An empty error message is replaced by a generic string resource, so the dialog
                // never shows a blank message. `ValidationError` below does the same, but with a
                // no-op dismiss.
                val fallback = activity.getString(R.string.any_error_message)
                val message = if (operatorState.message.isNotEmpty())
                    operatorState.message
                else
                    fallback
                activity.showErrorDialog(
                    title = activity.getString(R.string.error),
                    message = message,
                    onDismiss = GreenPayDismiss(activity, 1),
                )
            }
            is OperatorState.OperatorsLoaded -> {
                val operators = operatorState.operators
                // `first()` throws `NoSuchElementException` on an empty list, so a loaded state
                // must hold at least one operator.
                val opName = operators.first().name
                // The first operator is preselected: its name is written into the input and passed
                // to `onOperatorSelected` before the list is stored.
                activity.binding.operatorInput.setText(opName)
                activity.onOperatorSelected(opName)
                // The stored list must be an `ArrayList` at runtime for this cast to succeed.
                activity.operators = operators as ArrayList<OperatorsResult>
                Logger.logInfo(activity, "GreenPayActivity", "gsm operators: " + operatorState.operators)
            }
            is OperatorState.ValidationError -> {
                val fallback = activity.getString(R.string.any_error_message)
                val message = if (operatorState.message.isNotEmpty())
                    operatorState.message
                else
                    fallback
                activity.showErrorDialog(
                    title = activity.getString(R.string.error),
                    message = message,
                    onDismiss = {},
                )
            }
            is OperatorState.PaymentSuccess -> {
                val topUpOrder = operatorState.topUpOrder
                Logger.logInfo(activity, "GreenPayActivity", "openPaymentSuccessDialog")
                // The amount is written into the view model's payment info before that same object
                // is handed to the payment fragment, so the fragment is built with the paid
                // amount.
                activity.viewModel.paymentInfo.amount = topUpOrder.amount()
                Logger.logInfo(activity, "GreenPayActivity", topUpOrder.amount())
                val model = activity.viewModel.paymentInfo
                // The payment fragment goes into the platform's root content view, so it covers
                // the whole activity content and fades in.
                val transaction = prepareFragmentTransaction(
                    activity,
                    android.R.id.content,
                    PaymentFragmentFactory.create(model, PaymentType.GREEN_PAY)
                )
                transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE)
                transaction.commit()
            }
            else -> {
            }
        }
    }

    /**
     * Handles kind 17.
     */
    private fun handleSelectPointState(state: UiState<*>) {
        val activity = target as SelectPointOnMapActivity
        if (state is UiState.Loading) {
            activity.setLoading(state.isLoading)
        } else if (state is UiState.Success<*>) {
            val selectPointState = state.data as SelectPointState
            if (selectPointState == SelectPointState.Done) {
                // The screen finishes with result code 323. A caller reading the result receives
                // that code and no data intent.
                activity.setResult(323)
                activity.finish()
            } else if (selectPointState is SelectPointState.Error) {
                // When the exception has no message, a generic unknown-error string is shown
                // instead.
                activity.showError(
                    title = activity.getString(R.string.error),
                    message = selectPointState.exception.message
                        ?: activity.getString(R.string.unknown_error)
                )
            }
        }
    }

    /**
     * Handles kind 21. Each branch logs its state name before acting.
     */
    private fun handleSplashState(state: UiState<*>) {
        if (state is UiState.Success<*>) {
            val splashState = state.data as SplashState
            val activity = target as SplashActivity
            if (splashState == SplashState.Complete) {
                Logger.logInfo(activity, "SplashActivity", "SplashMessages.SplashComplete")
                // `navigateNext()` runs before `MainActivity` is launched.
                activity.navigateNext()
                val intent = Intent(activity, MainActivity::class.java)
                // If the fade options produce no bundle, an empty `Bundle` is passed instead, so
                // `launchActivity` always gets a non-null options bundle.
                val options = ActivityOptionsCompat.makeCustomAnimation(
                    activity, android.R.anim.fade_in, android.R.anim.fade_out
                ).toBundle() ?: Bundle()
                launchActivity(activity, intent, options)
                // Finishing after the launch removes the splash from the task, so back navigation
                // from the main screen does not return to it.
                activity.finish()
            } else if (splashState is SplashState.ApplicationInfoNotFetched) {
                Logger.logInfo(activity, "SplashActivity", "SplashMessages.ApplicationInfoNotFetch")
                // Missing application info and missing remote config show similar dialogs, but
                // with listeners 1 and 2, so each can handle its dismissal differently.
                activity.showErrorDialog(
                    title = activity.getString(R.string.opps),
                    message = activity.getString(R.string.please_contact_us_because_application_function_is_not_fetch),
                    onDismiss = SplashListener(activity, 1),
                )
            } else if (splashState == SplashState.RemoteConfigNotFetched) {
                Logger.logInfo(activity, "SplashActivity", "SplashMessages.RemoteConfigNotFetch")
                activity.showErrorDialog(
                    title = activity.getString(R.string.opps),
                    message = activity.getString(R.string.please_contact_us_because_remote_config_is_not_fetch),
                    onDismiss = SplashListener(activity, 2),
                )
            } else if (splashState == SplashState.ForceUpdate) {
                Logger.logInfo(activity, "SplashActivity", "SplashMessages.ForceUpdateRequire")
                // The force-update dialog passes a title, message, icon, color and button text,
                // plus two listeners, numbers 3 and 4, for its two possible actions.
                activity.showForceUpdate(
                    CustomDialogParams(
                        activity.getString(R.string.update_require),
                        activity.getString(R.string.app_have_update_require),
                        R.drawable.ic_baseline_system_update_24,
                        R.color.app_color,
                        activity.getString(R.string.update),
                    ),
                    SplashListener(activity, 3),
                    SplashListener(activity, 4),
                )
            }
        }
    }

    /**
     * When loading ends, the list is set up through a layout callback after stopShimmer() runs on
     * the shimmer, and when loading starts, after startShimmer() runs. Error shows an alert and reloads at once.
     * Dismissed only reloads.
     */
    private fun handleTransactionCardState(state: UiState<*>) {
        // Handles kind 22. A `UiState` that is neither `Loading` nor `Success` is ignored.
        val fragment = target as TransactionCardFragment
        if (state is UiState.Loading) {
            val binding = fragment.binding!!
            if (!state.isLoading) {
                binding.shimmerLayout.stopShimmer()
                binding.shimmerLayout.onLayout(TransactionShimmerListener(binding, 0))
            } else {
                binding.shimmerLayout.startShimmer()
                binding.transactionsList.onLayout(TransactionShimmerListener(binding, 1))
            }
            return
        }

        if (state !is UiState.Success<*>) {
            return
        }

        // The transaction states drive the list. `Loaded` builds a new adapter, while a non-empty
        // `Empty` state refills the existing one.
        when (val transactionState = state.data as TransactionState) {
            is TransactionState.Error -> {
                val activity = fragment.requireBaseActivity()
                activity.showErrorAlert(
                    title = fragment.getString(R.string.error),
                    message = transactionState.message,
                    onDismiss = {}
                )
                fragment.reload()
            }
            TransactionState.Dismissed -> {
                fragment.reload()
            }
            is TransactionState.Loaded -> {
                // The items must be an `ArrayList` at runtime for the adapter cast. The listener
                // is created with the fragment and the number 3.
                val items = transactionState.items
                val recycler = fragment.binding!!.transactionsList
                recycler.layoutManager = LinearLayoutManager(recycler.context)
                recycler.adapter = TransactionListAdapter(
                    items as ArrayList<UserCardTransactionModel>, TransactionListener(fragment, 3))
            }
            is TransactionState.Empty -> {
                val items = transactionState.items
                // With no items, `TransactionEmptyListener` 14 runs once the list is laid out; the
                // old adapter contents are left in place.
                if (items.isEmpty()) {
                    fragment.binding!!.transactionsList.onLayout(TransactionEmptyListener(fragment, 14))
                } else {
                    // This branch relies on an existing `TransactionListAdapter` that has mutable
                    // items. If the list has no adapter of that type, the cast throws. The
                    // contents are replaced in place and the whole list is redrawn.
                    val adapter = fragment.binding!!.transactionsList.adapter as TransactionListAdapter
                    adapter.items.clear()
                    adapter.items.addAll(items)
                    adapter.notifyDataSetChanged()
                    fragment.binding!!.iconTransactionNotAvailable.hide()
                    fragment.binding!!.transactionDataNotAvailable.hide()
                    fragment.binding!!.transactionsList.reveal()
                }
            }
            else -> {
            }
        }
    }

    /**
     * Handles kind 23. Unlike the card variant, loading start does nothing here; only loading end
     * registers a layout callback on the shimmer.
     */
    private fun handleTransactionListState(state: UiState<*>) {
        val fragment = target as TransactionListFragment
        if (state is UiState.Loading) {
            val binding = fragment.binding!!
            if (!state.isLoading) {
                binding.shimmerLayout.onLayout(TransactionListShimmerListener(binding, 0))
            }
            return
        }

        if (state !is UiState.Success<*>) {
            return
        }

        when (val transactionState = state.data as TransactionState) {
            is TransactionState.Error -> {
                val activity = fragment.requireBaseActivity()
                activity.showErrorAlert(
                    title = fragment.getString(R.string.error),
                    message = transactionState.message,
                    onDismiss = {},
                )
                fragment.reload()
            }
            TransactionState.Dismissed -> {
                fragment.reload()
            }
            is TransactionState.Loaded -> {
                // An empty `Loaded` list is skipped, so any adapter set earlier stays on screen.
                if (transactionState.items.isNotEmpty()) {
                    // The items are copied into a new `ArrayList`, so the adapter does not hold
                    // the state's own list. The listener number here is 4.
                    val items = ArrayList<UserCardTransactionModel>()
                    items.addAll(transactionState.items)
                    val recycler = fragment.binding!!.recycler
                    recycler.layoutManager = LinearLayoutManager(recycler.context)
                    recycler.adapter = TransactionListAdapter(
                        items, TransactionListener(fragment, 4))
                }
            }
            else -> {
            }
        }
    }

    /**
     * Handles kind 24. Only `Success` states carrying an `AddCardState` reach the status logic.
     */
    private fun handleAddCardState(state: UiState<*>) {
        if (state is UiState.Loading) {
            (target as AddPhysicalCardActivity).setLoading(state.isLoading)
            return
        }

        if (state !is UiState.Success<*>) {
            return
        }

        val addCardState = state.data as AddCardState
        val activity = target as AddPhysicalCardActivity
        // For each status, the state's message is used when it is non-empty; otherwise a fixed
        // string resource for that status is shown.
        if (addCardState is AddCardState.Status) {
            val status = addCardState.status
            val message = addCardState.message
            // `MAX_REACHED`, `NEED_CONFIRM` and `NOT_ADDED` pass `isAdd` = true, while `ADDED` and
            // `UPDATED` pass false. `UNKNOWN` and any other status show nothing.
            if (status == CardStatus.MAX_REACHED) {
                activity.showStatus(
                    message = if (message.isEmpty()) {
                        activity.getString(R.string.you_reached_max_card_add_size)
                    } else {
                        message
                    },
                    isAdd = true,
                )
            } else if (status == CardStatus.NEED_CONFIRM) {
                activity.showStatus(
                    message = if (message.isEmpty()) {
                        activity.getString(R.string.card_need_confirm)
                    } else {
                        message
                    },
                    isAdd = true,
                )
            } else if (status == CardStatus.NOT_ADDED) {
                activity.showStatus(
                    message = if (message.isEmpty()) {
                        activity.getString(R.string.card_did_not_add)
                    } else {
                        message
                    },
                    isAdd = true,
                )
            } else if (status == CardStatus.ADDED) {
                activity.showStatus(
                    message = if (message.isEmpty()) {
                        activity.getString(R.string.your_card_added_successfully)
                    } else {
                        message
                    },
                    isAdd = false,
                )
            } else if (status != CardStatus.UNKNOWN && status == CardStatus.UPDATED) {
                activity.showStatus(
                    message = if (message.isEmpty()) {
                        activity.getString(R.string.your_card_updated_successfuly)
                    } else {
                        message
                    },
                    isAdd = false,
                )
            }
        } else if (addCardState is AddCardState.Error) {
            activity.showError(
                title = activity.getString(R.string.error),
                message = addCardState.message
            )
        }
    }

    /**
     * Handles kind 25. Within `Success`, the state is compared against `PresetOption` constants as
     * well as `BalanceState` subtypes.
     */
    private fun handleBalanceState(state: UiState<*>) {
        if (state is UiState.Loading) {
            (target as BalanceNotifierActivity).setLoading(state.isLoading)
            return
        }

        if (state !is UiState.Success<*>) {
            return
        }

        val balanceState = state.data as BalanceState
        val activity = target as BalanceNotifierActivity
        // `PRIMARY` shows an add error, `SECONDARY` saves, and `TERTIARY` only turns the saving
        // flag off.
        if (balanceState == PresetOption.PRIMARY) {
            activity.showError(
                title = activity.getString(R.string.error),
                message = activity.getString(R.string.balance_notifier_add_error)
            )
        } else if (balanceState == PresetOption.SECONDARY) {
            if (activity.amount.isNotEmpty()) {
                // `parseInt` throws `NumberFormatException` if the typed amount is not a whole
                // number, for example "12.5". An empty amount skips the save.
                val parsedAmount = Integer.parseInt(activity.amount)
                activity.saveNotifier(parsedAmount, activity.userCardId)
            }
            // The saving flag is set to true even when the amount was empty and nothing was saved.
            activity.setSaving(true)
        } else if (balanceState == PresetOption.TERTIARY) {
            activity.setSaving(false)
        } else if (balanceState is BalanceState.Saved) {
            // A `Saved` state with data saves that amount and id and marks saving. With null data
            // it only clears the flag.
            val data = balanceState.data
            if (data != null) {
                activity.saveNotifier(data.amount(), data.id())
                activity.setSaving(true)
            } else {
                activity.setSaving(false)
            }
        } else if (balanceState is BalanceState.FetchError) {
            activity.showErrorDialog(
                title = activity.getString(R.string.error),
                message = activity.getString(R.string.balance_notifier_fetch_error_please_try_again),
                onDismiss = BalanceNotifierListener(activity, 1)
            )
        }
    }

    /**
     * Handles kind 26. The outer `UiState.Loading` toggles the activity's loading, while the inner
     * `CardListState.Loading` calls the separate `showLoadingState`.
     */
    private fun handleCardListState(state: UiState<*>) {
        if (state is UiState.Loading) {
            (target as CardListActivity).setLoading(state.isLoading)
            return
        }

        if (state !is UiState.Success<*>) {
            return
        }

        val activity = target as CardListActivity
        val data = state.data as CardListState
        // Inner states are matched one after another, each returning early, so at most one of them
        // acts.
        if (data == CardListState.Loading) {
            activity.showLoadingState()
            return
        }

        if (data == CardListState.Error) {
            activity.showErrorDialog(
                title = activity.getString(R.string.error),
                message = activity.getString(R.string.card_list_error),
                onDismiss = CardListListener(activity, 1)
            )
            return
        }

        if (data is CardListState.Loaded) {
            // The loaded card data is not read here. `CardListListener` 2 receives only the
            // activity and runs after the shimmer is laid out.
            activity.binding.shimmerLayout.onLayout(CardListListener(activity, 2))
        }
    }

    /**
     * Wrong asks for a new photo. Uploaded shows success with PhotoUploadedListener. Other
     * photo states are ignored.
     */
    private fun handlePhotoState(state: UiState<*>) {
        // Kind 28 ends up here, and so does any other `UiState` kind that `handleState` does not
        // list.
        if (state is UiState.Loading) {
            (target as CaptureUserPhotoActivity).setLoading(state.isLoading)
            return
        }

        if (state !is UiState.Success<*>) {
            return
        }

        // `target` must be a `CaptureUserPhotoActivity`.
        val photoState = state.data as PhotoState
        val activity = target as CaptureUserPhotoActivity
        if (photoState == PhotoState.Wrong) {
            activity.showError(
                title = activity.getString(R.string.please_take_new_photo),
                message = activity.getString(R.string.photo_wrong_please_retry_and_upload)
            )
        } else if (photoState == PhotoState.Uploaded) {
            activity.showMessage(
                title = activity.getString(R.string.success),
                message = activity.getString(R.string.upload_success),
                isLogout = true,
                listener = PhotoUploadedListener(activity, 1)
            )
        }
    }

    /**
     * Handles every kind outside 0 to 28. A null value, an empty string and a non-empty string
     * each lead to a different screen result.
     */
    private fun emit(value: String?) {
        // Only whether the token arrived is logged, never its content.
        Log.d("QrShowFragment", "VirtualCardTokenData --> " + (if (value != null) "received" else "null"))

        if (value != null) {
            val fragment = target as QrShowFragment
            Logger.logInfo(fragment, "QrShowFragment", "setQrView Qr Code Generating from string")
            // The image and info text are shown and the error is hidden before generation starts.
            // The empty-string and failure paths then set the error text and call `showQrError`.
            fragment.binding!!.qrImage.show()
            fragment.binding!!.errorMessage.hide()
            fragment.binding!!.littleInfoText.show()

            if (value.isNotEmpty()) {
                val qrImage = fragment.binding!!.qrImage
                try {
                    // The QR bitmap is generated at 820 by 820 pixels.
                    val width = 820
                    val height = 820
                    val qrCodeBitmap = createQrBitmap(value, width, height)
                    qrImage.setImageBitmap(qrCodeBitmap)
                    Logger.logInfo(qrImage, "QrShowFragment", "setQrView Qr Code Generated, showing on screen")
                } catch (e: WriterException) {
                    // A `WriterException` from generation is logged with its message and shown as
                    // the generation error text. It is not rethrown.
                    Logger.logInfo(qrImage, "QrShowFragment", "setQrView Qr Code Generation Failed " + e.message)
                    fragment.binding!!.errorMessage.text = qrImage.context.getString(R.string.error_with_generating_qr)
                    fragment.showQrError()
                    e.printStackTrace()
                }
            } else {
                // An empty token shows a message telling the user to use the camera instead, and
                // no QR image is generated.
                fragment.binding!!.errorMessage.text = fragment.getString(R.string.no_qr_code_use_camera)
                fragment.showQrError()
            }
        } else {
            // A null token is treated as a loading failure and shows the network check message.
            val fragment = target as QrShowFragment
            fragment.binding!!.errorMessage.text = fragment.getString(R.string.qr_cant_load_check_network)
            fragment.showQrError()
        }
    }
}
