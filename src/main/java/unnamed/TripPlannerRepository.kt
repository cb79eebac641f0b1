/*
 * Sends the planner's two requests through ApiService and turns each reply into a Result with one
 * private helper that awaits the Retrofit call. getRoute turns a success with no data into an
 * empty list, not an error, and passes an Error on unchanged, because Result<Nothing> fits any
 * Result type.
 */
package unnamed

import com.evsaro.baseapp.data.models.tripplanner.Itinerary
import java.io.IOException
import retrofit2.Call
import retrofit2.awaitResponse

/** The trip planner's server calls: the points to choose from and the itineraries between two. */
class TripPlannerRepository(private val service: ApiService) {

    suspend fun getPoints(request: TripPointsRequest): Result<TripPointsResponse> = call(service.getTripPoints(request))

    /** The itineraries as an ArrayList, as UiEventCollector kind 16 casts them. */
    suspend fun getRoute(from: TripPoint, to: TripPoint): Result<ArrayList<Itinerary>> =
        when (val result = call(service.planTrip(TripPlanRequest(from, to)))) {
            is ResultSuccess -> Result.Success(ArrayList(result.data.data.orEmpty()))
            is ResultError -> result
        }

    /** A 2xx reply with a body, else its error; a failed connection is an error too. */
    private suspend fun <T : Any> call(call: Call<T>): Result<T> = try {
        val response = call.awaitResponse()
        // body()!! cannot fail here, because isSuccessfulWithBody has just checked that the body
        // is not null.
        if (response.isSuccessfulWithBody()) Result.Success(response.body()!!) else Result.Error(response.formatError())
    } catch (e: IOException) {
        Result.Error(e)
    }
}
