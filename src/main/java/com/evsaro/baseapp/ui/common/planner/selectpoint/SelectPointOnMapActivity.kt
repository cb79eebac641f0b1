/*
 * Lets the user tap a map to pick a location for a saved address of the type passed in the
 * addressType extra. Each tap gets a title and, through the platform Geocoder, an Address; a
 * labelled marker replaces earlier ones and the camera moves there. The save button is rebound on
 * every tap and cleared when the tap gave no address. observeEvents runs on lifecycleScope for the
 * activity's lifetime.
 */
package com.evsaro.baseapp.ui.common.planner.selectpoint

import android.location.Address
import android.location.Geocoder
import android.os.Build
import android.os.Bundle
import androidx.activity.viewModels
import androidx.lifecycle.lifecycleScope
import com.evsaro.coreapp.R
import com.google.android.gms.maps.SupportMapFragment
import com.google.android.gms.maps.model.BitmapDescriptorFactory
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.MapStyleOptions
import com.google.android.gms.maps.model.MarkerOptions
import com.google.maps.android.ui.IconGenerator
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import unnamed.ActivitySelectPointOnMapBinding
import unnamed.ActivityUtils
import unnamed.BaseMapActivity
import unnamed.MapClickListener
import unnamed.MarkerClickListener
import unnamed.MarkerLabel
import unnamed.UserAddressType

class SelectPointOnMapActivity : BaseMapActivity() {

    companion object {

        const val DEFAULT_CODE = 0

    }


    val binding by lazy { ActivitySelectPointOnMapBinding.inflate(layoutInflater) }
    val viewModel: SelectPointOnMapViewModel by viewModels()

    private lateinit var addressType: UserAddressType


    override fun onCreate(bundle: Bundle?) {
        super.onCreate(bundle)
        // From API 33 the typed overload is used; on older versions the non-null cast throws
        // before checkNotNull when the extra is absent, so the activity cannot start without an
        // addressType on any version.
        val type = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            intent.getSerializableExtra("addressType", UserAddressType::class.java)
        } else {
            @Suppress("DEPRECATION")
            intent.getSerializableExtra("addressType") as UserAddressType
        }
        addressType = checkNotNull(type) { "SelectPointOnMapActivity require UserAddressType" }


        setContentView(binding.root)
        val mapFragment = supportFragmentManager
            .findFragmentById(binding.map.id) as SupportMapFragment

        // The map arrives asynchronously, and setupMap dereferences googleMap with !!, so it must
        // only run once the map is available.
        mapFragment.getMapAsync { initMap(it) }

        ActivityUtils.setupToolbar(this, binding.toolbar) { finish() }

        // Any type other than HOME or WORK gets the generic title.
        val toolbarTitle = when (addressType) {
            UserAddressType.HOME -> R.string.select_home_location
            UserAddressType.WORK -> R.string.select_work_location
            else -> R.string.select_other_location
        }


        binding.toolbar.setTitle(getString(toolbarTitle))

        binding.toolbar.setOnMenuItemClickListener { onOptionsItemSelected(it) }
        lifecycleScope.launch { observeEvents() }

    }

    override fun setupMap() {
        if (ActivityUtils.isDarkTheme(this)) {
            googleMap!!.setMapStyle(MapStyleOptions.loadRawResourceStyle(this, R.raw.map_style_dark))
        }
        initMapUi()
        googleMap!!.setOnMapClickListener(MapClickListener(this))

        // The Maps SDK throws a SecurityException if the my-location layer is enabled without
        // location permission.
        if (hasLocationPermission()) {
            googleMap!!.isMyLocationEnabled = true
        }

        googleMap!!.setOnMarkerClickListener(MarkerClickListener())

    }

    // Geocoding goes over the network, so it runs off the main thread.
    override fun onLocationSelected(latLng: LatLng) { lifecycleScope.launch {

        // The marker is drawn with this title whether or not the Geocoder lookup below finds an
        // address.
        val address = withContext(Dispatchers.IO) { getLocationTitle(latLng) }

        var addr: Address? = null

        val res = withContext(Dispatchers.IO) { try {
            // Asks for at most one result in a Turkish locale; any exception, such as an I/O
            // failure when no geocoding service is reachable, becomes null so the tap still shows
            // a marker.
            val geocoder = Geocoder(this@SelectPointOnMapActivity, Locale("tr", "TR"))
            @Suppress("DEPRECATION")
            geocoder.getFromLocation(latLng.latitude, latLng.longitude, 1)
        } catch (e: Exception) {
            e.printStackTrace()
            null
        } }

        if (res.isNullOrEmpty().not()) {
            addr = res?.firstOrNull()
        }

        // The label view is rendered to a bitmap by IconGenerator with its background removed,
        // zIndex 1 draws it above markers at the default 0, and every marker in markers is removed
        // before the new one is added.
        val marker = MarkerOptions()
            .apply {
                val label = MarkerLabel(this@SelectPointOnMapActivity, 2)
                val iconCreator = IconGenerator(label.context)
                label.binding.labelText.text = address
                iconCreator.setContentView(label.binding.root)
                iconCreator.setBackground(null)
                icon(BitmapDescriptorFactory.fromBitmap(iconCreator.makeIcon()))
                position(latLng)
                zIndex(1f)
            }
            .also { for (previous in markers) previous.remove() }

        addMarker(options = marker, keepPrevious = true)

        // Copied into a val because the click lambda captures it, and Kotlin will not smart-cast
        // the captured var addr to non-null.
        val mapClickAddress = addr

        // The save button saves the tapped point only when an address was found there.
        if (mapClickAddress != null) {
            binding.saveButton.setOnClickListener { onAddressConfirmed(mapClickAddress, latLng) }
        } else {
            binding.saveButton.setOnClickListener(null)
        }

        // Zoom level 15 centres the camera on the tap at street-level detail.
        moveCamera(latLng, 15f)
    } }


}
