/*
 * Robolectric tests of TripPlannerViewModel wired to real repositories, with one StandInApi per
 * test that @After stops. The view model works asynchronously, so each test polls with waitFor
 * until its state settles.
 */
package unnamed

import android.os.Looper
import com.evsaro.baseapp.ui.common.planner.TripPlannerViewModel
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class TripPlannerViewModelTest {
    private val api = StandInApi()
    private val prefs = AppPreferences(RuntimeEnvironment.getApplication())
    private val vm = TripPlannerViewModel(TripPlannerRepository(api.service), UserRepository(api.service, prefs), prefs,
        CardServiceRepository(api.service), DispatcherProvider())

    @After
    fun stop() = api.stop()

    /**
     * Up to 100 rounds of idling the main looper and sleeping 50 ms, about five seconds in all,
     * before the test fails.
     */
    private fun waitFor(check: () -> Boolean) {
        repeat(100) {
            shadowOf(Looper.getMainLooper()).idle()
            if (check()) return
            Thread.sleep(50)
        }
        throw AssertionError("timed out")
    }

    @Test
    fun newerSearchCancelsTheOlderOne() {
        // The view model loads five points by itself, so the searches start only after that.
        waitFor { vm.trips.size == 5 }
        vm.search("a")
        vm.search("Moda")
        waitFor { vm.tripsState.value.map { it.name } == listOf("Moda") && !vm.searching.value }
        // Gives a late reply to the first search time to arrive, so the counts below would reveal
        // it.
        Thread.sleep(400)
        shadowOf(Looper.getMainLooper()).idle()
        // Only the "Moda" search reached the server: the initial five points plus one.
        assertEquals(6, vm.trips.size)
        assertEquals("Moda", vm.lastQuery)
    }

    @Test
    fun fromThenToLoadsTheRoute() {
        waitFor { vm.trips.size == 5 }
        val kadikoy = vm.trips.first { it.name == "Kadıköy" }
        vm.setPointType(PointType.FROM)
        vm.onAddressSelected(kadikoy)
        shadowOf(Looper.getMainLooper()).idle()
        // With only a start point chosen, no route has been requested yet.
        assertNull(vm.itineraries.value)
        vm.setPointType(PointType.TO)
        vm.onAddressSelected(vm.trips.first { it.name == "Acıbadem" })
        waitFor { vm.itineraries.value != null }
        // Bus 10 joins both stops; the tram stops short of Acıbadem, so its long walk comes second.
        val itineraries = vm.itineraries.value!!.items
        assertEquals(2, itineraries.size)
        val legs = itineraries.first().legs
        assertEquals(listOf("WALK", "BUS", "WALK"), legs.map { it.mode })
        assertEquals("Kadıköy", legs[1].startStop!!.name)
        assertEquals("Acıbadem", legs[1].endStop!!.name)
        // Eight minutes on the bus, as 480 seconds.
        assertEquals(8 * 60L, legs[1].durationSeconds)
    }
}
