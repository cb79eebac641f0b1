/*
 * Holds the state of a trip planner screen: trip points loaded by query, the chosen start and end
 * points with the route between them, and the signed-in user's saved addresses. Work runs on
 * viewModelScope and reports through state flows for current values and shared flows for one-off
 * events. Typed text goes from search into searchText, then after a short delay into lastQuery and
 * fetchTrips, and reload repeats lastQuery. A picked point fills fromPoint or toPoint according to
 * pointType, and a route is loaded once both are set.
 */
package com.evsaro.baseapp.ui.common.planner

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.InternalCoroutinesApi
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import unnamed.ItinerariesResult
import unnamed.SavedAddress
import unnamed.AppPreferences
import unnamed.CardServiceRepository
import unnamed.DispatcherProvider
import unnamed.JobTracker
import unnamed.PointType
import unnamed.PointsLoadFailed
import unnamed.PreferencesSource
import unnamed.PreloadedTripPoints
import unnamed.ResultError
import unnamed.ResultSuccess
import unnamed.TripPlannerRepository
import unnamed.TripPoint
import unnamed.TripPointsRequest
import unnamed.UserDataSource
import unnamed.UserRepository
import unnamed.emitEvent

class TripPlannerViewModel(
    private val repository: TripPlannerRepository,
    userRepository: UserRepository,
    preferences: AppPreferences,
    private val addressRepository: CardServiceRepository,
    private val dispatchers: DispatcherProvider
) : ViewModel() {

    private val userRepository: UserDataSource = userRepository
    private val preferences: PreferencesSource = preferences

    /**
     * Grows with every non-empty load, including each search and reload, and nothing here clears
     * it, while tripsState holds only the latest non-empty batch.
     */
    val trips = mutableListOf<TripPoint>()

    val tripsSignal = MutableSharedFlow<Any>()

    val selectedTrip = MutableStateFlow<TripPoint?>(null)

    val tripsState = MutableStateFlow<List<TripPoint>>(emptyList())
    val tripsEvents = MutableSharedFlow<List<TripPoint>>()

    val fromPoint = MutableStateFlow<TripPoint?>(null)
    val toPoint = MutableStateFlow<TripPoint?>(null)
    val pointType = MutableStateFlow(PointType.FROM)
    val pointEvents = MutableSharedFlow<TripPoint?>()
    val errorEvents = MutableSharedFlow<Throwable?>()

    var lastQuery = ""
    var searchText: String? = null

    private val jobs = JobTracker()

    private var searchJob: Job? = null

    init {

        // The initial trips load is launched only when no points are preloaded; otherwise nothing is
        // fetched at construction.
        if (PreloadedTripPoints.points == null) {
            viewModelScope.launch(dispatchers.io()) { loadInitialTrips() }
        }

    }

    /**
     * A failure goes to tripsSignal; a null or empty list only emits an empty list on tripsEvents
     * and leaves trips and tripsState unchanged; a non-empty list is emitted, appended to trips
     * and becomes tripsState.
     */
    private suspend fun fetchTrips(request: TripPointsRequest) {
        when (val result = repository.getPoints(request)) {
            is ResultError -> tripsSignal.emitEvent(PointsLoadFailed)
            is ResultSuccess -> {
                val data = result.data.points
                if (data.isNullOrEmpty()) {
                    tripsEvents.emit(emptyList())
                } else {
                    tripsEvents.emit(data)
                    trips.addAll(data)

                    tripsState.value = data
                }
            }
        }

    }

    fun reload() {
        viewModelScope.launch(dispatchers.io()) { reloadTrips() }
    }

    @OptIn(InternalCoroutinesApi::class)
    fun search(text: String) {
        if (text.isEmpty()) {
            viewModelScope.launch(dispatchers.main()) { clearSearchResults() }
        } else {
            viewModelScope.launch(dispatchers.main()) { onSearchStarted() }
        }

        searchText = text
        // Cancelling a search that is still waiting in runSearch's delay drops it, so typing "a",
        // "ab", "abc" within 300 ms fetches only "abc".
        searchJob?.takeIf { !it.isCompleted }?.cancel(null)
        searchJob = viewModelScope.launch(dispatchers.io() + CoroutineName("trip-point-search")) { runSearch() }
        // Runs after the job finishes or is cancelled; by then searchJob may already point to a
        // newer search, and in that case onSearchCompleted leaves searching true while the newer
        // search runs.
        searchJob?.invokeOnCompletion(onCancelling = false, invokeImmediately = false) { onSearchCompleted() }
    }

    fun onAddressSelected(point: TripPoint) {
        when (pointType.value) {
            PointType.FROM -> {
                fromPoint.value = point
                searchText = null

                // A route is requested only when the other end is already chosen; loadRoute checks
                // both ends again before calling the repository.
                if (toPoint.value != null) {
                    viewModelScope.launch { routeFromPointChanged() }
                }

            }

            PointType.TO -> {
                toPoint.value = point
                searchText = null

                if (fromPoint.value != null) {
                    viewModelScope.launch { routeToPointChanged() }
                }

            }
        }

    }

    fun setPointType(type: PointType) {
        pointType.value = type

        // Emits null when the newly chosen slot is still empty.
        viewModelScope.launch { pointTypeChanged(type) }
    }

    /** The itineraries of the last route request. */
    val itineraries = MutableStateFlow<ItinerariesResult?>(null)
    val searching = MutableStateFlow(false)
    val addresses = MutableStateFlow<List<SavedAddress>?>(null)

    private suspend fun loadInitialTrips() = fetchTrips(TripPointsRequest())

    private suspend fun reloadTrips() = fetchTrips(TripPointsRequest(lastQuery))

    private suspend fun clearSearchResults() = tripsEvents.emit(emptyList())

    private fun onSearchStarted() {
        searching.value = true
    }

    /** Waits briefly so that quick typing runs one search, then asks for the points matching searchText. */
    private suspend fun runSearch() {
        delay(SEARCH_DELAY_MS)
        // Set only after the delay, so a search cancelled while waiting leaves lastQuery, and
        // therefore reload, at the previous query.
        lastQuery = searchText.orEmpty()
        fetchTrips(TripPointsRequest(lastQuery))
    }

    private fun onSearchCompleted() {
        searching.value = searchJob?.isActive == true
    }

    private suspend fun routeFromPointChanged() = loadRoute()

    private suspend fun routeToPointChanged() = loadRoute()

    private suspend fun loadRoute() {
        val from = fromPoint.value ?: return
        val to = toPoint.value ?: return
        // The request runs on the IO dispatcher and the result is handled back on the launching
        // coroutine's dispatcher; a failure keeps the previous itineraries and only emits the
        // exception.
        when (val result = withContext(dispatchers.io()) { repository.getRoute(from, to) }) {
            is ResultSuccess -> itineraries.value = ItinerariesResult(result.data)
            is ResultError -> errorEvents.emit(result.exception)
        }
    }

    /** Shows the point already in the chosen slot. */
    private suspend fun pointTypeChanged(type: PointType) =
        pointEvents.emit(if (type == PointType.FROM) fromPoint.value else toPoint.value)

    /** The signed-in user's saved addresses into addresses; an error goes to errorEvents. */
    fun loadAddresses() {
        // Without a stored profile or user id nothing is requested; a success with no data sets an
        // empty list, so null in addresses means no successful load yet.
        val userId = preferences.profile()?.userId ?: return
        viewModelScope.launch(dispatchers.io()) {
            when (val result = addressRepository.fetchUserAddressList(userId.toString())) {
                is ResultSuccess -> addresses.value = result.data?.data.orEmpty()
                is ResultError -> errorEvents.emit(result.exception)
            }
        }
    }

    fun deleteAddress(address: SavedAddress) {
        val userId = preferences.profile()?.userId ?: return
        viewModelScope.launch(dispatchers.io()) {
            // On success the list is fetched again through loadAddresses, which starts its own
            // coroutine, instead of removing the item locally.
            when (val result = addressRepository.deleteUserAddress(address.id.orEmpty(), userId.toString())) {
                is ResultSuccess -> loadAddresses()
                is ResultError -> errorEvents.emit(result.exception)
            }
        }
    }

    companion object {
        const val SEARCH_DELAY_MS = 300L
    }
}
