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
import unnamed.PaymentApiContract
import unnamed.ResultError
import unnamed.ResultSuccess
import unnamed.UserAddressType
import unnamed.emitEvent

class SelectPointOnMapViewModel(
    repository: CardServiceRepository,
    private val dispatchers: DispatcherProvider
) : BaseViewModel() {

    private val repository: PaymentApiContract = repository

    val resultEvents = MutableSharedFlow<Any>()


    /**
     * Success with a null payload still counts as a failure, wrapping the server message.
     * ResultError passes its own error through.
     */
    private suspend fun saveAddress(p: AddAddressRequest) {

        // The constructor always receives a CardServiceRepository, so this cast holds.
        when (val result = (repository as CardServiceRepository).addUserAddress(p)) {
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
        yc: UserAddressType,
        s: String?,
        s1: String?
    ) {
        val p = AddAddressRequest(
            address.getAddressLine(0),
            s,
            yc.code,
            2,
            address.countryName,
            address.subAdminArea,
            address.locality,
            position.latitude,
            position.longitude,
            address.subLocality,
            address.subThoroughfare,
            s1,
            address.postalCode,
            address.adminArea,
            address.thoroughfare
        )

        // The request is built on the caller's thread, and only the save runs on the io
        // dispatcher. The outcome arrives on resultEvents.
        viewModelScope.launch(dispatchers.io()) {
            saveAddress(p)
        }
    }
}
