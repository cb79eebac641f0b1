/*
 * Runs a new card application. The activity only hosts PaymentSetupFragment and shows loading.
 * CardApplicationViewModel fetches card types, centers, dates and times, and reports each step as
 * a DeliveryState on delivery. The lists and selections are plain fields that callers index into,
 * so calls must follow the flow: start, selectCenter, selectDate, apply. Every repository call
 * goes through call, which brackets it with loading events and turns a thrown exception into
 * Result.Error.
 */
package com.evsaro.baseapp.ui.common.cardapplication

import android.os.Bundle
import androidx.activity.viewModels
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.launch
import unnamed.BaseActivity
import unnamed.BaseViewModel
import unnamed.CardApplicationCardType
import unnamed.CardApplicationCenter
import unnamed.CardApplicationRequest
import unnamed.CardApplicationResult
import unnamed.CardServiceRepository
import unnamed.DeliveryDate
import unnamed.DeliveryDateRequest
import unnamed.DeliveryDateTimeRequest
import unnamed.DeliveryTime
import unnamed.PaymentSetupFragment
import unnamed.PaymentSetupFragment.DeliveryState
import unnamed.PaymentSetupFragment.DeliveryStates
import unnamed.Result
import unnamed.ResultError
import unnamed.ResultSuccess
import unnamed.UiEventCollector
import unnamed.UiState

/** A new card application: PaymentSetupFragment takes the applicant, the delivery point and time, then shows the result. */
class CardApplicationActivity : BaseActivity() {
    val viewModel: CardApplicationViewModel by viewModels()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // On recreation the fragment manager restores the fragment and the view model survives, so
        // adding or starting again would duplicate the fragment and fetch again.
        if (savedInstanceState == null) {
            supportFragmentManager.beginTransaction().add(android.R.id.content, PaymentSetupFragment()).commit()
            viewModel.start()
        }
        lifecycleScope.launch { viewModel.loading.collect(UiEventCollector(this@CardApplicationActivity, 2)) }
    }
}

class CardApplicationViewModel(private val repository: CardServiceRepository) : BaseViewModel() {
    /**
     * replay = 1 keeps the latest state, so a collector that subscribes late, for example after
     * rotation, still gets it.
     */
    val loading = MutableSharedFlow<UiState<Nothing>>(replay = 1)
    val delivery = MutableSharedFlow<UiState<DeliveryState>>(replay = 1)
    var cardTypes: List<CardApplicationCardType> = emptyList()
    var centers: List<CardApplicationCenter> = emptyList()
    var dates: List<DeliveryDate> = emptyList()
    var times: List<DeliveryTime> = emptyList()
    var center: CardApplicationCenter? = null
    var date: DeliveryDate? = null
    var application: CardApplicationResult? = null

    /**
     * Emits Loading(false) after both a returned and a thrown result, so callers only ever see
     * Result values and loading always ends.
     */
    private suspend fun <T> call(block: suspend () -> Result<T>): Result<T> {
        loading.emit(UiState.Loading(true))
        return runCatching { block() }.getOrElse { Result.Error(it) }.also { loading.emit(UiState.Loading(false)) }
    }

    private suspend fun show(state: DeliveryState) = delivery.emit(UiState.Success(state))

    /** The card types and application points; without either no application can be made. */
    fun start() = viewModelScope.launch {
        val types = call { repository.fetchCardApplicationCardTypes() }
        // A failed types fetch ends start before the centers are fetched. A success with null data
        // carries on with an empty list.
        if (types !is ResultSuccess) return@launch show(DeliveryState.CardTypesNotFound())
        cardTypes = types.data.orEmpty()
        val points = call { repository.fetchCardApplicationCenters() }
        if (points !is ResultSuccess) return@launch show(DeliveryState.PointNotFound())
        centers = points.data.orEmpty()
        show(DeliveryStates.TAB_DATE)
    }

    fun personalInfoDone() = viewModelScope.launch { show(DeliveryStates.TAB_DELIVERY_POINT) }

    /** The delivery dates of a point; Empty when it has none free. */
    fun selectCenter(index: Int) = viewModelScope.launch {
        // Choosing a center clears date, so apply answers NO_DATE until a date of this center is
        // chosen. index must be within centers.
        center = centers[index]
        date = null
        val result = call { repository.fetchCardApplicationDeliveryDate(DeliveryDateRequest(centers[index].id)) }
        // A failed fetch and an empty list both show Empty, so a server error looks the same as
        // having no free dates.
        dates = (result as? ResultSuccess)?.data.orEmpty()
        if (dates.isEmpty()) show(DeliveryState.Empty()) else show(DeliveryStates.TAB_DELIVERY_POINT)
    }

    /** The free times of a date; NoTimeForDate when it has none. */
    fun selectDate(index: Int) = viewModelScope.launch {
        date = dates[index]
        // Needs a center chosen first; center!! throws if selectCenter never ran.
        val result = call { repository.fetchCardApplicationDeliveryDateTime(DeliveryDateTimeRequest(center!!.id, dates[index].date)) }
        times = (result as? ResultSuccess)?.data.orEmpty()
        if (times.isEmpty()) show(DeliveryState.NoTimeForDate()) else show(DeliveryStates.TAB_DELIVERY_POINT)
    }

    /** Sends the application; on success only the approve tab, which shows it, stays. */
    fun apply(identityNo: String, fullName: String, cardType: Int, time: Int) = viewModelScope.launch {
        // This local value shadows the field, so the request uses the date that was set when apply
        // started.
        val date = date ?: return@launch show(DeliveryStates.NO_DATE)
        // An out-of-range cardType or time index does not throw: it sends 0 as the type id or a
        // null time. A missing center sends 0.
        val request = CardApplicationRequest(identityNo, fullName, cardTypes.getOrNull(cardType)?.id ?: 0,
            center?.id ?: 0, date.date, times.getOrNull(time)?.time)
        when (val result = call { repository.createCardApplication(request) }) {
            is ResultSuccess -> {
                // Stored before TAB_APPROVE is shown, so whatever reads application on that tab
                // sees the created result.
                application = result.data
                show(DeliveryStates.TAB_APPROVE)
            }
            is ResultError -> show(DeliveryState.Failure(result.exception.message))
        }
    }
}
