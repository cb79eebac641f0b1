/*
 * Gives the map screens a shared base. A subclass passes the ready GoogleMap to initMap, which
 * stores it and calls the subclass's setupMap, and map taps come back through MapClickListener to
 * onLocationSelected. Markers added through addMarker are tracked so later calls can clear them. A
 * confirmed point is titled by reverse geocoding and submitted to the point view model, whose
 * result events are collected as UI states. Small helpers set up toolbars and detect the night
 * theme.
 */
package unnamed

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.location.Address
import android.location.Geocoder
import android.view.LayoutInflater
import androidx.activity.viewModels
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import com.evsaro.baseapp.ui.common.planner.selectpoint.SelectPointOnMapViewModel
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.Marker
import com.google.android.gms.maps.model.MarkerOptions
import java.util.Locale
import kotlinx.coroutines.flow.map

/**
 * The base of the map screens: the map once it is ready, its markers and camera, and the point the
 * user confirms, saved through SelectPointOnMapViewModel as the intent's "addressType".
 */
abstract class BaseMapActivity : BaseActivity() {

    /**
     * Null until initMap runs; until then the marker and camera helpers do nothing, while
     * initMapUi throws.
     */
    var googleMap: GoogleMap? = null
    /**
     * Holds only the markers added through addMarker, so clearing never removes markers added to
     * the map another way.
     */
    val markers = mutableListOf<Marker>()
    private val pointViewModel: SelectPointOnMapViewModel by viewModels()

    abstract fun setupMap()

    abstract fun onLocationSelected(latLng: LatLng)

    fun initMap(map: GoogleMap) {
        googleMap = map
        setupMap()
    }

    fun initMapUi() {
        googleMap!!.uiSettings.isZoomControlsEnabled = true
    }

    fun hasLocationPermission() =
        ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED

    /** The first address line the Geocoder finds for the point, else its coordinates. */
    fun getLocationTitle(latLng: LatLng): String {
        val found = try {
            @Suppress("DEPRECATION")
            Geocoder(this, Locale.getDefault()).getFromLocation(latLng.latitude, latLng.longitude, 1)
        } catch (e: Exception) {
            null
        }
        // For example, a point at 41.0082, 28.9784 with no address becomes "41.00820, 28.97840".
        // Locale.US keeps the decimal point whatever the device locale.
        return found?.firstOrNull()?.getAddressLine(0) ?: String.format(Locale.US, "%.5f, %.5f", latLng.latitude, latLng.longitude)
    }

    /** Adds the marker; without keepPrevious the earlier markers are removed first. */
    fun addMarker(options: MarkerOptions, keepPrevious: Boolean) {
        if (!keepPrevious) {
            markers.forEach { it.remove() }
            markers.clear()
        }
        // A marker is tracked only when the map exists and returned one.
        googleMap?.addMarker(options)?.let { markers.add(it) }
    }

    fun moveCamera(latLng: LatLng, zoom: Float) {
        googleMap?.moveCamera(CameraUpdateFactory.newLatLngZoom(latLng, zoom))
    }

    /** Saves the confirmed point as an address of the intent's type, titled with its marker label. */
    fun onAddressConfirmed(address: Address, latLng: LatLng) {
        // The screen's intent must carry a UserAddressType under "addressType"; a missing extra
        // makes the cast throw.
        val type = intent.getSerializableExtra("addressType") as UserAddressType
        pointViewModel.submitAddress(address, latLng, type, getLocationTitle(latLng), null)
    }

    /** The save outcome as kind 17 states, until the screen closes. */
    suspend fun observeEvents() {
        pointViewModel.resultEvents.map { UiState.Success(it) }.collect(UiEventCollector(this, 17))
    }
}

/** Map taps go to the screen's onLocationSelected. */
class MapClickListener(private val activity: BaseMapActivity) : GoogleMap.OnMapClickListener {
    override fun onMapClick(point: LatLng) = activity.onLocationSelected(point)
}

/** Marker taps are consumed, so a label neither opens an info window nor moves the camera. */
class MarkerClickListener : GoogleMap.OnMarkerClickListener {
    override fun onMarkerClick(marker: Marker) = true
}

/** The view drawn as a marker's icon: one text label. */
class MarkerLabel(val context: Context, style: Int) {
    val binding = MarkerLabelBinding.inflate(LayoutInflater.from(context))
}

object ActivityUtils {
    /** A screen's own toolbar with a back arrow that runs onBack. */
    fun setupToolbar(activity: AppCompatActivity, toolbar: Toolbar, onBack: () -> Unit) = activity.setupToolbar(toolbar, onBack)

    fun isDarkTheme(context: Context) =
        context.resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK == Configuration.UI_MODE_NIGHT_YES
}
