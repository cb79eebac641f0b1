package com.evsaro.baseapp.service

import dagger.hilt.android.AndroidEntryPoint

import javax.inject.Inject

import unnamed.NfcUserData
import unnamed.NfcVirtualCardService
import unnamed.PreferenceActions
import unnamed.VirtualCardRepository
import unnamed.WalletRepository

@AndroidEntryPoint
class NfcHostApduServiceImpl : NfcVirtualCardService() {

    @Inject
    override lateinit var virtualCardRepository: VirtualCardRepository

    @Inject
    lateinit var userPreferencesActions: PreferenceActions

    @Inject
    lateinit var walletRepository: WalletRepository

    /**
     * Returns null when no user is stored. The id is passed as text, and a missing token becomes
     * an empty string.
     */
    override fun getNfcUserData(): NfcUserData? {
        val user = userPreferencesActions.getUser()
        return if (user != null) NfcUserData(user.id.toString(), user.token ?: "", user.type) else null
    }
}
