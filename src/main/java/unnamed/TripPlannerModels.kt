/*
 * Declares the trip planner's data: the points and their requests, the server replies, the legs
 * with their stops, the kinds of saved address, the outcomes of a save, and a few aliases. Replies
 * carry their payload in ApiResponse's data.
 */
package unnamed

import com.evsaro.baseapp.data.models.tripplanner.Itinerary

/** A place the trip planner offers as a from or to point. */
data class TripPoint(val id: String? = null, val name: String? = null, val latitude: Double = 0.0, val longitude: Double = 0.0)

/** Points whose name contains query; all points for an empty query. */
data class TripPointsRequest(val query: String = "")

class TripPointsResponse : ApiResponse<List<TripPoint>>() {
    /**
     * The same value as data under another name; null when the reply carried none.
     */
    val points: List<TripPoint>? get() = data
}

data class TripPlanRequest(val from: TripPoint, val to: TripPoint)

class ItinerariesResponse : ApiResponse<List<Itinerary>>()

/** The itineraries found for a from and to point (UiEventCollector kind 16). */
data class ItinerariesResult(val items: List<Itinerary>)

/** Which slot the next chosen point fills. */
enum class PointType { FROM, TO }

/** The point list could not be loaded. */
object PointsLoadFailed

/**
 * Latitude and longitude both default to zero when no value is given.
 */
data class GeoPoint(val latitude: Double = 0.0, val longitude: Double = 0.0)

/** Where a leg starts; location is null for a place that is not a stop (the user's own point). */
data class StopPoint(val name: String? = null, val location: GeoPoint? = null)

/** Where a leg ends, as StopPoint. */
data class LegEndpoint(val name: String? = null, val location: GeoPoint? = null)

/** One leg of an itinerary: mode BUS, WALK or TRAM, start time in epoch ms, duration in seconds. */
data class RouteLeg(
    val mode: String? = null,
    val startTime: Long = 0,
    val durationSeconds: Long = 0,
    val lineName: String? = null,
    val startStop: StopPoint? = null,
    val endStop: LegEndpoint? = null
)

/** The kind of a saved address; code is the server's addressType (1 Home, 2 Workplace, 3 Other). */
enum class UserAddressType(val code: Int) { HOME(1), WORK(2), OTHER(3) }

/** The outcome of saving a point (UiEventCollector kind 17). */
sealed class SelectPointState {
    object Done : SelectPointState()

    data class Error(val exception: Throwable) : SelectPointState()
}

/**
 * AddressSaved and AddressSaveFailed are only second names for the two outcomes, so a `when` over
 * SelectPointState that handles both is complete.
 */
typealias AddressSaved = SelectPointState.Done

typealias AddressSaveFailed = SelectPointState.Error

typealias PreferencesSource = UserPreferencesActions

/** Kept by TripPlannerViewModel; it holds no jobs. */
class JobTracker

/** Points handed over in advance (none in the app); while set, the initial network load is skipped. */
object PreloadedTripPoints {
    @JvmField
    var points: List<TripPoint>? = null
}
