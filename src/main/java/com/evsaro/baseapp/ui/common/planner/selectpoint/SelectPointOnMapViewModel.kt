/*
 * Turns a geocoded Address and a map position into an add-address request and reports the outcome
 * as events on resultEvents. submitAddress builds the request on the caller's thread, and
 * saveAddress sends it on the IO dispatcher.
 */
package com.evsaro.baseapp.ui.common.planner.selectpoint

import android.location.Address
import androidx.lifecycle.viewModelScope
import com.google.android.gms.maps.model.LatLng
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.launch
import unnamed.AddAddressRequest
import unnamed.AddressSaveFailed
import unnamed.AddressSaved
import unnamed.BaseViewModel
import unnamed.CardServiceRepository
import unnamed.DispatcherProvider
import unnamed.ResultError
import unnamed.ResultSuccess
import unnamed.UserAddressType
import unnamed.emitEvent

class SelectPointOnMapViewModel(
    private val repository: CardServiceRepository,
    private val dispatchers: DispatcherProvider
) : BaseViewModel() {

    val resultEvents = MutableSharedFlow<Any>()


    /**
     * A save counts as done only when the response carries a payload; otherwise its message, which
     * may be null, becomes the error of AddressSaveFailed, and a ResultError passes its own error
     * through.
     */
    private suspend fun saveAddress(request: AddAddressRequest) {

        when (val result = repository.addUserAddress(request)) {
            is ResultSuccess -> {
                if (result.data?.payload != null) {
                    resultEvents.emitEvent(AddressSaved)
                } else {
                    resultEvents.emitEvent(AddressSaveFailed(Throwable(result.data?.message)))
                }
            }
            is ResultError -> resultEvents.emitEvent(AddressSaveFailed(result.error))
        }

    }

    fun submitAddress(
        address: Address,
        position: LatLng,
        addressType: UserAddressType,
        title: String?,
        description: String?
    ) {
        // The arguments are positional, so their order must match AddAddressRequest's constructor;
        // getAddressLine(0) takes only the first full address line, and the other Address fields
        // may be null when the geocoder did not fill them.
        val request = AddAddressRequest(
            address.getAddressLine(0),
            title,
            addressType.code,
            2,
            address.countryName,
            address.subAdminArea,
            address.locality,
            position.latitude,
            position.longitude,
            address.subLocality,
            address.subThoroughfare,
            description,
            address.postalCode,
            address.adminArea,
            address.thoroughfare
        )

        viewModelScope.launch(dispatchers.io()) {
            saveAddress(request)
        }
    }
}
