/*
 * Drives SelectPointOnMapActivity under Robolectric with a replaced Geocoder, against a local API
 * server that is started once before the class and stopped after it. OneAddressGeocoder makes
 * every tapped point off the equator resolve to one fixed address, and points at latitude 0.0
 * resolve to none. tapAndSave stores a signed-in profile, opens the screen for an address type,
 * taps the given map points, presses save and then polls until the screen finishes or a dialog
 * appears. Each test then checks the result code, the list the server now holds, or the error
 * dialog.
 */
package com.evsaro.baseapp.ui.common.planner.selectpoint

import android.content.Intent
import android.location.Address
import android.location.Geocoder
import android.os.Looper
import androidx.appcompat.app.AlertDialog
import com.google.android.gms.maps.model.LatLng
import java.util.Locale
import org.junit.AfterClass
import org.junit.BeforeClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import stubs.server.ApiStandInServer
import unnamed.startStandInServer
import unnamed.AppPreferences
import unnamed.ProfileData
import unnamed.UserAddressType
import unnamed.waitUntil

/** A Geocoder that finds one address for any point off the equator. */
@Implements(Geocoder::class)
class OneAddressGeocoder {
    /**
     * Only an exact latitude of 0.0 gives an empty list, and longitude and maxResults are ignored,
     * so LatLng(0.0, 0.0) is the address-less point used by the tests.
     */
    @Implementation
    fun getFromLocation(latitude: Double, longitude: Double, maxResults: Int): List<Address> = if (latitude == 0.0) emptyList() else
        listOf(Address(Locale.US).apply { setAddressLine(0, "Moda Cd. 5"); locality = "Kadıköy" })
}

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [OneAddressGeocoder::class])
class SelectPointOnMapActivityTest {
    companion object {
        private lateinit var server: ApiStandInServer

        @BeforeClass
        @JvmStatic
        fun start() {
            server = startStandInServer()
        }

        @AfterClass
        @JvmStatic
        fun stop() = server.stop()
    }

    /**
     * With no taps passed, the vararg default taps a single point off the equator, which always
     * geocodes to the fixed address.
     */
    private fun tapAndSave(type: UserAddressType, vararg taps: LatLng = arrayOf(LatLng(40.98, 29.03))): SelectPointOnMapActivity {
        AppPreferences(RuntimeEnvironment.getApplication()).saveProfile(ProfileData(userId = 1, token = "seed-token-ada"))
        val intent = Intent(RuntimeEnvironment.getApplication(), SelectPointOnMapActivity::class.java).putExtra("addressType", type)
        val activity = Robolectric.buildActivity(SelectPointOnMapActivity::class.java, intent).setup().get()
        // Each tap waits until the marker count reaches i + 1 before the next one, so with two
        // taps it waits first for 1 marker and then for 2.
        taps.forEachIndexed { i, point -> activity.googleMap!!.performClick(point); waitUntil { activity.markers.size == i + 1 } }
        activity.binding.saveButton.performClick()
        // This runs up to 100 rounds of idling the main looper and sleeping 50 ms, about five
        // seconds in all. It returns early once the activity is finishing or any dialog exists;
        // otherwise it returns the activity unchanged and leaves the failure to the caller's
        // assertions.
        repeat(100) {
            shadowOf(Looper.getMainLooper()).idle()
            if (activity.isFinishing || ShadowDialog.getLatestDialog() != null) return activity
            Thread.sleep(50)
        }
        return activity
    }

    @Test
    fun savedPointReturns323() {
        val activity = tapAndSave(UserAddressType.OTHER)
        // The screen must set 323 as its result code after a successful save. The server's list
        // for user 1 must then end with the geocoded address line as the title and the type name
        // as the type.
        assertEquals(323, shadowOf(activity).resultCode)
        val saved = (RuntimeEnvironment.getApplication() as com.evsaro.baseapp.Application).apiService
            .getUserAddressList("1").execute().body()!!.data!!
        assertEquals("Moda Cd. 5", saved.last().title)
        assertEquals("Other", saved.last().type)
    }

    @Test
    fun aPointWithoutAnAddressIsNotSavedAsTheOneBefore() {
        // The second tap has no address, so pressing save must not finish the screen by reusing
        // the first tap's address.
        assertFalse(tapAndSave(UserAddressType.OTHER, LatLng(40.98, 29.03), LatLng(0.0, 0.0)).isFinishing)
    }

    @Test
    fun failedSaveShowsTheError() {
        // The seed user has a Home address already, so a second one is refused.
        val activity = tapAndSave(UserAddressType.HOME)
        assertFalse(activity.isFinishing)
        // The cast fails if the newest dialog is not an AlertDialog; its message is read from the
        // platform's android.R.id.message view.
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        assertEquals("Conflict", dialog.findViewById<android.widget.TextView>(android.R.id.message)!!.text.toString())
    }
}
