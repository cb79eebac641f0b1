/*
 * Builds the app's shared objects on first use and hands them out by type through provide, along
 * with the app id, the enabled features and the price format. preferences supplies the HTTP
 * client's token, and apiService feeds every repository in objects. objects is built only on the
 * first provide call. onCreate does the process-wide setup each time an Application is created:
 * WorkManager, the virtual card database and Firebase. Feature flags come from resources, are
 * parsed once, and are then shared by getFeatureSet, features and profileSource.
 */
package com.evsaro.baseapp

import android.content.pm.PackageManager
import com.evsaro.baseapp.di.modules.WorkManagerInitializer
import com.evsaro.coreapp.R
import androidx.work.impl.WorkManagerImpl
import com.google.firebase.FirebaseApp
import dagger.hilt.android.HiltAndroidApp
import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import unnamed.ApiService
import unnamed.AppDatabase
import unnamed.AppProfile
import unnamed.BalanceRepository
import unnamed.CardQueryUseCase
import unnamed.Feature
import unnamed.PriceFormatter
import unnamed.VisaRepository
import unnamed.AppPreferences
import unnamed.CardServiceRepository
import unnamed.DispatcherProvider
import unnamed.TripPlannerRepository
import unnamed.FeatureSet
import unnamed.FeatureType
import unnamed.UserRepository
import unnamed.NfcTicketRepository
import unnamed.VirtualCardDatabase
import unnamed.VirtualCardRepository
import unnamed.WalletRepository
import unnamed.WatchDataProvider

/**
 * The app's Application: it creates what the app's objects need, on first use, and hands them out
 * by type.
 */
@HiltAndroidApp(android.app.Application::class)
class Application : Hilt_Application(), unnamed.Application {

    val preferences by lazy { AppPreferences(this) }
    val database by lazy { AppDatabase.create(this) }

    /**
     * Built once, on first access. Every request goes through the interceptor below, so all
     * repositories in objects share this one client.
     */
    val apiService: ApiService by lazy {
        val client = OkHttpClient.Builder().addInterceptor { chain ->
            val token = preferences.token()
            val request = chain.request().newBuilder()
            if (token != null) request.header("Authorization", "Bearer $token")
            chain.proceed(request.build())
        }.build()
        // The API server's address is a setting: the system property api.base.url, else the resource.
        Retrofit.Builder()
            .baseUrl(System.getProperty("api.base.url") ?: getString(R.string.api_base_url))
            .client(client)
            .addConverterFactory(GsonConverterFactory.create())
            .build()
            .create(ApiService::class.java)
    }

    /**
     * Built on the first provide call and fixed after that, so each object exists exactly once.
     * CardQueryUseCase and BalanceRepository receive the same cards and visas instances that the
     * list holds. BalanceRepository gets its own DispatcherProvider, separate from the listed one.
     */
    private val objects by lazy {
        val cards = CardServiceRepository(apiService)
        val visas = VisaRepository(apiService)
        listOf(this, preferences, apiService, DispatcherProvider(), cards, UserRepository(apiService, preferences),
            VirtualCardRepository(), NfcTicketRepository(), WalletRepository(), WatchDataProvider(),
            TripPlannerRepository(apiService), visas, CardQueryUseCase(this, cards),
            BalanceRepository(this, cards, visas, DispatcherProvider()))
    }

    override fun onCreate() {
        super.onCreate()
        // Robolectric creates an Application per test in one process; WorkManager is set up once.
        if (WorkManagerImpl.getInstance() == null) WorkManagerInitializer.create(this)
        VirtualCardDatabase.initDatabase(this)
        // Firebase reads its options from the settings google_app_id, google_api_key and project_id.
        FirebaseApp.initializeApp(this)
    }

    /**
     * Returns the first listed object that is an instance of type, so list order settles ties: the
     * Application itself comes first and wins for any interface it implements. A type that no
     * object matches makes first throw NoSuchElementException. The caller does the cast.
     */
    override fun provide(type: Class<*>): Any = objects.first { type.isInstance(it) }

    private val appFeatures by lazy {
        // Each name in enabled_features must match a FeatureType constant exactly, or valueOf
        // throws IllegalArgumentException on the first feature query. Duplicate names collapse in
        // the set.
        FeatureSet(resources.getStringArray(R.array.enabled_features).map { FeatureType.valueOf(it) }.toSet(),
            resources.getBoolean(R.bool.av_build))
    }

    override fun getAppId(): Int = resources.getInteger(R.integer.app_id)

    override fun getFeatureSet(): FeatureSet = appFeatures

    fun features(): FeatureSet = appFeatures

    /**
     * Returns a new object on each call. It checks appFeatures, and asks the package manager about
     * NFC, on every query rather than caching the answer.
     */
    override fun profileSource() = object : AppProfile {
        override fun isEnabled(feature: Feature) = appFeatures.isEnabled(feature)

        override fun isNfcSupported() = packageManager.hasSystemFeature(PackageManager.FEATURE_NFC)
    }

    override fun priceFormat() = PriceFormatter.decimalFormat
}
