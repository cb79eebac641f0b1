/*
 * Supplies the injected dependencies and the logged-in user to the NFC host card emulation service
 * it extends. getLoggedInUser turns the user stored in preferences into NfcUserData, or returns
 * null when no user is stored.
 */
package com.evsaro.baseapp.service

import dagger.hilt.android.AndroidEntryPoint

import javax.inject.Inject

import unnamed.NfcTicketRepository
import unnamed.NfcUserData
import unnamed.NfcVirtualCardService
import unnamed.PreferenceActions
import unnamed.VirtualCardRepository
import unnamed.WalletRepository

@AndroidEntryPoint(NfcVirtualCardService::class)
class NfcHostApduServiceImpl : Hilt_NfcHostApduServiceImpl() {

    /**
     * Overrides a property declared by NfcVirtualCardService, so the base service reads the
     * instance injected by Hilt.
     */
    @Inject
    override lateinit var virtualCardRepository: VirtualCardRepository

    @Inject
    lateinit var userPreferencesActions: PreferenceActions

    @Inject
    lateinit var walletRepository: WalletRepository

    @Inject
    lateinit var nfcTicketRepository: NfcTicketRepository

    override fun getLoggedInUser(): NfcUserData? {
        val user = userPreferencesActions.getUser()
        // The user id is converted to text, and a null token becomes an empty string, so the
        // returned data never holds a null token.
        return if (user != null) NfcUserData(user.userId.toString(), user.token ?: "", user.userType) else null
    }
}
