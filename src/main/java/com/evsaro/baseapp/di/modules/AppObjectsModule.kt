/*
 * Puts objects the Application already built into Hilt's singleton graph, so injected classes get
 * the same instances that provide hands out, not new ones. The @Provides methods have no scope and
 * call provide on every injection, but they still return the same object each time because the
 * Application's list is fixed.
 */
package com.evsaro.baseapp.di.modules

import android.content.Context
import dagger.Module
import dagger.Provides
import dagger.hilt.InstallIn
import dagger.hilt.android.qualifiers.ApplicationContext
import dagger.hilt.components.SingletonComponent
import unnamed.Application
import unnamed.NfcTicketRepository
import unnamed.PreferenceActions
import unnamed.VirtualCardRepository
import unnamed.WalletRepository
import unnamed.WatchDataProvider

/** Hands the services the Application's own objects, so screens and services share them. */
@Module
@InstallIn(SingletonComponent::class)
object AppObjectsModule {
    /**
     * The application context must be the app's unnamed.Application. The cast to T relies on
     * provide's instance match, and a type that is not in the list makes provide throw at
     * injection time.
     */
    private inline fun <reified T> Context.provide() = (applicationContext as Application).provide(T::class.java) as T

    @Provides
    fun virtualCardRepository(@ApplicationContext context: Context): VirtualCardRepository = context.provide()

    @Provides
    fun nfcTicketRepository(@ApplicationContext context: Context): NfcTicketRepository = context.provide()

    @Provides
    fun walletRepository(@ApplicationContext context: Context): WalletRepository = context.provide()

    @Provides
    fun watchDataProvider(@ApplicationContext context: Context): WatchDataProvider = context.provide()

    @Provides
    fun preferenceActions(@ApplicationContext context: Context): PreferenceActions = context.provide()
}
